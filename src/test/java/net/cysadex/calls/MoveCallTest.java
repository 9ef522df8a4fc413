/*
 * On a Centrex account, dials an extension, opens the transfer dialog and picks the first device
 * in its list. The test then expects a REFER at the server and the call on the app to end.
 */
package net.cysadex.calls;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.ListView;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** (Centrex) the call moves to another of the user's devices: the app calls it and transfers the call once it answers. */
@RunWith(RobolectricTestRunner.class)
public class MoveCallTest {

    @Test
    public void callMovesToAnotherDevice() {
        CallRun run = CallRun.loggedIn(AppRun.CENTREX, AppRun.CENTREX_PASSWORD);
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        run.dial("205");
        assertTrue(run.connected());
        // The transfer control has to be visible for this account before it can be tapped.
        assertTrue(run.view("layoutTransfer").isShown());
        run.tap("layoutTransfer");
        Dialog devices = ShadowDialog.getLatestDialog();
        ListView list = (ListView) devices.findViewById(run.current.getResources().getIdentifier("transfer_devices_list", "id", run.current.getPackageName()));
        // performItemClick needs a row view, so one is built from the adapter for position 0, the
        // first device listed.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // idle runs the work the click queued before the server log is checked.
        AppRun.idle();
        assertTrue(CallRun.stubSaw("REFER "));
        assertTrue(run.ended());
    }
}
