/*
 * Builds and posts Android status-bar notifications for one-to-one chat, transcription, channel
 * and missed-call events, plus call-state notifications and centred toasts, through one lazily
 * created instance. Each incoming message is appended to a per-conversation list in a static map,
 * and each post rebuilds an inbox-style summary from that list. The summary is posted under the
 * hash of the conversation ID, so a later post for the same conversation replaces the earlier
 * notification instead of stacking. On API 26 and later, a notification channel is registered per
 * conversation the first time it is needed and remembered in a second map. Posted IDs are
 * collected in lists so the clear methods can cancel them and reset the counts.
 */
package net.cysadex.android.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.cysadex.android.services.CallStatesForeGroundService;
import net.cysadex.android.softphone.IncallActivity;
import net.cysadex.android.softphone.SplashActivity;
import net.cysadex.android.softphone.chat.ChatMessage;
import net.cysadex.android.softphone.chat.model.AUIConversation;
import net.cysadex.triplet.R;

/**
 * Holds mutable state shared by every caller: the static maps and the instance lists. Only the
 * missed-call and clear methods are synchronized, so the posting methods rely on callers not
 * running them concurrently for the same conversation.
 */
public class NotificationHelperSaved {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static NotificationHelperSaved INSTANCE;
    /**
     * Messages waiting to be summarised, keyed by conversation ID and kept in arrival order. The
     * first six entries become inbox lines, the last entry drives the collapsed text and large
     * icon, and the list size becomes the "(n)" count. clearNotifications and messageDeleted
     * shrink it.
     */
    private static Map<String, List<ChatMessage>> mMapListChatMsgByID;
    /**
     * Channels this helper has already registered, keyed by channel ID. Both
     * createNotificationChannel overloads check it first, so within one process a channel is
     * configured once and later calls with other settings change nothing.
     */
    private static Map<String, NotificationChannel> mMapListNotifChannelsByID;
    /**
     * Missed-call messages per conversation ID; statusNotifyMissedCall uses the list size as the
     * count in its title and badge.
     */
    private static Map<String, List<ChatMessage>> mMapListMissedCallByID;
    /**
     * Group ID that createNotificationChannelGroup looks up and, if absent, registers.
     */
    public static final String CONVERSATIONS_NOTIFICATION_GROUP = "CONVERSATIONS_NOTIFICATION_GROUP";
    /**
     * Notification IDs removed by value in clearMissedCall and clearNotif, using the IDs in
     * mListMissedCall, and emptied by clearAllNotifs.
     */
    private ArrayList<Integer> _listNotification = new ArrayList<>();

    // send action
    public static final String REPLY_ACTION = "REPLY_ACTION";
    /**
     * MESSAGE_ACTION is set on the text-input action of a missed-call notification and pairs with
     * the KEY_MESSAGE input key. REPLY_ACTION pairs with KEY_REPLY on the chat and channel reply
     * actions. CALL_ACTION marks the call and call-back actions, which carry the number under
     * KEY_CALL.
     */
    public static final String MESSAGE_ACTION = "MESSAGE_ACTION";
    public static final String CALL_ACTION = "CALL_ACTION";

    // call actions
    public static final String CALL_DECLINE_ACTION = "CALL_DECLINE_ACTION";
    /**
     * Set on the decline, answer and delete intents that showStatusIncomingCall sends to
     * NotificationBroadcastReceiver. Each of these intents carries KEY_NOTIFICATION_ID 0.
     */
    public static final String CALL_ANSWER_ACTION = "CALL_ANSWER_ACTION";
    public static final String CALL_DISMISS_ACTION = "CALL_DISMISS_ACTION";

    // notification ids
    public static final int NOTIFICATION_ID_CONNECTING = 0;
    /**
     * The incoming and outgoing call status is posted under NOTIFICATION_ID_CONNECTING (0) and the
     * in-call status under this ID (1). Each call-status method cancels the other ID before
     * posting, so one call-status entry is shown at a time.
     */
    public static final int NOTIFICATION_ID_INCALL = 1;
    /**
     * Same text as the channel name that the call-status methods pass as a literal.
     */
    public static final String CHANNEL_NOTIF_ID_CALL_STATUS = "Call States";

    // Key for the string that's delivered in the action's intent.
    public static final String KEY_NOTIFICATION_ID = "KEY_NOTIFICATION_ID";
    /**
     * KEY_NOTIFICATION_ID holds 1 on chat actions, 0 on incoming-call actions, and the real
     * notification ID on the missed-call message action. KEY_CHANNEL_ID holds the conversation ID
     * on reply actions, and KEY_CHAT_ID holds it on call and message actions.
     */
    public static final String KEY_CHANNEL_ID = "KEY_CHANNEL_ID";
    public static final String KEY_CHAT_ID = "KEY_CHAT_ID";
    /**
     * KEY_CALL carries the sender's fromNumber so the receiver knows whom to call back.
     */
    public static final String KEY_CALL = "KEY_CALL";
    public static final String KEY_MESSAGE = "KEY_MESSAGE";
    /**
     * KEY_REPLY is the RemoteInput result key on the chat and channel reply actions; KEY_MESSAGE,
     * above, is the key on the missed-call message action. The receiver must read the typed text
     * under the matching key.
     */
    public static final String KEY_REPLY = "KEY_REPLY";
    public static final String KEY_CALL_DECLINE = "KEY_CALL_DECLINE";
    public static final String KEY_CALL_ANSWER = "KEY_CALL_ANSWER";
    /**
     * clearNotificationUpdate cancels the notification posted under this ID, 999.
     */
    private Integer idUpdate = 999;
    /**
     * Time, in epoch milliseconds, of the last post that passed the sound throttle. Every posting
     * method compares against it and attaches a sound only after more than 5000 ms. For example,
     * posts at 0, 3000 and 6000 ms give sound at 0, silence at 3000, and sound at 6000. The
     * timestamp is updated even when the sound preference is off, so the throttle is shared across
     * chat, channel and missed-call posts.
     */
    private long _lastPlayNotificationSound = 0;

    /**
     * Allocates the static maps, so they exist once getInstance has run; a second construction
     * would discard all pending messages and cached channels.
     */
    private NotificationHelperSaved() {
        mMapListChatMsgByID = new HashMap<String, List<ChatMessage>>();
        mMapListNotifChannelsByID = new HashMap<>();
        mMapListMissedCallByID = new HashMap<>();
    }

    /**
     * On API 26 and later, registers the conversations channel group if the system does not
     * already have it. The group name comes from a string resource looked up by name, so a missing
     * resource yields the "Not found" text from getString.
     */
    public void createNotificationChannelGroup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannelGroup notificationChannelGroup = null;
                notificationChannelGroup = notificationManager.getNotificationChannelGroup(CONVERSATIONS_NOTIFICATION_GROUP);
                if (notificationChannelGroup == null) {
                    String name = getString("conversations_notifications_group_name");
                    notificationChannelGroup = new NotificationChannelGroup(CONVERSATIONS_NOTIFICATION_GROUP, name);
                    notificationManager.createNotificationChannelGroup(notificationChannelGroup);
                }

        }
    }


    /**
     * Lazily creates the single instance on first use; every later call returns the same object
     * and therefore the same lists.
     */
    public static NotificationHelperSaved getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NotificationHelperSaved();
        }
        return INSTANCE;
    }
    /**
     * Resolves a string resource by its name at run time through getIdentifier. That call returns
     * 0 when no such resource exists, and in that case this method logs the name and returns the
     * literal "Not found" instead of throwing.
     */
    public String getString(String aStrID) {
        int myID = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(aStrID, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        if (myID == 0) {
            Log.e("", "Cannot find resource String: " + aStrID);
            return "Not found";
        }
        return LifeCycleHelper.getInstance().getAppContext().getResources().getString(myID);
    }
    
    /**
     * Resolves a resource ID by type and name, such as ("drawable", "new_app_logo_notif");
     * getIdentifier returns 0 when nothing matches.
     */
    public int getID(String aTypeResource, String aID) {
        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(aID, aTypeResource, LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }

    /**
     * Forgets the stored chat and missed-call messages for one conversation, so its next
     * notification counts from (1) again. Notifications already posted and the cached channel are
     * left as they are.
     */
    public void clearNotifications(String conversationID) {
        mMapListChatMsgByID.remove(conversationID);
        mMapListMissedCallByID.remove(conversationID);
    }

    /**
     * Posts the notification for a transcription message. It follows the same path as
     * statusNewChatMessage, but the line for this message is prefixed with the "transcripted"
     * text. The message is appended without the duplicate check the chat path uses, so posting the
     * same message twice counts it twice.
     */
    public void statusNewTransciptionMessage(ChatMessage aChatMessage) {
        System.out.println("statusNewChatMessage");

        Context context = LifeCycleHelper.getInstance().getAppContext();
        // Creates the conversation's list on its first message, so the get calls below never see a
        // missing key.
        if (!mMapListChatMsgByID.containsKey(aChatMessage.conversationID)) {
            mMapListChatMsgByID.put(aChatMessage.conversationID, new ArrayList<ChatMessage>());
        }

        mMapListChatMsgByID.get(aChatMessage.conversationID).add(aChatMessage);

        String aStrNumber = aChatMessage.fromNumber;
        String strLabel = "";
        // Maps the sender's phone-number type to a "home", "mobile" or "work" string resource; any
        // other type leaves ID_RES_STR at -1 and the label empty.
        int numberType = PhoneHelper.getInstance().lookUpNumberTypeByNumber(aStrNumber);
        int ID_RES_STR = -1;
        switch (numberType) {
            case Phone.TYPE_HOME:
                ID_RES_STR = getID("string", "home");
                break;
            case Phone.TYPE_MOBILE:
                ID_RES_STR = getID("string", "mobile");
                break;
            case Phone.TYPE_WORK:
                ID_RES_STR = getID("string", "work");
                break;
            default:
                break;
        }

        if (ID_RES_STR != -1) {
            Context appContext = LifeCycleHelper.getInstance().getAppContext();
            strLabel = appContext.getString(ID_RES_STR);
        }

        // The notification ID is the conversation ID's hashCode, so every post for one
        // conversation replaces the same notification. For example, "ab".hashCode() is 97*31+98 =
        // 3105.
        Integer notificationId = Integer.valueOf(aChatMessage.conversationID.hashCode());

        Intent intent = new Intent(context, SplashActivity.class);
        // Tapping opens SplashActivity with a URI of scheme "bbtel" whose body is "gotoChatNumber"
        // plus the conversation ID; for conversation "ab" that is bbtel:gotoChatNumberab.
        Uri data = Uri.fromParts("bbtel", "gotoChatNumber" + aChatMessage.conversationID, null);
        intent.setData(data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 is shared by all content intents. They stay distinct because
        // PendingIntent matching compares the data URI, which differs per conversation.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);





        // Built without a channel ID; on API 26 and later the channel is attached further down,
        // after createNotificationChannel has registered it.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context).setSmallIcon(getID("drawable", "new_app_logo_notif")).setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.drawer_first_bg)).setAutoCancel(true);

        // Sound, vibration and lights are added only for messages from the peer, so the user's own
        // messages update the summary silently.
        if (aChatMessage.isFromPeer) {
            Uri soundUri = null;

            // Throttles the sound: if another notification attached one less than 5000 ms ago,
            // this post is silent but still vibrates and lights.
            if(System.currentTimeMillis()-_lastPlayNotificationSound>1000*5){
                _lastPlayNotificationSound = System.currentTimeMillis();

                boolean soundNotif = PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true);
                if (soundNotif) {
                    // A stored ringtone URI string is parsed and used; with no stored value, the
                    // system default notification sound is used instead.
                    String mRingTone1 = PreferenceHelper.getInstance().getStringPreference("APChattone", null);

                    if (mRingTone1 == null) {
                        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        soundUri = Uri.parse(mRingTone1);
                    }
                    if (soundUri != null)
                        mBuilder.setSound(soundUri);
                }

            }
            // Vibration is on unless the preference is stored as false, and it uses the shared
            // pattern in _vibratePatthern.
            if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
                mBuilder.setVibrate(_vibratePatthern);
            }
            // Red light, 3000 ms on and 3000 ms off. On API 26 and later, the channel's own light,
            // vibration and sound settings take precedence over these builder values.
            mBuilder.setLights(Color.RED, 3000, 3000);
        }

        notificationId = Integer.valueOf(aChatMessage.conversationID.hashCode());

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        


        for (int i = 0; i < mMapListChatMsgByID.get(aChatMessage.conversationID).size() && i < 6; i++) {
            ChatMessage no = mMapListChatMsgByID.get(aChatMessage.conversationID).get(i);
            // Identity comparison, so only the object just received gets the "transcripted"
            // prefix; a null text on other messages becomes an empty line.
            if (no == aChatMessage) {
                inboxStyle.addLine(getString("transcripted") + ":" + no.message);
            } else if (no.message != null)
                inboxStyle.addLine(no.message);
            else
                inboxStyle.addLine("");
        }
        
        // The last list entry is the message appended above; its sender supplies the large icon
        // and title name.
        ChatMessage no = mMapListChatMsgByID.get(aChatMessage.conversationID).get(mMapListChatMsgByID.get(aChatMessage.conversationID).size() - 1);
        int nmsg = mMapListChatMsgByID.get(aChatMessage.conversationID).size();

        String strDisp = null;

        try {

            // Loading the sender's picture can fail, for example on an unreadable URI. The failure
            // is printed and the notification goes out without a large icon.
            Uri uri = UserHelper.getInstance().getPictureUri(no.fromNumber, LifeCycleHelper.getInstance().getAppContext());
            if (uri != null) {
                Bitmap largeIcon = MediaStore.Images.Media.getBitmap(
                        LifeCycleHelper.getInstance().getAppContext().getContentResolver(), uri
                );
                if (largeIcon != null) {
                    mBuilder.setLargeIcon(largeIcon);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Title is the stored count plus the sender name, for example "(3) Alice" after three
        // messages.
        strDisp = "(" + nmsg + ") " + computeMsgName(no);


        inboxStyle.setBigContentTitle(strDisp);
        // The collapsed text shows the newest transcription with its prefix; the expanded inbox
        // view shows the earlier lines instead.
        mBuilder.setContentText(getString("transcripted") + ":" + no.message);

        mBuilder.setStyle(inboxStyle);
        mBuilder.setContentTitle(strDisp);

        // Badge number equals the stored message count for the conversation.
        mBuilder.setNumber(nmsg);

        // Call this method to receive message in the form for Oreo and higher version
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Registers (once per process) a high-importance channel named after the conversation
            // and posts into it, using the conversation ID as the channel ID.
            createNotificationChannel(aChatMessage);
            mBuilder.setChannelId(aChatMessage.conversationID);
        }
        // end Oreo channel

        mBuilder.setContentIntent(pIntent);

        String message = aChatMessage.message;
        String attachFileName = aChatMessage.audioFilename;
        String strType = "audio/*";
        final boolean isAudioFile = attachFileName != null;


        if (message != null) {
            message = message.trim();

            if (attachFileName != null) {
                if (isAudioFile) {
                    File attachDir = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation");
                    File currentFile = new File(attachDir + File.separator + attachFileName);
                    Uri fileURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", currentFile);

                    Intent openFileIntent = new Intent();
                    openFileIntent.setAction(Intent.ACTION_VIEW);
                    openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    System.out.println("Open intent:" + fileURI);

                    openFileIntent.setDataAndType(fileURI, strType);

                    openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    PendingIntent pOpenFileIntent = PendingIntent.getActivity(context, 0, openFileIntent, 0);
                }
            }
        } else {
            // With no text, such as a pure attachment, the collapsed text falls back to the
            // sender's display name.
            mBuilder.setContentText(computeMsgName(aChatMessage));
        }

        // Call and reply actions are added only on API 24 and later, where inline replies through
        // RemoteInput are shown in the notification shade.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // call
            String replyLabel = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_call);

            Intent replyIntentReply = new Intent(context, NotificationBroadcastReceiver.class);
            replyIntentReply.setAction(CALL_ACTION);
            // KEY_NOTIFICATION_ID is a fixed 1 here, not the conversation-hash ID the notification
            // is posted under.
            replyIntentReply.putExtra(KEY_NOTIFICATION_ID, 1);
            replyIntentReply.putExtra(KEY_CHAT_ID, aChatMessage.conversationID);
            replyIntentReply.putExtra(KEY_CALL, aChatMessage.fromNumber);

            // The call and reply pending intents share the conversation-hash request code but
            // carry different actions, so they remain separate. FLAG_UPDATE_CURRENT refreshes the
            // extras of an existing match.
            PendingIntent replyPendingIntentReply = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), aChatMessage.conversationID.hashCode(), replyIntentReply, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action actionReply = new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call,
                    replyLabel, replyPendingIntentReply).build();

            mBuilder.addAction(actionReply);

            String replyLabel2 = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_reply);

            // The receiver reads the typed text from the RemoteInput results under KEY_REPLY.
            RemoteInput remoteInputChat = new RemoteInput.Builder(KEY_REPLY).setLabel(replyLabel2).build();

            Intent replyIntentChat = new Intent(context, NotificationBroadcastReceiver.class);
            replyIntentChat.setAction(REPLY_ACTION);
            replyIntentChat.putExtra(KEY_NOTIFICATION_ID, 1);
            replyIntentChat.putExtra(KEY_CHANNEL_ID, aChatMessage.conversationID);

            PendingIntent replyPendingIntentChat = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), aChatMessage.conversationID.hashCode(), replyIntentChat, PendingIntent.FLAG_UPDATE_CURRENT);

            // setAllowGeneratedReplies lets the system offer suggested replies alongside free
            // text.
            NotificationCompat.Action actionReplyChat = new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call,
                    replyLabel2, replyPendingIntentChat).addRemoteInput(remoteInputChat).setAllowGeneratedReplies(true).build();

            mBuilder.addAction(actionReplyChat);
        }
        // Build the notification and issues it
        mBuilder.setContentIntent(pIntent);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting under an ID already showing replaces that notification in place, with the
        // rebuilt count and lines.
        mNotifyMgr.notify(notificationId, mBuilder.build());

        // Recorded so clearNotificationNewVoicemailAll can cancel it. The list accepts duplicates,
        // so each repost adds the same ID again.
        _listVM.add(notificationId);

        // When the user is not logged in, the phone-number cache is cleared after the lookups this
        // post made.
        if (!RESTFulHelper.getInstance().isLogedIn())
            PhoneHelper.getInstance().cleanCachedNumbers();
    }

    /**
     * Posts or refreshes the summary for a channel conversation. The title uses the conversation's
     * name from ChatModelHelper, falling back to the message's channelName when no conversation
     * object is found.
     */
    public void statusNewChannelMessage(ChatMessage aChatMessage) {
        System.out.println("statusNewChannelMessage");

        Context context = LifeCycleHelper.getInstance().getAppContext();
        String conversationID = aChatMessage.conversationID;
        // A null result is allowed and handled by the fallback just below.
        AUIConversation auiConv = ChatModelHelper.getInstance().getAUIConversation(conversationID);
        System.out.println("statusNewChannelMessage "+auiConv);

        String channelName = "";
        if (auiConv!=null) {
            channelName = auiConv.getConversationName();
        }else
            channelName = aChatMessage.channelName;

        if (!mMapListChatMsgByID.containsKey(conversationID)) {
            mMapListChatMsgByID.put(conversationID, new ArrayList<ChatMessage>());
        }

        // contains relies on ChatMessage.equals. Because of this check, a repost from
        // messageDeleted does not append the same message again.
        if( !mMapListChatMsgByID.get(aChatMessage.conversationID).contains(aChatMessage))
            mMapListChatMsgByID.get(aChatMessage.conversationID).add(aChatMessage);

        Intent intent = new Intent(context, SplashActivity.class);
        Uri data = Uri.fromParts("bbtel", "gotoChatNumber" + conversationID, null);
        intent.setData(data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("contextcontext "+context);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // Differs from the one-to-one path in colour and cyan lights, and in playing sound and
        // vibration regardless of isFromPeer.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context).setSmallIcon(getID("drawable", "new_app_logo_notif"))
                        .setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.triplet_blue_green))
                        .setAutoCancel(true);

        Uri soundUri = null;

        // Same 5000 ms sound throttle, sharing its timestamp with every other posting method.
        if(System.currentTimeMillis() - _lastPlayNotificationSound > 1000*5){
            _lastPlayNotificationSound = System.currentTimeMillis();
            boolean soundNotif = PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true);
            if (soundNotif) {
                String mRingTone1 = PreferenceHelper.getInstance().getStringPreference("APChattone", null);

                if (mRingTone1 == null) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    soundUri = Uri.parse(mRingTone1);
                }
                if (soundUri != null)
                    mBuilder.setSound(soundUri);
            }

        }
        if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
            mBuilder.setVibrate(_vibratePatthern);
        }
        mBuilder.setLights(Color.CYAN, 3000, 3000);

        // Channel summaries use the conversation-ID hash as their ID, so all messages of one
        // channel collapse into one notification.
        Integer notificationId = Integer.valueOf(conversationID.hashCode());


        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // Each of at most six lines is "sender : text", with the sender name from computeMsgName.
        for (int i = 0; i < mMapListChatMsgByID.get(conversationID).size() && i < 6; i++) {
            ChatMessage no = mMapListChatMsgByID.get(conversationID).get(i);
            inboxStyle.addLine( computeMsgName(no) + " : " + no.message);

        }

        String strDisp = null;

        // Title is the count plus the channel name, for example "(4) Team".
        strDisp = "(" + mMapListChatMsgByID.get(conversationID).size() + ") " +channelName;

        inboxStyle.setBigContentTitle(strDisp);
        // Newest stored message; it supplies the large icon and the collapsed "sender : text".
        ChatMessage no = mMapListChatMsgByID.get(conversationID).get(mMapListChatMsgByID.get(conversationID).size() - 1);
        try {
            BitmapDrawable d = new BitmapDrawable();

            Uri uri = UserHelper.getInstance().getPictureUri(no.fromNumber, LifeCycleHelper.getInstance().getAppContext());
            if (uri != null) {
                Bitmap largeIcon = MediaStore.Images.Media.getBitmap(
                        LifeCycleHelper.getInstance().getAppContext().getContentResolver(), uri
                );
                if (largeIcon != null) {
                    mBuilder.setLargeIcon(largeIcon);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mBuilder.setContentText( computeMsgName(no) + " : " + no.message);
        mBuilder.setStyle(inboxStyle);
        mBuilder.setContentTitle(strDisp);
        // Call this method to receive message in the form for Oreo and higher version
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && aChatMessage.conversationID != null) {
            createNotificationChannel(aChatMessage);
            mBuilder.setChannelId(aChatMessage.conversationID);
        }
        // end Oreo channel

        mBuilder.setNumber(mMapListChatMsgByID.get(conversationID).size());


        String message = aChatMessage.message;
        String attachFileName = aChatMessage.audioFilename;
        String strType = "audio/*";
        final boolean isAudioFile = attachFileName != null;

        // With text present, the content intent is attached here; it is attached again before
        // posting regardless of text.
        if (message != null) {
            message = message.trim();

            mBuilder.setContentIntent(pIntent);

            if (attachFileName != null) {
                if (isAudioFile) {
                    File attachDir = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation");
                    File currentFile = new File(attachDir + File.separator + attachFileName);
                    Uri fileURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", currentFile);

                    Intent openFileIntent = new Intent();
                    openFileIntent.setAction(Intent.ACTION_VIEW);
                    openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    System.out.println("Open intent:" + fileURI);

                    openFileIntent.setDataAndType(fileURI, strType);

                    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(openFileIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        context.grantUriPermission(resolveInfo.activityInfo.packageName, fileURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    PendingIntent pOpenFileIntent = PendingIntent.getActivity(context, 0, openFileIntent, 0);
                }
            }
        }

        // Channels get a reply action only, no call action, on API 24 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

            String replyLabel = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_reply);
            RemoteInput remoteInput = new RemoteInput.Builder(KEY_REPLY).setLabel(replyLabel).build();

            Intent replyIntent = new Intent(context, NotificationBroadcastReceiver.class);
            replyIntent.setAction(REPLY_ACTION);
            // As in the chat path, the extra notification ID is a fixed 1 and the conversation ID
            // travels under KEY_CHANNEL_ID.
            replyIntent.putExtra(KEY_NOTIFICATION_ID, 1);
            replyIntent.putExtra(KEY_CHANNEL_ID, conversationID);

            // Request code is the conversation hash with FLAG_UPDATE_CURRENT, so each channel
            // keeps its own reply intent.
            PendingIntent replyPendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), conversationID.hashCode(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call,
                    replyLabel, replyPendingIntent).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build();

            mBuilder.addAction(action);
        }
        // Build the notification and issues it with notification manager.
        mBuilder.setContentIntent(pIntent);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Replaces any earlier summary for this channel, since the ID is the same conversation
        // hash.
        mNotifyMgr.notify(notificationId, mBuilder.build());

        // Recorded for clearNotificationNewVoicemailAll, like the chat posts.
        _listVM.add(notificationId);

        if (!RESTFulHelper.getInstance().isLogedIn())
            PhoneHelper.getInstance().cleanCachedNumbers();
    }

    /**
     * Vibration pattern shared by every builder in this class.
     */
    long[] _vibratePatthern = {50};


    /**
     * IDs of posted chat, transcription, channel and missed-call notifications. Being
     * copy-on-write, iteration in clearNotificationNewVoicemailAll works on a snapshot that a
     * concurrent add does not disturb.
     */
    CopyOnWriteArrayList<Integer> _listVM = new CopyOnWriteArrayList<>();


    /**
     * Missed-call IDs added through addMissedCall; it is read and emptied only inside synchronized
     * methods.
     */
    private List<Integer> mListMissedCall = new ArrayList<>();

    /**
     * Posts a single-line notice that the user was invited to a channel. It is posted under the
     * channel ID's hash with a fixed badge of 1.
     */
    public void statusJoinChannel(String aChannelName, String aChannelID) {
        System.out.println("statusJoinChannel");

        Context context = LifeCycleHelper.getInstance().getAppContext();

        Intent intent = new Intent(context, SplashActivity.class);
        // The URI carries the channel ID, so tapping leads to that conversation.
        Uri data = Uri.fromParts("bbtel", "gotoChatNumber" + aChannelID, null);
        intent.setData(data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context).setSmallIcon(getID("drawable", "new_app_logo_notif"))
                        .setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.triplet_blue_green))
                        .setAutoCancel(true);

        Uri soundUri = null;

        if(System.currentTimeMillis() - _lastPlayNotificationSound > 1000*5){
            _lastPlayNotificationSound = System.currentTimeMillis();
            boolean soundNotif = PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true);
            if (soundNotif) {
                String mRingTone1 = PreferenceHelper.getInstance().getStringPreference("APChattone", null);

                if (mRingTone1 == null) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    soundUri = Uri.parse(mRingTone1);
                }
                if (soundUri != null)
                    mBuilder.setSound(soundUri);
            }

        }
        if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
            mBuilder.setVibrate(_vibratePatthern);
        }
        mBuilder.setLights(Color.CYAN, 3000, 3000);

        // Same hashing as the message paths: ID equals aChannelID.hashCode().
        Integer notificationId = aChannelID.hashCode();

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        inboxStyle.setBigContentTitle(aChannelName);
        // One line: the localized "invite_channel" text followed by the channel name.
        inboxStyle.addLine(LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.invite_channel) + " " + aChannelName);

        mBuilder.setStyle(inboxStyle);
        mBuilder.setContentTitle(aChannelName);
        // Call this method to receive message in the form for Oreo and higher version
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelID = aChannelID;
            String channelName = aChannelName;
            int importance = NotificationManager.IMPORTANCE_HIGH;

            createNotificationChannel(channelID, channelName, importance);
            mBuilder.setChannelId(channelID);
        }
        // end Oreo channel

        mBuilder.setNumber(1);

        // addParentStack inserts the parent activities declared for SplashActivity in the
        // manifest, so Back from the opened screen returns through them rather than leaving the
        // app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(SplashActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);

        // Request code 0 with FLAG_UPDATE_CURRENT: notices for different channels stay separate
        // because their intent data differs.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(notificationId, mBuilder.build());

        // Added to _listVM so a bulk clear removes it.
        _listVM.add(notificationId);

    }

    /**
     * Posts a notice that the user was removed from a channel, built the same way as
     * statusJoinChannel.
     */
    public void statusRemovedChannel(String aChannelName, String aChannelID) {
        System.out.println("statusRemovedChannel");

        Context context = LifeCycleHelper.getInstance().getAppContext();

        // This intent has no data URI, so tapping opens SplashActivity without a target
        // conversation. Every removal notice therefore shares one pending intent, updated by
        // FLAG_UPDATE_CURRENT.
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context).setSmallIcon(getID("drawable", "new_app_logo_notif"))
                        .setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.triplet_blue_green))
                        .setAutoCancel(true);

        Uri soundUri = null;

        if(System.currentTimeMillis() - _lastPlayNotificationSound > 1000*5){
            _lastPlayNotificationSound = System.currentTimeMillis();
            boolean soundNotif = PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true);
            if (soundNotif) {
                String mRingTone1 = PreferenceHelper.getInstance().getStringPreference("APChattone", null);

                if (mRingTone1 == null) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    soundUri = Uri.parse(mRingTone1);
                }
                if (soundUri != null)
                    mBuilder.setSound(soundUri);
            }

        }
        if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
            mBuilder.setVibrate(_vibratePatthern);
        }
        mBuilder.setLights(Color.CYAN, 3000, 3000);

        Integer notificationId = aChannelID.hashCode();

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        inboxStyle.setBigContentTitle(aChannelName);
        // The single line is the localized "removed_channel" text followed by the channel name.
        inboxStyle.addLine(LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.removed_channel) + " " + aChannelName);

        mBuilder.setStyle(inboxStyle);
        // Call this method to receive message in the form for Oreo and higher version
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelID = aChannelID;
            String channelName = aChannelName;
            int importance = NotificationManager.IMPORTANCE_HIGH;

            createNotificationChannel(channelID, channelName, importance);
            mBuilder.setChannelId(channelID);
        }
        // end Oreo channel

        mBuilder.setContentTitle(aChannelName);

        mBuilder.setNumber(1);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(SplashActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);

        // The stack-built intent is what the notification opens.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under the channel ID's hash, so it replaces any message summary or join notice
        // for a conversation with the same ID.
        mNotifyMgr.notify(notificationId, mBuilder.build());

        _listVM.add(notificationId);
    }

    /**
     * Registers the per-conversation channel at high importance, with lights, cyan light colour
     * and vibration. The map check makes this a no-op after the first success in a process.
     */
    public void createNotificationChannel(ChatMessage aChatMessage) {
        if (!mMapListNotifChannelsByID.containsKey(aChatMessage.conversationID)) {
            String channelID = aChatMessage.conversationID;
            String channelName;
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Channel conversations are named by their channel name, others by the sender's
            // display name from computeMsgName.
            if (aChatMessage.isChannel)
                channelName = aChatMessage.channelName;
            else
                channelName = computeMsgName(aChatMessage);

            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.CYAN);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            // Pattern {0, 200, 500} means no delay, vibrate 200 ms, then pause 500 ms.
            notificationChannel.setVibrationPattern(new long[]{0, 200, 500});
            NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // A failed registration is printed and not cached, so the next message for the
            // conversation tries again.
            try {
                notificationManager.createNotificationChannel(notificationChannel);
                mMapListNotifChannelsByID.put(aChatMessage.conversationID, notificationChannel);

                if (!RESTFulHelper.getInstance().isLogedIn())
                    PhoneHelper.getInstance().cleanCachedNumbers();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Generic registration by ID, name and importance, cached like the message overload. Here a
     * failure in createNotificationChannel is not caught and reaches the caller. Because of the
     * cache, a second call for the same ID with a different importance has no effect within the
     * process.
     */
    public void createNotificationChannel(String aChannelID, String aNameChannel, int aImportance) {
        if (!mMapListNotifChannelsByID.containsKey(aChannelID)) {
            NotificationChannel notificationChannel = new NotificationChannel(aChannelID, aNameChannel, aImportance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.CYAN);
            notificationChannel.setImportance(aImportance);
            NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Cached only after the system call returns.
            notificationManager.createNotificationChannel(notificationChannel);
            mMapListNotifChannelsByID.put(aChannelID, notificationChannel);
        }
    }



    /**
     * Posts or refreshes the one-to-one or group chat summary for the conversation of
     * aChatMessage. The message is stored once per conversation (through the contains check), and
     * the inbox is rebuilt from the stored list. The notification goes out under the conversation
     * hash with call and reply actions.
     */
    public void statusNewChatMessage(ChatMessage aChatMessage) {
        System.out.println("statusNewChatMessage");

        Context context = LifeCycleHelper.getInstance().getAppContext();
        if (!mMapListChatMsgByID.containsKey(aChatMessage.conversationID)) {
            mMapListChatMsgByID.put(aChatMessage.conversationID, new ArrayList<ChatMessage>());
        }

        // Skips messages already stored, so a repost from messageDeleted keeps the count
        // unchanged.
        if( !mMapListChatMsgByID.get(aChatMessage.conversationID).contains(aChatMessage))
        mMapListChatMsgByID.get(aChatMessage.conversationID).add(aChatMessage);

        String aStrNumber = aChatMessage.fromNumber;
        String strLabel = "";
        int numberType = PhoneHelper.getInstance().lookUpNumberTypeByNumber(aStrNumber);
        int ID_RES_STR = -1;
        switch (numberType) {
            case Phone.TYPE_HOME:
                ID_RES_STR = getID("string", "home");
                break;
            case Phone.TYPE_MOBILE:
                ID_RES_STR = getID("string", "mobile");
                break;
            case Phone.TYPE_WORK:
                ID_RES_STR = getID("string", "work");
                break;
            default:
                break;
        }

        if (ID_RES_STR != -1) {
            Context appContext = LifeCycleHelper.getInstance().getAppContext();
            strLabel = appContext.getString(ID_RES_STR);
        }

        // Conversation hash, as in the other message paths.
        Integer notificationId = Integer.valueOf(aChatMessage.conversationID.hashCode());

        Intent intent = new Intent(context, SplashActivity.class);
        Uri data = Uri.fromParts("bbtel", "gotoChatNumber" + aChatMessage.conversationID, null);
        intent.setData(data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context).setSmallIcon(getID("drawable", "new_app_logo_notif")).setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.drawer_first_bg)).setAutoCancel(true);

        // Alerts (sound, vibration, red light) apply only to peer messages; the user's own
        // messages refresh the summary silently.
        if (aChatMessage.isFromPeer) {
            Uri soundUri = null;
            // Sound is throttled to one per 5000 ms across all notification kinds.
            if(System.currentTimeMillis() - _lastPlayNotificationSound > 1000*5){
                _lastPlayNotificationSound = System.currentTimeMillis();

            boolean soundNotif = PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true);
            if (soundNotif) {
                String mRingTone1 = PreferenceHelper.getInstance().getStringPreference("APChattone", null);

                if (mRingTone1 == null) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    soundUri = Uri.parse(mRingTone1);
                }
                if (soundUri != null)
                    mBuilder.setSound(soundUri);
            }

        }
        if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
            mBuilder.setVibrate(_vibratePatthern);
        }
            mBuilder.setLights(Color.RED, 3000, 3000);
        }

        notificationId = Integer.valueOf(aChatMessage.conversationID.hashCode());

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // Up to six stored texts, oldest first, with null text shown as an empty line.
        for (int i = 0; i < mMapListChatMsgByID.get(aChatMessage.conversationID).size() && i < 6; i++) {
            ChatMessage no = mMapListChatMsgByID.get(aChatMessage.conversationID).get(i);
            if (no.message != null)
                inboxStyle.addLine(no.message);
            else
                inboxStyle.addLine("");
        }

        // The newest stored message supplies the icon, the title name and the collapsed text.
        ChatMessage no = mMapListChatMsgByID.get(aChatMessage.conversationID).get(mMapListChatMsgByID.get(aChatMessage.conversationID).size() - 1);
        int nmsg = mMapListChatMsgByID.get(aChatMessage.conversationID).size();

        String strDisp = null;

        try {

            Uri uri = UserHelper.getInstance().getPictureUri(no.fromNumber, LifeCycleHelper.getInstance().getAppContext());
            if (uri != null) {
                Bitmap largeIcon = MediaStore.Images.Media.getBitmap(
                        LifeCycleHelper.getInstance().getAppContext().getContentResolver(), uri
                );
                if (largeIcon != null) {
                    mBuilder.setLargeIcon(largeIcon);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        strDisp = "(" + nmsg + ") " + computeMsgName(no);


        inboxStyle.setBigContentTitle(strDisp);
        // A fromNumber containing "&" marks a multi-party conversation, for example "100&200"; its
        // collapsed text is prefixed with the sender name as "Name : text", while one-to-one chats
        // show the bare text.
        if (no.fromNumber.contains("&"))
            mBuilder.setContentText(computeMsgName(no) + " : " + no.message);
        else
            mBuilder.setContentText(no.message);

        mBuilder.setStyle(inboxStyle);
        mBuilder.setContentTitle(strDisp);

        mBuilder.setNumber(nmsg);

        // Call this method to receive message in the form for Oreo and higher version
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Registers the conversation's channel once, then posts into it.
            createNotificationChannel(aChatMessage);
            mBuilder.setChannelId(aChatMessage.conversationID);
        }
        // end Oreo channel

        mBuilder.setContentIntent(pIntent);

        String message = aChatMessage.message;
        String attachFileName = aChatMessage.audioFilename;


        // A message with no text shows the sender's name as its collapsed text.
        if (message == null) {
            mBuilder.setContentText(computeMsgName(aChatMessage));
        }

        // On API 24 and later, adds a call action carrying the sender's number and an inline reply
        // action.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // call
            String replyLabel = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_call);

            Intent replyIntentReply = new Intent(context, NotificationBroadcastReceiver.class);
            replyIntentReply.setAction(CALL_ACTION);
            // The receiver gets a fixed 1 here, not the real notification ID.
            replyIntentReply.putExtra(KEY_NOTIFICATION_ID, 1);
            replyIntentReply.putExtra(KEY_CHAT_ID, aChatMessage.conversationID);
            replyIntentReply.putExtra(KEY_CALL, aChatMessage.fromNumber);

            // Shares the conversation-hash request code with the reply intent; the differing
            // actions keep the two pending intents apart.
            PendingIntent replyPendingIntentReply = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), aChatMessage.conversationID.hashCode(), replyIntentReply, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action actionReply = new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call,
                    replyLabel, replyPendingIntentReply).build();

            mBuilder.addAction(actionReply);

            String replyLabel2 = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_reply);

            // The typed reply comes back under KEY_REPLY.
            RemoteInput remoteInputChat = new RemoteInput.Builder(KEY_REPLY).setLabel(replyLabel2).build();

            Intent replyIntentChat = new Intent(context, NotificationBroadcastReceiver.class);
            replyIntentChat.setAction(REPLY_ACTION);
            replyIntentChat.putExtra(KEY_NOTIFICATION_ID, 1);
            replyIntentChat.putExtra(KEY_CHANNEL_ID, aChatMessage.conversationID);

            PendingIntent replyPendingIntentChat = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), aChatMessage.conversationID.hashCode(), replyIntentChat, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action actionReplyChat = new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call,
                    replyLabel2, replyPendingIntentChat).addRemoteInput(remoteInputChat).setAllowGeneratedReplies(true).build();

            mBuilder.addAction(actionReplyChat);

        }
        // Build the notification and issues it
        mBuilder.setContentIntent(pIntent);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Replaces the existing summary for the conversation, since the ID is its hash.
        mNotifyMgr.notify(notificationId, mBuilder.build());

        _listVM.add(notificationId);

        if (!RESTFulHelper.getInstance().isLogedIn())
            PhoneHelper.getInstance().cleanCachedNumbers();
    }


    /**
     * Cancels a notification posted with the tag "vm" and this ID; an untagged notification with
     * the same ID is a different entry and is left alone.
     */
    public void clearNotificationNewVoicemail(int aIntVMID) {
       NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);

       notificationManager.cancel("vm", aIntVMID);

    }

    /**
     * Cancels every recorded ID both with the "vm" tag and untagged, which covers the untagged
     * chat, channel and missed-call posts as well. The list is then emptied.
     */
    public void clearNotificationNewVoicemailAll() {
        NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
        for (Integer idVM : _listVM) {
            notificationManager.cancel("vm", idVM);
            notificationManager.cancel(idVM);
        }

        // Emptying the list does not reset the stored message lists, so counts keep growing for
        // conversations that are still stored.
        _listVM.clear();
    }

    /**
     * Drops stored messages whose file name matches aFileName, then reposts the conversation's
     * summary from what remains, or cancels it when nothing is left.
     */
    public void messageDeleted(String conversationID, String aFileName) {
        if (mMapListChatMsgByID.containsKey(conversationID)) {
            // Removal goes through the iterator, so the list can shrink while it is being walked.
            Iterator<ChatMessage> iterator = mMapListChatMsgByID.get(conversationID).iterator();
            while (iterator.hasNext()) {
                ChatMessage chatMsg = iterator.next();
                String msgFile;
                // msgfile is preferred; baseFilesname is the fallback when msgfile is null, and a
                // message with neither never matches.
                if (chatMsg.msgfile != null)
                    msgFile = chatMsg.msgfile;
                else
                    msgFile = chatMsg.baseFilesname;

                if (msgFile != null && msgFile.equals(aFileName)) {
                    iterator.remove();
                }
            }
        }

        // Refresh the notification with the last remaining message, or remove it when none is left
        if (mMapListChatMsgByID.get(conversationID) != null && mMapListChatMsgByID.get(conversationID).size() > 0) {
            // Reposting with the last remaining message rebuilds count and lines from the
            // shortened list. The contains checks in the posting methods stop it from being
            // appended twice, though the repost can play a sound if the throttle allows.
            ChatMessage lastMsg = mMapListChatMsgByID.get(conversationID).get(mMapListChatMsgByID.get(conversationID).size() - 1);
            if (lastMsg != null) {
                if (lastMsg.isChannel)
                    statusNewChannelMessage(lastMsg);
                else
                    statusNewChatMessage(lastMsg);
            }
        } else {
            // Cancels the conversation-hash notification through clearNotif, which also empties
            // mListMissedCall and drops one copy of the ID from _listVM. The missed-call
            // notification, posted under a different ID, stays.
            clearNotif(conversationID.hashCode());
            NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
            // A second cancel of the same ID, after clearNotif has already cancelled it.
            notificationManager.cancel(conversationID.hashCode());
        }
    }

    /**
     * Works out the sender name shown in titles, lines and channel names. Channel and multi-party
     * messages use fromName or a name taken from channelInfo. Single numbers use the contact name,
     * then fromName, then the number itself.
     */
    private String computeMsgName(ChatMessage chatMsg) {
        // Channels and any fromNumber containing "&" take this branch.
        if (chatMsg.isChannel || chatMsg.fromNumber.contains("&")) {
            String strName = chatMsg.fromName;

            // When channelInfo mentions "newmsg", its trimmed second line must hold "key=value".
            // For example "newmsg\nfrom=1234" yields "1234", which is then looked up as a contact.
            // Fewer lines or no "=" would throw an index exception.
            if (chatMsg.channelInfo != null && chatMsg.channelInfo.contains("newmsg")) {
                // Only the text between the first and second "=" of the second line is used.
                String fromNumb = chatMsg.channelInfo.trim().split("\n")[1].split("=")[1];
                strName = PhoneHelper.lookUpDisplayNameByNumber(fromNumb);
                if (strName == null)
                    strName = chatMsg.channelInfo.trim().split("\n")[1].split("=")[1];
            }
            return strName;
        } else {

            if (chatMsg.fromNumber.contains("&")) {
                String[] splits = chatMsg.fromNumber.split("&");
                String strTotal = "";
                for (String splitN : splits) {
                    String name = PhoneHelper.lookUpDisplayNameByNumber(splitN);
                    if( name == null && chatMsg.fromName!=null) name =   chatMsg.fromName;
                    if (splitN != null && splitN.contains(",")) {
                        String[] namett = splitN.split(",");
                        if (namett.length > 1)
                            splitN = namett[1];
                        else
                            splitN = namett[0];
                    }
                    if (name == null) {
                        name = splitN;
                    }

                    strTotal += name + "; ";
                }

                return strTotal.substring(0, strTotal.length() - 2);
            } else {

                // Single-number sender: a contact name wins, then fromName, then the raw number.
                String aStrNumber = chatMsg.fromNumber;

                String name = PhoneHelper.lookUpDisplayNameByNumber(aStrNumber);
                if( name == null && chatMsg.fromName!=null) name =   chatMsg.fromName;


                // For a number containing a comma, the part after the first comma is used, for
                // example "x,1234" gives "1234". "1234," gives "1234" because split drops the
                // trailing empty part.
                if (aStrNumber != null && aStrNumber.contains(",")) {
                    String[] namett = aStrNumber.split(",");
                    if (namett.length > 1)
                        aStrNumber = namett[1];
                    else
                        aStrNumber = namett[0];

                }
                String strName = null;
                // The number is shown only when no name was found.
                if (name == null) {
                    strName = aStrNumber;
                } else {
                    strName = name;
                }
                // Every occurrence of "anonymous" is replaced with the localized "anonymous_chat"
                // text, for example a name of "anonymous" becomes that text.
                if (strName != null)
                    strName = strName.replace("anonymous", getString("anonymous_chat"));
                return strName;
            }
        }
    }

    /**
     * Cancels the untagged notification with ID 999 held in idUpdate.
     */
    public void clearNotificationUpdate() {
        NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(idUpdate);

    }

    /**
     * Records a missed-call ID; synchronized with the clear methods that read and empty the same
     * list.
     */
    public synchronized void addMissedCall(Integer notificationId ) {
        mListMissedCall.add(notificationId);
    }

    /**
     * Cancels missed-call notifications and forgets the recorded missed-call IDs.
     */
    public synchronized void clearMissedCall() {
        NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);

        // Active notifications can be listed on API 23 and later; below that, no notification is
        // cancelled here and only the lists are updated.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // get the array of active notifications
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            for(StatusBarNotification notifi : notifications) {
                // Matches on the notification group, not the category, so it finds exactly the
                // posts that statusNotifyMissedCall tagged with setGroup(CATEGORY_CALLS).
                if(notifi.getNotification().getGroup()!=null && notifi.getNotification().getGroup().equals(CATEGORY_CALLS)){
                    notificationManager.cancel(notifi.getId());
                }
            }
        }

        // remove with an Integer removes by value, not by index, taking out the first equal entry
        // from _listNotification.
        for (Integer integer : mListMissedCall) {
            _listNotification.remove(integer);
        }
        mListMissedCall.clear();
    }

    /**
     * Cancels one untagged notification and resets the missed-call bookkeeping, including
     * mListMissedCall.
     */
    public synchronized void clearNotif(Integer aNotifId ) {

        // Get the notification manager
        NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(aNotifId);

        // Every missed-call ID is dropped from _listNotification, not only aNotifId.
        for (Integer integer : mListMissedCall) {
            _listNotification.remove(integer);
        }
        mListMissedCall.clear();
        // Removes the first entry equal to aNotifId by value; since _listVM gains a copy on every
        // repost, other copies of the same ID can remain.
        _listVM.remove(aNotifId);
    }

    /**
     * Cancels all of this app's active notifications on API 23 and later, and resets the
     * missed-call lists.
     */
    public synchronized void clearAllNotifs() {
        // Below API 23 it returns before touching anything, including the lists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Get the notification manager
        NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);

        // cancel(id) has a null tag, so notifications posted with a tag such as "vm" stay up.
        for (StatusBarNotification not : notificationManager.getActiveNotifications()) {
            notificationManager.cancel(not.getId());
        }

        // _listVM and the message maps are left as they were.
        _listNotification.clear();
        mListMissedCall.clear();
    }

    /**
     * Used as the notification group key that clearMissedCall matches on.
     */
    public final static String CATEGORY_CALLS = "CATEGORY_CALLS";


    /**
     * Posts or refreshes the missed-call summary for a conversation, counting stored missed calls.
     * It shares the conversation's channel, but its notification ID is separate from the chat
     * summary's.
     */
    public void statusNotifyMissedCall(ChatMessage chatMsg) {
        System.out.println("statusNotifyMissedCall");

        Context aContext = LifeCycleHelper.getInstance().getAppContext();

        Intent intent = new Intent(aContext, SplashActivity.class);
        Uri data = Uri.fromParts("bbtel", "gotoChatNumber" + chatMsg.conversationID, null);
        intent.setData(data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping opens the conversation through the same bbtel URI form as the chat
        // notifications.
        PendingIntent pIntent = PendingIntent.getActivity(aContext, 0, intent, 0);



        // Creates the conversation's missed-call list on first use.
        if (!mMapListMissedCallByID.containsKey(chatMsg.conversationID)) {
            mMapListMissedCallByID.put(chatMsg.conversationID, new ArrayList<ChatMessage>());
        }

        // contains relies on ChatMessage.equals, so reposting a stored message does not raise the
        // count.
        if(!mMapListMissedCallByID.get(chatMsg.conversationID).contains(chatMsg))
            mMapListMissedCallByID.get(chatMsg.conversationID).add(chatMsg);

        // Uses the "ico_notif_missedcall" drawable as the small icon instead of the app logo.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(aContext).setSmallIcon(getID("drawable", "ico_notif_missedcall")).setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.triplet_blue_green)).setAutoCancel(true);

        Uri soundUri = null;

        // Shares the 5000 ms sound throttle with the chat and channel posts.
        if(System.currentTimeMillis() - _lastPlayNotificationSound > 1000*5){
            _lastPlayNotificationSound = System.currentTimeMillis();
            boolean soundNotif = PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true);
            if (soundNotif) {
                String mRingTone1 = PreferenceHelper.getInstance().getStringPreference("APChattone", null);

                if (mRingTone1 == null) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    soundUri = Uri.parse(mRingTone1);
                }
                if (soundUri != null)
                    mBuilder.setSound(soundUri);
            }

        }
        if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
            mBuilder.setVibrate(_vibratePatthern);
        }
        mBuilder.setLights(Color.CYAN, 3000, 3000);

        try {
            Uri uri = UserHelper.getInstance().getPictureUri(chatMsg.fromNumber, LifeCycleHelper.getInstance().getAppContext());
            if (uri != null) {
                Bitmap largeIcon = MediaStore.Images.Media.getBitmap(
                        LifeCycleHelper.getInstance().getAppContext().getContentResolver(), uri
                );
                if (largeIcon != null) {
                    mBuilder.setLargeIcon(largeIcon);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The ID hashes the conversation ID plus "MC", for example "abMC" for conversation "ab",
        // so it differs from the chat summary posted under "ab".hashCode().
        Integer notificationId = Integer.valueOf((chatMsg.conversationID + "MC").hashCode());

        String strFrom = computeMsgName(chatMsg);

        String strTitle = getString("missed_call_alert");


        // Text such as "(2) " followed by the missed-call alert text.
        String strInfo = "(" + mMapListMissedCallByID.get(chatMsg.conversationID).size() + ") " + getString("missed_call_alert");

        // The count appears in the title only from the second missed call; a single call shows the
        // plain alert text.
        if (mMapListMissedCallByID.get(chatMsg.conversationID).size()> 1 ) {
            strTitle = strInfo;
        }


        // The expanded view holds one line, the caller's name.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        inboxStyle.setBigContentTitle(strTitle);
        inboxStyle.addLine(strFrom);

        mBuilder.setStyle(inboxStyle);
		mBuilder.setContentTitle(strTitle);

        mBuilder.setContentText(strFrom);
        mBuilder.setNumber(mMapListMissedCallByID.get(chatMsg.conversationID).size());
        // The group key is what lets clearMissedCall find and cancel these posts.
        mBuilder.setGroup(CATEGORY_CALLS);


        // Call this method to receive message in the form for Oreo and higher version
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Missed calls post into the same per-conversation channel as chat messages.
            createNotificationChannel(chatMsg);
            mBuilder.setChannelId(chatMsg.conversationID);
        }
        // end Oreo channel

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

            // On API 24 and later, adds a call-back action and an inline message action.
            String labelReply = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_callback);
            Intent intentReply = new Intent(aContext, NotificationBroadcastReceiver.class);
            intentReply.setAction(CALL_ACTION);
            // The call-back action sends a fixed 1, while the message action below sends the real
            // notification ID.
            intentReply.putExtra(KEY_NOTIFICATION_ID, 1);
            intentReply.putExtra(KEY_CHAT_ID, chatMsg.conversationID);
            intentReply.putExtra(KEY_CALL, chatMsg.fromNumber);

            // Request code is the caller number's hash; the two actions use different intent
            // actions, so they do not overwrite each other.
            PendingIntent replyPendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), Integer.valueOf(chatMsg.fromNumber.hashCode()), intentReply, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call,
                    labelReply, replyPendingIntent).build();

            mBuilder.addAction(action);

            // RemoteInput
            String labelMSG = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_MESSAGE);
            // Text typed into this action comes back under KEY_MESSAGE with MESSAGE_ACTION.
            RemoteInput remoteInput = new RemoteInput.Builder(KEY_MESSAGE).setLabel(labelMSG).build();

            Intent intentReplyMSG = new Intent(aContext, NotificationBroadcastReceiver.class);
            intentReplyMSG.setAction(MESSAGE_ACTION);
            // The receiver gets the real missed-call notification ID, so it can cancel this exact
            // notification.
            intentReplyMSG.putExtra(KEY_NOTIFICATION_ID, notificationId);
            intentReplyMSG.putExtra(KEY_CHAT_ID, chatMsg.conversationID);

            PendingIntent replyPendingIntentMSG = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), Integer.valueOf(chatMsg.fromNumber.hashCode()), intentReplyMSG, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action actionMSG = new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call,
                    labelMSG, replyPendingIntentMSG).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build();

            mBuilder.addAction(actionMSG);


        }

        // Tapping the body opens the conversation.
        mBuilder.setContentIntent(pIntent);

        NotificationManager mNotifyMgr = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Replaces the earlier missed-call summary for this conversation.
        mNotifyMgr.notify(notificationId, mBuilder.build());

        // Also tracked in _listVM, so the bulk clear cancels missed calls as well.
        _listVM.add(notificationId);
    }

    /**
     * Shows the outgoing-call status.
     */
    public void showStatusOutgoingCallInProgress() {
        // On API 26 and later, clears both call-status IDs and asks CallStatesForeGroundService to
        // start in the foreground; no notification is built here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotifyMgr = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(NOTIFICATION_ID_INCALL);
            mNotifyMgr.cancel(NOTIFICATION_ID_CONNECTING);
            Intent _intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
            _intent.setAction("ACTION_START_FOREGROUND_SERVICE");
            LifeCycleHelper.getInstance().getAppContext().startService(_intent);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent _intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
                _intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                LifeCycleHelper.getInstance().getAppContext().startService(_intent);
            }
            // Below API 26, a legacy notification is posted directly.
            NotificationManager mNotifyMgr = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);

            // The peer name comes from the SIP line currently placing the call.
            int IntLine = SIPHelper.getInstance().getInProgressLineNo();

            String strPeerNumber  =  SIPHelper.getInstance().getPeerName(IntLine);
            // The raw peer name "anonymous" is shown as the localized "anonymous_chat" text.
            if(strPeerNumber.equals("anonymous") )
            {
                strPeerNumber= getString("anonymous_chat");
            }

            // Text is the localized "outgoing_call_alert" followed directly by the peer name.
            final String titleDelNotification=  getString("outgoing_call_alert") + strPeerNumber;

            int icon = getID("drawable", "new_app_logo_notif");
            // Removes the in-call entry (ID 1) before posting under ID 0.
            mNotifyMgr.cancel(1);

            long when = System.currentTimeMillis();
            Notification notification = new Notification(icon, titleDelNotification, when);
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), IncallActivity.class);

            int flag = 0;

            PendingIntent contentIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, intent, flag);
            Notification.Builder builder;
            // Tapping opens IncallActivity; the builder asks for the default lights.
            builder = new Notification.Builder(LifeCycleHelper.getInstance().getAppContext()).setContentIntent(contentIntent)
                    .setDefaults(Notification.DEFAULT_LIGHTS).setWhen(when)
                    .setSmallIcon(getID("drawable", "new_app_logo_notif")).setContentTitle(getString("cysadex")).setContentText(titleDelNotification);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelID = Integer.toString(0);
                String channelName = "Call States";
                int importance = NotificationManager.IMPORTANCE_LOW;

                createNotificationChannel(channelID, channelName, importance);
                builder.setChannelId(channelID);
            }

            // Posted under NOTIFICATION_ID_CONNECTING.
            mNotifyMgr.notify(NOTIFICATION_ID_CONNECTING, builder.build());
        }
    }

    /**
     * Shows the incoming-call status.
     */
    public void showStatusIncomingCall() {
        // On API 26 and later the foreground service is started and both call-status IDs are
        // cleared; below that, a heads-up style notification with actions is posted directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotifyMgr = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(NOTIFICATION_ID_INCALL);
            mNotifyMgr.cancel(NOTIFICATION_ID_CONNECTING);
            Intent _intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
            _intent.setAction("ACTION_START_FOREGROUND_SERVICE");
            LifeCycleHelper.getInstance().getAppContext().startService(_intent);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent _intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
                _intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                LifeCycleHelper.getInstance().getAppContext().startService(_intent);
            }
            // Below API 26 the peer comes from the SIP incoming line.
            Log.v("NotifHelper", "showStatusIncomingCall");
            NotificationManager mNotifyMgr = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);

            int IntLine = SIPHelper.getInstance().getIncomingLineNo();

            String strPeerNumber  =  SIPHelper.getInstance().getPeerName(IntLine);
            if(strPeerNumber.equals("anonymous") )
            {
                strPeerNumber= getString("anonymous_chat");
            }

            // Text is the localized "incoming_call_alert" followed by the peer name.
            final String titleDelNotification=  getString("incoming_call_alert") + strPeerNumber;

            // Clears the in-call entry (ID 1) before posting under ID 0.
            mNotifyMgr.cancel(1);

            long when = System.currentTimeMillis();

            Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), IncallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("NOTIF", true);
            // Opens IncallActivity with extra NOTIF set to true in a new task.
            PendingIntent contentIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, intent, 0);

            Intent fullScreenIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), IncallActivity.class);
            fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fullScreenIntent.putExtra("NOTIF", true);
            // Targets the same activity with request code 0. PendingIntent matching ignores extras
            // and flags, so this resolves to the same pending intent as the content intent.
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel ID given here is the text of the "cysadex" string resource, the same ID
            // the no-argument createNotificationChannel registers.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(LifeCycleHelper.getInstance().getAppContext(), getString("cysadex"))
                    .setContentTitle(getString("cysadex")).setContentText(titleDelNotification)
                    .setWhen(when).setSmallIcon(R.drawable.new_app_logo_notif).setCategory(NotificationCompat.CATEGORY_CALL)
                    .setContentIntent(contentIntent).setAutoCancel(true);

            // The full-screen intent is attached below API 26, which lets the call screen launch
            // over the lock screen.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setFullScreenIntent(fullScreenPendingIntent, true);
            }

            // High priority while the app is in the background gives a heads-up alert; low
            // priority in the foreground keeps it quiet.
            if (LifeCycleHelper.getInstance().isAppBackgroundState()) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
            }

            Intent declineIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), NotificationBroadcastReceiver.class);
            declineIntent.setAction(CALL_DECLINE_ACTION);
            declineIntent.putExtra(KEY_NOTIFICATION_ID, 0);
            // Decline, answer and dismiss share request code 0, and each stays distinct through
            // its own action.
            PendingIntent declinePendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), 0, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action declineAction = new NotificationCompat.Action.Builder(R.drawable.ic_in_call_touch_end,
                    "Decline", declinePendingIntent).build();
            builder.addAction(declineAction);

            Intent answerIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), NotificationBroadcastReceiver.class);
            answerIntent.setAction(CALL_ANSWER_ACTION);
            answerIntent.putExtra(KEY_NOTIFICATION_ID, 0);
            // Answer sends CALL_ANSWER_ACTION with notification ID 0.
            PendingIntent answerPendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), 0, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action answerAction = new NotificationCompat.Action.Builder(R.drawable.ic_in_call_touch_answer,
                    "Answer", answerPendingIntent).build();
            builder.addAction(answerAction);

            Intent dismissIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), NotificationBroadcastReceiver.class);
            dismissIntent.setAction(CALL_DISMISS_ACTION);
            dismissIntent.putExtra(KEY_NOTIFICATION_ID, 0);
            // Swiping the notification away broadcasts CALL_DISMISS_ACTION.
            builder.setDeleteIntent(PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelID = Integer.toString(0);
                String channelName = "Call States";
                if (LifeCycleHelper.getInstance().isAppBackgroundState()) {
                    createNotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
                } else {
                    createNotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW);
                }
                builder.setChannelId(channelID);
            }

            // Posted under NOTIFICATION_ID_CONNECTING, replacing any outgoing-call entry.
            mNotifyMgr.notify(NOTIFICATION_ID_CONNECTING, builder.build());
        }
    }

    /**
     * Registers a high-importance channel, visible on the lock screen, whose ID is the text of the
     * "cysadex" string resource.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel's visible name is the literal "Notification", while its ID is the
            // resource text.
            NotificationChannel notificationChannel = new NotificationChannel(getString("cysadex"), "Notification", NotificationManager.IMPORTANCE_HIGH);
            // Public lock-screen visibility shows the full content on a locked device.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Builds, without posting, the call-status notification for the given channel. It returns null
     * when there is no call. The incoming and outbound branches are reached only when
     * isStateInCall is also true, because the guard returns null otherwise.
     */
    public Notification getCallStatesNotification(String channelId, int notificationId) {
        // Returns null before any other work when the SIP state is not in a call.
        if (!SIPHelper.getInstance().isStateInCall()) {
            return null;
        }
        RESTFulHelper.getInstance().deserializeTripletContacts();
        String titleDelNotification = "";
        String titleDelIncall = "";
        // Chooses the title by call phase: incoming, then outbound in progress, then active call,
        // each reading its peer from the matching SIP line.
        if (SIPHelper.getInstance().isStateIncoming()) {
            int IntLine = SIPHelper.getInstance().getIncomingLineNo();
            String strPeerNumber = SIPHelper.getInstance().getPeerName(IntLine);
            if (strPeerNumber != null && strPeerNumber.equals("anonymous")) {
                strPeerNumber = getString("anonymous_chat");
            }
            titleDelNotification = getString("incoming_call_alert");
            titleDelIncall = strPeerNumber;
        } else if (SIPHelper.getInstance().isStateOutboundInProgress()) {
            int IntLine = SIPHelper.getInstance().getInProgressLineNo();
            String strPeerNumber = SIPHelper.getInstance().getPeerName(IntLine);
            if (strPeerNumber != null && strPeerNumber.equals("anonymous")) {
                strPeerNumber = getString("anonymous_chat");
            }
            titleDelNotification = getString("outgoing_call_alert");
            titleDelIncall = strPeerNumber;
        } else if (SIPHelper.getInstance().isStateInCall()) {
            int IntLine = SIPHelper.getInstance().getLineActivated();
            String strPeerNumber = SIPHelper.getInstance().getPeerName(IntLine);
            if (strPeerNumber != null && strPeerNumber.equals("anonymous")) {
                strPeerNumber = getString("anonymous_chat");
            }
            titleDelNotification = getString("in_call_alert");
            titleDelIncall = strPeerNumber;
        } else {
            titleDelNotification = getString("in_call_alert");
            titleDelIncall = "";
        }

        // Create a notification as usual
        NotificationCompat.Builder builder = new NotificationCompat.Builder(LifeCycleHelper.getInstance().getAppContext(), channelId);

        builder.setPriority(5);
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        // The expanded view shows the phase title and one line with the peer name.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        inboxStyle.setBigContentTitle(titleDelNotification);
        inboxStyle.addLine(titleDelIncall);

        builder.setStyle(inboxStyle);
        builder.setContentTitle(titleDelNotification);

        builder.setContentText(titleDelIncall);
        // Call this method to receive message in the form for Oreo and higher version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel ID is notificationId as text and its name is the channelId argument; for
            // example (channelId "Call States", notificationId 1) gives channel "1" named "Call
            // States". This bypasses the cache, so the system call runs every time; for an
            // existing channel the system only updates fields such as the name.
            NotificationChannel notificationChannel = new NotificationChannel(Integer.toString(notificationId), channelId, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.CYAN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            // Overrides the channel passed to the builder's constructor with that numeric-string
            // ID.
            builder.setChannelId(Integer.toString(notificationId));
        }
        Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("NOTIF", true);
        // The body opens SplashActivity with extra NOTIF set to true.
        builder.setContentIntent(PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, intent, 0));

        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.new_app_logo_notif);
        // The large icon is decoded from the app logo drawable.
        Bitmap largeIcon = BitmapFactory.decodeResource(LifeCycleHelper.getInstance().getAppContext().getResources(), R.drawable.new_app_logo_notif);
        builder.setLargeIcon(largeIcon);

        Notification info = null;

        // Hang-up goes to CallStatesForeGroundService with the action "<package>.DECLINE_CALL".
        Intent hangupintent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
        hangupintent.setAction(LifeCycleHelper.getInstance().getAppContext().getPackageName() + ".DECLINE_CALL");
        PendingIntent hangupPIntent = PendingIntent.getService(LifeCycleHelper.getInstance().getAppContext(), 0, hangupintent, 0);
        NotificationCompat.Action hangupaction = new NotificationCompat.Action(R.drawable.ic_in_call_touch_end, getString("hangup"), hangupPIntent);
        builder.addAction(hangupaction);

        // While ringing, a full-screen intent to IncallActivity and an answer action
        // ("<package>.ANSWER_CALL") are added. Otherwise the full-screen intent is cleared and a
        // speaker action is added.
        if (SIPHelper.getInstance().isStateIncoming()) {
            Intent fullScreenIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), IncallActivity.class);
            fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fullScreenIntent.putExtra("NOTIF", true);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The second argument, true, marks the notification as high priority for the
            // full-screen launch.
            builder.setFullScreenIntent(resultPendingIntent, true);

            // Answering is routed to the same service as hang-up, told apart by its action.
            Intent answerintent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
            answerintent.setAction(LifeCycleHelper.getInstance().getAppContext().getPackageName() + ".ANSWER_CALL");
            PendingIntent answerPIntent = PendingIntent.getService(LifeCycleHelper.getInstance().getAppContext(), 0, answerintent, 0);
            NotificationCompat.Action answeraction = new NotificationCompat.Action(R.drawable.ic_in_call_touch_answer, getString("take_call"), answerPIntent);
            builder.addAction(answeraction);
        } else {
            // Passing null removes any full-screen intent once the call is no longer ringing.
            builder.setFullScreenIntent(null, true);

            Intent speakerintent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);

            PendingIntent resumePIntent = PendingIntent.getService(LifeCycleHelper.getInstance().getAppContext(), 0, speakerintent, 0);
            String strSpeaker = null;
            // The label names the state the action switches to: with the speaker on, it reads
            // "speakerOFF".
            if (PhoneHelper.getInstance().isSpeakerActived())
                strSpeaker = getString("speakerOFF");
            else
                strSpeaker = getString("speakerON");

            // Uses the platform's speakerphone status icon.
            NotificationCompat.Action speakeraction = new NotificationCompat.Action(android.R.drawable.stat_sys_speakerphone, strSpeaker, resumePIntent);
            builder.addAction(speakeraction);
        }

        info = builder.build();
        return info;
    }


    /**
     * Shows the active-call status.
     */
    public void showStatusInCallNow() {
        // On API 26 and later this starts the foreground service after clearing both call-status
        // IDs; below that, a legacy notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotifyMgr = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(NOTIFICATION_ID_INCALL);
            mNotifyMgr.cancel(NOTIFICATION_ID_CONNECTING);
            Intent _intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
            _intent.setAction("ACTION_START_FOREGROUND_SERVICE");
            LifeCycleHelper.getInstance().getAppContext().startService(_intent);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent _intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
                _intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                LifeCycleHelper.getInstance().getAppContext().startService(_intent);
            }
            // Title by phase: incoming, outbound in progress, active, or the plain "in_call_alert"
            // text when none applies.
            String titleDelNotification = "";
            if (SIPHelper.getInstance().isStateIncoming()) {
                int IntLine = SIPHelper.getInstance().getIncomingLineNo();
                String strPeerNumber = SIPHelper.getInstance().getPeerName(IntLine);
                if (strPeerNumber != null && strPeerNumber.equals("anonymous")) {
                    strPeerNumber = getString("anonymous_chat");
                }
                titleDelNotification = getString("incoming_call_alert") + strPeerNumber;
            } else if (SIPHelper.getInstance().isStateOutboundInProgress()) {
                int IntLine = SIPHelper.getInstance().getInProgressLineNo();

                String strPeerNumber = SIPHelper.getInstance().getPeerName(IntLine);
                if (strPeerNumber != null && strPeerNumber.equals("anonymous")) {
                    strPeerNumber = getString("anonymous_chat");
                }
                titleDelNotification = getString("outgoing_call_alert") + strPeerNumber;
            } else if (SIPHelper.getInstance().isStateInCall()) {
                int IntLine = SIPHelper.getInstance().getLineActivated();
                String strPeerNumber = SIPHelper.getInstance().getPeerName(IntLine);
                if (strPeerNumber != null && strPeerNumber.equals("anonymous")) {
                    strPeerNumber = getString("anonymous_chat");
                }
                titleDelNotification = getString("in_call_alert") + strPeerNumber;
            } else {
                titleDelNotification = getString("in_call_alert");
            }
            // Below API 26 the in-call status replaces the connecting one.
            NotificationManager mNotifyMgr = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);

            int icon = getID("drawable", "new_app_logo_notif");
            // Clears the incoming or outgoing entry (ID 0) before posting under ID 1.
            mNotifyMgr.cancel(0);

            long when = System.currentTimeMillis();
            Notification notification = new Notification(icon, titleDelNotification, when);
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), IncallActivity.class);

            int flag = 0;

            PendingIntent contentIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, intent, flag);
            Notification.Builder builder;
            builder = new Notification.Builder(LifeCycleHelper.getInstance().getAppContext()).setContentIntent(contentIntent)
                    .setDefaults(Notification.DEFAULT_LIGHTS).setWhen(when)
                    .setSmallIcon(getID("drawable", "new_app_logo_notif")).setContentTitle(getString("cysadex")).setContentText(titleDelNotification);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channel "1" pairs with notification ID 1, as channel "0" does for the connecting
                // status.
                String channelID = Integer.toString(1);
                String channelName = "Call States";
                int importance = NotificationManager.IMPORTANCE_LOW;

                createNotificationChannel(channelID, channelName, importance);
                builder.setChannelId(channelID);
            }

            // Posted under ID 1, the value of NOTIFICATION_ID_INCALL.
            mNotifyMgr.notify(1, builder.build());
        }
    }


    /*
     * STOP ALL RELATED CALL NOTIFICATION
     * */
    public void clearStatusCallInProgress() {
        // On API 26 and later, asks the service to stop its foreground state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent _intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
            _intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
            LifeCycleHelper.getInstance().getAppContext().startService(_intent);
        }
        // Both call-status IDs are cancelled on every API level, covering the legacy posts as
        // well.
        NotificationManager mNotifyMgr = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(NOTIFICATION_ID_INCALL);
        mNotifyMgr.cancel(NOTIFICATION_ID_CONNECTING);
    }

    /**
     * Shows a toast from a string resource ID, centred on screen with no offset.
     */
    public void toastNotify(int resId, int duration) {
        Toast toast = Toast.makeText(LifeCycleHelper.getInstance().getAppContext(), resId, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The String overload shows the text as given, despite the parameter name.
     */
    public void toastNotify(String resId, int duration) {
        Toast toast = Toast.makeText(LifeCycleHelper.getInstance().getAppContext(), resId, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Short toast duration by default.
     */
    public void toastNotify(int resId) {
        toastNotify(resId, Toast.LENGTH_SHORT);
    }

    public void toastNotify(String resId) {
        toastNotify(resId, Toast.LENGTH_SHORT);
    }

}
