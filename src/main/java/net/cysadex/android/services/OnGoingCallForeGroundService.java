/*
 * Keeps an ongoing-call notification in the foreground and handles the actions sent to it: answer,
 * end call, speaker toggle, and explicit start or stop. The notification's hang-up and speaker
 * buttons are PendingIntents back to this same service, so each tap comes back into
 * onStartCommand. The answer and speaker paths rebuild the notification, so its labels follow the
 * new audio state. Call data comes from the SIPHelper singleton and audio routing from
 * PhoneHelper; both are read when the notification is built.
 */
package net.cysadex.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.services.stats.ACallEvent;
import net.cysadex.android.services.stats.IncallStatsEvent;
import net.cysadex.android.softphone.IncallActivity;
import net.cysadex.android.softphone.SplashActivity;
import net.cysadex.triplet.R;

public class OnGoingCallForeGroundService extends Service {

    private static final String TAG_FOREGROUND_SERVICE = "ONGOING_FGSERVICE";

    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    public static final String ACTION_SPEAKER_PHONE_TOOGLE = "ACTION_SPEAKER_PHONE_TOOGLE";

    /**
     * These are the same values as in CallStatesForeGroundService. This service always posts under
     * 8, so it replaces the other service's ongoing-call notification with that id.
     */
    public static final int NOTIFICATION_ID_CALL_INCOMING = 7;
    public static final int NOTIFICATION_ID_CALL_ONGOING = 8;

    public OnGoingCallForeGroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG_FOREGROUND_SERVICE, "My foreground service onCreate().");
    }

    /**
     * A null intent does nothing, and any non-null intent must carry an action. The return value
     * is Service's default, which is START_STICKY for apps targeting API 5 or later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG_FOREGROUND_SERVICE, "onStartCommand"+action);

            if(intent != null) {

                // With no incoming line (-1), the activated line is hung up. Otherwise the
                // incoming line's event is marked as coming from the notification first, using the
                // same unchecked cast as in the call-state service.
                if (action.equals(getPackageName() + ".END_CALL")) {
                    int lineId = SIPHelper.getInstance().getIncomingLineNo();
                    if (lineId == -1) {
                        lineId = SIPHelper.getInstance().getLineActivated();
                        SIPHelper.getInstance().hangupCall(lineId);
                    } else {
                        ACallEvent lCurrentCallEvent = SIPHelper.getInstance().getCallEventByLine(SIPHelper.getInstance().getIncomingLineNo());
                        if (lCurrentCallEvent != null) {
                            IncallStatsEvent incallStatsEvent = (IncallStatsEvent) lCurrentCallEvent;
                            incallStatsEvent.setActionFrom(IncallStatsEvent.EActionFrom.NOTIF);
                        }
                        SIPHelper.getInstance().hangupCall(lineId);
                    }

                    stopForegroundService();
                } else if (action.equals(getPackageName() + ".ANSWER_CALL")) {
                    ACallEvent lCurrentCallEvent = SIPHelper.getInstance().getCallEventByLine(SIPHelper.getInstance().getIncomingLineNo());
                    // Here the event type is checked before the cast, so another event subtype is
                    // simply skipped.
                    if (lCurrentCallEvent != null && lCurrentCallEvent instanceof IncallStatsEvent) {
                        IncallStatsEvent incallStatsEvent = (IncallStatsEvent) lCurrentCallEvent;
                        incallStatsEvent.setActionFrom(IncallStatsEvent.EActionFrom.NOTIF);
                    }

                    SIPHelper.getInstance().takeCall();

                    Intent incallActivityIntent = new Intent(this, IncallActivity.class);
                    incallActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The activity is started from the app context rather than from an activity,
                    // which is why FLAG_ACTIVITY_NEW_TASK is needed.
                    LifeCycleHelper.getInstance().getAppContext().startActivity(incallActivityIntent);

                    // If SIPHelper does not yet report in-call, the notification shows the
                    // in_call_alert title with an empty name.
                    startForegroundService();

                    if (PhoneHelper.getInstance().isBluetoothHeadsetConnected()) {
                        // Give takeCall a short delay before switching to Bluetooth
                        try {
                            // A one-shot Timer runs after 100 ms. The task cancels its own timer
                            // so the timer thread ends, and it switches to Bluetooth only if
                            // Bluetooth is still enabled at that moment.
                            Timer timer = new Timer();
                            TimerTask hourlyTask = new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    if (PhoneHelper.getInstance().isBluetoothEnabled()) {
                                        PhoneHelper.getInstance().setActivateBluetooth();
                                    }
                                }
                            };
                            timer.schedule(hourlyTask, 100);
                        } catch (Exception pE) {
                            pE.printStackTrace();
                        }
                    }

                } else if (action.equals(ACTION_SPEAKER_PHONE_TOOGLE)) {
                    // With the speaker on, audio goes to a connected Bluetooth headset if there is
                    // one; otherwise the speaker is turned off. With the speaker off, it is turned
                    // on. The notification is then rebuilt so the button label flips.
                    PhoneHelper.getInstance().setLastBTActionFromMe(true);
                    if (PhoneHelper.getInstance().isSpeakerActived()) {
                        if (PhoneHelper.getInstance().isBluetoothHeadsetConnected()) {
                            PhoneHelper.getInstance().setActivateBluetooth();
                        } else {
                            PhoneHelper.getInstance().setDesactiveSpeaker();
                        }
                    } else {
                        PhoneHelper.getInstance().setActiveSpeaker();
                    }
                    startForegroundService();
                } else if (action.equals(ACTION_START_FOREGROUND_SERVICE)) {
                    startForegroundService();
                } else if (action.equals(ACTION_STOP_FOREGROUND_SERVICE)) {
                    stopForegroundService();
                }
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds the single ongoing-call notification. It checks only the in-call state, and any other
     * state gets the in_call_alert title with an empty name.
     */
    private void startForegroundService() {
        Log.d(TAG_FOREGROUND_SERVICE, "Start foreground service.");

        RESTFulHelper.getInstance().deserializeTripletContacts();

        String lContactName = "";
        String lTitle = "";

        if (SIPHelper.getInstance().isStateInCall()) {
            lContactName = SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getLineActivated());
            if(lContactName != null) {
                if (lContactName.equals("anonymous")) {
                    lContactName = this.getString("anonymous_chat");
                }
            }

            lTitle = this.getString("in_call_alert");
        } else {
            lContactName = "";
            lTitle = this.getString("in_call_alert");
        }

        NotificationCompat.Builder lBuilder = null;
        String lChannelId = "ID_CHANNEL_ONGOING_CALLS";
        int lNotificationId = NOTIFICATION_ID_CALL_ONGOING;

        lBuilder = new NotificationCompat.Builder(LifeCycleHelper.getInstance().getAppContext(), lChannelId);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(lTitle);
        inboxStyle.addLine(lContactName);
        lBuilder.setStyle(inboxStyle);
        lBuilder.setContentTitle(lTitle);
        lBuilder.setContentText(lContactName);
        // Low priority on ID_CHANNEL_ONGOING_CALLS, the same channel id the call-state service
        // uses for states other than incoming.
        lBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        lBuilder.setCategory("call");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            lBuilder.setChannelId(lChannelId);
        }

        Log.d(TAG_FOREGROUND_SERVICE, "NOTIFICATION_ID_CALL_STATES_INCALL channelID: " + lChannelId);
        // Create an explicit intent for an Activity in your app
        Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("NOTIF", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, intent, 0);

        lBuilder.setContentIntent(pendingIntent);
        lBuilder.setWhen(System.currentTimeMillis());
        lBuilder.setSmallIcon(R.drawable.new_app_logo_notif);
        lBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.new_app_logo_notif));

        // Intent fired when the user taps the hangup action.
        Intent endCallIntent = new Intent(this, OnGoingCallForeGroundService.class);
        endCallIntent.setAction(getPackageName() + ".END_CALL");
        // The hang-up button goes straight to this service with END_CALL.
        PendingIntent endCallPendingIntent = PendingIntent.getService(this, 0, endCallIntent, 0);

        NotificationCompat.Action endCallAction = new NotificationCompat.Action(R.drawable.ic_in_call_touch_end, this.getString("hangup"), endCallPendingIntent);
        lBuilder.addAction(endCallAction);
        lBuilder.setFullScreenIntent(null, true);

        Intent speakerIntent = new Intent(this, OnGoingCallForeGroundService.class);
        speakerIntent.setAction(ACTION_SPEAKER_PHONE_TOOGLE);
        // This also uses request code 0 and flags 0, but it stays separate from the end-call
        // PendingIntent because the action differs.
        PendingIntent speakerPendingIntent = PendingIntent.getService(this, 0, speakerIntent, 0);
        String lTitleSpeaker = "";
        // The label names what a tap will do: speakerOFF while the speaker is on, speakerON
        // otherwise.
        if (PhoneHelper.getInstance().isSpeakerActived()) {
            lTitleSpeaker = this.getString("speakerOFF");
        } else {
            lTitleSpeaker = this.getString("speakerON");
        }

        NotificationCompat.Action speakerAction = new NotificationCompat.Action(android.R.drawable.stat_sys_speakerphone, lTitleSpeaker, speakerPendingIntent);

        lBuilder.addAction(speakerAction);


        try {
            // Adds the activated line's number as a tel: URI; a failure is only logged.
            lBuilder.addPerson("tel:+" + SIPHelper.getInstance().getPeerNumber(SIPHelper.getInstance().getLineActivated()));
        }catch (Exception e){
            e.printStackTrace();
        }

        // Issue the notification
        Notification lNotification = lBuilder.build();

        NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(lNotificationId, lNotification);

        startForeground(lNotificationId, lNotification);
    }

    /**
     * Uses the same name-based lookup as the call-state service and returns "Not found" for an
     * unknown name.
     */
    public String getString(String pName) {
        int res = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(pName, "string",
                LifeCycleHelper.getInstance().getAppContext().getPackageName());
        if (res == 0) {
            Log.e("", "Cannot find resource String: " + pName);
            return "Not found";
        }
        return LifeCycleHelper.getInstance().getAppContext().getResources().getString(res);
    }

    /**
     * The END_CALL and explicit stop actions both end here, which removes the notification before
     * the service stops.
     */
    private void stopForegroundService() {
        Log.d(TAG_FOREGROUND_SERVICE, "NOTIFICATION_ID_CALL_STATES_INCALL STOP");

        // Stop foreground service and remove the notification.
        stopForeground(true);

        // Stop the foreground service.
        stopSelf();
    }
}
