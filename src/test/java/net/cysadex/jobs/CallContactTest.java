/*
 * Opens a contact's details, clicks the call icon on the first number row, and expects the next
 * started screen to be IncallActivity.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** The call icon of a contact's number calls it. */
@RunWith(RobolectricTestRunner.class)
public class CallContactTest {

    @Test
    public void callIconCallsTheNumber() {
        AppRun run = new AppRun();
        Activity infos = MainSteps.contactInfos(run, "Bob");
        ListView numbers = (ListView) MainSteps.find(infos.getWindow().getDecorView(), "number_list");
        // The row comes straight from the adapter for position 0, with no recycled view, so the
        // icon can be clicked before the list has laid out its rows.
        MainSteps.find(numbers.getAdapter().getView(0, null, numbers), "call").performClick();
        AppRun.idle();
        assertEquals("IncallActivity", run.next(5000).getClass().getSimpleName());
    }
}
