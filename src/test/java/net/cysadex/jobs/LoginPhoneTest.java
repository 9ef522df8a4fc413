package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** A new user logs in with a phone number: REST login, SIP registration, push first-login commands, then the hub tour. */
@RunWith(RobolectricTestRunner.class)
public class LoginPhoneTest {

    @Test
    public void phoneLoginRegistersAndOpensTheTour() {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        LoginSteps.toLogin(run);
        LoginSteps.assertName("OnboardingMain", run.login(AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD));
        assertTrue(LoginSteps.sipRegistered());
        assertEquals("true", AppRun.control("/sip/registered?user=5145550101"));
        String device = LoginSteps.pushDevice();
        assertTrue(device, device.contains("account=5145550101") && device.contains("incomingCalls=on") && device.contains("smsDid=5145550101"));
    }
}
