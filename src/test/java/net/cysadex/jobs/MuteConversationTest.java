/*
 * Mutes Bob's conversation from the chat menu and waits for the server to list 15145550101 as
 * muted. It then unmutes and waits for the list to be empty, and checks that the menu swaps
 * between the mute and unmute items after each change.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The conversation is muted on the server from the chat's menu, then unmuted. */
@RunWith(RobolectricTestRunner.class)
public class MuteConversationTest {

    @Test
    public void muteAndUnmute() {
        AppRun run = new AppRun();
        Activity chat = ChatSteps.openBob(run);
        ChatSteps.choose(chat, "action_chat_mute");
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/conv?id=c1001").contains("muted=[15145550101]")));
        // The menu item only becomes visible after the mute has gone through, so the test waits
        // for it instead of reading it at once.
        assertTrue(AppRun.waitFor(5000, () -> ChatSteps.menuItem(chat, "action_chat_unmute").isVisible()));
        ChatSteps.choose(chat, "action_chat_unmute");
        // After the unmute, the server's muted list prints empty, as "muted=[]".
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/conv?id=c1001").contains("muted=[]")));
        assertTrue(AppRun.waitFor(5000, () -> ChatSteps.menuItem(chat, "action_chat_mute").isVisible()));
    }
}
