package net.cysadex.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.cysadex.android.helpers.ChatModelHelper;
import net.cysadex.android.softphone.chat.ChatGroupDialogActivity;
import net.cysadex.android.softphone.chat.model.EChannelPrivacy;
import net.cysadex.android.softphone.chat.model.UIChannel;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Another member changes the group on the server; its pushes reload the group in the open info screen. */
@RunWith(RobolectricTestRunner.class)
public class GroupChannelPushTest {

    @Test
    public void channelPushes() {
        AppRun run = new AppRun();
        ChatGroupDialogActivity group = (ChatGroupDialogActivity) ChatSteps.createGroup(run);
        String id = group.getConversationID();
        Activity infos = ChatSteps.infos(run, group);
        assertTrue(ChatSteps.waitText(infos, "Denis", 10000));

        // Carole removes Denis, then adds him again.
        ChatSteps.push(AppRun.control("/push/act?as=1000,205&cmd=removeParticipant+" + id + "+206"));
        assertTrue(AppRun.waitFor(10000, () -> !ChatSteps.shows(infos, "Denis")));
        ChatSteps.push(AppRun.control("/push/act?as=1000,205&cmd=addParticipant+" + id + "+206"));
        assertTrue(ChatSteps.waitText(infos, "Denis", 10000));

        // She makes the group private and lets only its creator add people; no screen shows these, the group holds them.
        UIChannel channel = (UIChannel) ChatModelHelper.getInstance().getAUIConversation(id);
        assertFalse(channel.isOnlyCreatorCanInvite());
        ChatSteps.push(AppRun.control("/push/act?as=1000,205&cmd=settype+" + id + "+PRIVATE"));
        assertTrue(AppRun.waitFor(10000, () -> channel.getChannelPrivacy() == EChannelPrivacy.PRIVATE));
        ChatSteps.push(AppRun.control("/push/act?as=1000,205&cmd=setonlycreatorcanaddparticipant+" + id + "+true"));
        assertTrue(AppRun.waitFor(10000, () -> channel.isOnlyCreatorCanInvite()));
    }
}
