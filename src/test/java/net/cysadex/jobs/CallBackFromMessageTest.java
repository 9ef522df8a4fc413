/*
 * Opens a one-to-one chat and waits for a received message. It long-presses the sender's picture
 * in that message's row and checks that an IncallActivity follows.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A long press on the sender's picture of a received message calls him back. */
@RunWith(RobolectricTestRunner.class)
public class CallBackFromMessageTest {

    @Test
    public void longPressOnPictureCallsBack() {
        AppRun run = new AppRun();
        Activity chat = ChatSteps.openBob(run);
        ChatSteps.waitText(chat, "Hello Alice", 10000);
        MainSteps.find(ChatSteps.rowOf(chat, "Hello Alice"), "contact_cardView").performLongClick();
        AppRun.idle();
        // following steps through up to five started screens, so the call screen need not be the
        // first one opened after the long press.
        assertEquals("IncallActivity", ChatSteps.following(run, "IncallActivity").getClass().getSimpleName());
    }
}
