package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** A4: on a network change after long offline (or none seen since start), ConnectionWatcher logs in again and stores the account anew. */
@RunWith(RobolectricTestRunner.class)
public class LoginReconnectTest {

    @Test
    public void networkChangeLogsInAgain() {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        LoginSteps.assertName("NGMainTabActivity", LoginSteps.start(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD));
        AppRun.network(true);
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
