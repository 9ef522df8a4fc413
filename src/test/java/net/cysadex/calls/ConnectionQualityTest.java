package net.cysadex.calls;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.Callable;

import net.cysadex.android.helpers.CtrlPingClient;
import net.cysadex.android.helpers.CtrlPingClientResult;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The automatic connection test, the bad-connection popup before a call. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionQualityTest {

    @Test
    public void automaticTestRatesTheEchoThenABadConnectionAsksBeforeCalling() {
        final CallRun run = CallRun.loggedIn();
        // A few seconds after login the app pings the stand-in's echo and rates the connection
        assertTrue(AppRun.waitFor(15000, new Callable<Boolean>() {
            public Boolean call() {
                return CtrlPingClient.getInstance().getLastResult() != null
                        && CtrlPingClient.getInstance().getLastResult().getQuality() == CtrlPingClientResult.QUALITYRESULT.GOOD;
            }
        }));
        AppRun.control("/ping/drop?percent=60");
        int failedTone = AppRun.app().getResources().getIdentifier("testfailedmp3", "raw", AppRun.app().getPackageName());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + AppRun.app().getPackageName() + "/" + failedTone),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppRun.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() - CtrlPingClient.getInstance().getTimeSinceLastResult() > 15000;
            }
        });
        run.dial("5145550102");
        assertTrue(AppRun.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        }));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(CallRun.sipLog().indexOf("INVITE") < 0);
        popup.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();   // call anyway
        assertTrue(run.connected());
        run.tap("incall_clearCallButton");
        assertTrue(run.ended());
    }
}
