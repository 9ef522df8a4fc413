/*
 * Opens Diane's contact details and taps the star menu item twice. After each tap it waits until a
 * favorite lookup by 15145550177 matches the expected state.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.softphone.R;
import net.cysadex.start.AppRun;

/** The star of a contact's details makes it a favorite; a second tap takes it back. */
@RunWith(RobolectricTestRunner.class)
public class StarContactTest {

    @Test
    public void starAndUnstar() {
        Activity infos = MainSteps.contactInfos(new AppRun(), "Diane");
        shadowOf(infos).clickMenuItem(R.id.action_chat_star);
        assertTrue(favorite(true));
        shadowOf(infos).clickMenuItem(R.id.action_chat_star);
        assertTrue(favorite(false));
    }

    /**
     * Polls until the number has a favorite entry exactly when is is true. It returns whether that
     * happened before MainSteps.waitFor stopped.
     */
    private static boolean favorite(final boolean is) {
        return MainSteps.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (ConversationHelper.getInstance().getFavoriteEntryByNumber("15145550177") != null) == is;
            }
        });
    }
}
