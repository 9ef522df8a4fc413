package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** B3: a tap on a timeline row opens that conversation. */
@RunWith(RobolectricTestRunner.class)
public class OpenConversationTest {

    @Test
    public void tapOnRowOpensTheConversation() {
        AppRun run = new AppRun();
        MainSteps.bobOnTimeline(run).performClick();
        Activity chat = run.next(5000);
        assertEquals("ChatDialogActivity", chat.getClass().getSimpleName());
        assertEquals("c1001", chat.getIntent().getStringExtra("ConversationID"));
    }
}
