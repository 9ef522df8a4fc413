package net.cysadex.jobs;

import android.app.Activity;
import android.app.Instrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import net.cysadex.android.services.FCMIDListenerService;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.TimeLineActivity;
import net.cysadex.start.AppRun;

import org.robolectric.Robolectric;

/** The user's steps the chat jobs share: the main screen, a timeline row, the chat list, and pushes as Firebase delivers them. */
class ChatSteps {

    static final String BOB = "15145550102";

    static Activity main;

    /** Logs Alice in from the launcher and waits until her timeline shows her conversation with Bob. */
    static Activity home(AppRun run) {
        AppRun.control("/reset");
        main = run.home(AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD);
        waitText(main, "Bob Tremblay", 10000);
        return main;
    }

    /** Logs Alice in and opens her conversation with Bob from the timeline. */
    static Activity openBob(AppRun run) {
        home(run);
        return tapRow(run, main, "Bob Tremblay");
    }

    /** Paul (Centrex) gets a message from Carole, opens her chat from the timeline and taps call, which asks which of her numbers; the chat. */
    static Activity callCarole(AppRun run) {
        AppRun.control("/reset");
        AppRun.control("/push/message?from=1000,205&to=1000,204&text=Hi");
        Activity main = MainSteps.home(run, AppRun.CENTREX, AppRun.CENTREX_PASSWORD);
        MainSteps.waitForRow(MainSteps.page(main, TimeLineActivity.class).getListView(), "Carole Roy").performClick();
        Activity chat = run.next(5000);
        shadowOf(chat).clickMenuItem(R.id.action_chat_call);
        AppRun.idle();
        return chat;
    }

    /** Opens the screens the app starts one after the other until one of that class shows; null if none does. */
    static Activity following(AppRun run, String simpleName) {
        Activity screen = run.current;
        for (int i = 0; i < 5 && screen != null && !screen.getClass().getSimpleName().equals(simpleName); i++) {
            screen = run.next(10000);
        }
        return screen;
    }

    /** The user goes back from a screen to the one under it: the screen is closed and the one under it resumes. */
    static void back(Activity screen, Activity under) {
        screen.onBackPressed();
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(screen);
        host.callActivityOnStop(screen);
        host.callActivityOnDestroy(screen);
        host.callActivityOnResume(under);
        AppRun.idle();
    }

    /** Paul (Centrex) logs in and creates the group "Lunch club" with extensions 205 and 206 from the new conversation screen; returns the group chat. */
    static Activity createGroup(AppRun run) {
        AppRun.control("/reset");
        main = run.home(AppRun.CENTREX, AppRun.CENTREX_PASSWORD);
        choose(main, "chat");
        run.next(5000);
        run.tap("layoutStartGroup");
        Activity picker = run.next(5000);
        enterNumber(run, "205");
        enterNumber(run, "206");
        choose(picker, "add_members");
        run.next(5000);
        run.type("text_convName", "Lunch club");
        choose(run.current, "create_conversation");
        return run.next(10000);
    }

    /** Types a number in the recipients field and ends it with the keyboard's Done key. */
    static void enterNumber(AppRun run, String number) {
        EditText field = (EditText) run.view("contact_autocomplete");
        field.append(number);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppRun.idle();
    }

    /** The item of the screen's toolbar menu with that id. */
    static MenuItem menuItem(Activity screen, String id) {
        Toolbar toolbar = (Toolbar) screen.findViewById(screen.getResources().getIdentifier("my_toolbar", "id", screen.getPackageName()));
        return toolbar.getMenu().findItem(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
    }

    /** Opens the chat's info screen from its menu once the menu offers it. */
    static Activity infos(AppRun run, Activity chat) {
        AppRun.waitFor(5000, () -> menuItem(chat, "action_chat_infos").isVisible());
        choose(chat, "action_chat_infos");
        return run.next(5000);
    }

    /** The user picks a shown item of the toolbar menu. */
    static void choose(Activity screen, String id) {
        MenuItem item = menuItem(screen, id);
        if (!item.isVisible()) {
            throw new AssertionError(id + " is not shown");
        }
        screen.onOptionsItemSelected(item);
        AppRun.idle();
    }

    /** Picks an item of the contextual bar shown over the toolbar, from the bar or its overflow. */
    static void chooseAction(Activity screen, String title) {
        ActionMenuView bar = find(screen.getWindow().getDecorView(), ActionMenuView.class);
        MenuBuilder menu = (MenuBuilder) bar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performItemAction(menu.getItem(i), 0);
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError(title + " is not offered");
    }

    /** The first shown view of that type. */
    static <T extends View> T find(View view, Class<T> type) {
        if (!view.isShown()) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void longPressText(Activity screen, String text) {
        waitText(screen, text, 10000);
        find(screen.getWindow().getDecorView(), text).performLongClick();
        AppRun.idle();
    }

    /** Taps the row of a list that shows that text, and opens the screen the app starts. */
    static Activity tapRow(AppRun run, Activity screen, String text) {
        rowOf(screen, text).performClick();
        AppRun.idle();
        return run.next(5000);
    }

    /** The row of a list that shows that text. */
    static View rowOf(Activity screen, String text) {
        View row = find(screen.getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The shown view with that text, or null. */
    static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean waitText(final Activity screen, final String text, long timeoutMs) {
        return AppRun.waitFor(timeoutMs, new Callable<Boolean>() {
            public Boolean call() {
                return find(screen.getWindow().getDecorView(), text) != null;
            }
        });
    }

    static boolean shows(Activity screen, String text) {
        AppRun.idle();
        return find(screen.getWindow().getDecorView(), text) != null;
    }

    /** The user scrolls up to the first row of the list. */
    static void showTop(ListView list) {
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The user scrolls the chat list to its top and lets go. */
    static void scrollToTop(ListView list) throws Exception {
        showTop(list);
        Method report = AbsListView.class.getDeclaredMethod("reportScrollStateChange", int.class);
        report.setAccessible(true);
        report.invoke(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        report.invoke(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppRun.idle();
    }

    /** Posts bytes to the stand-ins' control interface (stubs/), e.g. a peer's file. */
    static String controlPost(String path, byte[] body) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("http://" + InetAddress.getByName("api.example").getHostAddress() + ":8089" + path).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = post.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8").trim();
        }
    }

    /** A push with that data, delivered as Firebase does: to the app's messaging service, off the main thread. */
    static void push(String data) {
        Bundle bundle = new Bundle();
        bundle.putString("message", data);
        final RemoteMessage message = new RemoteMessage(bundle);
        final FCMIDListenerService service = Robolectric.setupService(FCMIDListenerService.class);
        Thread delivery = new Thread(new Runnable() {
            public void run() {
                service.onMessageReceived(message);
            }
        });
        delivery.start();
        while (delivery.isAlive()) {
            AppRun.waitFor(20, new Callable<Boolean>() {
                public Boolean call() {
                    return false;
                }
            });
        }
    }
}
