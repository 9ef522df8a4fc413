/*
 * Logs a Centrex account into the account settings screen through AccountSteps.openSettings and
 * checks which preferences the screen leaves out and how many forwarding modes it offers. It then
 * changes the language through the preference's change listener and reads the raw settings back
 * from the server to see the new value stored.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** For a company user: toll, 911, do-not-disturb and voicemail-to-email are hidden; the language is saved as "lang". */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsCentrexTest {

    @Test
    public void companyUserSeesItsOwnSet() throws Exception {
        AppRun run = new AppRun();
        PreferenceActivity screen = (PreferenceActivity) AccountSteps.openSettings(run, AppRun.CENTREX, AppRun.CENTREX_PASSWORD, "Account settings");
        assertTrue(screen.findPreference("yourAccount").getSummary().toString().contains("204 @ "));
        assertNull(screen.findPreference("prefTollManagementCat"));
        assertNull(screen.findPreference("911Cat"));
        assertNull(screen.findPreference("doNotDisturbScreen"));
        assertNull(screen.findPreference("forwardVmToEmail"));
        // For this account the forwarding mode list offers exactly two entry values.
        assertEquals(2, ((ListPreference) screen.findPreference("telCallFwdMode")).getEntryValues().length);

        assertTrue(AccountSteps.change(screen.findPreference("preferredLanguage"), "en"));
        // The assertion after this call relies on it refreshing _rawSettings, so the check reads
        // what the server holds rather than the preference's local value.
        RESTFulHelper.getInstance().queryServiceRAW();
        assertEquals("en", RESTFulHelper.getInstance()._rawSettings.get("preferredLanguage"));
    }
}
