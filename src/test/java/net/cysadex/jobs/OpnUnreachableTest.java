/*
 * Drives the profile's add-a-number flow against a server set to leave 5145550133 unreachable. It
 * checks for the timeout alert, checks that no code-entry dialog is left open, and checks that the
 * server still lists a single OPN.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.opn.CodeVerificationOPNDialog;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Error path: when the server's call cannot reach the number, the code times out and nothing is added. */
@RunWith(RobolectricTestRunner.class)
public class OpnUnreachableTest {

    @Test
    public void unreachableNumberTimesOut() {
        AppRun run = new AppRun();
        AccountSteps.openProfile(run);
        // The control call comes before the number is entered, so the server already has this
        // number set as unreachable when verification starts.
        AppRun.control("/opn/unreachable?pn=5145550133");
        AccountSteps.verifyNewNumber(run, "5145550133");
        MainSteps.tapAlert(DialogInterface.BUTTON_POSITIVE);
        // Waits up to 10000 ms for the timeout alert, matched by its localized text from the
        // running activity.
        assertTrue(AccountSteps.waitForAlert(run.current.getString(R.string.opn_challenge_timeout), 10000));
        MainSteps.tapAlert(DialogInterface.BUTTON_POSITIVE);
        AppRun.idle();
        for (Fragment f : ((AppCompatActivity) run.current).getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof CodeVerificationOPNDialog);
        }
        RESTFulHelper.getInstance().synchronizeOPNNumbers();
        // Re-fetches the OPN list before counting it. A size of one means only the number listed
        // before is there and 5145550133 was not added.
        assertEquals(1, RESTFulHelper.getInstance().getMyOPNS().size());
    }
}
