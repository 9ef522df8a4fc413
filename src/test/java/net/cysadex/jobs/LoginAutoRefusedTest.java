package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** A3: a stored account the server refuses sends the user back to the login screen, without the password. */
@RunWith(RobolectricTestRunner.class)
public class LoginAutoRefusedTest {

    @Test
    public void refusedStoredAccountGoesBackToLogin() {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        LoginSteps.assertName("LoginActivity", LoginSteps.start(run, AppRun.RESIDENTIAL, "old-password"));
        assertNull(LoginSteps.pref("password"));
        assertEquals(AppRun.RESIDENTIAL, LoginSteps.pref("username"));
        assertEquals("true", LoginSteps.pref("isForceLoggedOut"));
    }
}
