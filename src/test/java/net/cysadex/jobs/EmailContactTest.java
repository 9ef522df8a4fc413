/*
 * Clicks the first row of Bob's email list and checks that the click starts a chooser. The chooser
 * must wrap an ACTION_SENDTO intent addressed only to Bob's address.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** A contact's email address opens the choice of mail apps, addressed to it. */
@RunWith(RobolectricTestRunner.class)
public class EmailContactTest {

    @Test
    public void emailRowWritesToTheAddress() {
        Activity infos = MainSteps.contactInfos(new AppRun(), "Bob");
        ListView emails = (ListView) MainSteps.find(infos.getWindow().getDecorView(), "email_list");
        // Child 0 is the first visible email row.
        emails.getChildAt(0).performClick();
        // Robolectric records started intents; this takes the next one, which is the chooser the
        // click launched.
        Intent chooser = shadowOf(AppRun.app()).getNextStartedActivity();
        // A chooser carries the real intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Exactly one recipient is expected, as a String array.
        assertArrayEquals(new String[]{"bob.tremblay@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
