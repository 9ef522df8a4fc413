/*
 * Starts verifying a new number from the profile and reads the code the server sent. It submits a
 * different four-digit code and expects the dialog title to show the entry error and the resend
 * button to be visible. It then resends and waits for a new server code, and submitting that code
 * must bring the success alert.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import net.cysadex.android.softphone.R;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Error paths: a wrong code is refused and a resent call's new code is taken. */
@RunWith(RobolectricTestRunner.class)
public class OpnCodeErrorsTest {

    @Test
    public void wrongCodeIsRefusedThenResentCodeVerifies() {
        final AppRun run = new AppRun();
        AccountSteps.openProfile(run);
        AccountSteps.verifyNewNumber(run, "5145550144");
        // Confirming the alert is what starts the verification and brings up the code dialog.
        MainSteps.tapAlert(DialogInterface.BUTTON_POSITIVE);
        final View dialog = AccountSteps.codeDialog(run, 10000);
        assertNotNull(dialog);
        // The server's current code is kept to derive a wrong one and to detect the resend.
        final String first = AppRun.control("/opn/code");
        // Adding 1 modulo 10000 always gives a different code and %04d keeps four digits, so 0041
        // gives 0042 and 9999 gives 0000.
        AccountSteps.submitCode(run, dialog, String.format("%04d", (Integer.parseInt(first) + 1) % 10000));
        final TextView title = (TextView) MainSteps.find(dialog, "gotnumbers_title");
        assertTrue(AppRun.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                // The error is shown by swapping the dialog's title text for the
                // opn_entercode_error string.
                return title.getText().toString().equals(run.current.getString(R.string.opn_entercode_error));
            }
        }));
        View resend = MainSteps.find(dialog, "buttonResendCode");
        assertEquals(View.VISIBLE, resend.getVisibility());

        resend.performClick();
        assertTrue(AppRun.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                // Resending must replace the server's code, so the wait ends once it differs from
                // the first.
                return !first.equals(AppRun.control("/opn/code"));
            }
        }));
        // The new code is read fresh from the server and submitted in the same dialog.
        AccountSteps.submitCode(run, dialog, AppRun.control("/opn/code"));
        assertTrue(AccountSteps.waitForAlert(run.current.getString(R.string.opn_success), 10000));
    }
}
