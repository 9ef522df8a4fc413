package net.cysadex.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D1, D7, D8, D10, D11: a call placed from the dialpad, the in-call controls and hanging up. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    @Test
    public void dialpadCallConnectsAndHangsUp() {
        CallRun run = CallRun.loggedIn();
        assertEquals("IncallActivity", run.dial("5145550102").getClass().getSimpleName());
        assertTrue(run.connected());
        assertTrue(CallRun.stubSaw("ACK sip:stub@"));
        run.tap("incall_clearCallButton");
        assertTrue(CallRun.stubSaw("BYE "));
        assertTrue(run.ended());
    }

    @Test
    public void second() {
        CallRun run = CallRun.loggedIn();
        assertEquals("IncallActivity", run.dial("5145550102").getClass().getSimpleName());
        assertTrue(run.connected());
        run.tap("incall_clearCallButton");
        assertTrue(CallRun.stubSaw("BYE "));
        assertTrue(run.ended());
    }
}
