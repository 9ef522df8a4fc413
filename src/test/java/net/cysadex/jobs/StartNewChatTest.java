package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.cysadex.android.softphone.chat.ChatDialogActivity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** F15: a new 1:1 chat with a typed number, started from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class StartNewChatTest {

    @Test
    public void startChatWithNumber() {
        AppRun run = new AppRun();
        ChatSteps.home(run);
        ChatSteps.choose(ChatSteps.main, "chat");
        Activity start = run.next(5000);
        run.type("contact_autocomplete", "514 555 0103");
        run.tap("layoutSendTo");
        ChatDialogActivity chat = (ChatDialogActivity) run.next(10000);
        assertEquals("c1002", chat.getConversationID());
        assertTrue(start.isFinishing());
        assertTrue(AppRun.control("/push/conv?id=c1002").contains("members=[15145550101, 15145550103]"));
    }
}
