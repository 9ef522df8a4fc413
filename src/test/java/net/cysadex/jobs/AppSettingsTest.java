/*
 * Opens the app's own settings, switches anonymous calling on, and reads the value back through
 * PreferenceHelper. It then fires two preference buttons through their click listeners. One must
 * start the system's notification channel settings. The other, on the older-Android settings
 * screen, must start the connection test screen.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.softphone.PreferencesApplicationOldAndroid;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own settings are kept where the app reads them, and their buttons open the system's and the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void appSettingsAreKeptAndOpenTheirScreens() {
        AppRun run = new AppRun();
        PreferenceActivity screen = (PreferenceActivity) AccountSteps.openSettings(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD, "Settings");
        assertEquals("off", screen.findPreference("anonymousCallScreen").getSummary());
        AccountSteps.change(screen.findPreference("APAnonymousCall"), true);
        assertEquals("on", screen.findPreference("anonymousCallScreen").getSummary());
        assertTrue(PreferenceHelper.getInstance().getBooleanPreference("APAnonymousCall", false));

        click(screen, "NOTIFS_CALLS");
        // getNextStartedActivity returns the intent the click recorded on the application, not a
        // created screen.
        Intent channel = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        // The channel id ends with the stored INCOMINGCALL_INDEX, or "0" when none is stored,
        // giving "ID_CHANNEL_INCOMING_CALLS_NEW_0" in that case.
        assertEquals("ID_CHANNEL_INCOMING_CALLS_NEW_" + PreferenceHelper.getInstance().getStringPreference("INCOMINGCALL_INDEX", "0"),
                channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        PreferenceActivity old = (PreferenceActivity) run.open(new Intent(AppRun.app(), PreferencesApplicationOldAndroid.class));
        click(old, "APTestConnectionManualText");
        assertEquals("TestConnectionActivity", run.next(2000).getClass().getSimpleName());
    }

    /**
     * Calls the preference's click listener directly, as a tap would, then idles the looper so the
     * start it requests is recorded. A preference with no listener throws a NullPointerException
     * here.
     */
    private static void click(PreferenceActivity screen, String key) {
        Preference pref = screen.findPreference(key);
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        AppRun.idle();
    }
}
