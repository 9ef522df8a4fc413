/*
 * Sends a logged-in app to the background and waits until SIP registration drops. It then replays
 * the return-to-foreground lifecycle on the same screen and waits until registration comes back.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.calls.CallRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app going to the background unregisters from SIP; coming back to the foreground registers it again. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundForegroundTest {

    @Test
    public void backgroundAndBack() {
        CallRun run = CallRun.loggedIn();
        run.background();
        assertTrue(CallRun.until(() -> !SIPHelper.getInstance().isRegistered()));
        Activity screen = run.current;
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // These calls follow the order Android uses for a stopped activity coming back to the
        // foreground: restart, then start, then resume.
        host.callActivityOnRestart(screen);
        host.callActivityOnStart(screen);
        host.callActivityOnResume(screen);
        assertTrue(CallRun.until(() -> SIPHelper.getInstance().isRegistered()));
    }
}
