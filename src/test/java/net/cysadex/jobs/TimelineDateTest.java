/*
 * Runs under the fr-rCA locale and has the server stamp Carole's message 864000000 ms in the past.
 * It then logs in and compares the row's separator date with a date computed the same span back.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.cysadex.android.softphone.TimeLineActivity;
import net.cysadex.start.AppRun;

/** A timeline row older than a week is headed by its date, day first in French. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rCA")
public class TimelineDateTest {

    @Test
    public void olderDateIsDayFirstInFrench() {
        // Carole's message is stamped by the server ten days ago.
        AppRun.control("/reset");
        // 864000000 ms is 10 × 24 × 3600 × 1000, which is ten days, applied to the message created
        // next.
        AppRun.control("/push/clock?skew=-864000000");
        AppRun.control("/push/message?from=1000,205&to=5145550101&text=Hi");
        // The skew goes back to zero so later server actions use the real clock.
        AppRun.control("/push/clock?skew=0");
        AppRun run = new AppRun();
        Activity main = MainSteps.home(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD);
        View carole = MainSteps.waitForRow(MainSteps.page(main, TimeLineActivity.class).getListView(), "Carole Roy");
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(System.currentTimeMillis() - 864000000L);
        // The expected text is day/month/year without padding, with the month plus one because
        // Calendar.MONTH starts at 0. For example, day 5 of month index 2 gives 5/3/ followed by
        // the year.
        assertEquals(date.get(Calendar.DATE) + "/" + (date.get(Calendar.MONTH) + 1) + "/" + date.get(Calendar.YEAR),
                ((TextView) MainSteps.find(carole, "separatorDate")).getText().toString());
    }
}
