/*
 * Long-presses Bob's timeline row to select it and waits for the unread badge. It then taps the
 * menu_set_as_read action and waits for the badge to go.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** The selected conversations are marked read and the unread badge goes. */
@RunWith(RobolectricTestRunner.class)
public class MarkReadTest {

    @Test
    public void selectedConversationIsMarkedRead() {
        AppRun run = new AppRun();
        MainSteps.bobOnTimeline(run).performLongClick();
        assertTrue(MainSteps.waitForBadge(run, true));
        // Called before the tap so that the work posted by the long press has run.
        AppRun.idle();
        MainSteps.tapAction(run.current, "menu_set_as_read");
        assertTrue(MainSteps.waitForBadge(run, false));
    }
}
