package net.cysadex.calls;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import java.util.concurrent.Callable;

import net.cysadex.android.softphone.PhoneActivity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The far end's audio is patchy (30% lost); the in-call screen says so, and the next screen shows the bad-quality popup. */
@RunWith(RobolectricTestRunner.class)
public class CallQualityTest {

    @Test
    public void patchyAudioShowsPoorQualityThenThePopupAfterTheCall() {
        CallRun.realTimeMicrophone();
        final CallRun run = CallRun.loggedIn();
        run.dial("5145550102");
        assertTrue(run.connected());
        AppRun.control("/sip/echo?drop=30");
        assertTrue(AppRun.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.visibleTexts(run.current.getWindow().getDecorView()).contains("Poor call quality");
            }
        }));
        run.tap("incall_clearCallButton");
        assertTrue(run.ended());
        Activity dialpad = run.open(new Intent(AppRun.app(), PhoneActivity.class));
        ShadowWindowManagerImpl windows = Shadow.extract(dialpad.getSystemService(Context.WINDOW_SERVICE));
        View gotIt = null;
        for (View popup : windows.getViews()) {
            View found = popup.findViewById(dialpad.getResources().getIdentifier("got_it", "id", dialpad.getPackageName()));
            gotIt = found != null ? found : gotIt;
        }
        gotIt.performClick();
        assertTrue(CallRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.control("/push/device?id=a1b2c3d4e5f60718_T").contains("stats=trainingwheelpopup devicetransfer gotit");
            }
        }));
    }
}
