/*
 * Logs in for the first time after a reset and lands on OnboardingMain. It selects the third tab
 * and taps "Skip the tips", which must open NGMainTabActivity and store ONBOARDING_SHOWN as true.
 * The device's stats must then report the wrong click with the notification mode on.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.tabs.TabLayout;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** The hub tour after the first login: a wrong tap is counted, "Skip the tips" opens the main screen for good. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTourTest {

    @Test
    public void skipTheTipsOpensTheMainScreen() {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        LoginSteps.toLogin(run);
        // On a first login after /reset, login opens OnboardingMain rather than the main screen.
        LoginSteps.assertName("OnboardingMain", run.login(AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD));
        ((TabLayout) run.view("tabLayout")).getTabAt(2).select();
        AppRun.idle();
        run.tap("hub_skiptips");
        LoginSteps.assertName("NGMainTabActivity", run.next(10000));
        // The preference is stored as the string "true", so later logins skip the tour.
        assertEquals("true", LoginSteps.pref("ONBOARDING_SHOWN"));
        assertTrue(AppRun.waitFor(5000, new Callable<Boolean>() {
            public Boolean call() {
                String device = LoginSteps.pushDevice();
                // Both facts must be present in the same device record before the wait succeeds.
                return device.contains("stats=tutorial hub wrongclick") && device.contains("notificationMode=on");
            }
        }));
    }
}
