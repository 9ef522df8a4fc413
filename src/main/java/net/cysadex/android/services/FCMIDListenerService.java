/*
 * Receives Firebase Cloud Messaging callbacks. It stores and forwards new push tokens, and it
 * turns each value of a data payload into app actions. onMessageReceived splits each value on
 * whitespace and dispatches on the first token: Incoming, MessageDeleted, call, channel,
 * CONVERSATION, user, contacts, conversations or sync. Key=value lines inside the text carry the
 * message details. Most work goes to singleton helpers such as LifeCycleHelper, ChatHelper,
 * ConversationHelper and SIPHelper, which hold the shared state about registration, the current
 * activity and the open conversation. UI refreshes are posted to the main activity's UI thread,
 * and timeline or favorites synchronization often runs on new threads.
 */
package net.cysadex.android.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.cysadex.android.helpers.ChatHelper;
import net.cysadex.android.helpers.ChatModelHelper;
import net.cysadex.android.helpers.ConnectionHelper;
import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.LoginHelper;
import net.cysadex.android.helpers.NotificationHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.SplashActivity;
import net.cysadex.android.softphone.chat.AChatGroupDialogActivity;
import net.cysadex.android.softphone.chat.ChatMessage;
import net.cysadex.android.softphone.chat.ChatMessageType;
import net.cysadex.android.softphone.chat.model.UIChannel;
import net.cysadex.android.util.RBBUtils;
import net.cysadex.android.util.network.LoadConvPropertiesFragment;
import net.cysadex.android.util.network.LoadMessagesCallback;
import net.cysadex.android.util.network.LoadMessagesFragment;
import net.cysadex.android.util.network.LoadUserPropertiesFragment;

/**
 * The platform calls onNewToken and onMessageReceived on this service. It keeps no instance
 * fields; the only state it owns is the static lock below.
 */
public class FCMIDListenerService  extends FirebaseMessagingService  {
    private static final String TAG = "FCMIDListenerService";
    /**
     * Monitor held while the wake lock is started and stopped. Because it is the class object
     * itself, any other code that synchronizes on FCMIDListenerService.class shares it.
     */
    private static final Object LOCK = FCMIDListenerService.class;

    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Called with a fresh registration token. The token, the current time in epoch milliseconds
     * and the app version code are written to preferences before PushAppHelper is told, so later
     * preference reads already see the new token.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        String registration_id = s;
        PreferenceHelper.getInstance().setPref("registration_id", registration_id);
        PreferenceHelper.getInstance().setPref("registration_date", Long.valueOf(System.currentTimeMillis()).toString());
        PreferenceHelper.getInstance().setPref("registration_app_version", LifeCycleHelper.getInstance().getAppVersionCode());
        // Any register timer held by ConnectionHelper is cancelled once a token has arrived. A
        // null timer is skipped.
        if(ConnectionHelper.getInstance().getRegisterTimer()!=null)
            ConnectionHelper.getInstance().getRegisterTimer().cancel();
        // Pairs this device's id with the new token in PushAppHelper.
        PushAppHelper.getInstance().setCloudId(PhoneHelper.getInstance().getDeviceId(), registration_id);
    }

    /**
     * Handles one push. Each value of the data map is parsed as a command line whose first token
     * selects a branch, and branches mostly call helpers or reload data through fragments of the
     * current activity.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        message.getFrom();
        // Only the values of the data map are read; keys are ignored. Values are handled one after
        // another in the map's iteration order.
        Map<String, String> data = message.getData();
        final Context appContext = LifeCycleHelper.getInstance().getAppContext();
        // One try covers the whole loop. An exception from any value is printed and all later
        // values are skipped, for example an ArrayIndexOutOfBoundsException when a payload has
        // fewer tokens than its branch reads, or a ClassCastException from a cast.
        try {
            Iterator<String> iterator = data.values().iterator();
            while (iterator.hasNext()) {
                String textMessage = iterator.next();
                // Splits on any run of whitespace, line breaks included, so key=value lines after
                // the header also become tokens. For example, "Incoming call from 4711" gives
                // commands[0]="Incoming" and a last token of "4711".
                String[] commands = textMessage.split("\\s+");
                // Read again for each value; it is null when no own number is stored.
                String myAccountNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
                boolean APBlockIncomingCalls = PreferenceHelper.getInstance().getBooleanPreference("APBlockIncomingCalls", false);

                // Incoming is matched ignoring case. It is handled only while PushAppHelper
                // reports a live call and the APBlockIncomingCalls preference is off.
                if (commands[0].equalsIgnoreCase("Incoming") && PushAppHelper.getInstance().isCallAlive() && !APBlockIncomingCalls) {
                    // The last token is the calling number
                    RESTFulHelper.getInstance().timeStamp = System.currentTimeMillis();
                    // Acts only while SIP is not registered; otherwise it just logs.
                    if (SIPHelper.getInstance().isRegistered() == false) {
                        String callingNumber = commands[commands.length - 1];
                        // The push is ignored when PhoneHelper finds that the caller is this
                        // phone's own number, or when the app is already in launched-for-call
                        // mode.
                        if (PhoneHelper.getInstance().checkIfSameNumber(callingNumber) || LifeCycleHelper.getInstance().isLaunchedForCall()) {
                            if (LifeCycleHelper.getInstance().isLaunchedForCall())
                                Log.i(TAG, "Already LaunchedForCall mode. Ignoring notification.");
                            else
                                Log.i(TAG, "Cellphone is calling account that is registered to. Ignoring call.");
                        } else {
                            // The wake lock is started under LOCK, so it cannot interleave with
                            // the stop below or other code holding the same monitor.
                            synchronized (LOCK) {
                                LifeCycleHelper.getInstance().startWakeLock();
                            }
                            // On Android 8.0 (API 26) and later, the service logs in and activates
                            // SIP itself instead of starting an activity.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                try {
                                    // The flag is set before login, so a second Incoming push that
                                    // arrives meanwhile is dropped by the launched-for-call check
                                    // above.
                                    LifeCycleHelper.getInstance().setLaunchedForCall(true);
                                    LoginHelper.ELoginState loginState = LoginHelper.getInstance().loginSplash();
                                    // SIP is activated for every login state except NOT_LOGGED_IN.
                                    if (loginState != LoginHelper.ELoginState.NOT_LOGGED_IN)
                                        SIPHelper.getInstance().activateSIP();
                                } catch (Exception e) {
                                    // Login or SIP failures are printed here and do not leave the
                                    // loop; the launched-for-call flag stays set.
                                    e.printStackTrace();
                                }
                            } else {
                                Log.v(TAG, "is not account number, calling SplashActivity activity");
                                // Older versions start SplashActivity from the application
                                // context. FLAG_ACTIVITY_NEW_TASK is required when an activity is
                                // started from a non-activity context. The intent carries
                                // NOTIF=true.
                                Intent intent = new Intent(appContext, SplashActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("NOTIF", true);
                                LifeCycleHelper.getInstance().setLaunchedForCall(true);
                                appContext.startActivity(intent);
                                // On this path the wake lock is released as soon as startActivity
                                // returns.
                                synchronized (LOCK) {
                                    LifeCycleHelper.getInstance().stopWakeLock();
                                }
                            }
                        }
                    } else
                        Log.v(TAG, "is registered, doing nothing.");
                } else if (commands[0].equals("MessageDeleted")) {
                    // MessageDeleted is matched case-sensitively, unlike most commands. Its second
                    // and third tokens are the conversation id and the message id, as in
                    // "MessageDeleted conv1 msg9".
                    String conversationID = commands[1];
                    String messageID = commands[2];
                    // Local files for the message are deleted only when they exist; the cached
                    // message entry is removed in both branches.
                    if (RBBUtils.fileExist(conversationID, messageID)) {
                        RBBUtils.deleteFiles(conversationID, messageID);
                        ConversationHelper.getInstance().deleteCachedMessage(conversationID, messageID, 0);
                        ConversationHelper.getInstance().getMessageFile(conversationID, messageID + ".vm");
                    } else {
                        ConversationHelper.getInstance().deleteCachedMessage(conversationID, messageID, 0);
                    }
                    // The last chat dialog is marked as needing a refresh.
                    if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
                        LifeCycleHelper.getInstance().getLastChatDialogActivity().setNeedRefresh(true);
                    }
                    // NotificationHelper is told of the deletion whether the app is in the
                    // foreground or not.
                    NotificationHelper.getInstance().messageDeleted(conversationID, messageID);
                    // Only in the foreground are the conversation's messages restored, an open
                    // group chat screen refreshed and timelines resynchronized.
                    if (!LifeCycleHelper.getInstance().isAppBackgroundState()) {
                        try {
                            // A failure while restoring messages is printed and does not stop the
                            // refresh steps that follow.
                            ConversationHelper.getInstance().restoreConversationMessages(conversationID);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The current activity is checked here and again inside the Runnable,
                        // because it can change between posting and running.
                        if (LifeCycleHelper.getInstance().getAppContext() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() instanceof AChatGroupDialogActivity) {
                            // refreshUI touches views, so it is posted to the main activity's UI
                            // thread.
                            LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    if (LifeCycleHelper.getInstance().getAppContext() != null) {
                                        Object current = LifeCycleHelper.getInstance().getAppContext().getCurrentActivity();
                                        if (current instanceof AChatGroupDialogActivity) {
                                            AChatGroupDialogActivity currentActivity = (AChatGroupDialogActivity) current;
                                            currentActivity.refreshUI();
                                        }
                                    }
                                }
                            });
                        }
                        // Runs on the thread that delivered the message, not on the UI thread.
                        LifeCycleHelper.getInstance().getMainActivity().resynchronizeTimeLines();
                    }
                } else if (commands[0].equalsIgnoreCase("call")) {
                    // call starts the wake lock, without taking LOCK, and uses the last token as
                    // the number to call.
                    System.out.println("FCMIDListenerService call");
                    LifeCycleHelper.getInstance().startWakeLock();
                    String callingNumber = commands[commands.length - 1];
                    // Without SIP registration, the number is stored in LifeCycleHelper and
                    // SplashActivity is started with a tel: URI such as tel:4711. With
                    // registration, PhoneHelper prepares the call directly on the main activity.
                    if (SIPHelper.getInstance().isRegistered() == false) {
                        Log.v(TAG, "GCM call not registered");
                        LifeCycleHelper.getInstance().setIntentCallNumber(callingNumber);
                        Intent intent = new Intent(appContext, SplashActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("tel:" + callingNumber));
                        appContext.startActivity(intent);
                    } else {
                        Log.v(TAG, "GCM call registered");
                        PhoneHelper.getInstance().preCallIntent(callingNumber, LifeCycleHelper.getInstance().getMainActivity());
                    }
                } else if (commands[0].equalsIgnoreCase("channel")) {
                    // For channel, the second token is the channel name and the third names the
                    // action.
                    String channelName = commands[1];
                    // True only when the channel is the conversation last opened in the chat
                    // model.
                    boolean isCurrentConvActive = ChatModelHelper.getInstance().getLastOpenedID() != null && ChatModelHelper.getInstance().getLastOpenedID().equals(channelName);
                    // addParticipant needs at least six tokens. Index 3 holds action data, index 4
                    // an &-separated list of account numbers, and everything after index 4 is free
                    // event text.
                    if (commands[2].equals("addParticipant")) {
                        String actionData = commands[3];
                        String arrayActionData = commands[4];
                        List<String> arrayActionDataList = new ArrayList<String>();
                        // For example, "111&222" becomes [111, 222].
                        String[] splitString = arrayActionData.split("&");
                        for (String string : splitString) {
                            arrayActionDataList.add(string);
                        }
                        // The limit of 6 leaves everything after the fifth token unsplit. So
                        // "channel c1 addParticipant x 111&222 joined the room" yields "joined the
                        // room"; with fewer than six tokens the index throws and ends the loop.
                        String eventline = textMessage.split("\\s+", 6)[5];
                        // A join notification is shown when our own number is among the added
                        // participants. contains(null) is false, so nothing is shown when no own
                        // number is stored.
                        if (arrayActionDataList.contains(myAccountNumber)) {
                            NotificationHelper.getInstance().statusJoinChannel(eventline, channelName);
                        } else if (ChatModelHelper.getInstance().getAUIConversation(channelName) != null) {
                            UIChannel channelToEdit = (UIChannel) ChatModelHelper.getInstance().getAUIConversation(channelName);
                            channelToEdit.loadChannelProperties();
                            if (isCurrentConvActive && LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
                                ConversationHelper.getInstance().getServerChatMessages(channelName);// make sure all in sync
                                if (LifeCycleHelper.getInstance().getConversationInfosActivity() != null) {
                                    LifeCycleHelper.getInstance().getConversationInfosActivity().refreshUI();

                                }

                            }
                        }
                        // Conversation properties are reloaded through a fragment attached to the
                        // current activity, which is cast to AppCompatActivity. Tokens come from a
                        // whitespace split, so commands[1] holds no line break and splitting it on
                        // "\n" returns it unchanged.
                        if (LifeCycleHelper.getInstance().getAppContext() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null)
                            LoadConvPropertiesFragment.getInstance(((AppCompatActivity) LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), commands[1].split("\n")[0]);
                    } else if (commands[2].equals("removeParticipant")) {
                        // removeParticipant reads the same indexes as addParticipant, so it also
                        // needs six tokens, but it only reloads conversation properties.
                        String actionData = commands[3];
                        String arrayActionData = commands[4];
                        String eventline = textMessage.split("\\s+", 6)[5];
                        if (LifeCycleHelper.getInstance().getAppContext() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null)
                            LoadConvPropertiesFragment.getInstance(((AppCompatActivity) LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), commands[1].split("\n")[0]);
                    } else if (commands[2].equals("setType")) {
                        // setType reloads properties only when the channel is the open
                        // conversation. setName and setOnlyCreatorCanAddParticipant reload
                        // whenever an activity is current.
                        if (isCurrentConvActive && LifeCycleHelper.getInstance().getAppContext() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null)
                            LoadConvPropertiesFragment.getInstance(((AppCompatActivity) LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), commands[1].split("\n")[0]);
                    } else if (commands[2].equals("setName")) {
                        if (LifeCycleHelper.getInstance().getAppContext() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null)
                            LoadConvPropertiesFragment.getInstance(((AppCompatActivity) LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), commands[1].split("\n")[0]);
                    } else if (commands[2].equals("setOnlyCreatorCanAddParticipant")) {
                        if (LifeCycleHelper.getInstance().getAppContext() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null)
                            LoadConvPropertiesFragment.getInstance(((AppCompatActivity) LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), commands[1].split("\n")[0]);
                    } else if (commands[2].equals("newmsg")) {
                        // newmsg takes its details from key=value lines of the text. A missing key
                        // leaves its field null, and a repeated key keeps its last value.
                        System.out.println("Data received: newmsg");
                        String messageText = null;
                        String attachedFileName = null;
                        String from = null;
                        for (String line : textMessage.split("\n")) {
                            if (line.startsWith("text=")) {
                                // 5 is the length of "text=", so "text=hi" gives "hi". Likewise 9
                                // is the length of "filename=".
                                messageText = line.substring(5);
                            } else if (line.startsWith("filename=")) {
                                attachedFileName = line.substring(9);
                            } else if (line.startsWith("from=")) {
                                from = line.substring(5);
                            }
                        }
                        // A throwaway ChatMessage with a random id carries the notification data.
                        // Its conversationID is the channel name, isChannel is set, and the whole
                        // raw text is kept as channelInfo.
                        final ChatMessage notifictaionInfo = new ChatMessage(generateRandomNumberId(), from, System.currentTimeMillis(), null);
                        notifictaionInfo.attachedFilename = attachedFileName;
                        notifictaionInfo.fromNumber = from;
                        notifictaionInfo.message = messageText;
                        notifictaionInfo.conversationID = commands[1];
                        notifictaionInfo.isChannel = true;
                        notifictaionInfo.channelInfo = textMessage;
                        // The channel name is passed as the notification key.
                        ChatHelper.getInstance().refreshAndShowNotification(false, commands[1], notifictaionInfo);
                    }
                } else if (commands[0].equalsIgnoreCase("CONVERSATION")) {
                    // For CONVERSATION, the second token is the conversation id and the text lines
                    // carry key=value fields.
                    System.out.println("Data received: newmsg" + textMessage);
                    String messageText = null;
                    String fromMessage = null;
                    String attachedFileName = null;
                    String fromOrig = null;
                    String fromName = null;
                    String toOrig = null;
                    String callType = null;
                    String origTime = null;
                    String msgFile = null;
                    String channelName = null;
                    boolean muted = false;
                    boolean isFromPeerOrVoicemail = false;
                    // Keys are matched by prefix in this order. "from=" does not match "fromName="
                    // or "fromOrig=" lines, because their fifth character differs. Lines that
                    // start with "muted" or "voicemail" are value-less flags, and "to=" lines are
                    // skipped.
                    for (String line : textMessage.split("\n")) {
                        if (line.startsWith("text=")) {
                            messageText = line.substring(5);
                        } else if (line.startsWith("file0=")) {
                            attachedFileName = line.substring(6);
                        } else if (line.startsWith("from=")) {
                            fromMessage = line.substring(5);
                        } else if (line.startsWith("fromName=")) {
                            fromName = line.substring(9);
                        } else if (line.startsWith("channelName=")) {
                            channelName = line.substring(12);
                        } else if (line.startsWith("CALL_TYPE=")) {
                            callType = line.substring(10);
                        } else if (line.startsWith("ORIGTIME=")) {
                            origTime = line.substring(9);
                        } else if (line.startsWith("to=")) {
                            // recipient is not used
                        } else if (line.startsWith("muted")) {
                            muted = true;
                        } else if (line.startsWith("voicemail")) {
                            isFromPeerOrVoicemail = true;
                        } else if (line.startsWith("fromOrig=")) {
                            fromOrig = line.substring(9);
                        } else if (line.startsWith("toOrig=")) {
                            toOrig = line.substring(7);
                        } else if (line.startsWith("msgfile=")) {
                            msgFile = line.substring(8);
                        }
                    }
                    // The message counts as from a peer when the original sender, or the from
                    // value when fromOrig is absent, is not one of the user's numbers.
                    boolean isFromPeer;
                    if (fromOrig != null)
                        isFromPeer = !RESTFulHelper.getInstance().isOneOfMyNumber(fromOrig);
                    else
                        isFromPeer = !RESTFulHelper.getInstance().isOneOfMyNumber(fromMessage);
                    // A voicemail flag or a peer sender lets the notification branches below run.
                    isFromPeerOrVoicemail |= isFromPeer;
                    // get transcription text
                    if (commands.length > 2 && commands[2].startsWith("transcription")) {

                        // The transcription branch is checked before muted, so transcriptions
                        // notify even when muted. The attached file is fetched, and the message id
                        // is the file name before its first dot: "12345.vm" gives "12345". A null
                        // name or a name without a dot throws.
                        ConversationHelper.getInstance().getMessageFile(commands[1], attachedFileName);
                        String messageId = attachedFileName.substring(0, attachedFileName.indexOf("."));
                        ChatMessage aMessage = ConversationHelper.getInstance().extactMessageFromConversation(commands[1].split("\n")[0], messageId);
                        // The cached message, when found, receives the attached file name.
                        if (aMessage != null) {
                            aMessage.attachedFilename = attachedFileName;
                        }
                        final ChatMessage notifictaionInfo = new ChatMessage(generateRandomNumberId(), fromMessage, System.currentTimeMillis(), null);
                        notifictaionInfo.attachedFilename = attachedFileName;
                        notifictaionInfo.fromNumber = fromMessage;
                        notifictaionInfo.fromName = fromName;
                        notifictaionInfo._type = ChatMessageType.TRASNCRIPTION;
                        notifictaionInfo.message = messageText;
                        notifictaionInfo.channelName = channelName;
                        notifictaionInfo.msgfile = msgFile;
                        notifictaionInfo.conversationID = commands[1].split("\n")[0];
                        notifictaionInfo.isFromPeer = isFromPeer;
                        // This notification is keyed by the sender, whereas the call-log branch
                        // keys by conversation id.
                        ChatHelper.getInstance().refreshAndShowNotification(false, fromMessage, notifictaionInfo);
                        // If the current activity is a LoadMessagesCallback, the last chat dialog
                        // is marked dirty and, in the foreground, the conversation's messages are
                        // reloaded.
                        if (LifeCycleHelper.getInstance().getAppContext() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() instanceof LoadMessagesCallback) {
                            if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
                                LifeCycleHelper.getInstance().getLastChatDialogActivity().setNeedRefresh(true);
                            }
                            if (!LifeCycleHelper.getInstance().isAppBackgroundState()) {
                                LoadMessagesFragment.getInstance(((AppCompatActivity) LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), commands[1].split("\n")[0]);
                            }
                        }
                        // call log entry from a peer or voicemail
                    } else if (!muted && isFromPeerOrVoicemail && callType != null) {
                        // TODO: muss man ggf. die Gruppen beachten?
                        final ChatMessage notifictaionInfo = new ChatMessage(generateRandomNumberId(), fromMessage, System.currentTimeMillis(), null);
                        // Call-log branch: it runs when the message is not muted, comes from a
                        // peer or voicemail, and has CALL_TYPE. The raw CALL_TYPE value goes into
                        // callLogType and the type is CALL.
                        notifictaionInfo.attachedFilename = attachedFileName;
                        notifictaionInfo.fromNumber = fromMessage;
                        notifictaionInfo.fromName = fromName;
                        notifictaionInfo.callLogType = callType;
                        notifictaionInfo._type = ChatMessageType.CALL;
                        notifictaionInfo.message = messageText;
                        notifictaionInfo.msgfile = msgFile;
                        notifictaionInfo.channelName = channelName;
                        notifictaionInfo.conversationID = commands[1].split("\n")[0];
                        notifictaionInfo.isFromPeer = isFromPeer;
                        // Any occurrence of "voicemail" anywhere in the raw text, not only a flag
                        // line, replaces the message with the label "Voicemail".
                        if (textMessage.contains("voicemail")) {
                            notifictaionInfo.message = "Voicemail";
                        }
                        // Keyed by the conversation id.
                        ChatHelper.getInstance().refreshAndShowNotification(false, commands[1].split("\n")[0], notifictaionInfo);
                        if (LifeCycleHelper.getInstance().getAppContext() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() instanceof LoadMessagesCallback) {
                            if (!LifeCycleHelper.getInstance().isAppBackgroundState()) {
                                LoadMessagesFragment.getInstance(((AppCompatActivity) LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), commands[1].split("\n")[0]);
                            }
                        }
                    } else if (!muted && isFromPeerOrVoicemail) {
                        // Plain message branch: the message is not muted, comes from a peer or
                        // voicemail, and has no CALL_TYPE.
                        final ChatMessage notifictaionInfo = new ChatMessage(generateRandomNumberId(), fromMessage, System.currentTimeMillis(), null);
                        notifictaionInfo.attachedFilename = attachedFileName;
                        notifictaionInfo.fromNumber = fromMessage;
                        notifictaionInfo.fromName = fromName;
                        notifictaionInfo.message = messageText;
                        notifictaionInfo.msgfile = msgFile;
                        notifictaionInfo.channelName = channelName;
                        notifictaionInfo.conversationID = commands[1].split("\n")[0];
                        // Conversation ids containing "@" are treated as channels. The display
                        // name PhoneHelper finds for the sender replaces fromName when one exists.
                        if (notifictaionInfo.conversationID.contains("@")) {
                            notifictaionInfo.isChannel = true;
                            notifictaionInfo.channelInfo = textMessage;
                            String displayName = PhoneHelper.lookUpDisplayNameByNumber(fromMessage);
                            if (displayName != null)
                                notifictaionInfo.fromName = displayName;
                        }

                        notifictaionInfo.isFromPeer = isFromPeer;
                        if (textMessage.contains("voicemail")) {
                            notifictaionInfo.message = "Voicemail";
                        }
                        ChatHelper.getInstance().refreshAndShowNotification(false, fromMessage, notifictaionInfo);
                        // The reload needs an app context, the foreground state, and a current
                        // activity that is a LoadMessagesCallback.
                        if (LifeCycleHelper.getInstance().getAppContext() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null && !LifeCycleHelper.getInstance().isAppBackgroundState() && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() instanceof LoadMessagesCallback) {
                            LoadMessagesFragment.getInstance(((AppCompatActivity) LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), commands[1].split("\n")[0]);
                        }
                    } else if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null && ChatModelHelper.getInstance().getLastOpenedID() != null && ChatModelHelper.getInstance().getLastOpenedID().equals(commands[1].split("\n")[0])) {
                        // im offenen fenster aktualisieren ohne noti
                        if (LifeCycleHelper.getInstance().getMainActivity() != null && !LifeCycleHelper.getInstance().isAppBackgroundState()) {
                            // Reached when no notification branch applied and the conversation is
                            // the one last opened in a chat dialog. Messages reload only with a
                            // main activity present, in the foreground, and when the current
                            // activity is a LoadMessagesCallback.
                            if (LifeCycleHelper.getInstance().getAppContext() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() instanceof LoadMessagesCallback) {
                                LoadMessagesFragment.getInstance(((AppCompatActivity) LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), commands[1].split("\n")[0]);
                            }
                        }
                    } else if (muted) {
                        // Muted messages for other conversations resynchronize timelines on a new
                        // thread, then post refreshApp to the UI thread.
                        new Thread(new Runnable() {
                            public void run() {
                                if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                                    LifeCycleHelper.getInstance().getMainActivity().resynchronizeTimeLines();
                                    LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            LifeCycleHelper.getInstance().getMainActivity().refreshApp();
                                        }
                                    });
                                }
                            }
                        }).start();
                    } else {
                        // Remaining case (not muted, not from a peer or voicemail, not the open
                        // conversation): the timeline is refreshed through ChatHelper.
                        ChatHelper.getInstance().refreshTL();
                    }
                } else if (commands[0].equalsIgnoreCase("user")) {
                    // user props and user pic pass the third token to LoadUserPropertiesFragment.
                    // Here a missing third token is checked; in the contacts branch it throws
                    // instead.
                    if (commands[1].equals("props") || commands[1].equals("pic")) {
                        if (LifeCycleHelper.getInstance().getAppContext() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null && commands.length >= 3) {
                            LoadUserPropertiesFragment.getInstance(((AppCompatActivity) LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), commands[2]);
                        }
                    }
                } else if (commands[0].equalsIgnoreCase("contacts")) {
                    // contacts list is ignored. contacts pic and contacts props reload user
                    // properties for the third token, which must exist.
                    if (commands[1].equals("list")) {
                        // do nothing
                    } else if (commands[1].equals("pic")) {
                        if (LifeCycleHelper.getInstance().getAppContext() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null) {
                            LoadUserPropertiesFragment.getInstance(((AppCompatActivity) LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), commands[2]);
                        }
                    } else if (commands[1].equals("props")) {
                        if (LifeCycleHelper.getInstance().getAppContext() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null) {
                            LoadUserPropertiesFragment.getInstance(((AppCompatActivity) LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), commands[2]);
                        }
                    }
                } else if (commands[0].equalsIgnoreCase("conversations")) {
                    // conversations props resynchronizes timelines on the delivering thread when a
                    // main activity exists; conversations list is ignored.
                    if (commands[1].equals("list")) {
                        // do nothing
                    } else if (commands[1].equals("props")) {
                        if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                            LifeCycleHelper.getInstance().getMainActivity().resynchronizeTimeLines();
                        }
                    }
                } else if (commands[0].equalsIgnoreCase("sync") && commands[1].equalsIgnoreCase("menu")) {
                    // sync menu resynchronizes on a new thread, then posts refreshApp to the UI
                    // thread. The main activity is checked only inside the thread. A bare "sync"
                    // with no second token throws here.
                    new Thread(new Runnable() {
                        public void run() {
                            if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                                LifeCycleHelper.getInstance().getMainActivity().resynchronizeTimeLines();

                                LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        LifeCycleHelper.getInstance().getMainActivity().refreshApp();
                                    }
                                });
                            }
                        }
                    }).start();
                } else if (commands[0].equalsIgnoreCase("sync") && commands[1].equalsIgnoreCase("timelinefeeds")) {
                    // sync timelinefeeds does the same as sync menu, but it checks the main
                    // activity both before starting the thread and inside it.
                    if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                        new Thread(new Runnable() {
                            public void run() {
                                if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                                    LifeCycleHelper.getInstance().getMainActivity().resynchronizeTimeLines();
                                    LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            LifeCycleHelper.getInstance().getMainActivity().refreshApp();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                } else if (commands[0].equalsIgnoreCase("sync") && commands[1].equalsIgnoreCase("contact") && commands[2].equalsIgnoreCase("favorites")) {
                    // sync contact favorites synchronizes favorites instead of timelines. It needs
                    // a third token.
                    if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                        new Thread(new Runnable() {
                            public void run() {
                                if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                                    LifeCycleHelper.getInstance().getMainActivity().synchronizeFavorites();
                                    LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            LifeCycleHelper.getInstance().getMainActivity().refreshApp();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                } else {
                    // Unmatched commands are only logged at verbose level.
                    Log.v(TAG, "textMessage not handled: " + textMessage.toString());
                }
            }
        } catch (Exception e) {
            // Exceptions are printed, and the method returns normally.
            e.printStackTrace();
        }
    }

    /**
     * Returns a pseudo-random id from 0 to 99999, drawn from a new Random instance, for the
     * throwaway notification messages.
     */
    private int generateRandomNumberId() {
        int randomID = -1;
        while(randomID == -1) {
            Random random = new Random();
            randomID = random.nextInt(100000);
        }
        return randomID;
    }

}
