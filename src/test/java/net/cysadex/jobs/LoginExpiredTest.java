/*
 * Restarts the app from its cached account while the REST server is down. The password is then
 * changed on the server before the network comes back, so the retried login is refused. The
 * refusal must log out completely. @After resets the server so that later tests get the original
 * password.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** The password expired on the server; the next login (when the network comes back) logs out: push and SIP unregistered, password dropped. */
@RunWith(RobolectricTestRunner.class)
public class LoginExpiredTest {

    @Test
    public void expiredLoginLogsOut() throws Exception {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        LoginSteps.assertName("NGMainTabActivity", LoginSteps.start(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD));
        assertTrue(LoginSteps.sipRegistered());
        // The app opens the main screen from its cache and its login fails, which leaves a retry
        // pending.
        LoginSteps.restartWhileServerDown(run);
        // The password changes while the network is still off, so the retry uses the old password.
        AppRun.control("/password?login=" + AppRun.RESIDENTIAL + "&to=renewed");
        // The network change starts the retry login.
        AppRun.network(true);
        LoginSteps.assertName("LoginActivity", run.next(20000));
        assertNull(LoginSteps.pref("password"));
        // The push server must no longer list this account on the device.
        assertFalse(LoginSteps.pushDevice().contains("account=" + AppRun.RESIDENTIAL));
        // SIP unregistration is asynchronous, so it is polled.
        assertTrue(AppRun.waitFor(5000, new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.control("/sip/registered?user=5145550101").equals("false");
            }
        }));
    }

    @After
    public void restorePassword() {
        AppRun.control("/reset");
    }
}
