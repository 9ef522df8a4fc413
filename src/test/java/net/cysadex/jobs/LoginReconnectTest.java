package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/**
 * The app starts from its cached account while the server can't be reached, so the login behind it fails;
 * when the network comes back, ConnectionWatcher logs in again and stores the account anew.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginReconnectTest {

    @Test
    public void networkChangeLogsInAgain() throws Exception {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        LoginSteps.assertName("NGMainTabActivity", LoginSteps.start(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD));

        LoginSteps.restartWhileServerDown(run);
        final File settings = new File(AppRun.app().getFilesDir(), "rawSettings.ser");
        assertTrue(settings.delete());
        AppRun.network(true);
        assertTrue(AppRun.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return settings.exists();
            }
        }));
    }
}
