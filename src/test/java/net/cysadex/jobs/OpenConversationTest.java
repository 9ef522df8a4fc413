package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** A tap on a timeline row opens that conversation, which is then read on the server too. */
@RunWith(RobolectricTestRunner.class)
public class OpenConversationTest {

    @Test
    public void tapOnRowOpensTheConversation() {
        AppRun run = new AppRun();
        MainSteps.bobOnTimeline(run).performClick();
        Activity main = run.current;
        assertTrue(MainSteps.waitForBadge(run, true));
        Activity chat = run.next(5000);
        assertEquals("ChatDialogActivity", chat.getClass().getSimpleName());
        assertEquals("c1001", chat.getIntent().getStringExtra("ConversationID"));
        assertTrue(AppRun.waitFor(5000, () -> AppRun.control("/push/conv?id=c1001").contains("unread={15145550101=0}")));
        // back on the main screen, the next sync keeps the conversation read
        ChatSteps.back(chat, main);
        ChatSteps.push("sync timelinefeeds");
        run.current = main;
        assertTrue(MainSteps.waitForBadge(run, false));
    }
}
