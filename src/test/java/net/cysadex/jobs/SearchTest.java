package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.widget.SearchView;
import android.widget.TabHost;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.softphone.R;
import net.cysadex.start.AppRun;

/**
 * The search screen shows recent calls, conversations and favorites, then the three result tabs for a query.
 * Robolectric's own TabHost shadow keeps tabs in a list of its own and never fills the TabWidget that the
 * screen writes its counts into; the two empty shadows below leave the framework's TabHost at work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SearchTest.FrameworkTabHost.class, SearchTest.FrameworkTabSpec.class})
public class SearchTest {

    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    @Test
    public void searchShowsRecentsThenResultTabs() {
        final AppRun run = new AppRun();
        MainSteps.bobOnTimeline(run);
        MainSteps.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ConversationHelper.getInstance().getFavoriteContacts().size() > 0;
            }
        });
        shadowOf(run.current).clickMenuItem(R.id.search);
        final Activity search = run.next(5000);
        final String recents = "[Search…, Recent calls, BT, Bob Tremblay, Recent conversations, BT, Bob Tremblay, Favourites, BT, Bob Tremblay]";
        MainSteps.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown(search).equals(recents);
            }
        });
        assertEquals(recents, shown(search));
        SearchView field = (SearchView) shadowOf(search).getOptionsMenu().findItem(R.id.search).getActionView();
        field.setQuery("Dia", false);
        AppRun.idle();
        assertEquals("[Dia, Contacts (1), Conversations (0), Favourites (0), DL, Diane Lavoie]", shown(search));
        field.setQuery("Zoe", false);   // no match
        AppRun.idle();
        assertEquals("[Zoe, Contacts (0), Conversations (0), Favourites (0)]", shown(search));
    }

    private static String shown(Activity screen) {
        return AppRun.visibleTexts(screen.getWindow().getDecorView()).toString();
    }
}
