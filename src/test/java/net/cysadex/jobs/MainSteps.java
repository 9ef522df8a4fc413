package net.cysadex.jobs;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.ContactsActivity;
import net.cysadex.android.softphone.TimeLineActivity;

import net.cysadex.start.AppRun;

/** Steps shared by the main screen's job tests: reaching the main screen, its pages and their rows. */
public class MainSteps {

    /** Follows a new user's screens from the launcher to the main screen, allowing what the app asks. */
    public static Activity home(AppRun run, String user, String password) {
        return run.home(user, password, null, false);
    }

    /** The same, allowing or refusing the phone's contacts. */
    public static Activity home(AppRun run, String user, String password, boolean allow) {
        return run.home(user, password, allow ? null : android.Manifest.permission.READ_CONTACTS, false);
    }

    /** The main screen's page of that class (the pager keeps all three). */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T page(Activity main, Class<T> type) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    /** The shown row of a list that shows the text; null if none. */
    public static View row(ListView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits until the list shows a row with the text; that row, or null. */
    public static View waitForRow(final ListView list, final String text) {
        final View[] found = new View[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = row(list, text);
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The view of that id name inside a view. */
    public static View find(View in, String id) {
        return in.findViewById(in.getResources().getIdentifier(id, "id", in.getContext().getPackageName()));
    }

    /** Logs Alice in and waits for Bob's row on the timeline; that row. */
    public static View bobOnTimeline(AppRun run) {
        AppRun.control("/reset");
        Activity main = home(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD);
        return waitForRow(page(main, TimeLineActivity.class).getListView(), "Bob Tremblay");
    }

    /** Waits until the list no longer shows a row with the text. */
    public static boolean waitForNoRow(final ListView list, final String text) {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(list, text) == null;
            }
        });
    }

    /** Taps the item of the action mode (or action bar) shown on the screen. */
    public static void tapAction(Activity screen, String id) {
        find(screen.getWindow().getDecorView(), id).performClick();
        AppRun.idle();
    }

    /** Taps a button of the alert dialog shown last. */
    public static void tapAlert(int which) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        AppRun.idle();
    }

    /** Waits until the timeline tab's unread badge is shown or hidden. */
    public static boolean waitForBadge(final AppRun run, final boolean shown) {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TabLayout tabs = (TabLayout) run.view("tabLayout");
                return (find(tabs.getTabAt(0).getCustomView(), "new_notifications").getVisibility() == View.VISIBLE) == shown;
            }
        });
    }

    /** Logs Alice in and shows the contacts tab; its list. */
    public static ListView contacts(AppRun run) {
        return contacts(run, true);
    }

    public static ListView contacts(AppRun run, boolean allow) {
        AppRun.control("/reset");
        return contactsTab(run, home(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD, allow));
    }

    /** Shows the contacts tab of the main screen; its list. */
    public static ListView contactsTab(AppRun run, Activity main) {
        ((ViewPager) run.view("viewpager")).setCurrentItem(2, false);
        AppRun.idle();
        return (ListView) find(page(main, ContactsActivity.class).getView(), "contact_list");
    }

    /** Taps the row of the list that shows the text, as a user does. */
    public static void tapRow(ListView list, String text) {
        View row = waitForRow(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppRun.idle();
    }

    /** Opens the details of a contact of Alice's phone from the contacts tab. */
    public static Activity contactInfos(AppRun run, String firstName) {
        ListView contacts = contacts(run);
        waitForSMS();
        // The discovery, which marks the numbers that can chat, answers on its own thread after the login.
        waitFor(() -> !PreferenceHelper.getInstance().getStringPreference("LAST_DISCOVERY", "").isEmpty());
        tapRow(contacts, firstName);
        return run.next(5000);
    }

    /** Waits, as a user waits for the login to finish, until the app has stored the SMS setting that the push registration brings. */
    public static boolean waitForSMS() {
        return waitFor(() -> SIPHelper.getInstance().isSMSEnabled());
    }

    public static boolean waitFor(Callable<Boolean> condition) {
        return AppRun.waitFor(10000, condition);
    }
}
