/*
 * Resets the server, adds a message from Carole, logs in and checks that her row sits above Bob's.
 * It then drops the network in Robolectric's ConnectivityManager and broadcasts the change. It
 * waits for the layoutEvent banner, gone until then, to become visible.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.android.softphone.TimeLineActivity;
import net.cysadex.start.AppRun;

/** The timeline is the push server's feed, newest first; a banner shows while offline. */
@RunWith(RobolectricTestRunner.class)
public class TimelineFeedTest {

    @Test
    public void feedNewestFirstAndOfflineBanner() {
        AppRun.control("/reset");
        AppRun.control("/push/message?from=1000,205&to=5145550101&text=Hi");
        AppRun run = new AppRun();
        Activity main = MainSteps.home(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD);
        TimeLineActivity timeline = MainSteps.page(main, TimeLineActivity.class);
        final ListView list = timeline.getListView();
        View carole = MainSteps.waitForRow(list, "Carole Roy");
        View bob = MainSteps.row(list, "Bob Tremblay");
        // indexOfChild counts attached rows from the top, so the newer message from Carole must
        // have the lower index.
        assertTrue(list.indexOfChild(carole) < list.indexOfChild(bob));

        final View banner = MainSteps.find(timeline.getView(), "layoutEvent");
        assertEquals(View.GONE, banner.getVisibility());
        ConnectivityManager cm = (ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the connectivity shadow reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Changing the shadow sends no broadcast, so without this the app's receiver would not
        // learn of the change.
        AppRun.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(MainSteps.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return banner.getVisibility() == View.VISIBLE;
            }
        }));
    }
}
