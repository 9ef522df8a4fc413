package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** F11: the details item of a 1:1 chat's menu shows the peer's details, his number. */
@RunWith(RobolectricTestRunner.class)
public class ChatPeerInfosTest {

    @Test
    public void peerDetails() {
        AppRun run = new AppRun();
        Activity chat = ChatSteps.openBob(run);
        ChatSteps.choose(chat, "action_chat_infos");
        Activity infos = run.next(5000);
        assertEquals("ContactInfosActivity", infos.getClass().getSimpleName());
        assertTrue(ChatSteps.waitText(infos, "(514) 555-0102", 10000));
    }
}
