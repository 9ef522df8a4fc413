package net.cysadex.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import java.util.concurrent.Callable;

import net.cysadex.android.softphone.R;
import net.cysadex.jobs.MainSteps;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat's call action calls the peer of a 1:1 conversation. */
@RunWith(RobolectricTestRunner.class)
public class CallFromChatTest {

    @Test
    public void chatCallActionCallsThePeer() {
        AppRun run = new AppRun();
        MainSteps.bobOnTimeline(run).performClick();
        Activity chat = run.next(5000);
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(chat).clickMenuItem(R.id.action_chat_call);
        AppRun.idle();
        assertEquals("IncallActivity", run.next(5000).getClass().getSimpleName());
        assertTrue(AppRun.waitFor(8000, new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.control("/sip/log").matches("(?s).*INVITE sip:1?5145550102.*");
            }
        }));
    }
}
