/*
 * Tests calls that start from a push message, delivered by building the Firebase messaging service
 * with Robolectric and calling onMessageReceived on another thread. The first test queues an
 * incoming call on the server and sends the app to the background until it unregisters. It then
 * expects the push to bring up the ringing screen. The other two tests send a "call" push with a
 * number and expect an INVITE to that number. The INVITE comes straight away when the main tab
 * screen is open, and after the splash screen, opened from a tel: intent, when the app is
 * unregistered.
 */
package net.cysadex.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.Callable;

import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.services.FCMIDListenerService;
import net.cysadex.android.softphone.NGMainTabActivity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Through the push: the app in the background is unregistered; the push wakes it, it registers and the call rings.
 * L "call NUMBER": the server has the app dial a number, at once when registered, through the splash screen when not.
 */
@RunWith(RobolectricTestRunner.class)
public class PushCallTest {

    @Test
    public void incomingPushRegistersTheAppAndTheCallRings() throws Exception {
        CallRun run = CallRun.loggedIn();
        run.background();
        // until polls the condition. Backgrounding must first drop the SIP registration, otherwise
        // the push would not be what brings the app back to take the call.
        assertTrue(CallRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return !SIPHelper.getInstance().isRegistered();
            }
        }));
        // The server answers "queued": the call is held there rather than sent to the unregistered
        // app.
        assertEquals("queued", AppRun.control("/sip/call?to=5145550101&from=15145550102&name=Bob%20Tremblay"));
        final FCMIDListenerService fcm = Robolectric.buildService(FCMIDListenerService.class).create().get();
        Bundle push = new Bundle();
        push.putString("message", "Incoming call from 15145550102");
        final RemoteMessage message = new RemoteMessage(push);
        Thread delivery = new Thread(new Runnable() {       // FCM delivers on a thread of its own
            public void run() {
                fcm.onMessageReceived(message);
            }
        });
        // The thread is joined only after the call has ended, which leaves the main thread free to
        // wait for the in-call screen while the delivery runs.
        delivery.start();
        assertEquals("IncallActivity", run.nextIncall().getClass().getSimpleName());
        assertTrue(SIPHelper.getInstance().isStateIncoming());
        AppRun.control("/sip/bye");
        assertTrue(run.ended());
        delivery.join();
    }

    @Test
    public void callPushWhileRegisteredDials() throws Exception {
        CallRun run = CallRun.loggedIn();
        run.open(new Intent(AppRun.app(), NGMainTabActivity.class));
        // With the main tab screen open and the app registered, the push is expected to dial
        // directly.
        deliver("call " + CallRun.BOB);
        assertEquals("IncallActivity", run.nextIncall().getClass().getSimpleName());
        assertTrue(CallRun.stubSaw("INVITE sip:" + CallRun.BOB + "@"));
        run.tap("incall_clearCallButton");
        assertTrue(run.ended());
    }

    @Test
    public void callPushWhileUnregisteredDialsThroughTheSplashScreen() throws Exception {
        CallRun run = CallRun.loggedIn();
        run.background();
        assertTrue(CallRun.until(() -> !SIPHelper.getInstance().isRegistered()));
        deliver("call " + CallRun.BOB);
        // When unregistered, the push starts an activity instead of dialling. The intent carries
        // the number as a tel: URI and is opened by hand, because Robolectric only records started
        // activities and does not launch them.
        Intent splash = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals("tel:" + CallRun.BOB, splash.getDataString());
        run.open(splash);
        // The splash screen has to lead to the main tab screen, given a long wait, before the
        // in-call screen can open.
        assertEquals("NGMainTabActivity", run.next(20000).getClass().getSimpleName());
        assertEquals("IncallActivity", run.nextIncall().getClass().getSimpleName());
        assertTrue(CallRun.stubSaw("INVITE sip:" + CallRun.BOB + "@"));
        run.tap("incall_clearCallButton");
        assertTrue(run.ended());
    }

    /** A push with that data, delivered as Firebase does: to the app's messaging service, on a thread of its own. */
    private static void deliver(String data) throws InterruptedException {
        Bundle push = new Bundle();
        push.putString("message", data);
        final RemoteMessage message = new RemoteMessage(push);
        final FCMIDListenerService fcm = Robolectric.buildService(FCMIDListenerService.class).create().get();
        // join makes deliver return only after onMessageReceived has finished, unlike the first
        // test's thread, which is left running.
        Thread delivery = new Thread(() -> fcm.onMessageReceived(message));
        delivery.start();
        delivery.join();
    }
}
