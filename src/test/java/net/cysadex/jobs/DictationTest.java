/*
 * Feeds Robolectric's AudioRecord a synthetic microphone signal, taps the dictation button, grants
 * the permissions, and waits for the transcript to fill the message field. After sending, it
 * checks the push server's copy of c1001 and the device's recorded dictation language, which
 * follows the fr-rCA qualifier.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/** The dictation button streams the microphone to the push server in the device's language; its text fills the message field, which is sent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rCA")
public class DictationTest {

    @Test
    public void dictateMessage() throws Exception {
        // Bytes delivered so far, across calls. It is an array so the anonymous source can update
        // it.
        final long[] heard = new long[1];
        // The microphone, in real time: one second of a 440 Hz tone, then quiet.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Fills 16-bit little-endian samples two bytes at a time; an odd trailing byte is
                // left untouched.
                for (int i = 0; i + 1 < size; i += 2) {
                    // Sample index from the byte position, e.g. byte 32000 is sample 16000, the
                    // first silent one.
                    long n = (heard[0] + i) / 2;
                    // At 16000 samples per second the first 16000 samples make one second of tone
                    // at amplitude 8000, and zero follows.
                    short v = n < 16000 ? (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 16000)) : 0;
                    data[offset + i] = (byte) v;
                    data[offset + i + 1] = (byte) (v >> 8);
                }
                heard[0] += size;
                try {
                    // 16000 samples × 2 bytes is 32 bytes per ms, so a 3200-byte read sleeps 100
                    // ms and the audio arrives in real time.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 bytes.
                    return 0;
                }
                return size;
            }
        });
        AppRun run = new AppRun();
        Activity chat = ChatSteps.openBob(run);
        run.tap("buttonV2T");
        run.answerPermissions(null);
        final EditText field = (EditText) run.view("chatText");
        // The expected text ends with a space after the one second of tone.
        assertTrue(AppRun.waitFor(10000, () -> field.getText().toString().equals("1.0 seconds of sound ")));
        run.tap("buttonSend");
        assertTrue(ChatSteps.waitText(chat, "1.0 seconds of sound", 10000));
        // The server transcript stores each line as "sender: text".
        assertTrue(AppRun.control("/push/conv?id=c1001").contains("15145550101: 1.0 seconds of sound"));
        // fr-CA comes from the @Config qualifier fr-rCA.
        assertTrue(AppRun.control("/push/device?id=" + PhoneHelper.getInstance().getDeviceId()).contains("v2tLang=fr-CA"));
    }
}
