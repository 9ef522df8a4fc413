/*
 * Creates a group, sends a text from the chat field and waits for it in the server's transcript.
 * It then has the server store a message from member 1000,205 and pushes the matching CONVERSATION
 * notice, so the chat must show the member's message next to the user's own.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.cysadex.android.softphone.chat.ChatGroupDialogActivity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In the group chat, a text goes to the group and a member's message arrives by push. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    @Test
    public void groupChat() {
        AppRun run = new AppRun();
        ChatGroupDialogActivity group = (ChatGroupDialogActivity) ChatSteps.createGroup(run);
        String id = group.getConversationID();
        run.type("chatText", "Thai at noon?");
        run.tap("buttonSend");
        // Transcript lines read "sender: text"; 1000,204 is the id the app posts under.
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/conv?id=" + id).contains("1000,204: Thai at noon?")));

        // The second space-separated word of the control reply is kept; the push below names its
        // file from it.
        String base = AppRun.control("/push/message?from=1000,205&box=" + id + "&text=Count+me+in").split(" ")[1];
        // The push body is a CONVERSATION header with the id, then key=value lines; file0 is the
        // stored message file, base plus ".txt".
        ChatSteps.push("CONVERSATION " + id + "\nfrom=1000,205\nfromName=Carole Roy\ntext=Count me in\nfile0=" + base + ".txt");
        assertTrue(ChatSteps.waitText(group, "Count me in", 10000));
        // The user's own message must survive the reload the push causes.
        assertTrue(ChatSteps.shows(group, "Thai at noon?"));
    }
}
