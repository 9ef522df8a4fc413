package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import net.cysadex.android.softphone.chat.AChatGroupDialogActivity;
import net.cysadex.start.AppRun;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An image and a document picked from the phone, and a recorded voice note, go to the conversation. */
@RunWith(RobolectricTestRunner.class)
public class SendAttachmentsTest {

    @Test
    public void sendImageFileAndVoiceNote() throws Exception {
        AppRun run = new AppRun();
        Activity chat = ChatSteps.openBob(run);
        File pictures = AppRun.app().getExternalFilesDir("Pictures");
        File photo = new File(pictures, "beach.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File doc = new File(pictures, "agenda.txt");
        FileUtils.writeStringToFile(doc, "1. Budget\n2. Lunch\n", "UTF-8");

        for (File picked : new File[] { photo, doc }) {
            run.tap("buttonAttach");
            Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
            Intent data = new Intent().setData(FileProvider.getUriForFile(chat, "net.cysadex.triplet.fileprovider", picked));
            shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, data);
        }
        // Two messages with an attachment, one of them with a preview: the image.
        assertTrue(AppRun.waitFor(15000, () -> AppRun.control("/push/conv?id=c1001").split("\\.file0[,\\]]", -1).length == 3));
        assertTrue(AppRun.control("/push/conv?id=c1001").contains(".file0_preview"));

        run.tap("buttonVoiceNote");
        run.answerPermissions(null);
        // Robolectric's recorder writes nothing: the test writes the recording where the app told the recorder to.
        Field recorder = AChatGroupDialogActivity.class.getDeclaredField("mMediaRecorder");
        recorder.setAccessible(true);
        File note = new File(shadowOf((MediaRecorder) recorder.get(chat)).getOutputPath());
        FileUtils.writeByteArrayToFile(note, new byte[] { 0, 0, 0, 16, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', 0, 0, 0, 0 });
        run.tap("buttonVoiceNote");
        // The server holds the recording, and the conversation shows it with a play button.
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/conv?id=c1001").contains(note.getName())
                && chat.getWindow().getDecorView().findViewWithTag(note.getName()) != null
                && chat.getWindow().getDecorView().findViewWithTag(note.getName()).isShown()));
    }
}
