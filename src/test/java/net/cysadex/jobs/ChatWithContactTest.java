/*
 * Opens Bob's contact details, clicks the chat icon on his first number, and checks that a
 * ChatDialogActivity starts with Bob's conversation id as its ConversationID extra.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** The chat icon of a contact's number opens the conversation with that number. */
@RunWith(RobolectricTestRunner.class)
public class ChatWithContactTest {

    @Test
    public void chatIconOpensTheConversation() {
        AppRun run = new AppRun();
        Activity infos = MainSteps.contactInfos(run, "Bob");
        ListView numbers = (ListView) MainSteps.find(infos.getWindow().getDecorView(), "number_list");
        // Child 0 is the first row on screen; the icon is looked up inside that row, not in the
        // whole window.
        View im = MainSteps.find(numbers.getChildAt(0), "im");
        assertEquals(View.VISIBLE, im.getVisibility());
        im.performClick();
        // The activity the click started; the test relies on the click opening exactly one screen.
        Activity chat = run.next(5000);
        assertEquals("ChatDialogActivity", chat.getClass().getSimpleName());
        // c1001 is the same conversation id that Bob's pushed messages use in ChatViewTest.
        assertEquals("c1001", chat.getIntent().getStringExtra("ConversationID"));
    }
}
