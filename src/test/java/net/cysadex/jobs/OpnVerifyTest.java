/*
 * Walks a new OPN through the call prompt, the code dialog, submitting the code the server reports
 * and the success alert. It then polls the profile's list until the new number shows.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import java.util.concurrent.Callable;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new OPN typed in the profile is verified with the code of the server's call, then listed as validated. */
@RunWith(RobolectricTestRunner.class)
public class OpnVerifyTest {

    @Test
    public void newNumberIsVerifiedWithTheCallsCode() {
        final AppRun run = new AppRun();
        AccountSteps.openProfile(run);
        AccountSteps.verifyNewNumber(run, "5145550188");
        assertTrue(AccountSteps.waitForAlert(run.current.getString(net.cysadex.android.softphone.R.string.call_opn), 2000));
        MainSteps.tapAlert(DialogInterface.BUTTON_POSITIVE);   // call me

        View code = AccountSteps.codeDialog(run, 10000);
        assertNotNull(code);
        // The code typed is read from the server's control endpoint at the moment of submitting.
        AccountSteps.submitCode(run, code, AppRun.control("/opn/code"));
        assertTrue(AccountSteps.waitForAlert(run.current.getString(net.cysadex.android.softphone.R.string.opn_success), 10000));
        MainSteps.tapAlert(DialogInterface.BUTTON_POSITIVE);

        assertTrue(AppRun.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                String shown = AppRun.visibleTexts(run.view("listOPN")).toString();
                // Two different positions of "Remove" mean at least two rows carry a remove
                // action, so the new number sits beside the one listed before. With one match or
                // none, indexOf equals lastIndexOf and the check fails.
                return shown.contains("(514) 555-0188") && shown.indexOf("Remove") != shown.lastIndexOf("Remove");
            }
        }));
    }
}
