package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.start.AppRun;

/**
 * Calling a colleague with several numbers from the chat asks which one; "always" calls it and
 * keeps it as the colleague's default.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultNumberTest {

    @Test
    public void alwaysMakesTheNumberTheDefault() {
        AppRun run = new AppRun();
        ChatSteps.callCarole(run);
        MainSteps.tapAlert(DialogInterface.BUTTON_NEGATIVE);   // always
        assertEquals("205", PreferenceHelper.getInstance().getStringPreference("x205", ""));
        assertEquals("IncallActivity", run.next(5000).getClass().getSimpleName());
    }
}
