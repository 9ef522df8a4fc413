/*
 * Reads the two 911 locations and checks that the current one shows again when the screen is
 * reopened. It then picks the other location and reads it back from the server's location list.
 * Finally, with the REST side switched down, it checks that a new pick is refused and that the
 * summary keeps the earlier choice.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 911 address chosen among the account's locations is saved on the server; the screen shows it each time it opens. */
@RunWith(RobolectricTestRunner.class)
public class Address911Test {

    @Test
    public void chosenLocationIsSaved() throws Exception {
        AppRun run = new AppRun();
        PreferenceActivity screen = (PreferenceActivity) AccountSteps.openSettings(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD, "Account settings");
        ListPreference list = (ListPreference) screen.findPreference("_911List");
        assertEquals(2, list.getEntries().length);
        assertEquals("123 Main St, Montreal QC", list.getValue());
        // Opening the same intent again builds a fresh screen, so its value is read anew when that
        // screen opens.
        ListPreference again = (ListPreference) ((PreferenceActivity) run.open(screen.getIntent())).findPreference("_911List");
        assertEquals("123 Main St, Montreal QC", again.getValue());

        assertTrue(AccountSteps.change(list, "456 Elm St, Laval QC"));
        assertEquals("456 Elm St, Laval QC", screen.findPreference("911LocationsScreen").getSummary());
        RESTFulHelper.getInstance().get911Locations();
        assertEquals("456 Elm St, Laval QC", RESTFulHelper.getInstance()._911List.get("current"));

        // A location the server can't save is not shown as chosen.
        AppRun.control("/rest/down?on=true");
        // The finally block switches the REST side back on even if the assertion fails, so a
        // failed check does not leave it down.
        try {
            assertFalse(AccountSteps.change(list, "123 Main St, Montreal QC"));
        } finally {
            AppRun.control("/rest/down?on=false");
        }
        assertEquals("456 Elm St, Laval QC", list.getSummary());
    }
}
