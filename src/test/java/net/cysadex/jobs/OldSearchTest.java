/*
 * Puts Bob on the timeline, then builds the older search screen with an ACTION_SEARCH intent for
 * "0177". After setup the screen reads "No results". Only when the same intent is delivered again
 * through newIntent does it list the match, Diane Lavoie, and leave out Bob Tremblay.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import net.cysadex.android.softphone.SearchActivity;
import net.cysadex.start.AppRun;

/** The older search screen shows nothing for no query; a search intent lists the contacts and conversations that match. */
@RunWith(RobolectricTestRunner.class)
public class OldSearchTest {

    @Test
    public void searchIntentFiltersTheList() {
        // The timeline load comes first, so the search has contacts and conversations to match.
        MainSteps.bobOnTimeline(new AppRun());
        Intent query = new Intent(AppRun.app(), SearchActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "0177");
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, query).setup();
        AppRun.idle();
        // The first launch with the query intent still shows "No results".
        assertTrue(AppRun.visibleTexts(search.get().getWindow().getDecorView()).contains("No results"));
        // Re-delivering the intent through onNewIntent is what runs the search.
        search.newIntent(query);
        AppRun.idle();
        List<String> shown = AppRun.visibleTexts(search.get().getWindow().getDecorView());
        // The list of texts is passed as the failure message, so a failed check prints everything
        // on screen.
        assertTrue(shown.toString(), shown.contains("Diane Lavoie"));
        assertFalse(shown.toString(), shown.contains("Bob Tremblay"));
    }
}
