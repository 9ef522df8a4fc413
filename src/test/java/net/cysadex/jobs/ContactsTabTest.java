package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** The contacts tab lists the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    @Test
    public void contactsTabListsThePhonesContacts() {
        ListView list = MainSteps.contacts(new AppRun());
        assertNotNull(MainSteps.waitForRow(list, "Bob"));
        assertNotNull(MainSteps.waitForRow(list, "Diane"));
        // The side index has the names' first letters, also for Diane, who has a photo.
        final LinearLayout sideIndex = (LinearLayout) MainSteps.find(list.getRootView(), "sideIndex");
        assertTrue(MainSteps.waitFor(() -> sideIndex.getChildCount() == 2));
        assertEquals("B", ((TextView) sideIndex.getChildAt(0)).getText().toString());
        assertEquals("D", ((TextView) sideIndex.getChildAt(1)).getText().toString());
    }
}
