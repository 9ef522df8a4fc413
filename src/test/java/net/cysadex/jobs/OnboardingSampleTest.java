/*
 * Logs in from a reset server state and lands on the tour. It finds the list inside the
 * OnBoardingTLActivity fragment and taps its first card, which opens the sample timeline. It then
 * taps the sample message and uses the Home menu item to reach the main screen.
 */
package net.cysadex.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.android.softphone.onboarding.OnBoardingTLActivity;
import net.cysadex.start.AppRun;

/** The tour's sample card opens the sample conversation; tapping its message then Home opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingSampleTest {

    @Test
    public void sampleConversationThenHome() {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        LoginSteps.toLogin(run);
        Activity tour = run.login(AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD);
        ListView cards = null;
        // The card list lives in a fragment, so the fragments are searched for
        // OnBoardingTLActivity; if more than one matches, the last one wins.
        for (Fragment f : ((FragmentActivity) tour).getSupportFragmentManager().getFragments()) {
            if (f instanceof OnBoardingTLActivity) {
                cards = ((ListFragment) f).getListView();
            }
        }
        LoginSteps.row(cards, 0).performClick();
        // The first card opens OnboardingTSTimelineActivity within 5 seconds.
        LoginSteps.assertName("OnboardingTSTimelineActivity", run.next(5000));
        // singleMessage is looked up by resource name inside the first row of chat_list, and that
        // view is tapped.
        LoginSteps.row((ListView) run.view("chat_list"), 0).findViewById(run.current.getResources().getIdentifier("singleMessage", "id", run.current.getPackageName())).performClick();
        // android.R.id.home is the action bar's up/home item.
        shadowOf(run.current).clickMenuItem(android.R.id.home);
        LoginSteps.assertName("NGMainTabActivity", run.next(5000));
    }
}
