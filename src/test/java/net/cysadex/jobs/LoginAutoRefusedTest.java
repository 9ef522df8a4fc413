package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.android.softphone.SplashActivity;
import net.cysadex.start.AppRun;

/**
 * At the next start the app opens the main screen from its cached account (LOGGED_IN_CACHE) and logs in
 * behind it; the server now refuses the password, so the user goes back to the login screen without it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAutoRefusedTest {

    @Test
    public void refusedCachedAccountGoesBackToLogin() throws Exception {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        LoginSteps.assertName("NGMainTabActivity", LoginSteps.start(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD));
        AppRun.control("/password?login=" + AppRun.RESIDENTIAL + "&to=renewed");

        LoginSteps.newProcess();
        run.launch();
        LoginSteps.assertName("NGMainTabActivity", run.next(20000));
        // when the refusal comes while the main screen opens, that screen sends back to Splash first
        Activity screen = run.next(20000);
        for (int i = 0; i < 3 && screen instanceof SplashActivity; i++) {
            screen = run.next(20000);
        }
        LoginSteps.assertName("LoginActivity", screen);
        assertNull(LoginSteps.pref("password"));
        assertEquals(AppRun.RESIDENTIAL, LoginSteps.pref("username"));
    }

    @After
    public void restorePassword() {
        AppRun.control("/reset");
    }
}
