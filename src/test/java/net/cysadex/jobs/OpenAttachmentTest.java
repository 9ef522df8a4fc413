/*
 * Stores a 17-byte file from Bob on the server and opens the conversation. The first tap on the
 * file's row downloads it into the app's files directory, and the test checks its content. The
 * second tap on the same row starts a viewer with ACTION_VIEW.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import net.cysadex.start.AppRun;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A file Bob sent is downloaded at the first tap and opened in a viewer at the next. */
@RunWith(RobolectricTestRunner.class)
public class OpenAttachmentTest {

    @Test
    public void downloadAndOpenFile() throws Exception {
        AppRun run = new AppRun();
        ChatSteps.home(run);
        // The file body goes up in a POST, and the second space-separated token of the reply is
        // the message's base id.
        String base = ChatSteps.controlPost("/push/message?from=" + ChatSteps.BOB + "&box=c1001&file=minutes.txt", "Minutes of Monday".getBytes("UTF-8")).split(" ")[1];
        Activity chat = ChatSteps.tapRow(run, ChatSteps.main, "Bob Tremblay");
        // The file's row: its size and time.
        String[] label = new String[1];
        // "Minutes of Monday" is 7+1+2+1+6 = 17 UTF-8 bytes, so the file row's text starts with
        // "17 B".
        assertTrue(AppRun.waitFor(10000, () -> (label[0] = AppRun.visibleTexts(chat.getWindow().getDecorView()).stream()
                .filter(t -> t.startsWith("17 B")).findFirst().orElse(null)) != null));
        ChatSteps.rowOf(chat, label[0]).performClick();
        // The download lands under conversation/<id>/<base>.file0 in the app's files directory.
        File file = new File(chat.getFilesDir(), "conversation/c1001/" + base + ".file0");
        assertTrue(AppRun.waitFor(10000, file::exists));
        assertEquals("Minutes of Monday", FileUtils.readFileToString(file, "UTF-8"));

        // Once the file exists locally, the same tap opens it instead of downloading it.
        ChatSteps.rowOf(chat, label[0]).performClick();
        Intent view = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
    }
}
