package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The star of a 1:1 chat's menu takes the peer out of the favorites, and a second tap puts him back. */
@RunWith(RobolectricTestRunner.class)
public class ChatStarPeerTest {

    @Test
    public void starThePeer() {
        AppRun run = new AppRun();
        Activity chat = ChatSteps.openBob(run);
        assertTrue(AppRun.waitFor(10000, () -> ConversationHelper.getInstance().getFavoriteEntryByNumber(ChatSteps.BOB) != null));
        ChatSteps.choose(chat, "action_chat_star");
        assertTrue(AppRun.waitFor(10000, () -> ConversationHelper.getInstance().getFavoriteEntryByNumber(ChatSteps.BOB) == null));
        ChatSteps.choose(chat, "action_chat_star");
        assertTrue(AppRun.waitFor(10000, () -> ConversationHelper.getInstance().getFavoriteEntryByNumber(ChatSteps.BOB) != null));
    }
}
