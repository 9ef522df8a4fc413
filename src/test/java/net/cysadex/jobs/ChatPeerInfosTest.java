package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The details item of a 1:1 chat's menu shows the peer's details: his name from the phone's contacts, his number. */
@RunWith(RobolectricTestRunner.class)
public class ChatPeerInfosTest {

    @Test
    public void peerDetails() {
        AppRun run = new AppRun();
        Activity chat = ChatSteps.openBob(run);
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_CONTACTS);   // refused at login, allowed since in the system's settings
        Activity infos = ChatSteps.infos(run, chat);
        assertEquals("ContactInfosActivity", infos.getClass().getSimpleName());
        assertTrue(ChatSteps.waitText(infos, "Bob Tremblay", 10000));
        assertTrue(ChatSteps.shows(infos, "(514) 555-0102"));
    }
}
