/*
 * Pushes thirty messages from Bob into conversation c1001 through the control server, opens that
 * chat from the main screen's timeline, and checks that only the newest messages show at first.
 * Scrolling the list to the top then has to bring in older history.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A conversation opened from the main screen's timeline. */
@RunWith(RobolectricTestRunner.class)
public class ChatViewTest {

    /**
     * One run per test instance; it is shared by every step below through ChatSteps and view
     * lookups.
     */
    private final AppRun run = new AppRun();

    /** The conversation shows Bob's messages; scrolled to the top it loads the older ones. */
    @Test
    public void viewConversationAndLoadOlder() throws Exception {
        ChatSteps.home(run);
        // Gives Note 1 to Note 30, so Note 30 is the newest.
        for (int i = 1; i <= 30; i++) {
            // Spaces in the query are sent as '+', so the text arrives as "Note 7" and so on.
            AppRun.control("/push/message?from=" + ChatSteps.BOB + "&box=c1001&text=Note+" + i);
        }
        Activity chat = ChatSteps.tapRow(run, ChatSteps.main, "Bob Tremblay");
        assertTrue(ChatSteps.waitText(chat, "Note 30", 10000));
        // "Hello Alice" is not among the pushed notes, so it can only come from the older history
        // that is not loaded yet.
        assertTrue(!ChatSteps.shows(chat, "Hello Alice"));
        ListView list = (ListView) run.view("chatListView");
        ChatSteps.scrollToTop(list);
        AppRun.waitFor(5000, () -> list.getCount() == 27);
        ChatSteps.showTop(list);
        assertTrue(ChatSteps.shows(chat, "Hello Alice"));
    }

}
