package net.cysadex.calls;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server refuses a call whose challenge is answered with a wrong password (its own class: it spoils the registration). */
@RunWith(RobolectricTestRunner.class)
public class RefusedCallTest {

    @Test
    public void callEndsAsFailedWhenTheChallengeFailsOnAWrongPassword() {
        CallRun run = CallRun.loggedIn();
        AppRun.control("/sip/password?auth=5145550101&pw=changed-on-server");
        run.dial("5145550102");
        assertTrue(run.ended());
        assertTrue(CallRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.control("/push/device?id=a1b2c3d4e5f60718_T").contains("stats=initiatedcall 700101 Failed");
            }
        }));
    }
}
