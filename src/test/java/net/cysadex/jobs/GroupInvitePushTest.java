/*
 * Logs in as the company user while the server, acting as Carole (1000,205), creates a public
 * group and adds the user (204). The push sent about that addition must post a notification naming
 * the group. Opening the notification's intent must show that group's chat with its name as the
 * title.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import net.cysadex.android.softphone.chat.ChatGroupDialogActivity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.RobolectricTestRunner;

/** Carole creates a group and adds Paul; her push tells him he was added, by the group's name, and the notification opens the group. */
@RunWith(RobolectricTestRunner.class)
public class GroupInvitePushTest {

    @Test
    public void addedToGroup() {
        AppRun run = new AppRun();
        // Clears the server's state before the login below.
        AppRun.control("/reset");
        run.home(AppRun.CENTREX, AppRun.CENTREX_PASSWORD);
        // The second word of the control reply is the new group's id.
        String id = AppRun.control("/push/act?as=1000,205&cmd=create+PUBLIC+Book+club").split(" ")[1];
        // The server's reply to the add command is delivered to the app as a push.
        ChatSteps.push(AppRun.control("/push/act?as=1000,205&cmd=addParticipant+" + id + "+204"));
        NotificationManager manager = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the group id's hashCode, so that must be the id it was
        // posted under.
        Notification invite = Shadows.shadowOf(manager).getNotification(id.hashCode());
        assertTrue(invite.extras.toString().contains("You were added to Book club"));

        // getSavedIntent unwraps the PendingIntent, so opening it acts like tapping the
        // notification.
        run.open(Shadows.shadowOf(invite.contentIntent).getSavedIntent());
        ChatGroupDialogActivity group = (ChatGroupDialogActivity) ChatSteps.following(run, "ChatGroupDialogActivity");
        assertEquals(id, group.getConversationID());
        // The title can be set after the screen opens, so the test waits; String.valueOf turns a
        // missing title into "null", which does not match.
        assertTrue(AppRun.waitFor(10000, () -> "Book club".equals(String.valueOf(group.getSupportActionBar().getTitle()))));
    }
}
