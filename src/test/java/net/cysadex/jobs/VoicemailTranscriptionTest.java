/*
 * Creates a message in Bob's conversation on the server and pushes a transcription command naming
 * its base.txt file. It waits for that file in app storage, then scans the posted notifications
 * for the transcribed text.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The push of a voicemail's transcription fetches its text and notifies it. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailTranscriptionTest {

    @Test
    public void transcriptionNotified() {
        AppRun run = new AppRun();
        ChatSteps.home(run);
        String base = AppRun.control("/push/message?from=" + ChatSteps.BOB + "&box=c1001&text=Call%20me%20back").split(" ")[1];
        // The push is a header line followed by key=value lines, and file0 names the text file the
        // app fetches.
        ChatSteps.push("CONVERSATION c1001 transcription\nfrom=" + ChatSteps.BOB + "\nfromName=Bob Tremblay\ntext=Call me back\nfile0=" + base + ".txt");
        File text = new File(AppRun.app().getFilesDir(), "conversation/c1001/" + base + ".txt");
        assertTrue(AppRun.waitFor(10000, text::exists));
        NotificationManager manager = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        boolean shown = false;
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Matches against the extras' string form, so the text may sit in any extra, and one
            // matching notification is enough.
            shown |= notification.extras.toString().contains("Call me back");
        }
        assertTrue(shown);
    }
}
