package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.cysadex.android.softphone.chat.ChatGroupDialogActivity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G1: a group with two colleagues (extensions typed in) and a name, from the new conversation screen, opens as a group chat. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {

    @Test
    public void createGroup() {
        AppRun run = new AppRun();
        AppRun.control("/reset");
        ChatSteps.main = run.home(AppRun.CENTREX, AppRun.CENTREX_PASSWORD);
        ChatSteps.choose(ChatSteps.main, "chat");
        run.next(5000);
        run.tap("layoutStartGroup");
        Activity picker = run.next(5000);
        ChatSteps.enterNumber(run, "205");
        ChatSteps.enterNumber(run, "206");
        ChatSteps.choose(picker, "add_members");
        run.next(5000);
        run.type("text_convName", "Lunch club");
        ChatSteps.choose(run.current, "create_conversation");
        ChatGroupDialogActivity group = (ChatGroupDialogActivity) run.next(10000);
        String id = group.getConversationID();
        assertTrue(id.endsWith("@chat"));
        String state = AppRun.control("/push/conv?id=" + id);
        assertTrue(state.contains("name=Lunch club"));
        assertTrue(state.contains("members=[1000,204, 1000,205, 1000,206]"));
    }
}
