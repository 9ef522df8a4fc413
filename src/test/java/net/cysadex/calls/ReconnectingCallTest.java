/*
 * A single test stops the server's echo during a connected call and follows what the app does when
 * the far end falls silent. It registers the reconnecting tone with ShadowMediaPlayer and records
 * every MediaPlayer created. It then polls those players until one plays the tone, waits for a BYE
 * together with the hanging-up text, and checks how long that took. It ends by opening the
 * call-back screen the app starts and calling again, expecting a second INVITE after the BYE.
 */
package net.cysadex.calls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import net.cysadex.jobs.LoginSteps;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The reconnecting tone and the hang-up after 30 s when the far end's audio stops; calling back from the screen that follows. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectingCallTest {

    @Test
    public void deadAudioReconnectsThenHangsUpAndCallsBack() {
        final CallRun run = CallRun.loggedIn();
        // The tone's data source is the raw resource URI built from its id, so that it can equal
        // the data source a player is given.
        final DataSource tone = DataSource.toDataSource("android.resource://" + AppRun.app().getPackageName() + "/"
                + AppRun.app().getResources().getIdentifier("tone_reconnecting", "raw", AppRun.app().getPackageName()));
        // Media info is registered for the tone, so that the shadow player can take it as a data
        // source, here with a length of 1000 ms.
        ShadowMediaPlayer.addMediaInfo(tone, new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The list is copy-on-write because players can be added while the wait loop is iterating
        // over it.
        final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        run.dial("5145550102");
        assertTrue(run.connected());
        // Turning the echo off stops all audio coming back from the far end.
        AppRun.control("/sip/echo?on=0");
        final MediaPlayer[] reconnecting = new MediaPlayer[1];
        assertTrue(AppRun.waitFor(15000, new Callable<Boolean>() {
            public Boolean call() {
                for (MediaPlayer player : players) {
                    // Each pass keeps the last player found playing the tone, and keeps the
                    // earlier result when none is. The one-slot array lets the anonymous class
                    // write that result.
                    reconnecting[0] = tone.equals(shadowOf(player).getDataSource()) && player.isPlaying() ? player : reconnecting[0];
                }
                return reconnecting[0] != null;
            }
        }));
        // no voice back for 30 s: the app gives up the call, shows it hanging up, and offers to call back once it has ended
        final String hangingUp = LoginSteps.string("hanging_up");
        // The clock starts only once the tone is heard, so more than 27000 ms until the BYE leaves
        // room for the polling around a 30 s timeout.
        long reconnectingSince = System.currentTimeMillis();
        assertTrue(AppRun.waitFor(40000, new Callable<Boolean>() {
            public Boolean call() {
                return CallRun.sipLog().contains("BYE ") && AppRun.visibleTexts(run.current.getWindow().getDecorView()).contains(hangingUp);
            }
        }));
        assertTrue(System.currentTimeMillis() - reconnectingSince > 27000);
        assertTrue(run.ended());
        // The tone must have stopped along with the call.
        assertFalse(reconnecting[0].isPlaying());
        final Intent[] next = new Intent[1];
        assertTrue(AppRun.waitFor(15000, new Callable<Boolean>() {
            public Boolean call() {
                // The call-back screen is started some time after the call ends, so each poll lets
                // the app run on before the next started activity is read.
                run.later(300);
                next[0] = shadowOf(AppRun.app()).getNextStartedActivity();
                return next[0] != null && next[0].getComponent().getClassName().endsWith("CallBackActivity");
            }
        }));
        run.open(next[0]);
        assertTrue(AppRun.visibleTexts(run.current.getWindow().getDecorView()).contains("5145550102"));
        run.tap("callback");
        // The pattern needs the first INVITE, the BYE and then a new INVITE to the same number, in
        // that order.
        assertTrue(CallRun.stubSaw("INVITE sip:5145550102@.*BYE .*INVITE sip:5145550102@"));
    }
}
