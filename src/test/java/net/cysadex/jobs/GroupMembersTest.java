/*
 * Drives a group's info screen through removing one member and adding another, and checks each
 * change on the server through the control endpoint. ChatSteps creates the group and opens its
 * info screen. The group's conversation id is the key for every server query.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import net.cysadex.android.softphone.chat.ChatGroupDialogActivity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The group's info screen lists its members; one is removed from its row's menu, then added again. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {

    @Test
    public void removeAndAddMember() {
        AppRun run = new AppRun();
        ChatGroupDialogActivity group = (ChatGroupDialogActivity) ChatSteps.createGroup(run);
        String id = group.getConversationID();
        Activity infos = ChatSteps.infos(run, group);
        // The member list fills in asynchronously, so the row must appear before its menu can be
        // used.
        assertTrue(ChatSteps.waitText(infos, "Denis", 10000));

        // The id is looked up by name at run time. Clicking the row's more button opens a list
        // dialog of actions.
        ChatSteps.rowOf(infos, "Denis").findViewById(infos.getResources().getIdentifier("image_more", "id", infos.getPackageName())).performClick();
        // Idling lets the dialog show before getLatestDialog reads it.
        AppRun.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppRun.idle();
        // The request runs off the main thread, so the server's member list is polled until the
        // removed member is gone.
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/conv?id=" + id).contains("members=[1000,204, 1000,205]")));
        // Removing a member must leave the info screen open.
        assertFalse(infos.isFinishing());

        run.tap("add_contact");
        Activity picker = run.next(5000);
        ChatSteps.enterNumber(run, "206");
        ChatSteps.choose(picker, "add_members");
        // The added number must show up in the member list on the server.
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/conv?id=" + id).contains("members=[1000,204, 1000,205, 1000,206]")));
        // The picker closes by itself once the members are added.
        assertTrue(AppRun.waitFor(5000, () -> picker.isFinishing()));
    }
}
