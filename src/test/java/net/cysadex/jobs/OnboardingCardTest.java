/*
 * Finds the onboarding card on the timeline and taps it. It waits until the server's device record
 * holds the "popup Triple-tTeam" stat, then refreshes the main screen and expects the card to be
 * gone.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.android.softphone.NGMainTabActivity;
import net.cysadex.android.softphone.TimeLineActivity;
import net.cysadex.android.softphone.TimeLineEntity;
import net.cysadex.start.AppRun;

/** The onboarding card left by the tips hub; a tap ends the onboarding and shows the team popup. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingCardTest {

    @Test
    public void tapOnCardEndsTheOnboarding() {
        AppRun run = new AppRun();
        MainSteps.bobOnTimeline(run);
        Activity main = run.current;
        ListView list = MainSteps.page(main, TimeLineActivity.class).getListView();
        // A negative index means no card was found; the card must be present before it can be
        // tapped.
        int card = onboardingCard(list);
        assertTrue(card >= 0);
        list.getChildAt(card).performClick();
        AppRun.idle();
        // The stats command goes out on the app's command task, off the UI thread.
        assertTrue(AppRun.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.control("/push/device?id=a1b2c3d4e5f60718_T").contains("popup Triple-tTeam");
            }
        }));
        ((NGMainTabActivity) main).refreshApp();
        AppRun.idle();
        assertTrue(onboardingCard(list) < 0);
    }

    /**
     * Returns the position of the first ONBOARDING entry among the list's current children, or -1
     * if there is none.
     */
    private static int onboardingCard(ListView list) {
        MainSteps.row(list, "");
        // Only the rows that exist as child views are scanned, and each adapter item is read at
        // the same index.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TimeLineEntity) list.getItemAtPosition(i)).getEEntityType() == TimeLineEntity.EEntityType.ONBOARDING) {
                return i;
            }
        }
        return -1;
    }
}
