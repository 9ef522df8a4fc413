package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** A new user's first run: onboarding pages, terms accepted, then the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginFirstRunTest {

    @Test
    public void onboardingThenTermsThenLogin() {
        AppRun run = new AppRun();
        LoginSteps.assertName("LoginActivity", LoginSteps.toLogin(run));
        assertEquals("true", LoginSteps.pref("isTermsAccepted"));
        assertEquals("false", LoginSteps.pref("isFirstTimeAppLaunch"));
    }
}
