package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rule: one's own message cannot be deleted once it is more than five minutes old. */
@RunWith(RobolectricTestRunner.class)
public class DeleteOldMessageTest {

    @Test
    public void deletingAfterFiveMinutesIsRefused() {
        // The server's clock is six minutes behind the device's: a message stamped now by the server is six minutes old here.
        AppRun run = new AppRun();
        AppRun.control("/reset");
        AppRun.control("/push/clock?skew=-360000");
        ChatSteps.main = run.home(AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD);
        Activity chat = ChatSteps.tapRow(run, ChatSteps.main, "Bob Tremblay");
        run.type("chatText", "Meeting moved to 3");
        run.tap("buttonSend");
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/conv?id=c1001").contains("Meeting moved to 3")));
        ChatSteps.longPressText(chat, "Meeting moved to 3");
        ChatSteps.chooseAction(chat, "Delete");
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals(chat.getString(chat.getResources().getIdentifier("delete_message_5mn_text", "string", chat.getPackageName())),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        AppRun.waitFor(2000, () -> false);
        assertTrue(AppRun.control("/push/conv?id=c1001").contains("Meeting moved to 3"));
    }
}
