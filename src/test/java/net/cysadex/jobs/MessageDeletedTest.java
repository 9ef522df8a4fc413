/*
 * Opens the conversation after the server holds a message from Bob. It then unsends that message
 * on the server and pushes MessageDeleted, and checks that only that message leaves the open chat.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bob deletes a message he sent; the push removes it from Alice's open conversation. */
@RunWith(RobolectricTestRunner.class)
public class MessageDeletedTest {

    @Test
    public void messageDeletedBySender() {
        AppRun run = new AppRun();
        ChatSteps.home(run);
        // The control reply is split on spaces, and its second token is the new message's base id,
        // which is reused for the unsend and the push.
        String base = AppRun.control("/push/message?from=" + ChatSteps.BOB + "&box=c1001&text=Wrong+chat").split(" ")[1];
        Activity chat = ChatSteps.tapRow(run, ChatSteps.main, "Bob Tremblay");
        assertTrue(ChatSteps.waitText(chat, "Wrong chat", 10000));
        AppRun.control("/push/unsend?box=c1001&base=" + base);
        // The push carries the conversation id and base id, in that order, after the
        // MessageDeleted keyword.
        ChatSteps.push("MessageDeleted c1001 " + base);
        assertTrue(AppRun.waitFor(10000, () -> !ChatSteps.shows(chat, "Wrong chat")));
        // Bob's earlier "Hello Alice" must stay: the delete removes only the message with that
        // base id.
        assertTrue(ChatSteps.shows(chat, "Hello Alice"));
    }
}
