package net.cysadex.calls;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.IncallActivity;
import net.cysadex.android.softphone.PhoneActivity;
import net.cysadex.start.AppRun;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The host's part for the call tests: a user logged in and registered on the SIP stand-in (past the
 * launcher and the login screen), who dials, is called, and swipes on the in-call screen.
 */
public class CallRun extends AppRun {

    public static final String BOB = "15145550102";

    /** Where this test's part of the stand-in's log starts (a test class's tests share one app). */
    private static int logMark = -1;
    private static int dtmfMark;

    /**
     * Launches the app for a user who has seen the tour and accepted the terms, and logs in (the app
     * is still logged in from the class's previous test, if any).
     */
    public static CallRun loggedIn() {
        return loggedIn(RESIDENTIAL, RESIDENTIAL_PASSWORD);
    }

    public static CallRun loggedIn(String user, String password) {
        if (logMark == -1) {
            control("/reset");
        } else {
            // The host gives each test a new Application, but the app's singletons outlive it: point the
            // app at this test's Application as a new process would find it.
            setField(LifeCycleHelper.getInstance(), "appContext", app());
        }
        String log = control("/sip/log");
        logMark = log.lastIndexOf("rtp ");
        dtmfMark = dtmf(log).length();
        returningUser(null, null);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CallRun run = new CallRun();
        run.launch();
        final Intent[] next = new Intent[1];
        waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(app()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        if (next[0] != null && next[0].getComponent() != null && next[0].getComponent().getClassName().endsWith("LoginActivity")) {
            run.open(next[0]);
            run.type("login_usertxt", user);
            run.type("login_passtxt", password);
            run.tap("login_loginbtn");
            run.answerPermissions(null);
        }
        if (!waitFor(15000, new Callable<Boolean>() {
            public Boolean call() {
                return SIPHelper.getInstance().isRegistered();
            }
        })) {
            throw new IllegalStateException("not registered");
        }
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // the main screen the login opens is not part of these tests
        }
        return run;
    }

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

    /** Opens the screen as AppRun does, and keeps it to close it as the host does once it finishes. */
    @Override
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        try {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            screens.add(screen);
            current = screen.get();
            idle();
            return current;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the clock run, then pauses, stops and destroys the screens that finished, as the host does. */
    public void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        idle();
    }

    static void setField(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the services the app started, as the host does (onCreate, onStartCommand); returns them. */
    @SuppressWarnings("unchecked")
    public static List<Service> runServices() {
        List<Service> services = new ArrayList<Service>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                services.add(Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent)
                        .create().startCommand(0, 1).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
        return services;
    }

    /** Taps the notification's action with that title, as the system does (a broadcast or service start). */
    public static void tapNotificationAction(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(title)) {
                try {
                    action.actionIntent.send();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                idle();
                runServices();
                return;
            }
        }
        throw new IllegalStateException("no action " + title);
    }

    /** The notification the app shows now with that id (or a foreground service's). */
    public static Notification notification(final int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /** The user leaves the app: the host has stopped the screens under the current one before, then stops it. */
    public void background() {
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed() && screen.get() != current) {
                screen.pause().stop();
            }
        }
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get() == current) {
                screen.pause().stop();
            }
        }
        idle();
    }

    /** Types the number on the dialpad and taps call; returns the in-call screen. */
    public Activity dial(String number) {
        open(new Intent(app(), PhoneActivity.class));
        type("phone_dialinfo_text", number);
        tap("callButton");
        return nextIncall();
    }

    /** The stand-in calls the user; returns the in-call screen the app opens. */
    public Activity called() {
        control("/sip/call?to=" + RESIDENTIAL + "&from=" + BOB + "&name=Bob%20Tremblay");
        return nextIncall();
    }

    /** Opens the in-call screen the app starts next; the main screen the login opens is left out of these tests. */
    public Activity nextIncall() {
        final Intent[] started = new Intent[1];
        waitFor(5000, new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(app()).getNextStartedActivity();
                while (started[0] != null && (started[0].getComponent() == null
                        || !IncallActivity.class.getName().equals(started[0].getComponent().getClassName()))) {
                    started[0] = shadowOf(app()).getNextStartedActivity();
                }
                return started[0] != null;
            }
        });
        return started[0] == null ? null : open(started[0]);
    }

    public static boolean until(final Callable<Boolean> condition) {
        return waitFor(8000, condition);
    }

    public boolean connected() {
        return until(new Callable<Boolean>() {
            public Boolean call() {
                return SIPHelper.getInstance().isStateInConnectedCall();
            }
        });
    }

    /** Waits until no call is left and the in-call screen closed after its delay; whether both happened. */
    public boolean ended() {
        return until(new Callable<Boolean>() {
            public Boolean call() {
                later(300);
                return !SIPHelper.getInstance().isStateInCall() && current.isDestroyed();
            }
        });
    }

    /** Waits until the stand-in's log of what the app sent in this test has a match of the pattern. */
    public static boolean stubSaw(final String regex) {
        return until(new Callable<Boolean>() {
            public Boolean call() {
                return Pattern.compile(regex, Pattern.DOTALL).matcher(sipLog()).find();
            }
        });
    }

    /** What the app sent the SIP stand-in in this test (then "rtp N" and "dtmf DIGITS"). */
    public static String sipLog() {
        String log = control("/sip/log");
        return log.substring(Math.min(logMark, log.lastIndexOf("rtp ")));
    }

    /** Waits until the stand-in's RTP echo has received voice packets. */
    public static boolean voiceFlows() {
        return until(new Callable<Boolean>() {
            public Boolean call() {
                return !control("/sip/log").contains("rtp 0");
            }
        });
    }

    /** Waits until the RFC 2833 digits the stand-in received in this test contain these. */
    public static boolean sentDtmf(final String digits) {
        return until(new Callable<Boolean>() {
            public Boolean call() {
                return dtmf(control("/sip/log")).substring(dtmfMark).contains(digits);
            }
        });
    }

    private static String dtmf(String log) {
        return log.substring(log.lastIndexOf("dtmf") + 4).trim();
    }

    /** A finger's fling across the view, dx pixels to the right (negative: to the left). */
    public void swipe(String id, int dx) {
        View view = view(id);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200 + dx / 2, 52, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200 + dx, 54, 0));
        idle();
    }

    public IncallActivity incall() {
        return (IncallActivity) current;
    }

    /**
     * The microphone gives its frames in real time (8000 16-bit samples a second of quiet), as a device's
     * does; Robolectric's returns them at once, so the app would send thousands of packets a second.
     */
    public static void realTimeMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }
}
