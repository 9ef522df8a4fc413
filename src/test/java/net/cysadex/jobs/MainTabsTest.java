/*
 * Logs in as the residential account from a reset server state and waits until the timeline lists
 * Bob Tremblay. It then checks the main tab bar: three tabs, a visible badge reading 1 on the
 * first tab, and a hidden badge on the second.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.android.softphone.TimeLineActivity;
import net.cysadex.start.AppRun;

/** The main screen's three tabs, the timeline tab with its badge of unread conversations. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    @Test
    public void threeTabsWithTheUnreadBadge() {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        Activity main = MainSteps.home(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD);
        // The badge can only reflect Bob's unread conversation once the timeline has loaded it, so
        // every tab check comes after this wait.
        assertNotNull(MainSteps.waitForRow(MainSteps.page(main, TimeLineActivity.class).getListView(), "Bob Tremblay"));
        TabLayout tabs = (TabLayout) run.view("tabLayout");
        assertEquals(3, tabs.getTabCount());
        View badge = MainSteps.find(tabs.getTabAt(0).getCustomView(), "new_notifications");
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The first tab's only visible text is the badge count, so the list prints as "[1]": one
        // unread conversation.
        assertEquals("[1]", AppRun.visibleTexts(tabs.getTabAt(0).getCustomView()).toString());
        // The second tab keeps its badge view in the layout and marks it INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, MainSteps.find(tabs.getTabAt(1).getCustomView(), "new_notifications").getVisibility());
    }
}
