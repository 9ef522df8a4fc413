/*
 * Takes one connected call through its in-call controls by tapping views found by their id names,
 * and checks the effect of each tap. Mute is read from the AudioManager flag, keypad digits from
 * the DTMF the server received, and hold and resume from the SDP direction in the re-INVITEs. The
 * steps must run in this order, because each second tap on a toggle undoes the first.
 */
package net.cysadex.calls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import net.cysadex.android.helpers.LifeCycleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mute, the in-call keypad (RFC 2833 digits), hold and resume (re-INVITEs). */
@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest {

    @Test
    public void muteHoldAndKeypadInCall() {
        CallRun run = CallRun.loggedIn();
        run.dial("5145550102");
        assertTrue(run.connected());
        AudioManager audio = (AudioManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.AUDIO_SERVICE);
        run.tap("layoutMute");
        assertTrue(audio.isMicrophoneMute());
        run.tap("layoutMute");
        assertFalse(audio.isMicrophoneMute());
        run.tap("incall_dialpadButton");
        run.tap("dialbtn7");
        assertTrue(CallRun.sentDtmf("7"));
        run.tap("dialbtnpound");
        // The expected digits grow with each key, 7 and then 7#, so the whole sequence sent so far
        // is checked.
        assertTrue(CallRun.sentDtmf("7#"));
        run.tap("incall_holdLayout");
        assertTrue(CallRun.stubSaw("sendonly"));
        run.tap("incall_holdLayout");
        // The pattern needs the hold's sendonly followed by a later INVITE carrying sendrecv,
        // which tells the resume apart from the first hold.
        assertTrue(CallRun.stubSaw("sendonly.*INVITE sip:stub@\\S+ SIP/2.0 sendrecv"));
        run.tap("incall_clearCallButton");
        assertTrue(run.ended());
    }
}
