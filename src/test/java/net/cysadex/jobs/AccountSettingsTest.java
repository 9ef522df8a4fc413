/*
 * Switches call forwarding on, then changes its mode, and reads the server's raw settings after
 * each step. The second read also checks the forwarding number and the forwarding screen's
 * summary.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceActivity;

import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Call forwarding switched on and its mode changed in the account settings are saved on the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    @Test
    public void forwardingIsSavedToTheServer() throws Exception {
        AppRun run = new AppRun();
        PreferenceActivity screen = (PreferenceActivity) AccountSteps.openSettings(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD, "Account settings");
        assertTrue(screen.findPreference("yourAccount").getSummary().toString().contains("Alice Martin"));
        // Before the toggle, the summary is exactly "off", so the "on, 4 rings, Always" summary
        // checked at the end comes from the changes below.
        assertEquals("off", screen.findPreference("callForwardScreen").getSummary());

        // Turning the toggle on stores "busyNoAnswer" as the mode on the server before any mode is
        // picked from the list.
        assertTrue(AccountSteps.change(screen.findPreference("telCallFwdModeToggle"), true));
        RESTFulHelper.getInstance().queryServiceRAW();
        assertEquals("busyNoAnswer", RESTFulHelper.getInstance()._rawSettings.get("telCallFwdMode"));
        assertTrue(AccountSteps.change(screen.findPreference("telCallFwdMode"), "always"));
        RESTFulHelper.getInstance().queryServiceRAW();
        assertEquals("always", RESTFulHelper.getInstance()._rawSettings.get("telCallFwdMode"));
        assertEquals("5145550199", RESTFulHelper.getInstance()._rawSettings.get("telCallFwdNumber"));
        // The check uses startsWith because the summary may continue after the mode name.
        assertTrue(screen.findPreference("callForwardScreen").getSummary().toString().startsWith("on, 4 rings, Always"));
    }
}
