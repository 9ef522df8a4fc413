package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;


import net.cysadex.android.softphone.chat.ChatGroupDialogActivity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A group with two colleagues (extensions typed in) and a name, from the new conversation screen, opens as a group chat. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {

    @Test
    public void createGroup() {
        AppRun run = new AppRun();
        ChatGroupDialogActivity group = (ChatGroupDialogActivity) ChatSteps.createGroup(run);
        String id = group.getConversationID();
        assertTrue(id.endsWith("@chat"));
        String state = AppRun.control("/push/conv?id=" + id);
        assertTrue(state.contains("name=Lunch club"));
        assertTrue(state.contains("members=[1000,204, 1000,205, 1000,206]"));
    }
}
