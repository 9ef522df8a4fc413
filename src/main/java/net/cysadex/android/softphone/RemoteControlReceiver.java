/*
 * Handles media-button broadcasts, such as headset or Bluetooth buttons, to answer or end SIP
 * calls. Only key-up events are handled. They are dropped within 4000 ms of getTimeStampStartBT,
 * within 1000 ms of getTimeStampLastBTConnection, or within 5000 ms of the last accepted press,
 * whose stamp is kept in PhoneHelper and set here. During an incoming call, a hook or play/pause
 * key answers: on Android O and later it first tries the take call action of an active
 * notification, then falls back to SIPHelper.takeCall. During an active or outgoing call, any key
 * hangs up, and the in-call screen is updated on its UI thread when one exists.
 */
package net.cysadex.android.softphone;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Timer;
import java.util.TimerTask;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.SIPHelper;

public class RemoteControlReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        System.out.println("----Bluetooth button1: " + intent.getAction());

        // Nothing is handled until LifeCycleHelper holds an application context, since the
        // resource and service lookups below go through it.
        if (LifeCycleHelper.getInstance().getAppContext() == null) {
            return;
        }

        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // A broadcast without a key event extra is ignored.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null) {
                int keycode = event.getKeyCode();
                int action = event.getAction();

                System.out.println("----keycode:" + String.valueOf(keycode));
                System.out.println("----action: " + String.valueOf(action));

                // Only ACTION_UP is acted on, so one press, made of a down and an up, is handled
                // once.
                if (action == KeyEvent.ACTION_UP) {
                    // Example: a release 3000 ms after the stored start stamp is dropped; one 4000
                    // ms or more after it goes on.
                    if (System.currentTimeMillis() - PhoneHelper.getInstance().getTimeStampStartBT() < 4000) {
                        System.out.print("Ignoring last event");
                        return;
                    }

                    if (System.currentTimeMillis() - PhoneHelper.getInstance().getTimeStampLastBTConnection() < 1000) {
                        System.out.println("MediaButtonService Ignoring last event because of new connection just started");
                        return;
                    }

                    // A stored -1 means no press has been accepted yet. Example: with the last
                    // press at 10000, a release at 15000 is dropped, because the test is strictly
                    // greater than 5000, while one at 15001 is accepted. The stamp is set before
                    // the call state is checked, so even a press that does nothing starts a new
                    // 5-second window.
                    if (PhoneHelper.getInstance().getLastMediaButtonEvent() == -1 || (System.currentTimeMillis() - PhoneHelper.getInstance().getLastMediaButtonEvent()) > 5000) {
                        PhoneHelper.getInstance().setLastMediaButtonEvent(System.currentTimeMillis());

                        if (SIPHelper.getInstance().isStateIncoming()) /* Incoming call */ {
                            // Other keys during an incoming call do nothing beyond updating the
                            // last-press stamp.
                            if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
                                    || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                                    || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE
                                    || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {

                                // Answer through the incoming call notification's take call action when it is shown
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // Scans active notifications for id 7 and sends the action
                                    // whose title equals the take_call string; once one is sent,
                                    // the method returns and the SIP answer below is skipped.
                                    NotificationManager manager = (NotificationManager)LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
                                    for (StatusBarNotification sbn : manager.getActiveNotifications()) {
                                        if (sbn.getId() == 7) {
                                            try {
                                                Notification notification = sbn.getNotification();
                                                for (Notification.Action action1 : notification.actions) {
                                                    if (action1.title.equals(getString("take_call"))) {
                                                        action1.actionIntent.send();
                                                        return;
                                                    }
                                                }
                                            }
                                            catch (Exception e) {
                                                // A failure on one notification is printed and the
                                                // scan goes on; if no action is sent, the SIP path
                                                // below answers.
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                System.out.println("RemoteControlReceiver takeCallSip");
                                // Reached below Android O, or when no matching notification action
                                // was sent.
                                SIPHelper.getInstance().takeCall();

                                // The in-call screen is re-read inside the runnable, so a screen
                                // cleared in between is skipped rather than switched to INCALL.
                                if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
                                    LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (LifeCycleHelper.getInstance().getInCallActivity() != null)
                                                LifeCycleHelper.getInstance().getInCallActivity().setCallMode(IncallInterface.CALLMODE.INCALL);

                                        }
                                    });
                                }
                                else {
                                    try {
                                        // With no in-call screen, setActivateBluetooth runs 100 ms
                                        // later on a Timer thread, and only if PhoneHelper reports
                                        // Bluetooth enabled.
                                        new Timer().schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                if (PhoneHelper.getInstance().isBluetoothEnabled()) {
                                                    PhoneHelper.getInstance().setActivateBluetooth();
                                                }
                                            }
                                        }, 100);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else if (SIPHelper.getInstance().isStateInCall() || SIPHelper.getInstance().isStateOutboundInProgress()) {

                            // Any media key, not only hook or play keys, hangs up during an active
                            // or outgoing call.
                            System.out.println("HANGUP Remote 107");
                            if (LifeCycleHelper.getInstance().getInCallActivity() != null) {

                                // The SIP hangup comes first, then hangupButSip runs on the
                                // screen's UI thread if the screen still exists.
                                SIPHelper.getInstance().hangupActivePhoneCall();
                                LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                            System.out.println("HANGUP Remote 66");
                                            if (LifeCycleHelper.getInstance().getInCallActivity() != null)
                                                LifeCycleHelper.getInstance().getInCallActivity().hangupButSip();


                                    }
                                });
                            }
                            else {
                                System.out.println("HANGUP Remote 116");
                                // With no in-call screen to update, only the SIP call is hung up.
                                SIPHelper.getInstance().hangupActivePhoneCall();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves a string resource by name at run time through the application context. An unknown
     * name logs an error and returns the literal "Not found", which the take-call title match then
     * compares against.
     */
    public String getString(String resourceName) {
        int id = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(resourceName, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        if (id == 0) {
            Log.e("", "Cannot find resource String: " + resourceName);
            return "Not found";
        } else {
            return LifeCycleHelper.getInstance().getAppContext().getResources().getString(id);
        }
    }
}
