package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.services.FCMIDListenerService;
import net.cysadex.android.softphone.FavoriteContactsActivity;
import net.cysadex.start.AppRun;

/** C9: the favorites tab lists the favorites in their order; a drag reorders them; a tap opens the details. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTabTest {

    @Test
    public void favoritesListedReorderedAndOpened() throws Exception {
        AppRun run = new AppRun();
        MainSteps.bobOnTimeline(run);
        Activity main = run.current;
        // Diane became a favorite on another of Alice's devices, which the push server announces.
        PushAppHelper.getInstance().sendToServer("contacts setfavorite " + PhoneHelper.getInstance().getDeviceId() + " 700101 15145550177|Diane Lavoie|1");
        Bundle push = new Bundle();
        push.putString("message", "sync contact favorites");
        Robolectric.buildService(FCMIDListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        ((ViewPager) run.view("viewpager")).setCurrentItem(1, false);
        final RecyclerView favorites = (RecyclerView) MainSteps.find(MainSteps.page(main, FavoriteContactsActivity.class).getView(), "favRV");
        assertEquals("[Bob, Diane]", order(favorites, "[Bob, Diane]"));

        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) field.get(favorites.getItemDecorationAt(0));
        RecyclerView.ViewHolder bob = favorites.findViewHolderForAdapterPosition(0);
        drag.onMove(favorites, bob, favorites.findViewHolderForAdapterPosition(1));
        drag.clearView(favorites, bob);
        assertEquals("[Diane, Bob]", order(favorites, "[Diane, Bob]"));

        favorites.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity infos = run.next(5000);
        assertEquals("514-555-0177", infos.getIntent().getStringExtra("contactNumber"));
    }

    /** The first names the list shows, in order, once they are as expected or after a while. */
    private static String order(final RecyclerView list, final String expected) {
        MainSteps.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names(list).equals(expected);
            }
        });
        return names(list);
    }

    private static String names(RecyclerView list) {
        List<String> names = new ArrayList<String>(AppRun.visibleTexts(list));
        names.retainAll(Arrays.asList("Bob", "Diane"));
        return names.toString();
    }
}
