package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** Ext@company login on a device the company does not know yet (create-and-retry), straight to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginCentrexTest {

    @Test
    public void extensionLoginReachesTheMainScreen() {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        LoginSteps.assertName("LoginActivity", LoginSteps.start(run, null, null));
        LoginSteps.assertName("NGMainTabActivity", run.login(AppRun.CENTREX, AppRun.CENTREX_PASSWORD));
        assertTrue(LoginSteps.sipRegistered());
        assertEquals("true", AppRun.control("/sip/registered?user=1000204"));
    }
}
