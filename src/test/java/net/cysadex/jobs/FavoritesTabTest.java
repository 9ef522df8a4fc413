package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.softphone.FavoriteContactsActivity;
import net.cysadex.start.AppRun;

/** The favorites tab lists the favorites in their order; a drag reorders them; a tap opens the details. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTabTest {

    @Test
    public void favoritesListedReorderedAndOpened() throws Exception {
        AppRun run = new AppRun();
        MainSteps.bobOnTimeline(run);
        Activity main = run.current;
        // Diane and Zoe became favorites on another of Alice's devices (a star sends the place 0), which the push server announces.
        String favorites = "contacts setfavorite " + PhoneHelper.getInstance().getDeviceId() + " 700101 ";
        PushAppHelper.getInstance().sendToServer(favorites + "15145550177|Diane Lavoie|0");
        PushAppHelper.getInstance().sendToServer(favorites + "14385550199|Zoe|0");
        ChatSteps.push("sync contact favorites");
        ((ViewPager) run.view("viewpager")).setCurrentItem(1, false);
        final RecyclerView list = (RecyclerView) MainSteps.find(MainSteps.page(main, FavoriteContactsActivity.class).getView(), "favRV");
        assertEquals("[Bob, Diane, Zoe]", order(list, "[Bob, Diane, Zoe]"));

        // Bob dragged down by one: the rows, bound again from the adapter's list, keep the order on the screen
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(0));
        RecyclerView.ViewHolder bob = list.findViewHolderForAdapterPosition(0);
        drag.onMove(list, bob, list.findViewHolderForAdapterPosition(1));
        list.getAdapter().notifyItemRangeChanged(0, 3, "rebind");
        assertEquals("[Diane, Bob, Zoe]", order(list, "[Diane, Bob, Zoe]"));
        // let go: the push server keeps that order, each favorite once, and the tab shows it after a refresh
        drag.clearView(list, bob);
        final String expected = "15145550177|Diane Lavoie|0\n15145550102|Bob Tremblay|1\n14385550199|Zoe|2";
        assertTrue(MainSteps.waitFor(() -> PushAppHelper.getInstance().sendToServer(favorites.replace("setfavorite", "getfavorites")).trim().equals(expected)));
        ChatSteps.push("sync contact favorites");
        assertEquals("[Diane, Bob, Zoe]", order(list, "[Diane, Bob, Zoe]"));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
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
        names.retainAll(Arrays.asList("Bob", "Diane", "Zoe"));
        return names.toString();
    }
}
