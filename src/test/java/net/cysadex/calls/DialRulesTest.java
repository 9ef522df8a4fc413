/*
 * Checks that a logged-in app refuses to place a call in three cases, taken one after another.
 * Each case changes one Robolectric shadow, dials, asserts the refusal and then restores the
 * shadow so that the next case is refused only for its own reason. With the microphone permission
 * denied, the in-call screen still opens but no INVITE may be sent. The busy-phone and no-network
 * cases are told by the toast they leave.
 */
package net.cysadex.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dialling rules: no call without the microphone permission, a network, or while the GSM line is busy. */
@RunWith(RobolectricTestRunner.class)
public class DialRulesTest {

    @Test
    public void nothingIsDialledWithoutMicrophoneNetworkOrWhileOnGsm() {
        CallRun run = CallRun.loggedIn();
        shadowOf(AppRun.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("IncallActivity", run.dial("5145550102").getClass().getSimpleName());
        assertFalse(CallRun.stubSaw("INVITE"));                 // nothing within the wait (the INVITE goes 1 s after a dial)
        // The permission is granted back before the busy case, so that from here on only the call
        // state decides the refusal.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        TelephonyManager phone = (TelephonyManager) AppRun.app().getSystemService(Context.TELEPHONY_SERVICE);
        // OFFHOOK makes the phone's own line look busy. It is set back to IDLE afterwards, so the
        // network case is not refused as busy.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        run.dial("5145550102");
        assertEquals("You are already in a call.", AppRun.lastToast());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

        ConnectivityManager net = (ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection at all.
        shadowOf(net).setActiveNetworkInfo(null);
        run.dial("5145550102");
        assertEquals("No Internet connection.", AppRun.lastToast());
        assertFalse(CallRun.sipLog().contains("INVITE"));
    }
}
