package net.cysadex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the host's part for the start command and the job tests: starts the app through its launcher,
 * opens each activity the app starts, types and taps as a user would, and reads what a screen shows.
 * The app's servers are the stand-ins of stubs/ (bash stubs/start.sh).
 */
public class AppRun {

    public static final String RESIDENTIAL = "5145550101";
    public static final String RESIDENTIAL_PASSWORD = "secret101";
    public static final String CENTREX = "204@1000";
    public static final String CENTREX_PASSWORD = "secret204";

    static {
        // A device checks host names with this verifier; the JVM's default, which Robolectric leaves, refuses every host.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    }

    public Activity current;

    private ShadowActivity.PermissionsRequest answered;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher does, on a device with an id and contacts of its own. */
    public Activity launch() {
        Robolectric.setupContentProvider(DeviceContacts.class, DeviceContacts.AUTHORITY);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return open(launcher);
    }

    /** Creates, starts and resumes the activity an intent names. */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            current = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return current;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the next activity the app started, waiting up to timeoutMs for it; null if none. */
    public Activity next(long timeoutMs) {
        final Intent[] started = new Intent[1];
        waitFor(timeoutMs, new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(app()).getNextStartedActivity();
                while (started[0] != null && started[0].getComponent() == null) {
                    started[0] = shadowOf(app()).getNextStartedActivity();   // outside intents (browser, dialer)
                }
                return started[0] != null;
            }
        });
        return started[0] == null ? null : open(started[0]);
    }

    /** Runs the main looper and lets the app's threads work until the condition holds. */
    public static boolean waitFor(long timeoutMs, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public View view(String id) {
        return current.findViewById(current.getResources().getIdentifier(id, "id", current.getPackageName()));
    }

    public void type(String id, String text) {
        ((EditText) view(id)).setText(text);
        idle();
    }

    public void tap(String id) {
        view(id).performClick();
        idle();
    }

    /** Taps the view with that id in the dialog shown last. */
    public void tapInDialog(String id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(current.getResources().getIdentifier(id, "id", current.getPackageName())).performClick();
        idle();
    }

    /** Logs in through the login screen as a user does; returns the screen the app opens next, or null. */
    public Activity login(String user, String password) {
        return login(user, password, null);
    }

    /** The same, allowing every permission the login asks for but denied (null: all allowed). */
    public Activity login(String user, String password, String denied) {
        type("login_usertxt", user);
        type("login_passtxt", password);
        tap("login_loginbtn");
        answerPermissions(denied);
        return next(20000);
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts a user sees on the screen: every shown TextView's text or hint. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Asks the stand-ins' control interface (stubs/), e.g. "/reset" or "/opn/code". */
    public static String control(String path) {
        try {
            InputStream in = new URL("http://" + InetAddress.getByName("api.example").getHostAddress() + ":8089" + path).openStream();
            try {
                return new String(in.readAllBytes(), "UTF-8").trim();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("stubs/start.sh not run? " + e, e);
        }
    }

    /** Follows a new user's screens from the launcher (tour, terms, login) to the main screen; null if it is not reached.
     *  Contacts are refused (tests that need the phone's contacts register DeviceContacts and allow them). */
    public Activity home(String user, String password) {
        return home(user, password, android.Manifest.permission.READ_CONTACTS, false);
    }

    /** The same, allowing every permission the login asks for but denied (null: all allowed); print shows each screen. */
    public Activity home(String user, String password, String denied, boolean print) {
        Activity screen = launch();
        for (int step = 0; screen != null && step < 10; step++) {
            if (print) {
                System.out.println("screen: " + screen.getClass().getName() + "  title: " + screen.getTitle());
                System.out.println("  shows: " + visibleTexts(screen.getWindow().getDecorView()));
            }
            String name = screen.getClass().getSimpleName();
            if (name.equals("NGMainTabActivity")) {
                return screen;
            } else if (name.equals("OnboardingActivity")) {
                androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) view("viewpager");
                for (int page = 1; page < pager.getAdapter().getCount(); page++) {
                    pager.setCurrentItem(page, false);
                    idle();
                }
                for (int i = 0; i < 2; i++) {
                    pager.beginFakeDrag();
                    pager.fakeDragBy(-40);
                    pager.endFakeDrag();
                    idle();
                }
            } else if (name.equals("WelcomeActivity")) {
                tap("welcome_continue");
                if (print) {
                    System.out.println("  dialog: " + visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
                }
                tapInDialog("accept");
            } else if (name.equals("LoginActivity")) {
                screen = login(user, password, denied);
                if (screen == null && print) {
                    System.out.println("  login refused: " + lastToast());
                }
                continue;
            } else if (name.equals("OnboardingMain")) {
                tap("hub_skiptips");
            }
            screen = next(20000);
        }
        return null;
    }

    /** Answers the app's last permission request as a user does at the system's prompt, allowing all but denied (all if null). */
    public void answerPermissions(String denied) {
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean allow = !request.requestedPermissions[i].equals(denied);
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (allow) {
                shadowOf(app()).grantPermissions(request.requestedPermissions[i]);
            }
        }
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** The device's network goes up or down as the system reports it, with the broadcast Android sends. */
    public static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Preferences as an earlier run leaves them: not the first launch, terms accepted; an account if user is given. */
    public static void returningUser(String user, String password) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("isFirstTimeAppLaunch", false).putBoolean("isTermsAccepted", true);
        if (user != null) {
            prefs.putString("username", user).putString("password", password).putBoolean("isForceLoggedOut", false);
        }
        prefs.commit();
    }
}
