package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import net.cysadex.android.helpers.LoginHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.start.AppRun;

/** Steps shared by the login jobs' tests. */
public class LoginSteps {

    /** A new user's first screens from the launcher: the onboarding pages, the terms, then the login screen. */
    public static Activity toLogin(AppRun run) {
        run.launch();
        ViewPager pager = (ViewPager) run.next(5000).findViewById(run.current.getResources().getIdentifier("viewpager", "id", run.current.getPackageName()));
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        for (int i = 0; i < 3; i++) {
            pager.beginFakeDrag();
            pager.fakeDragBy(-40);
            pager.endFakeDrag();
            AppRun.idle();
        }
        assertName("WelcomeActivity", run.next(5000));
        run.tap("welcome_continue");
        run.tapInDialog("accept");
        return run.next(5000);
    }

    /** A returning user (with that stored account, or none) starts the app from the launcher: the screen the app opens. */
    public static Activity start(AppRun run, String user, String password) {
        AppRun.returningUser(user, password);
        run.launch();
        return run.next(20000);
    }

    /** The next start is a new process: its LoginHelper has no login result yet. */
    public static void newProcess() throws Exception {
        Field instance = LoginHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The next start is a new process, while the REST server can't be reached: the app opens the main screen from
     * its cached account and the login behind it fails. Then the server is back.
     */
    public static void restartWhileServerDown(AppRun run) throws Exception {
        newProcess();
        AppRun.control("/rest/down?on=true");
        run.launch();
        assertName("NGMainTabActivity", run.next(20000));
        AppRun.waitFor(3000, () -> false);
        AppRun.control("/rest/down?on=false");
    }

    /** The shown row at that position of a list, laid out as on a phone screen. */
    public static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    public static void assertName(String expected, Activity screen) {
        assertEquals(expected, screen == null ? null : screen.getClass().getSimpleName());
    }

    public static String string(String name) {
        return AppRun.app().getString(AppRun.app().getResources().getIdentifier(name, "string", AppRun.app().getPackageName()));
    }

    public static String pref(String key) {
        Object value = PreferenceManager.getDefaultSharedPreferences(AppRun.app()).getAll().get(key);
        return value == null ? null : value.toString();
    }

    /** What the app told the push server about this device; "" once the device is unknown there. */
    public static String pushDevice() {
        try {
            return AppRun.control("/push/device?id=" + PhoneHelper.getInstance().getDeviceId());
        } catch (IllegalStateException e) {
            return "";
        }
    }

    /** Waits until the app's SIP client is registered with the stand-in. */
    public static boolean sipRegistered() {
        return AppRun.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return SIPHelper.getInstance().getSipStack().isRegistered();
            }
        });
    }
}
