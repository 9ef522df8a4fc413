/*
 * Types and labels a new OPN in the profile's second row, closes the profile and reopens the
 * contact card to check that it is kept. It then removes the validated number in the first row,
 * confirms, and waits until 555-0177 is gone, leaving only the edited number.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.concurrent.Callable;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An unvalidated OPN typed and labelled in the profile is kept on the phone; a validated one is removed from the server. */
@RunWith(RobolectricTestRunner.class)
public class OpnEditDeleteTest {

    @Test
    public void editedNumberIsKeptAndValidatedOneIsRemoved() {
        final AppRun run = new AppRun();
        Activity profile = AccountSteps.openProfile(run);
        // Row 1 is the second entry and takes the new, unvalidated number; row 0 holds the
        // validated one.
        View entry = AccountSteps.opnRow(run, 1);
        ((EditText) MainSteps.find(entry, "editTextPhoneNumber")).setText("4385550122");
        ((Spinner) MainSteps.find(entry, "spinnerLabelOPN")).setSelection(2);   // Home
        AppRun.idle();

        // Finishing the profile and reopening it from the contact card shows what was actually
        // kept, not just what was typed.
        profile.finish();
        run.current = AccountSteps.main;
        run.tap("contact_cardView");
        run.next(5000);
        String shown = AppRun.visibleTexts(run.view("listOPN")).toString();
        // A kept number shows as its label followed by the formatted number.
        assertTrue(shown, shown.contains("Home, 1(438) 555-0122"));

        MainSteps.find(AccountSteps.opnRow(run, 0), "opnButton").performClick();   // Remove
        AppRun.idle();
        // The removal only goes through after the alert's positive button is tapped.
        MainSteps.tapAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                // The list is polled because the removal waits on the server.
                return !AppRun.visibleTexts(run.view("listOPN")).toString().contains("555-0177");
            }
        }));
        // The row's text list such as "[Home, 1(438) 555-0122, Add]" loses its brackets and ",
        // Add", leaving "Home, 1(438) 555-0122".
        assertEquals("Home, 1(438) 555-0122", AppRun.visibleTexts(AccountSteps.opnRow(run, 0)).toString().replaceAll("[\\[\\]]", "").replace(", Add", ""));
    }
}
