/*
 * Logs in from a reset state, opens the OPN onboarding screen, types a cell number and taps Done.
 * Choosing "later" in the call_opn alert stores the OPN_ONBOARDING preference and shows the
 * opn_laternoproblems alert. Confirming that alert starts NGMainTabActivity with FIRST_LOGIN set
 * and finishes the onboarding screen.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.softphone.OPNOnboardingActivity;
import net.cysadex.android.softphone.R;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the OPN onboarding screen: choosing "later" for a typed cell number goes on to the main screen and remembers the choice. */
@RunWith(RobolectricTestRunner.class)
public class OpnOnboardingTest {

    @Test
    public void laterGoesToMainScreen() {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        run.home(AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD);
        run.open(new Intent(AppRun.app(), OPNOnboardingActivity.class));
        run.type("cellEditText", "5145550166");
        run.tap("buttonDoneOPN");
        // The call_opn alert must appear within 2 seconds after Done.
        assertTrue(AccountSteps.waitForAlert(run.current.getString(R.string.call_opn), 2000));
        MainSteps.tapAlert(DialogInterface.BUTTON_NEGATIVE);   // later
        // After "later", the preference holds "5145550101;", a number followed by a semicolon.
        assertEquals("5145550101;", PreferenceHelper.getInstance().getStringPreference("OPN_ONBOARDING", ""));
        assertTrue(AccountSteps.waitForAlert(run.current.getString(R.string.opn_laternoproblems), 2000));
        MainSteps.tapAlert(DialogInterface.BUTTON_POSITIVE);

        // The started intent is taken from the shadow application rather than from a running
        // activity.
        Intent main = shadowOf(AppRun.app()).getNextStartedActivity();
        // The short class name may be relative, so everything up to the last dot is stripped
        // before comparing.
        assertEquals("NGMainTabActivity", main.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        assertTrue(main.getBooleanExtra("FIRST_LOGIN", false));
        // The onboarding screen finishes itself, so back does not return to it.
        assertTrue(run.current.isFinishing());
    }
}
