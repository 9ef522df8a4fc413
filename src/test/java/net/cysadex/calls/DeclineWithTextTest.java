package net.cysadex.calls;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import java.util.concurrent.Callable;

import net.cysadex.jobs.MainSteps;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A ringing call is declined with a canned text that goes to the caller. */
@RunWith(RobolectricTestRunner.class)
public class DeclineWithTextTest {

    @Test
    public void cannedTextIsSentAndTheCallDeclined() {
        CallRun run = CallRun.loggedIn();
        MainSteps.waitForSMS();
        run.called();
        assertTrue(run.view("layoutDeclineText").isShown());
        run.tap("layoutDeclineText");
        Dialog texts = ShadowDialog.getLatestDialog();
        ListView list = (ListView) texts.findViewById(run.current.getResources().getIdentifier("decline_text_list", "id", run.current.getPackageName()));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppRun.idle();
        assertTrue(run.ended());
        assertTrue(CallRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.control("/push/device?id=a1b2c3d4e5f60718_T").contains("stats=receivedcall 700101 Failed Personal 0 CallView CantTalk");
            }
        }));
    }
}
