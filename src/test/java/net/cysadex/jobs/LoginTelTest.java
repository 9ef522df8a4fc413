/*
 * Starts the app by a tel: view intent while no account is stored. The app must open the login
 * screen with a popup that offers the cell network, and choosing it places a call. Telephony and
 * permissions are set up first so that the offer and the call are not blocked.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.cysadex.start.AppRun;

/** A tel: number while logged out opens the login screen with a popup offering the cell network, which dials it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTelTest {

    @Test
    public void telNumberWhileLoggedOutOffersTheCellNetwork() {
        // With no stored account, the app is logged out.
        AppRun.returningUser(null, null);
        // The telephony feature is turned on so the device can place cell calls and the popup can
        // offer them.
        shadowOf(AppRun.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Both permissions are granted up front so that no permission prompt gets in the way of
        // the popup or the call.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        Intent dial = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:5145550102"));
        // The intent is resolved to the app's own activity for tel: views and then targeted
        // explicitly.
        dial.setComponent(AppRun.app().getPackageManager().resolveActivity(dial, 0).getComponentInfo().getComponentName());
        AppRun run = new AppRun();
        LoginSteps.assertName("LoginActivity", run.open(dial));

        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The popup's message must name the dialed number.
        assertTrue(shadowOf(popup).getMessage().toString().contains("5145550102"));
        // In this popup the negative button is the cell network choice.
        popup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        Intent call = shadowOf(AppRun.app()).getNextStartedActivity();
        // The app must place the call itself with ACTION_CALL, not hand it off to a dialer.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getDataString(), call.getDataString().contains("5145550102"));
    }
}
