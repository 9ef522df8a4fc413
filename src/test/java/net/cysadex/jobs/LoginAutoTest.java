package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** At start the app logs in by itself with the stored account and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginAutoTest {

    @Test
    public void storedAccountLogsInAtStart() {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        LoginSteps.assertName("NGMainTabActivity", LoginSteps.start(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD));
        assertTrue(LoginSteps.sipRegistered());
    }
}
