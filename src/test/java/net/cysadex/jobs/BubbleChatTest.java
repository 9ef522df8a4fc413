/*
 * Logs in and opens the bubble chat directly from an intent carrying a conversation id. It waits
 * for the received message, sends a text, and checks that the server's conversation holds that
 * text under the sender's number.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import net.cysadex.android.softphone.chat.BubbleChatDialogActivity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BubbleChatDialogActivity, which nothing in the app starts, opened by its intent: it shows the conversation and sends a text. */
@RunWith(RobolectricTestRunner.class)
public class BubbleChatTest {

    @Test
    public void bubbleChat() {
        AppRun run = new AppRun();
        ChatSteps.home(run);
        // The ConversationID extra selects the conversation the bubble shows, and it must match
        // the id queried through control below.
        Activity chat = run.open(new Intent(AppRun.app(), BubbleChatDialogActivity.class).putExtra("ConversationID", "c1001"));
        assertTrue(ChatSteps.waitText(chat, "Hello Alice", 10000));
        run.type("chatText", "From the bubble");
        run.tap("buttonSend");
        assertTrue(ChatSteps.waitText(chat, "From the bubble", 10000));
        assertTrue(AppRun.control("/push/conv?id=c1001").contains("15145550101: From the bubble"));
    }
}
