package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Leaving hides the conversation on the server, closes the chat and drops it from the timeline. */
@RunWith(RobolectricTestRunner.class)
public class ChatLeaveTest {

    @Test
    public void leave() {
        AppRun run = new AppRun();
        Activity chat = ChatSteps.openBob(run);
        ChatSteps.choose(chat, "action_chat_leave");
        assertTrue(chat.isFinishing());
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/conv?id=c1001").contains("hidden=[15145550101]")));
        assertTrue(AppRun.waitFor(10000, () -> !ChatSteps.shows(ChatSteps.main, "Bob Tremblay")));
    }
}
