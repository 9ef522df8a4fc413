/*
 * Each test logs in and has the server place a call to the app, then ends that call in a different
 * way. The ways are answering by swipe, answering and hanging up from notification actions, the
 * headset button, declining by swipe, and the far end ending it while it still rings. run.called()
 * returns the in-call screen opened for the ringing call. AppRun.control sends commands to the
 * server, and /sip/bye ends the call from the far side.
 */
package net.cysadex.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.RemoteControlReceiver;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A call from the SIP stand-in rings, is answered, declined, hung up by the far end or cancelled. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    @Test
    public void ringsAndIsAnsweredBySwipeThenFarEndHangsUp() throws Exception {
        CallRun run = CallRun.loggedIn();
        assertEquals("IncallActivity", run.called().getClass().getSimpleName());
        assertTrue(AppRun.visibleTexts(run.current.getWindow().getDecorView()).contains("Bob Tremblay"));
        // The services are run so that the ringing notification is posted before it is looked up
        // by its id.
        CallRun.runServices();
        Notification ringing = CallRun.notification(7);
        // the incoming-call channel rings with the tone the app serves itself
        NotificationManager manager = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(ringing.getChannelId());
        // The file and the preference are written only after the channel was fetched. The first
        // byte read back, 'R', therefore shows that the channel's sound URI is resolved to the
        // current preference when it is opened.
        File tone = new File(AppRun.app().getFilesDir(), "tone.wav");
        FileOutputStream out = new FileOutputStream(tone);
        out.write(new byte[] { 'R', 'I', 'F', 'F' });
        out.close();
        PreferenceHelper.getInstance().setPref("APRingtone", "file://" + tone.getPath());
        InputStream in = AppRun.app().getContentResolver().openInputStream(channel.getSound());
        assertEquals('R', in.read());
        in.close();

        // A positive offset answers the call; the decline test swipes its own button by a negative
        // offset.
        run.swipe("incall_takeCallButton", 300);
        assertTrue(run.connected());
        assertTrue(CallRun.voiceFlows());
        AppRun.control("/sip/bye");
        assertTrue(run.ended());
    }

    @Test
    public void answeredAndHungUpFromTheNotification() {
        CallRun run = CallRun.loggedIn();
        run.called();
        CallRun.runServices();
        CallRun.tapNotificationAction(CallRun.notification(7), "Answer");
        assertTrue(run.connected());
        // Once answered, the call's notification is looked up under a different id from the
        // ringing one, and its Hang up action must send a BYE.
        CallRun.tapNotificationAction(CallRun.notification(8), "Hang up");
        assertTrue(CallRun.stubSaw("BYE "));
        assertTrue(run.ended());
    }

    @Test
    public void declinedBySwipe() {
        CallRun run = CallRun.loggedIn();
        run.called();
        run.swipe("incall_declineCallButton", -300);
        assertTrue(run.ended());
        // A call declined before it connected must end without any BYE in the SIP log.
        assertFalse(CallRun.sipLog().contains("BYE"));
    }

    @Test
    public void headsetButtonAnswers() {
        CallRun run = CallRun.loggedIn();
        run.called();
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // The headset hook key is sent as an ACTION_UP event. The receiver is built and called
        // directly rather than reached through a broadcast.
        button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        new RemoteControlReceiver().onReceive(AppRun.app(), button);
        assertTrue(run.connected());
        run.tap("incall_clearCallButton");
        assertTrue(run.ended());
    }

    @Test
    public void farEndCancelsWhileRinging() {
        CallRun run = CallRun.loggedIn();
        run.called();
        // The call is still ringing at this point, so the bye from the server arrives before any
        // answer and acts as the far end cancelling.
        assertTrue(SIPHelper.getInstance().isStateIncoming());
        AppRun.control("/sip/bye");
        assertTrue(run.ended());
    }
}
