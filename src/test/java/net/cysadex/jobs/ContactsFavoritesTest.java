/*
 * Stores FAVORITES as the contacts filter before the tab opens, so the tab starts with that filter
 * and lists starred Bob but not Diane.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** The contacts tab keeps the filter chosen last; the favorites filter lists the phone's starred contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFavoritesTest {

    @Test
    public void storedFavoritesFilterListsTheStarredContacts() {
        AppRun run = new AppRun();
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit().putString("CONTACTS_FILTER", "FAVORITES").commit();
        ListView list = MainSteps.contacts(run);
        assertNotNull(MainSteps.waitForRow(list, "Bob"));
        // Diane is not starred, so she must be missing even after Bob's row has loaded.
        assertNull(MainSteps.row(list, "Diane"));
    }
}
