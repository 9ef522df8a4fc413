/*
 * Opens Bob's conversation and runs three long-press actions in turn. Copy is checked through the
 * clipboard and Share through the chooser intent. Delete is run on a message the test sends
 * itself, and is checked both on the server's copy of conversation c1001 and on screen.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A long press on a message offers copy, share and, for one's own recent message, delete. */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {

    @Test
    public void copyShareAndDelete() {
        AppRun run = new AppRun();
        Activity chat = ChatSteps.openBob(run);
        // Bob's "Hello Alice" must be on screen before it can be long-pressed.
        ChatSteps.waitText(chat, "Hello Alice", 10000);
        ChatSteps.longPressText(chat, "Hello Alice");
        ChatSteps.chooseAction(chat, "Copy");
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the message text as the first item of the primary clip.
        assertEquals("Hello Alice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ChatSteps.longPressText(chat, "Hello Alice");
        ChatSteps.chooseAction(chat, "Share");
        // Share starts a chooser, and the actual share intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(AppRun.app()).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hello Alice", shared.getStringExtra(Intent.EXTRA_TEXT));

        // A fresh message of the user's own is sent, because delete is only offered for one's own
        // recent message.
        run.type("chatText", "Sent by mistake");
        run.tap("buttonSend");
        // The server must hold the sent message before the delete can act on it.
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/conv?id=c1001").contains("Sent by mistake")));
        ChatSteps.longPressText(chat, "Sent by mistake");
        ChatSteps.chooseAction(chat, "Delete");
        // button1 is the dialog's positive button, which confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The removal is checked first on the server and then in the open chat view.
        assertTrue(AppRun.waitFor(10000, () -> !AppRun.control("/push/conv?id=c1001").contains("Sent by mistake")));
        assertTrue(AppRun.waitFor(5000, () -> !ChatSteps.shows(chat, "Sent by mistake")));
    }
}
