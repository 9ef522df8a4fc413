/*
 * Mutes a group and then leaves it from the chat's menu, and checks both on the server's
 * conversation state. The same conversation id keys each query.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.cysadex.android.softphone.chat.ChatGroupDialogActivity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A group is muted from its chat's menu, then left, which closes the chat. */
@RunWith(RobolectricTestRunner.class)
public class GroupMuteLeaveTest {

    @Test
    public void muteAndLeave() {
        AppRun run = new AppRun();
        ChatGroupDialogActivity group = (ChatGroupDialogActivity) ChatSteps.createGroup(run);
        String id = group.getConversationID();
        // The result is not asserted. This only waits for the menu to be ready, because the mute
        // item shows up later.
        AppRun.waitFor(5000, () -> ChatSteps.menuItem(group, "action_chat_mute").isVisible());
        ChatSteps.choose(group, "action_chat_mute");
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/conv?id=" + id).contains("muted=[1000,204]")));
        ChatSteps.choose(group, "action_chat_leave");
        // This is checked right after choose returns, with no wait, so leaving must finish the
        // chat at once.
        assertTrue(group.isFinishing());
        // The leaving member must be gone from the server's member list.
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/conv?id=" + id).contains("members=[1000,205, 1000,206]")));
    }
}
