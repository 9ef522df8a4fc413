/*
 * Stores a message from Bob on the server, then pushes a CONVERSATION payload that names it and
 * reads the resulting notification. It answers inline through the reply action and opens the chat
 * through the content intent. Last, it fires the call action and expects the in-call screen.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bob's message arrives by push; its notification answers inline, calls back, and opens the conversation. */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {

    @Test
    public void notificationReplyCallAndOpen() throws Exception {
        AppRun run = new AppRun();
        ChatSteps.home(run);
        // %3F is the URL-encoded "?", so the stored text is "Lunch?"; the base id is the second
        // space-separated token of the reply.
        String base = AppRun.control("/push/message?from=" + ChatSteps.BOB + "&box=c1001&text=Lunch%3F").split(" ")[1];
        // The payload is newline-separated key=value lines, and file0 names the stored message as
        // its base id plus ".txt".
        ChatSteps.push("CONVERSATION c1001\nfrom=" + ChatSteps.BOB + "\nfromName=Bob Tremblay\ntext=Lunch?\nfile0=" + base + ".txt");

        NotificationManager manager = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the hash code of the conversation id.
        Notification notification = shadowOf(manager).getNotification("c1001".hashCode());
        assertTrue(notification.extras.toString().contains("Lunch?"));
        // The actions are read by position: call first, then reply.
        Notification.Action call = notification.actions[0];
        Notification.Action reply = notification.actions[1];

        Intent answer = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence("KEY_REPLY", "Yes, at 12:30");
        // Fills the intent with a RemoteInput result under KEY_REPLY, as the system does when the
        // user types into the notification.
        RemoteInput.addResultsToIntent(new RemoteInput[] { new RemoteInput.Builder("KEY_REPLY").build() }, answer, typed);
        reply.actionIntent.send(AppRun.app(), 0, answer);
        // The server records the reply in conversation c1001 prefixed with the number 15145550101.
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/conv?id=c1001").contains("15145550101: Yes, at 12:30")));

        // The content intent's saved intent is opened directly, so no PendingIntent has to be
        // sent.
        run.open(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("ChatDialogActivity", ChatSteps.following(run, "ChatDialogActivity").getClass().getSimpleName());

        // Sending the call action and idling lets the app start the next activity, which must be
        // IncallActivity within 5 seconds.
        call.actionIntent.send();
        AppRun.idle();
        assertEquals("IncallActivity", run.next(5000).getClass().getSimpleName());
    }
}
