package net.cysadex.jobs;

import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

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
    }
}
