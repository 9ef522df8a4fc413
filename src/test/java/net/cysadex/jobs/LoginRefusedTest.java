package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.cysadex.start.AppRun;

/** Login refused: an empty field does nothing, no network and a wrong password show the app's errors. */
@RunWith(RobolectricTestRunner.class)
public class LoginRefusedTest {

    @Test
    public void emptyFieldNoNetworkWrongPassword() {
        AppRun run = new AppRun();
        LoginSteps.start(run, null, null);
        tryLogin(run, AppRun.RESIDENTIAL, "");
        assertNull(run.next(3000));
        assertNull(AppRun.lastToast());

        AppRun.network(false);
        assertEquals(LoginSteps.string("you_are_not_connected_to_the_internet_please_connect_and_try_again_"), tryLogin(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD));

        AppRun.network(true);
        assertEquals(LoginSteps.string("error_badlogin"), tryLogin(run, AppRun.RESIDENTIAL, "wrong"));
        assertNull(run.next(1000));
    }

    /** Types and taps Log in; the toast the app shows within 10 s, or null. */
    private static String tryLogin(AppRun run, String user, String password) {
        ShadowToast.reset();
        run.type("login_usertxt", user);
        run.type("login_passtxt", password);
        run.tap("login_loginbtn");
        run.answerPermissions(null);
        AppRun.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.lastToast() != null;
            }
        });
        return AppRun.lastToast();
    }
}
