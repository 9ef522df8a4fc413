/*
 * Opens the residential account's settings and tries to empty the time zone through
 * AccountSteps.change. It then checks that the screen and the server both still hold the old
 * value.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Error path: a setting the server refuses is not kept, and the server's reason is shown. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsRefusedTest {

    @Test
    public void refusedSettingKeepsItsValue() throws Exception {
        AppRun run = new AppRun();
        PreferenceActivity screen = (PreferenceActivity) AccountSteps.openSettings(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD, "Account settings");
        EditTextPreference timeZone = (EditTextPreference) screen.findPreference("timeZone");
        // change returns false as soon as the preference's change listener refuses the value, so
        // setText is never reached and the stored text stays as it was.
        assertFalse(AccountSteps.change(timeZone, ""));
        // Lets the main looper run so that the toast is shown before lastToast reads it.
        AppRun.idle();
        assertEquals("Empty value: timeZone", AppRun.lastToast());
        assertEquals("America/Montreal", timeZone.getText());
        RESTFulHelper.getInstance().queryServiceRAW();
        assertEquals("America/Montreal", RESTFulHelper.getInstance()._rawSettings.get("timeZone"));
    }
}
