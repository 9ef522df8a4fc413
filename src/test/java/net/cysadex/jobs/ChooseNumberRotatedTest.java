package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.start.AppRun;

/** The chat's number chooser outlives the screen being recreated (a turn of the phone) and still calls the number chosen. */
@RunWith(RobolectricTestRunner.class)
public class ChooseNumberRotatedTest {

    @Test
    public void chooserWorksAfterTheScreenIsRecreated() {
        AppRun run = new AppRun();
        Activity chat = ChatSteps.callCarole(run);
        chat.recreate();
        AppRun.idle();
        MainSteps.tapAlert(DialogInterface.BUTTON_NEGATIVE);   // always
        assertEquals("205", PreferenceHelper.getInstance().getStringPreference("x205", ""));
        assertEquals("IncallActivity", run.next(5000).getClass().getSimpleName());
    }
}
