/*
 * Covers two ways of calling back a missed caller. One is the missed-call notification raised by a
 * push message, and the other is the call-back screen started with the extras the in-call screen
 * gives it. Both tests end the same way: they check the INVITE the server received for the number,
 * wait for the call to connect, and hang up.
 */
package net.cysadex.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import net.cysadex.android.services.FCMIDListenerService;
import net.cysadex.android.softphone.CallBackActivity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The missed-call notification and its call back, the call-back screen. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {

    @Test
    public void missedCallPushNotifiesAndCallsBack() {
        CallRun run = CallRun.loggedIn();
        Bundle push = new Bundle();
        // The push body is a first line followed by key=value lines, and CALL_TYPE carries the
        // incoming_missed type.
        push.putString("message", "CONVERSATION c1001\nfrom=15145550102\nfromName=Bob Tremblay\nCALL_TYPE=incoming_missed\n");
        // The messaging service is built with Robolectric and handed the message directly.
        Robolectric.buildService(FCMIDListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        // idle runs the queued main-thread work, so that the notification is posted before the
        // manager is read.
        AppRun.idle();
        NotificationManager manager = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification missed = null;
        // Notifications are matched on the caller's name in their text. If several match, the last
        // one is kept.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Bob Tremblay")) {
                missed = n;
            }
        }
        CallRun.tapNotificationAction(missed, "Call back");
        run.nextIncall();
        // The number called back keeps the leading 1 it had in the push's from field. In the
        // call-back screen test the number is given without it.
        assertTrue(CallRun.stubSaw("INVITE sip:15145550102@"));
        assertTrue(run.connected());
        run.tap("incall_clearCallButton");
        assertTrue(run.ended());
    }

    @Test
    public void callBackScreenShowsAndDialsTheDroppedNumber() {
        CallRun run = CallRun.loggedIn();
        // as the in-call screen opens it after a dropped call: its labels' texts
        Intent intent = new Intent(AppRun.app(), CallBackActivity.class);
        // The cast stores both extras as CharSequence rather than String.
        intent.putExtra("INTENT_PHONENUMBER", (CharSequence) "5145550102");
        intent.putExtra("INTENT_NAME", (CharSequence) "Bob Tremblay");
        run.open(intent);
        assertEquals("Bob Tremblay", ((TextView) run.view("incall_contactname")).getText().toString());
        run.tap("callback");
        run.nextIncall();
        assertTrue(CallRun.stubSaw("INVITE sip:5145550102@"));
        assertTrue(run.connected());
        run.tap("incall_clearCallButton");
        assertTrue(run.ended());
    }
}
