/*
 * Mutes Bob's conversation on the server and returns to the main screen. It then stores and pushes
 * a new message flagged as muted. The timeline must refresh with the message's time, while no
 * notification is posted under the conversation's id.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rule: a message in a muted conversation refreshes the timeline but shows no notification. */
@RunWith(RobolectricTestRunner.class)
public class MutedConversationTest {

    @Test
    public void mutedConversationDoesNotNotify() {
        AppRun run = new AppRun();
        Activity chat = ChatSteps.openBob(run);
        ChatSteps.choose(chat, "action_chat_mute");
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/conv?id=c1001").contains("muted=[15145550101]")));
        // Back on the main screen, the timeline is the view that has to refresh.
        ChatSteps.back(chat, ChatSteps.main);
        String base = AppRun.control("/push/message?from=" + ChatSteps.BOB + "&box=c1001&text=Still+there%3F").split(" ")[1];
        // The last payload line, "muted", is a bare flag without "=value", unlike the key=value
        // lines before it.
        ChatSteps.push("CONVERSATION c1001\nfrom=" + ChatSteps.BOB + "\nfromName=Bob Tremblay\ntext=Still there?\nfile0=" + base + ".txt\nmuted");

        // "0 minutes ago" can only appear once the timeline has taken in the new message.
        assertTrue(ChatSteps.waitText(ChatSteps.main, "0 minutes ago", 10000));
        NotificationManager manager = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are keyed by the hash code of "c1001", so a null here means none was
        // posted for this conversation.
        assertNull(shadowOf(manager).getNotification("c1001".hashCode()));
    }
}
