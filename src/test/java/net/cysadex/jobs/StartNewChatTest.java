package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import net.cysadex.android.softphone.TimeLineActivity;
import net.cysadex.android.softphone.chat.ChatDialogActivity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new 1:1 chat with a typed number, started from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class StartNewChatTest {

    @Test
    public void startChatWithNumber() {
        AppRun run = new AppRun();
        Activity main = ChatSteps.home(run);
        ChatSteps.choose(main, "chat");
        Activity start = run.next(5000);
        run.type("contact_autocomplete", "514 555 0103");
        run.tap("layoutSendTo");
        ChatDialogActivity chat = (ChatDialogActivity) run.next(10000);
        assertEquals("c1002", chat.getConversationID());
        assertTrue(start.isFinishing());
        assertTrue(AppRun.control("/push/conv?id=c1002").contains("members=[15145550101, 15145550103]"));
        // the conversation, with no message yet, comes into the chat's title and onto the timeline
        assertTrue(AppRun.waitFor(10000, () -> "15145550103".equals(String.valueOf(chat.getSupportActionBar().getTitle()))));
        ListView timeline = MainSteps.page(main, TimeLineActivity.class).getListView();
        assertTrue(AppRun.visibleTexts(MainSteps.waitForRow(timeline, "15145550103")).toString().contains("created the conversation"));
        run.type("chatText", "Hi Marc");
        run.tap("buttonSend");
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/conv?id=c1002").contains("15145550101: Hi Marc")));
        // back on the main screen, a pushed timeline sync shows the text sent
        ChatSteps.back(chat, main);
        ChatSteps.push("sync timelinefeeds");
        assertTrue(AppRun.visibleTexts(MainSteps.waitForRow(timeline, "Me")).contains("15145550103"));
    }
}
