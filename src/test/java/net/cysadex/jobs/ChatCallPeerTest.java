/*
 * Opens a one-to-one chat, picks the call item of its toolbar menu, and checks that an
 * IncallActivity is among the screens started after it. choose throws an AssertionError if the
 * item is hidden.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The call item of a 1:1 chat's menu calls the peer. */
@RunWith(RobolectricTestRunner.class)
public class ChatCallPeerTest {

    @Test
    public void callThePeer() {
        AppRun run = new AppRun();
        Activity chat = ChatSteps.openBob(run);
        ChatSteps.choose(chat, "action_chat_call");
        assertEquals("IncallActivity", ChatSteps.following(run, "IncallActivity").getClass().getSimpleName());
    }
}
