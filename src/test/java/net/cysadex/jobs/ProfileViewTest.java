/*
 * Starts from a reset server, logs in as the residential user and taps the main screen's contact
 * card. It checks that ProfileActivity opens showing the user's name, initials, number and other
 * number, with two rows in the OPN list.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import java.util.List;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile opened from the main screen's picture shows the user and their other numbers. */
@RunWith(RobolectricTestRunner.class)
public class ProfileViewTest {

    @Test
    public void profileShowsNameNumberInitialsAndOpns() {
        // Resetting first clears server state left by earlier actions, so the two-row count below
        // is predictable.
        AppRun.control("/reset");
        AppRun run = new AppRun();
        run.home(AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD);
        run.tap("contact_cardView");
        Activity profile = run.next(5000);
        assertEquals("ProfileActivity", profile.getClass().getSimpleName());
        // Texts are compared as exact strings, so numbers must match the shown format, such as
        // (514) 555-0101.
        List<String> shown = AppRun.visibleTexts(profile.getWindow().getDecorView());
        System.out.println("profile shows " + shown);
        assertTrue(shown.contains("Alice Martin"));
        assertTrue(shown.contains("AM"));
        assertTrue(shown.contains("(514) 555-0101"));
        assertTrue(shown.contains("(514) 555-0177"));
        ListView opns = (ListView) run.view("listOPN");
        assertEquals(2, opns.getAdapter().getCount());   // the validated OPN, then the entry row
    }
}
