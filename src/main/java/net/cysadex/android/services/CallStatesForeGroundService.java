/*
 * Shows a foreground notification for the current SIP call state and reacts to the actions that
 * come back from it. onStartCommand dispatches on the intent action. A start action builds the
 * notification and promotes the service. A stop action removes it. A decline action hangs up a
 * line. An answer action passes the call to OnGoingCallForeGroundService and then stops this
 * service. All call data is read from the shared SIPHelper singleton when the notification is
 * built, so SIPHelper must already be in the wanted state when the start action arrives.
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

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.services.stats.ACallEvent;
import net.cysadex.android.services.stats.IncallStatsEvent;
import net.cysadex.android.softphone.IncallActivity;
import net.cysadex.android.softphone.SplashActivity;
import net.cysadex.triplet.R;

public class CallStatesForeGroundService extends Service {

    private static final String TAG_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";

    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";

    /**
     * An incoming call posts under 7 and every other state posts under 8, so a rebuild replaces
     * the earlier notification of the same kind instead of adding another.
     */
    public static final int NOTIFICATION_ID_CALL_INCOMING = 7;
    public static final int NOTIFICATION_ID_CALL_ONGOING = 8;

    public static final String CHANNEL_NOTIF_ID_CALL_STATUS_INCOMING = "Incoming calls";
    public static final String CHANNEL_NOTIF_ID_CALL_STATUS_ONGOING = "Ongoing calls";

    public CallStatesForeGroundService() {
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
     * Handles one command per start. A null intent, as delivered when the system restarts a sticky
     * service, does nothing. Any non-null intent must carry an action, because the action is
     * compared without a null check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            Log.d(TAG_FOREGROUND_SERVICE, "onStartCommand" + action);

            // If SIPHelper reports no incoming line (-1), the activated line is hung up instead,
            // so the same action also ends a connected or outgoing call. Otherwise the incoming
            // line's stats event is first marked as acted on from the notification.
            if (action.equals(getPackageName() + ".DECLINE_CALL")) {

                int lineId = SIPHelper.getInstance().getIncomingLineNo();
                if (lineId == -1) {
                    lineId = SIPHelper.getInstance().getLineActivated();
                    SIPHelper.getInstance().hangupCall(lineId);
                } else {
                    ACallEvent lCurrentCallEvent = SIPHelper.getInstance().getCallEventByLine(SIPHelper.getInstance().getIncomingLineNo());
                    if (lCurrentCallEvent != null) {
                        // The cast assumes that any event stored for the incoming line is an
                        // IncallStatsEvent; any other subtype would throw ClassCastException.
                        IncallStatsEvent incallStatsEvent = (IncallStatsEvent) lCurrentCallEvent;
                        incallStatsEvent.setActionFrom(IncallStatsEvent.EActionFrom.NOTIF);
                    }
                    SIPHelper.getInstance().hangupCall(lineId);
                }

                stopForegroundService();
            } else if (action.equals(getPackageName() + ".ANSWER_CALL")) {
                // Answering is delegated: the ongoing-call service receives the same ANSWER_CALL
                // action, takes the call there and posts its own notification. That is why this
                // service stops right after.
                Intent onGoingCallForeGroundService = new Intent(LifeCycleHelper.getInstance().getAppContext(), OnGoingCallForeGroundService.class);
                onGoingCallForeGroundService.setAction(getPackageName() + ".ANSWER_CALL");
                LifeCycleHelper.getInstance().getAppContext().startService(onGoingCallForeGroundService);

                stopForegroundService();
            } else if (action.equals(ACTION_START_FOREGROUND_SERVICE)) {
                startForegroundService();
            } else if (action.equals(ACTION_STOP_FOREGROUND_SERVICE)) {
                stopForegroundService();
            }
        }

        // Asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    /**
     * Chooses the title and name by checking states in a fixed order: incoming, outbound in
     * progress, in call, then anything else. Each state reads the peer name of its own line: the
     * incoming, in-progress or activated line. A peer name of "anonymous" becomes the localized
     * anonymous_chat string; a null name stays null.
     */
    private void startForegroundService() {
        Log.d(TAG_FOREGROUND_SERVICE, "Start foreground service.");

        RESTFulHelper.getInstance().deserializeTripletContacts();

        String lContactName = "";
        String lTitle = "";

        if (SIPHelper.getInstance().isStateIncoming()) {
            lContactName = SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getIncomingLineNo());
            if(lContactName != null) {
                if (lContactName.equals("anonymous")) {
                    lContactName = this.getString("anonymous_chat");
                }
            }

            if (lContactName != null && !lContactName.isEmpty()) {
                lTitle = this.getString("incoming_call_alert");
            } else {
                lTitle = this.getString("incoming_call_alert");
            }

        } else if (SIPHelper.getInstance().isStateOutboundInProgress()) {
            lContactName = SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getInProgressLineNo());
            if(lContactName != null) {
                if (lContactName.equals("anonymous")) {
                    lContactName = this.getString("anonymous_chat");
                }
            }

            lTitle = this.getString("outgoing_call_alert");

        } else if (SIPHelper.getInstance().isStateInCall()) {
            lContactName = SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getLineActivated());

            if(lContactName != null) {
                if (lContactName.equals("anonymous")) {
                    lContactName = this.getString("anonymous_chat");
                }
            }

            lTitle = this.getString("in_call_alert");
        } else {
            // With no recognized state, the notification shows the in-call title with an empty
            // name.
            lContactName = "";
            lTitle = this.getString("in_call_alert");
        }

        // These defaults apply to every state except incoming: the ongoing-calls channel, low
        // priority and id 8.
        NotificationCompat.Builder lBuilder = null;
        String lChannelId = "ID_CHANNEL_ONGOING_CALLS";
        int lNotificationId = NOTIFICATION_ID_CALL_ONGOING;
        if (SIPHelper.getInstance().isStateIncoming()) {
            // The incoming channel id ends with the stored INCOMINGCALL_INDEX preference, which
            // defaults to "0". For example, index 3 gives ID_CHANNEL_INCOMING_CALLS_NEW_3. The
            // stored value must parse as an int, or parseInt throws NumberFormatException. On API
            // 26 and above, a notification only shows on a channel that has already been created.
            int phoneMsgID = Integer.parseInt(PreferenceHelper.getInstance().getStringPreference("INCOMINGCALL_INDEX", "0"));
            lChannelId = "ID_CHANNEL_INCOMING_CALLS_NEW_"+phoneMsgID;
            lNotificationId = NOTIFICATION_ID_CALL_INCOMING;
            lBuilder = new NotificationCompat.Builder(LifeCycleHelper.getInstance().getAppContext(), lChannelId);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(lTitle);
            inboxStyle.addLine(lContactName);
            lBuilder.setStyle(inboxStyle);
            lBuilder.setContentTitle(lTitle);
            // When the name is null or empty, the text falls back to the caller's number on the
            // incoming line.
            if (lContactName != null && !lContactName.isEmpty()) {
                lBuilder.setContentText(lContactName);
            } else {
                lBuilder.setContentText(SIPHelper.getInstance().getPeerNumber(SIPHelper.getInstance().getIncomingLineNo()));
            }
            lBuilder.setPriority(NotificationManager.IMPORTANCE_MAX);
            lBuilder.setCategory("call");
            // The caller is added as a tel: URI with a "+" in front. Any exception here is only
            // logged, so the notification is still built.
            try {
                lBuilder.addPerson("tel:+" + SIPHelper.getInstance().getPeerNumber(SIPHelper.getInstance().getIncomingLineNo()));
            }catch (Exception e){
                e.printStackTrace();
            }

            lBuilder.setChannelId(lChannelId);
        } else {
            lBuilder = new NotificationCompat.Builder(LifeCycleHelper.getInstance().getAppContext(), lChannelId);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(lTitle);
            inboxStyle.addLine(lContactName);
            lBuilder.setStyle(inboxStyle);
            lBuilder.setContentTitle(lTitle);
            lBuilder.setContentText(lContactName);
            lBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            lBuilder.setCategory("call");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                lBuilder.setChannelId(lChannelId);
            }
        }

        Log.d(TAG_FOREGROUND_SERVICE, "NOTIFICATION_ID_CALL_STATES_INCALL channelID: " + lChannelId);
        // Create an explicit intent for an Activity in your app
        Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("NOTIF", true);
        // Tapping the notification opens SplashActivity with NOTIF set to true. With request code
        // 0 and flags 0, an existing matching PendingIntent is reused as it is.
        PendingIntent pendingIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, intent, 0);

        lBuilder.setContentIntent(pendingIntent);
        lBuilder.setWhen(System.currentTimeMillis());
        lBuilder.setSmallIcon(R.drawable.new_app_logo_notif);
        lBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.new_app_logo_notif));

        // Intent fired when the user taps the hangup action.
        Intent rejectIntent = new Intent(this, VoIPActionsReceiver.class);
        // The hang-up button broadcasts DECLINE_CALL to VoIPActionsReceiver. It is added in every
        // state, including outgoing and connected calls.
        rejectIntent.setAction(getPackageName() + ".DECLINE_CALL");
        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(this, 0, rejectIntent, 0);

        NotificationCompat.Action rejectAction = new NotificationCompat.Action(R.drawable.ic_in_call_touch_end, this.getString("hangup"), rejectPendingIntent);
        lBuilder.addAction(rejectAction);

        // Only an incoming call gets a full-screen IncallActivity intent and a second button that
        // broadcasts ANSWER_CALL.
        if (SIPHelper.getInstance().isStateIncoming()) {
            Intent fullScreenIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), IncallActivity.class);
            fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fullScreenIntent.putExtra("NOTIF", true);
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0,
                    fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            lBuilder.setFullScreenIntent(fullScreenPendingIntent, true);


            Intent onGoingCallForeGroundService = new Intent(LifeCycleHelper.getInstance().getAppContext(), VoIPActionsReceiver.class);
            onGoingCallForeGroundService.setAction(getPackageName() + ".ANSWER_CALL");
            // This shares request code 0 with the decline broadcast but remains a separate
            // PendingIntent, because the action differs.
            PendingIntent answerPendingIntent = PendingIntent.getBroadcast(this, 0, onGoingCallForeGroundService, 0);

            NotificationCompat.Action answerAction = new NotificationCompat.Action(R.drawable.ic_in_call_touch_answer, this.getString("take_call"), answerPendingIntent);
            lBuilder.addAction(answerAction);
        } else {
            // Every other state clears the full-screen intent.
            lBuilder.setFullScreenIntent(null, true);
        }

        // Issue the notification
        Notification lNotification = lBuilder.build();

        System.out.println("CHANNEL ID IS " + lChannelId);

        NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted and then passed to startForeground under the same id, so both
        // calls refer to one entry.
        notificationManager.notify(lNotificationId, lNotification);

        startForeground(lNotificationId, lNotification);
    }

    /**
     * Looks up a string resource by name in the app context's package. An unknown name logs an
     * error and returns the literal "Not found", which then appears in the notification text
     * instead of throwing. Calls with a String argument reach this method, not
     * Context.getString(int).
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
     * Removes the notification and ends the service. The decline, answer and explicit stop paths
     * all come through here.
     */
    private void stopForegroundService() {
        Log.d(TAG_FOREGROUND_SERVICE, "NOTIFICATION_ID_CALL_STATES_INCALL STOP");

        // Stop foreground service and remove the notification.
        stopForeground(true);

        // Stop the foreground service.
        stopSelf();
    }
}
