/*
 * Types a text into Bob's chat and sends it. Then it waits up to 10000 ms for the text on screen
 * and checks that the server's conversation c1001 holds it under the user's number.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A typed text goes to the server and shows in the conversation. */
@RunWith(RobolectricTestRunner.class)
public class SendTextTest {

    @Test
    public void sendText() {
        AppRun run = new AppRun();
        Activity chat = ChatSteps.openBob(run);
        run.type("chatText", "See you at noon");
        run.tap("buttonSend");
        assertTrue(ChatSteps.waitText(chat, "See you at noon", 10000));
        // The server lists each message as the sender's number, a colon and the text.
        assertTrue(AppRun.control("/push/conv?id=c1001").contains("15145550101: See you at noon"));
    }
}
