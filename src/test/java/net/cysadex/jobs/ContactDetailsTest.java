/*
 * Opens Diane's details from her contacts row, then checks the screen class, that her full name is
 * among the visible texts, and that her number list has two entries.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** A contact's row opens its details, with its numbers. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {

    @Test
    public void rowOpensTheContactsDetails() {
        Activity infos = MainSteps.contactInfos(new AppRun(), "Diane");
        assertEquals("ContactInfosActivity", infos.getClass().getSimpleName());
        // The list is passed as the assertion message, so a failure prints everything that was on
        // screen.
        List<String> shown = AppRun.visibleTexts(infos.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Diane Lavoie"));
        // The adapter count also includes rows that are not laid out, unlike getChildCount.
        assertEquals(2, ((android.widget.ListView) MainSteps.find(infos.getWindow().getDecorView(), "number_list")).getAdapter().getCount());
    }
}
