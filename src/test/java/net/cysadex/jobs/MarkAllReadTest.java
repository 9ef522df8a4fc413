/*
 * Puts Bob's conversation on the timeline and confirms the unread badge shows. It then clicks the
 * setAllRead options-menu item and waits for the badge to clear.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.android.softphone.R;
import net.cysadex.start.AppRun;

/** The menu's "mark all read" clears every unread conversation. */
@RunWith(RobolectricTestRunner.class)
public class MarkAllReadTest {

    @Test
    public void menuMarksAllRead() {
        AppRun run = new AppRun();
        MainSteps.bobOnTimeline(run);
        assertTrue(MainSteps.waitForBadge(run, true));
        // The click goes through Robolectric's shadow of the current activity, so no menu has to
        // be opened on screen first.
        shadowOf(run.current).clickMenuItem(R.id.setAllRead);
        assertTrue(MainSteps.waitForBadge(run, false));
    }
}
