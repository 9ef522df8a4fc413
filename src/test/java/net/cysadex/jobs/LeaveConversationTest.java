/*
 * Selects a timeline conversation by long click, leaves it through the action mode and confirms.
 * The list then drops that row.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** The selected conversations are left (hidden for one-to-one ones) and leave the timeline. */
@RunWith(RobolectricTestRunner.class)
public class LeaveConversationTest {

    @Test
    public void leftConversationLeavesTheTimeline() {
        AppRun run = new AppRun();
        android.view.View row = MainSteps.bobOnTimeline(run);
        // The list is kept so that its rows can be searched again after this row is gone.
        ListView list = (ListView) row.getParent();
        // A long click starts the selection mode that holds menu_leave.
        row.performLongClick();
        AppRun.idle();
        MainSteps.tapAction(run.current, "menu_leave");
        MainSteps.tapAlert(DialogInterface.BUTTON_POSITIVE);
        // The removal is asynchronous, so the row is polled until it disappears.
        assertTrue(MainSteps.waitForNoRow(list, "Bob Tremblay"));
    }
}
