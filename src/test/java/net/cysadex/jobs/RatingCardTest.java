/*
 * Resets the server and adds three messages from distinct senders, giving the four conversations
 * that bring up the rating card. It opens the main screen and finds the rateNow button among the
 * list's rows. Tapping it must start an activity for the store URL built from the running package
 * name. The button must then leave the list.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.android.softphone.TimeLineActivity;
import net.cysadex.start.AppRun;

/** With four conversations the timeline asks for a rating; "Rate now" opens the store and the card goes. */
@RunWith(RobolectricTestRunner.class)
public class RatingCardTest {

    @Test
    public void rateNowOpensTheStore() {
        AppRun.control("/reset");
        AppRun.control("/push/message?from=1000,205&to=5145550101&text=Hi");
        AppRun.control("/push/message?from=5145550177&to=5145550101&text=Hi");
        AppRun.control("/push/message?from=4385550178&to=5145550101&text=Hi");
        AppRun run = new AppRun();
        Activity main = MainSteps.home(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD);
        final ListView list = MainSteps.page(main, TimeLineActivity.class).getListView();
        // Carole's row shows that the feed has loaded, and the card is looked for only after it.
        MainSteps.waitForRow(list, "Carole Roy");
        View rateNow = rateNow(list);
        assertNotNull(rateNow);
        rateNow.performClick();
        AppRun.idle();
        Intent store = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        assertTrue(MainSteps.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rateNow(list) == null;
            }
        }));
    }

    /**
     * Returns the rateNow view of the first child row that has one, or null when none does.
     */
    private static View rateNow(ListView list) {
        // Called for its effect only, and the row it returns is not used.
        MainSteps.row(list, "");
        // Only children attached to the list are searched, so a card scrolled out of view also
        // reads as null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = MainSteps.find(list.getChildAt(i), "rateNow");
            if (button != null) {
                return button;
            }
        }
        return null;
    }
}
