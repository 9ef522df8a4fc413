package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.TimeLineActivity;
import net.cysadex.start.AppRun;

/** The chat's number chooser outlives the screen being recreated (a turn of the phone) and still calls the number chosen. */
@RunWith(RobolectricTestRunner.class)
public class ChooseNumberRotatedTest {

    @Test
    public void chooserWorksAfterTheScreenIsRecreated() {
        AppRun.control("/reset");
        AppRun.control("/push/message?from=1000,205&to=1000,204&text=Hi");
        AppRun run = new AppRun();
        Activity main = MainSteps.home(run, AppRun.CENTREX, AppRun.CENTREX_PASSWORD);
        ListView timeline = MainSteps.page(main, TimeLineActivity.class).getListView();
        MainSteps.waitForRow(timeline, "Carole Roy").performClick();
        Activity chat = run.next(5000);
        shadowOf(chat).clickMenuItem(R.id.action_chat_call);
        AppRun.idle();
        chat.recreate();
        AppRun.idle();
        MainSteps.tapAlert(DialogInterface.BUTTON_NEGATIVE);   // always
        assertEquals("205", PreferenceHelper.getInstance().getStringPreference("x205", ""));
        assertEquals("IncallActivity", run.next(5000).getClass().getSimpleName());
    }
}
