package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import net.cysadex.android.softphone.chat.ChatGroupDialogActivity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The group is renamed from its info screen; the server's setName push brings the new name into the group chat. */
@RunWith(RobolectricTestRunner.class)
public class GroupRenameTest {

    @Test
    public void renameGroup() {
        AppRun run = new AppRun();
        ChatGroupDialogActivity group = (ChatGroupDialogActivity) ChatSteps.createGroup(run);
        String id = group.getConversationID();
        Activity infos = ChatSteps.infos(run, group);
        run.type("text_convName", "Dinner club");
        run.tap("title_saveName");
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/conv?id=" + id).contains("name=Dinner club")));
        assertTrue(AppRun.waitFor(5000, () -> run.view("title_saveName").getVisibility() == View.GONE));

        ChatSteps.back(infos, group);
        ChatSteps.push("channel " + id + " setName 1000,204 Dinner club");
        AppRun.waitFor(3000, () -> false);
        // The push reloads the group's properties; the chat shows them at its next refresh (the screen has no properties callback).
        group.refreshUI();
        assertEquals("Dinner club", group.getSupportActionBar().getTitle().toString());
    }
}
