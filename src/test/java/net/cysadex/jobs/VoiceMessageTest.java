/*
 * Posts a 640-byte note.wav from Bob into conversation c1001, opens the chat and taps the play
 * button on that row. It checks that the pause button shows and that the file is downloaded to app
 * storage at full size.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.io.File;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The play button of a voice message from the peer downloads it and plays it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {

    @Test
    public void playVoiceMessage() throws Exception {
        // Gives every data source a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare whatever the app plays.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppRun run = new AppRun();
        ChatSteps.home(run);
        // The second space-separated word of the server's reply is kept as the message's base file
        // name.
        String base = ChatSteps.controlPost("/push/message?from=" + ChatSteps.BOB + "&box=c1001&file=note.wav", new byte[640]).split(" ")[1];
        Activity chat = ChatSteps.tapRow(run, ChatSteps.main, "Bob Tremblay");
        assertTrue(ChatSteps.waitText(chat, "note.wav", 10000));
        View row = ChatSteps.rowOf(chat, "note.wav");
        MainSteps.find(row, "playButton").performClick();
        AppRun.idle();
        assertEquals(View.VISIBLE, MainSteps.find(row, "pauseButton").getVisibility());
        // The first attachment is stored as the base name plus .file0 under conversation/c1001 in
        // the app's files dir.
        File note = new File(chat.getFilesDir(), "conversation/c1001/" + base + ".file0");
        assertTrue(AppRun.waitFor(10000, () -> note.length() == 640));
    }
}
