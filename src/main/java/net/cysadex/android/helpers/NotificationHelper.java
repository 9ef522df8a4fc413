/*
 * Builds and posts the app's Android notifications for chat, channel and reply messages, missed
 * calls and call states, and shows centered toasts, all through one lazily created instance.
 * Per-conversation message lists are kept in static maps. Most message events re-render recent
 * history from those maps under an id taken from the conversation ID's hashCode, so a later post
 * for the same conversation replaces the earlier one. On API 26 and above the constructor prunes
 * and creates notification channels, and the incoming-call channel is versioned by an index stored
 * in preferences so it can be replaced when its settings drift. Call-state notifications on API
 * 26+ are handed to foreground services through start and stop intents; below that they are posted
 * directly under the fixed ids 0 and 1. Message notifications carry buttons that broadcast to
 * NotificationBroadcastReceiver with the action and extra keys declared here.
 */
package net.cysadex.android.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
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
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.IconCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.cysadex.android.services.CallStatesForeGroundService;
import net.cysadex.android.services.OnGoingCallForeGroundService;
import net.cysadex.android.softphone.IncallActivity;
import net.cysadex.android.softphone.SplashActivity;
import net.cysadex.android.softphone.chat.ChatMessage;
import net.cysadex.android.softphone.chat.model.AUIConversation;
import net.cysadex.triplet.R;

public class NotificationHelper {
	
	/**
	 * Entries are removed by value, not by index: the loop variable in clearMissedCall and
	 * clearNotif is an Integer, which selects remove(Object). clearAllNotifs empties the list.
	 */
	private ArrayList<Integer> _listNotification = new ArrayList<Integer>();
	
    /**
     * Notification id cancelled by clearNotificationUpdate; any code posting the matching
     * notification has to use this same value.
     */
    private Integer idUpdate=999;
	/**
	 * Epoch milliseconds of the last time a sound was attached to a notification below API 26.
	 * Every message and missed-call method reads and writes it, so the 5-second throttle spans all
	 * notification kinds, not a single conversation.
	 */
	private long _lastPlayNotificationSound=0;
    /**
     * Pattern handed to setVibrate below API 26 when the APChatVibrate preference is on (default
     * true); on API 26+ the channel's own vibration settings apply instead.
     */
    long[] _vibratePatthern = {50};

	// Intent actions
	public static final String MESSAGE_ACTION = "MESSAGE_ACTION";
	/**
	 * These action strings let NotificationBroadcastReceiver tell apart the broadcasts fired by
	 * the message, call, reply, decline, answer and dismiss buttons; every one of those broadcasts
	 * targets that same receiver class.
	 */
	public static final String CALL_ACTION = "CALL_ACTION";
	public static final String REPLY_ACTION = "REPLY_ACTION";
	public static final String CALL_DECLINE_ACTION = "CALL_DECLINE_ACTION";
	public static final String CALL_ANSWER_ACTION = "CALL_ANSWER_ACTION";
	public static final String CALL_DISMISS_ACTION = "CALL_DISMISS_ACTION";
	/**
	 * Used as a notification group, not as an intent category. statusNotifyMissedCall puts missed
	 * calls in it, and clearMissedCall cancels each active notification found in it.
	 */
	public static final String CATEGORY_CALLS = "CATEGORY_CALLS";

	// Intent extras
	public static final String KEY_NOTIFICATION_ID = "KEY_NOTIFICATION_ID";
	/**
	 * Extra keys the receiver reads back. KEY_REPLY and KEY_MESSAGE also serve as the RemoteInput
	 * result keys under which typed reply text arrives.
	 */
	public static final String KEY_CHAT_ID = "KEY_CHAT_ID";
	public static final String KEY_CHANNEL_ID = "KEY_CHANNEL_ID";
	public static final String KEY_MESSAGE = "KEY_MESSAGE";
	public static final String KEY_CALL = "KEY_CALL";
	public static final String KEY_CALL_ANSWER = "KEY_CALL_ANSWER";
	public static final String KEY_CALL_DECLINE = "KEY_CALL_DECLINE";
	public static final String KEY_REPLY = "KEY_REPLY";

	/**
	 * Passed as the display name of the call-status channel, while that channel's id is the string
	 * "0".
	 */
	public static final String CHANNEL_NOTIF_ID_CALL_STATUS = "Call States";
	public static final String ID_CHANNEL_INCOMING_CALLS = "ID_CHANNEL_INCOMING_CALLS";
	public static final String ID_CHANNEL_MISSED_CALLS = "ID_CHANNEL_MISSED_CALLS";
	public static final String ID_CHANNEL_ONGOING_CALLS = "ID_CHANNEL_ONGOING_CALLS";
	public static final String ID_CHANNEL_VOICEMAIL = "ID_CHANNEL_VOICEMAIL";
	public static final String ID_CHANNEL_NOTIFS = "ID_CHANNEL_NOTIFS";
	public static final String ID_CHANNEL_MESSAGES = "ID_CHANNEL_MESSAGES";

	/**
	 * Prefix for the versioned incoming-call channel; the stored INCOMINGCALL_INDEX is appended,
	 * so index 2 gives "ID_CHANNEL_INCOMING_CALLS_NEW_2".
	 */
	public static final String ID_CHANNEL_INCOMING_CALLS_NEW = "ID_CHANNEL_INCOMING_CALLS_NEW_";


	public static final String CONVERSATIONS_NOTIFICATION_GROUP = "CONVERSATIONS_NOTIFICATION_GROUP";

	/**
	 * Collects the id of each chat, channel, reply, join, removal and missed-call notification
	 * posted, with duplicates on repeated posts. The copy-on-write list lets
	 * clearNotificationNewVoicemailAll iterate a snapshot while other threads keep adding.
	 */
	CopyOnWriteArrayList<Integer> _listVM = new CopyOnWriteArrayList<Integer>();


	/**
	 * Missed-call ids registered through addMissedCall. Every access happens inside a synchronized
	 * method of this instance.
	 */
	private List<Integer> mListMissedCall = new ArrayList<Integer>();

	/**
	 * Message history per conversation ID, in arrival order. It feeds the counts and the
	 * six-message windows, and an entry lives until clearNotifications or messageDeleted drops it.
	 * The maps are static but are assigned in the private constructor, which getInstance runs when
	 * no instance exists yet.
	 */
	private static Map<String, List<ChatMessage>> mMapListChatMsgByID;
	/**
	 * Missed-call events per conversation. statusNotifyMissedCall fills it and clearNotifications
	 * drops an entry.
	 */
	private static Map<String, List<ChatMessage>> mMapListMissedCallByID;
	/**
	 * Channels already created by the three-argument createNotificationChannel. A later call with
	 * the same id is skipped even if it asks for a different importance.
	 */
	private static Map<String, NotificationChannel> mMapListNotifChannelsByID;

	/**
	 * Fixed ids of the call-status notifications: 0 while connecting or ringing, 1 for the active
	 * call. The message buttons also pass 1 as their KEY_NOTIFICATION_ID extra.
	 */
	public static final int NOTIFICATION_ID_CONNECTING = 0;
	public static final int NOTIFICATION_ID_INCALL = 1;

	/**
	 * Needs LifeCycleHelper's application context and PreferenceHelper to be usable, because
	 * channel setup on API 26+ reads both.
	 */
	private NotificationHelper() {

		mMapListChatMsgByID = new HashMap<String, List<ChatMessage>>();
		mMapListNotifChannelsByID = new HashMap<String, NotificationChannel>();
		mMapListMissedCallByID = new HashMap<String, List<ChatMessage>>();

		if (Build.VERSION.SDK_INT >= 26) {

			// INCOMINGCALL_INDEX is stored as a string and parsed here; a non-numeric value would
			// throw NumberFormatException out of getInstance.
			int _icIndex = Integer.parseInt(PreferenceHelper.getInstance().getStringPreference("INCOMINGCALL_INDEX", "0"));

			// Make sure all channel exist
			NotificationManager nmgr = (NotificationManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

			// Any existing channel whose id is missing from this list is deleted below. This
			// covers incoming-call channels left under an older index after a bump, the
			// call-status channel "0", and every other id.
			List<String> channelsToKeep = new ArrayList<String>();
			channelsToKeep.add(ID_CHANNEL_MESSAGES);
			channelsToKeep.add(ID_CHANNEL_MISSED_CALLS);
			channelsToKeep.add(ID_CHANNEL_ONGOING_CALLS);
			channelsToKeep.add(ID_CHANNEL_VOICEMAIL);
			channelsToKeep.add(ID_CHANNEL_INCOMING_CALLS_NEW + "" + _icIndex);

			// Pruning runs before creation. Stale channels therefore disappear each time the
			// singleton is built, and any kept channel that is missing is recreated right after.
			List<NotificationChannel> nchannels = nmgr.getNotificationChannels();

			for (NotificationChannel nchan : nchannels) {

				if (!channelsToKeep.contains(nchan.getId())) {
					// Not managed, let's delete existing channel
					nmgr.deleteNotificationChannel(nchan.getId());
				} else {
					// This channel is managed, check if we have to remove it
					if (nchan.getId().equals(ID_CHANNEL_INCOMING_CALLS)) {

						// Check if channel was not already deleted
						try {


							if (!PreferenceHelper.getInstance().getBooleanPreference("INCOMINGCALL_DELETED", false)) {
								// Delete this channel
								nmgr.deleteNotificationChannel(ID_CHANNEL_INCOMING_CALLS);

								PreferenceHelper.getInstance().setPref("INCOMINGCALL_DELETED", true);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}

			// Each kept channel is created only when absent, so user changes to an existing
			// channel survive. A missing name resource would give the literal "Not found" as the
			// channel's name.
			if (nmgr.getNotificationChannel(ID_CHANNEL_MESSAGES) == null) {
				createNotificationChannel(ID_CHANNEL_MESSAGES, getString("notif_channel_messages_name"));
			}

			// The incoming-call channel goes through its own check, which can delete it and
			// replace it under a new index when its settings no longer match.
			checkIncomingCallChannel();

			if (nmgr.getNotificationChannel(ID_CHANNEL_MISSED_CALLS) == null) {
				createNotificationChannel(ID_CHANNEL_MISSED_CALLS, getString("notif_channel_missed_calls_name"));
			}

			if (nmgr.getNotificationChannel(ID_CHANNEL_ONGOING_CALLS) == null) {
				createNotificationChannel(ID_CHANNEL_ONGOING_CALLS, getString("notif_channel_ongoing_calls_name"));
			}

			if (nmgr.getNotificationChannel(ID_CHANNEL_VOICEMAIL) == null) {
				createNotificationChannel(ID_CHANNEL_VOICEMAIL, getString("notif_channel_voicemail"));
			}

		}
	}


	private static NotificationHelper INSTANCE = null;

	/**
	 * Creates the single instance on first use, without locking. The first call must come after
	 * the app context and preferences are available, because the constructor touches both on API
	 * 26+.
	 */
	public static NotificationHelper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new NotificationHelper();

		}
		return INSTANCE;
	}
	
	// Looks up a string resource by its name
	public String getString(String id) {
		// getIdentifier resolves a resource by name at run time and returns 0 when nothing
		// matches. The method then logs and returns the literal "Not found" instead of throwing,
		// so notification text shows a visible placeholder.
		int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(id, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
		if (resId == 0) {
			Log.e("", "Cannot find resource String: " + id);
			return "Not found";
		}
		return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resId);
	}

	public int getID(String type, String id) {
		// Same by-name lookup for any resource type, e.g. getID("drawable", "new_app_logo_notif").
		// A missing name yields 0, which callers pass straight on.
		int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(id, type, LifeCycleHelper.getInstance().getAppContext().getPackageName());
		return resId;
	}

	/**
	 * Drops stored history so the next message for this conversation starts a fresh list and
	 * count. The notification already shown is not cancelled here.
	 */
	public void clearNotifications(String conversationID) {

		mMapListChatMsgByID.remove(conversationID);
		mMapListMissedCallByID.remove(conversationID);
	}

	/**
	 * Posts a notification for a transcribed message. It appends without a contains check, so the
	 * same message passed twice is listed twice and counted twice.
	 */
	public void statusNewTransciptionMessage(ChatMessage aMessage) {
		System.out.println("statusNewChatMessage");

		Context currentAppContext = LifeCycleHelper.getInstance().getAppContext();

		if (!mMapListChatMsgByID.containsKey(aMessage.conversationID)) {
			mMapListChatMsgByID.put(aMessage.conversationID, new ArrayList<ChatMessage>());
		}

		mMapListChatMsgByID.get(aMessage.conversationID).add(aMessage);
		
		String peerNumber = aMessage.fromNumber;
		int typeLabelId;

		switch (PhoneHelper.getInstance().lookUpNumberTypeByNumber(peerNumber)) {
		case Phone.TYPE_HOME:
			typeLabelId = getID("string", "home");
			break;

		case Phone.TYPE_MOBILE:
			typeLabelId = getID("string", "mobile");
			break;

		case Phone.TYPE_WORK:
			typeLabelId = getID("string", "work");
			break;

		default:
			typeLabelId = -1;
			break;
		}

		if (typeLabelId != -1) {
			LifeCycleHelper.getInstance().getAppContext().getString(typeLabelId);
		}

		// The notification id is the conversation ID's hashCode, shared with the chat and channel
		// paths. For example "abc" gives 96354, so a transcription replaces a chat notification of
		// the same conversation.
		Integer idNotification = aMessage.conversationID.hashCode();
        Intent notificationIntent = new Intent(currentAppContext,SplashActivity.class);
        // The conversation ID travels in the data URI's scheme-specific part. Intent equality
        // includes the data, so each conversation gets its own PendingIntent even though request
        // code 0 is used everywhere.
        notificationIntent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + aMessage.conversationID, null));
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // With flags 0, an existing matching PendingIntent is returned as is and is not updated.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(currentAppContext, 0, notificationIntent, 0);
        
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(currentAppContext)
                .setSmallIcon(getID("drawable", "new_app_logo_notif"))
                .setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.drawer_first_bg))
                .setAutoCancel(true);
        
        
        // Only peer messages get lights, and below API 26 sound and vibration; the user's own
        // messages post without them.
        if (aMessage.isFromPeer) {

			// From API 26 the ID_CHANNEL_MESSAGES channel decides sound and vibration, so
			// per-notification settings are applied only below it.
			if (Build.VERSION.SDK_INT < 26) {

				// Check if we can play sound and vibrate
				if ((System.currentTimeMillis() - _lastPlayNotificationSound) > 5000) {
					// Sound plays at most once per 5 seconds. With a sound at t=0 and messages at
					// t=3000 and t=6000 ms, the second is silent (3000 is not over 5000). The
					// third plays, because the stamp was not moved at 3000 and 6000 - 0 > 5000.
					_lastPlayNotificationSound = System.currentTimeMillis();

					if (PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true)) {
						// With no APChattone stored, the system default notification sound is
						// used; a stored value is parsed as a URI as it is.
						String value = PreferenceHelper.getInstance().getStringPreference("APChattone", null);
						Uri uri = null;
						if (value == null) {
							uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						} else {
							uri = Uri.parse(value);
						}

						if (null != uri) {
							mBuilder.setSound(uri);
						}
					}
				}

				if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
					mBuilder.setVibrate(_vibratePatthern);
				}
			}
			mBuilder.setLights(0xffff0000, 3000, 3000);
        }

        Integer id = Integer.valueOf(aMessage.conversationID.hashCode());
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // Inbox lines come from indices 0 to 5, the oldest six. With 8 stored messages the lines
        // show messages 1 to 6 while the title reads "(8)". A null text becomes an empty line.
        for (int t=0; t < mMapListChatMsgByID.get(aMessage.conversationID).size() && t<6; t++) {
        	ChatMessage msg  = mMapListChatMsgByID.get(aMessage.conversationID).get(t);
        	// Reference comparison picks out the message just passed in, which gets the
        	// "transcripted" label; an equal but distinct object stays unlabelled.
        	if (msg == aMessage) {
                inboxStyle.addLine(getString("transcripted") + ":" + msg.message);
        	} 
        	else {
				if (msg.message != null) {
					inboxStyle.addLine(msg.message);
				} else {
					inboxStyle.addLine("");
				}

        	}
        }
        
        // Title and content text come from the newest stored message, which is aMessage because it
        // was just appended.
        ChatMessage msg  = mMapListChatMsgByID.get(aMessage.conversationID).get(mMapListChatMsgByID.get(aMessage.conversationID).size()-1);
        try
        {
        	Uri pictureThumbUri = UserHelper.getInstance().getPictureUri(msg.fromNumber, LifeCycleHelper.getInstance().getAppContext());
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        // The title is the stored message count in brackets followed by the sender name from
        // computeMsgName; three stored messages give "(3) " plus the name.
        String smsName = "("+mMapListChatMsgByID.get(aMessage.conversationID).size() + ") " + computeMsgName(msg);

        inboxStyle.setBigContentTitle(smsName);
        
		mBuilder.setContentText(getString("transcripted") + ":" + msg.message);
		
        mBuilder.setStyle(inboxStyle);
        mBuilder.setContentTitle(smsName);
        // The number shown with the notification matches the bracketed count in the title.
        mBuilder.setNumber(mMapListChatMsgByID.get(aMessage.conversationID).size());
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			mBuilder.setChannelId(ID_CHANNEL_MESSAGES);
		}
        
		mBuilder.setContentIntent(resultPendingIntent);

		String notifText = aMessage.message;

		// Check for audio
		boolean isAudio = (aMessage.audioFilename != null);

		// A null text skips trimming and the audio block, and the content text falls back to the
		// sender name.
		if (notifText != null) {

			// Remove extra blank chars
			notifText = notifText.trim();

			String audioFileName = aMessage.audioFilename;

			// isInsideFolder refuses names that canonicalize outside files/conversation, such as
			// "../x.wav", before any File or content URI is built from the name.
			if (audioFileName != null && isAudio && isInsideFolder(new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation"), audioFileName)) {

				File rootConv = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation");
				// The authority used below is the package name plus ".fileprovider" and must match
				// the provider declared for the app. FileProvider.getUriForFile throws
				// IllegalArgumentException for a file outside that provider's configured paths.
				rootConv = new File(rootConv + File.separator + audioFileName);

				// Grant access on the audio file to the apps able to play it
				Uri attachedMic = FileProvider.getUriForFile(currentAppContext, currentAppContext.getApplicationContext().getPackageName() + ".fileprovider", rootConv);

				Intent mediaIntent = new Intent();
				mediaIntent.setAction(Intent.ACTION_VIEW);
				mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				System.out.println("Open intent:" + attachedMic);
				mediaIntent.setDataAndType(attachedMic, "audio/*");
				mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}

		} else {
			mBuilder.setContentText(computeMsgName(aMessage));
		}

        // Call and reply buttons are added only above API 23.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

			// Add the call button
			String callLabel = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_call);
			Intent callIntent = new Intent(currentAppContext, NotificationBroadcastReceiver.class);

			callIntent.setAction(CALL_ACTION);
			// The extra carries NOTIFICATION_ID_INCALL (1), not the id this notification is posted
			// under.
			callIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
			callIntent.putExtra(KEY_CHAT_ID, aMessage.conversationID);
			callIntent.putExtra(KEY_CALL, aMessage.fromNumber);
			// The request code is the conversation hashCode, and FLAG_UPDATE_CURRENT refreshes
			// extras on repeat posts. The call and reply broadcasts share that code but differ in
			// action, so they remain separate PendingIntents.
			PendingIntent callPendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), aMessage.conversationID.hashCode(), callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call, callLabel, callPendingIntent).build());

               String replyLabel = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_reply);
			   // Text typed into the inline reply reaches the receiver in the RemoteInput results
			   // under KEY_REPLY. Allowing generated replies lets the system offer suggested
			   // answers.
			   RemoteInput remoteInput = new RemoteInput.Builder(KEY_REPLY).setLabel(replyLabel).build();

			// Add the reply button
			Intent replyIntent = new Intent(currentAppContext, NotificationBroadcastReceiver.class);
			replyIntent.setAction(REPLY_ACTION);
			replyIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
			// The reply intent names the conversation under KEY_CHANNEL_ID, while the call intent
			// uses KEY_CHAT_ID for the same value.
			replyIntent.putExtra(KEY_CHANNEL_ID, aMessage.conversationID);
			PendingIntent replyPendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), aMessage.conversationID.hashCode(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call, replyLabel, replyPendingIntent).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build());

		}
        
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr =	(NotificationManager) currentAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already shown replaces that notification, which is what keeps one
        // notification per conversation.
        mNotifyMgr.notify(idNotification, mBuilder.build());
            
        _listVM.add(idNotification);      
 
        
        // When no user is logged in, PhoneHelper's cached numbers are cleared once the
        // notification is out.
        if (RESTFulHelper.getInstance().isLogedIn() == false) {
			PhoneHelper.getInstance();
			PhoneHelper.cleanCachedNumbers();
		}
	
	}
	
	/**
	 * Posts or refreshes the notification for a message in a multi-party channel. The title is the
	 * conversation's name from ChatModelHelper when one is known, otherwise the message's own
	 * channelName. History is shown as MessagingStyle above API 23 and as an inbox below.
	 */
	public void statusNewChannelMessage(ChatMessage aMessage) {
		
		Context currentAppContext = LifeCycleHelper.getInstance().getAppContext();

		String channelName = "";

		String conversationID = aMessage.conversationID;


		AUIConversation aui = ChatModelHelper.getInstance().getAUIConversation(conversationID);

		System.out.println("statusNewChannelMessage " + aui);
		if (aui != null) {
			channelName = aui.getConversationName();
		} else {
			channelName = aMessage.channelName;
		}

		if (!mMapListChatMsgByID.containsKey(conversationID)) {
			mMapListChatMsgByID.put(conversationID, new ArrayList<ChatMessage>());
		}

		// contains relies on ChatMessage equality, so notifying the same message again refreshes
		// the view without growing the list.
		if (!mMapListChatMsgByID.get(aMessage.conversationID).contains(aMessage)) {
			mMapListChatMsgByID.get(aMessage.conversationID).add(aMessage);
		}

		// Open the conversation
		Intent notificationIntent = new Intent(currentAppContext, SplashActivity.class);
		notificationIntent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + conversationID, null));
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		System.out.println("contextcontext " + currentAppContext);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(currentAppContext, 0, notificationIntent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(currentAppContext)
				.setSmallIcon(getID("drawable", "new_app_logo_notif"))
				.setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.triplet_blue_green))
				.setAutoCancel(true);


		// Below API 26, sound and vibration apply to every channel message whatever its sender,
		// and the lights below do too; the chat and transcription paths restrict these to peer
		// messages.
		if (Build.VERSION.SDK_INT < 26) {

			// Check if we can play sound and vibrate
			if ((System.currentTimeMillis() - _lastPlayNotificationSound) > 5000) {
				_lastPlayNotificationSound = System.currentTimeMillis();

				if (PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true)) {
					String value = PreferenceHelper.getInstance().getStringPreference("APChattone", null);
					Uri uri = null;
					if (value == null) {
						uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					} else {
						uri = Uri.parse(value);
					}

					if (null != uri) {
						mBuilder.setSound(uri);
					}
				}
			}

			if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
				mBuilder.setVibrate(_vibratePatthern);
			}
		}

		mBuilder.setLights(0xff00ffff, 3000 , 3000);

		Map<String, Person> mapPerson = null;
		Integer id = Integer.valueOf(conversationID.hashCode());

		if (Build.VERSION.SDK_INT  > android.os.Build.VERSION_CODES.M) {

			ChatMessage msg  = mMapListChatMsgByID.get(aMessage.conversationID).get(mMapListChatMsgByID.get(aMessage.conversationID).size()-1);

			String smsName = "("+mMapListChatMsgByID.get(aMessage.conversationID).size() + ") " + computeMsgName(msg);

			IconCompat myIcon;
			try {
				// The user's own picture is loaded, circle-cropped and wrapped as an icon. Any
				// exception, such as an unreadable file, leaves the icon null instead of stopping
				// the notification.
				Uri pictureThumbUri = Uri.fromFile(UserHelper.getInstance().getMyLocalPic(LifeCycleHelper.getInstance().getAppContext()));
				if(pictureThumbUri !=null){
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), pictureThumbUri);
					myIcon = IconCompat.createWithBitmap(getCircleBitmap(bitmap));
				}
				else {
					myIcon = null;
				}
			} catch (Exception e){
				e.printStackTrace();
				myIcon = null;
			}

			// provide the icon to constructor
			Person currentPerson = new Person.Builder()
					.setName("Me")
					.setIcon(myIcon)
					.build();

			// MessagingStyle takes the user as its own Person, and messages added with a null
			// sender are shown as the user's.
			NotificationCompat.MessagingStyle mMessagingStyle =
					new NotificationCompat.MessagingStyle(currentPerson);

			// Builds one Person per distinct peer number, each with its own picture, so group
			// messages are attributed to the right sender and each picture is loaded once per
			// post.
			mapPerson = new HashMap<String, Person>();

			for (ChatMessage cm: mMapListChatMsgByID.get(aMessage.conversationID)) {
				if (cm.isFromPeer) {
					if (!mapPerson.containsKey(cm.fromNumber)) {

						IconCompat icon;
						try {
							Uri pictureThumbUri = UserHelper.getInstance().getPictureUri(cm.fromNumber, LifeCycleHelper.getInstance().getAppContext());
							if(pictureThumbUri !=null){
								Bitmap bitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), pictureThumbUri);
								icon = IconCompat.createWithBitmap(getCircleBitmap(bitmap));
							} else {
								icon = null;
							}
						} catch (Exception e){
							e.printStackTrace();
							icon = null;
						}

						Person mPerson = new Person.Builder()
								.setName(computeMsgName(cm))
								.setIcon(icon)
								.build();
						mapPerson.put(cm.fromNumber, mPerson);
					}
				}
			}

			// Only the last 6 messages are shown
			int count = mMapListChatMsgByID.get(aMessage.conversationID).size();
			// Window of the newest six: with count 9 the loop runs t = 3..8, and with 6 or fewer
			// the else branch shows all of them. Messages with neither text nor attachment are
			// skipped.
			if (count > 6) {
				for (int t = count - 6; t < count; t++) {
					ChatMessage cmsg = mMapListChatMsgByID.get(aMessage.conversationID).get(t);

					if (cmsg.message != null) {

						if (cmsg.isFromPeer) {
							// Peer messages keep their own timestamps; the user's messages are
							// stamped with the current time.
							mMessagingStyle.addMessage(cmsg.message, cmsg.getTimestampMSec(), mapPerson.get(cmsg.fromNumber));
						} else {
							mMessagingStyle.addMessage(cmsg.message, System.currentTimeMillis(), (Person) null); // Pass in null for user.
						}
					} else if (cmsg.attachedFilename != null) {

						// The extension is the text after the last dot, upper-cased. With no dot,
						// lastIndexOf gives -1, so the whole name is used: "photo.jpg" gives
						// "JPG", while "voice" gives "VOICE".
						String extension = cmsg.attachedFilename.substring(cmsg.attachedFilename.lastIndexOf('.') + 1).toUpperCase();

						boolean isImage = (extension.equals("PNG") || extension.equals("JPEG") || extension.equals("JPG")
								|| extension.equals("BMP"));

						boolean isAudio = (extension.equals("WAV") || extension.equals("MP3") || extension.equals("OGG"));

						if (cmsg.isFromPeer) {
							if (isImage) {
								// Images show a localized placeholder line; any other attachment
								// shows its file name.
								mMessagingStyle.addMessage(this.getString("image_received"), System.currentTimeMillis(), mapPerson.get(cmsg.fromNumber));
							} else {

								mMessagingStyle.addMessage(cmsg.attachedFilename, System.currentTimeMillis(), mapPerson.get(cmsg.fromNumber));
							}
						} else {
							if (isImage) {
								mMessagingStyle.addMessage(this.getString("image_sent"), System.currentTimeMillis(), (Person) null); // Pass in null for user.
							} else {
								mMessagingStyle.addMessage(cmsg.attachedFilename, System.currentTimeMillis(), (Person) null); // Pass in null for user.
							}
						}
					}
				}
			} else {

				for (int t = 0; t < count && t < 6; t++) {
					ChatMessage cmsg = mMapListChatMsgByID.get(aMessage.conversationID).get(t);

					if (cmsg.message != null) {

						if (cmsg.isFromPeer) {
							mMessagingStyle.addMessage(cmsg.message, cmsg.getTimestampMSec(), mapPerson.get(cmsg.fromNumber));
						} else {
							mMessagingStyle.addMessage(cmsg.message, System.currentTimeMillis(), (Person) null); // Pass in null for user.
						}
					} else if (cmsg.attachedFilename != null) {

						String extension = cmsg.attachedFilename.substring(cmsg.attachedFilename.lastIndexOf('.') + 1).toUpperCase();

						boolean isImage = (extension.equals("PNG") || extension.equals("JPEG") || extension.equals("JPG")
								|| extension.equals("BMP"));

						boolean isAudio = (extension.equals("WAV") || extension.equals("MP3") || extension.equals("OGG"));

						if (cmsg.isFromPeer) {
							if (isImage) {
								mMessagingStyle.addMessage(this.getString("image_received"), System.currentTimeMillis(), mapPerson.get(cmsg.fromNumber));
							} else {

								mMessagingStyle.addMessage(cmsg.attachedFilename, System.currentTimeMillis(), mapPerson.get(cmsg.fromNumber));
							}
						} else {
							if (isImage) {
								mMessagingStyle.addMessage(this.getString("image_sent"), System.currentTimeMillis(), (Person) null); // Pass in null for user.
							} else {
								mMessagingStyle.addMessage(cmsg.attachedFilename, System.currentTimeMillis(), (Person) null); // Pass in null for user.
							}
						}
					}
				}
			}

			// Marking it as a group conversation makes the conversation title show alongside each
			// sender's name.
			mMessagingStyle.setConversationTitle(channelName);
			mMessagingStyle.setGroupConversation(true);
			mBuilder.setStyle(mMessagingStyle);

			mBuilder.setNumber(mMapListChatMsgByID.get(aMessage.conversationID).size());

			if (Build.VERSION.SDK_INT >= 26) {
				mBuilder.setChannelId(ID_CHANNEL_MESSAGES);
			}

			mBuilder.setContentIntent(resultPendingIntent);
			mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
			// Registers the sender on the notification as a person given by a "tel:+" URI.
			mBuilder.addPerson("tel:+" + aMessage.fromNumber);

			String replyLabel = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_reply);
			RemoteInput remoteInput = new RemoteInput.Builder(KEY_REPLY).setLabel(replyLabel).build();

			// Add the reply button
			Intent replyIntent = new Intent(currentAppContext, NotificationBroadcastReceiver.class);
			replyIntent.setAction(REPLY_ACTION);
			replyIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
			replyIntent.putExtra(KEY_CHANNEL_ID, aMessage.conversationID);

			PendingIntent replyPendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), aMessage.conversationID.hashCode(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call, replyLabel, replyPendingIntent).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build());

		} else {

			// Below API 24 the history is an inbox built from the first six stored messages, each
			// line being "name : text".
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			for (int t=0; t < mMapListChatMsgByID.get(conversationID).size() && t<6; t++) {
				ChatMessage msg  = mMapListChatMsgByID.get(conversationID).get(t);

				inboxStyle.addLine(computeMsgName(msg) + " : " +  msg.message);
			}

			String smsName = "("+mMapListChatMsgByID.get(conversationID).size() + ") " + channelName;
			inboxStyle.setBigContentTitle(smsName);

			// The newest message supplies the collapsed content text.
			ChatMessage msg  = mMapListChatMsgByID.get(conversationID).get(mMapListChatMsgByID.get(conversationID).size()-1);

			try
			{
				BitmapDrawable drawable = new BitmapDrawable();
				Uri pictureThumbUri = UserHelper.getInstance().getPictureUri(msg.fromNumber, LifeCycleHelper.getInstance().getAppContext());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			mBuilder.setContentText(computeMsgName(msg) + " : " + msg.message);
			mBuilder.setStyle(inboxStyle);
			mBuilder.setContentTitle(smsName);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				mBuilder.setChannelId(ID_CHANNEL_MESSAGES);
			}
			mBuilder.setNumber(mMapListChatMsgByID.get(conversationID).size());

			String notifText = aMessage.message;

			// Check for audio
			boolean isAudio = (aMessage.audioFilename != null);

			if (notifText != null) {

				// Remove extra blank chars
				notifText = notifText.trim();

				mBuilder.setContentIntent(resultPendingIntent);

				String audioFileName = aMessage.audioFilename;

				// The containment check keeps a name that points outside the conversation folder
				// from reaching the file lookup.
				if (audioFileName != null && isAudio && isInsideFolder(new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation"), audioFileName)) {

					File rootConv = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation");
					rootConv = new File(rootConv + File.separator + audioFileName);

					// Grant access on the audio file to the apps able to play it
					Uri attachedMic = FileProvider.getUriForFile(currentAppContext, currentAppContext.getApplicationContext().getPackageName() + ".fileprovider", rootConv);

					Intent mediaIntent = new Intent();
					mediaIntent.setAction(Intent.ACTION_VIEW);
					mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					System.out.println("Open intent:" + attachedMic);
					mediaIntent.setDataAndType(attachedMic, "audio/*");

					// Each activity able to view the audio is granted read and write access to the
					// content URI, so whichever player handles it can open the file.
					List<ResolveInfo> resInfoList = currentAppContext.getPackageManager().queryIntentActivities(mediaIntent, PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo rinfo : resInfoList) {
						currentAppContext.grantUriPermission(rinfo.activityInfo.packageName, attachedMic, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}

					PendingIntent audioPendingIntent = PendingIntent.getActivity(currentAppContext, 0, mediaIntent, 0);
				}
			}

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

				String replyLabel = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_reply);
				RemoteInput remoteInput = new RemoteInput.Builder(KEY_REPLY).setLabel(replyLabel).build();

				// Add the reply button
				Intent replyIntent = new Intent(currentAppContext, NotificationBroadcastReceiver.class);
				replyIntent.setAction(REPLY_ACTION);
				replyIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
				replyIntent.putExtra(KEY_CHANNEL_ID, conversationID);

				PendingIntent replyPendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), conversationID.hashCode(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call, replyLabel, replyPendingIntent).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build());

			}
        }

		// Posted under the conversation hashCode, replacing any earlier notification for that
		// conversation.
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotifyMgr = (NotificationManager) currentAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(id, mBuilder.build());

		_listVM.add(id);

		if (RESTFulHelper.getInstance().isLogedIn() == false) {
			PhoneHelper.getInstance();
			PhoneHelper.cleanCachedNumbers();
		}
	}
	
	/**
	 * Posts a single invitation line for a channel the user joined. It uses the same id as that
	 * conversation's message notifications, so it replaces them, and it neither reads nor changes
	 * the stored message history.
	 */
	public void statusJoinChannel(String channelName, String conversationID) {
		
        System.out.println("statusJoinChannel");
        
        Context currentAppContext = LifeCycleHelper.getInstance().getAppContext();
        
        // Open the conversation
        Intent notificationIntent = new Intent(currentAppContext,SplashActivity.class);
        notificationIntent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + conversationID, null));
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        PendingIntent resultPendingIntent = PendingIntent.getActivity(currentAppContext, 0, notificationIntent, 0);
           	
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(currentAppContext)
            .setSmallIcon(getID("drawable", "new_app_logo_notif"))
			.setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.triplet_blue_green))
            .setAutoCancel(true);


			if (Build.VERSION.SDK_INT < 26) {

				// Check if we can play sound and vibrate
				if ((System.currentTimeMillis() - _lastPlayNotificationSound) > 5000) {
					_lastPlayNotificationSound = System.currentTimeMillis();

					if (PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true)) {
						String value = PreferenceHelper.getInstance().getStringPreference("APChattone", null);
						Uri uri = null;
						if (value == null) {
							uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						} else {
							uri = Uri.parse(value);
						}

						if (null != uri) {
							mBuilder.setSound(uri);
						}
					}
				}

				if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
					mBuilder.setVibrate(_vibratePatthern);
				}
			}

            mBuilder.setLights(0xff00ffff, 3000 , 3000);
            
            // Same hashCode id as statusNewChannelMessage.
            Integer id = conversationID.hashCode();

			if (Build.VERSION.SDK_INT  > android.os.Build.VERSION_CODES.M) {
				String you = "Me";

                IconCompat myIcon;
                try {
                    Uri pictureThumbUri = Uri.fromFile(UserHelper.getInstance().getMyLocalPic(LifeCycleHelper.getInstance().getAppContext()));
                    if (pictureThumbUri != null) {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), pictureThumbUri);
                        // The own picture is used uncropped here, while the other message paths
                        // pass it through getCircleBitmap.
                        myIcon = IconCompat.createWithBitmap(bitmap);
                    } else {
                        myIcon = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    myIcon = null;
                }

				// provide the icon to constructor
				Person currentPerson = new Person.Builder()
						.setName(you)
						.setIcon(myIcon)
						.build();

				NotificationCompat.MessagingStyle mMessagingStyle =
                        new NotificationCompat.MessagingStyle(currentPerson);

				// The line is the localized invite text, a space, then the channel name.
				mMessagingStyle.addMessage(LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.invite_channel) + " " + channelName, System.currentTimeMillis(), (Person) null); // Pass in null for user.

				mMessagingStyle.setConversationTitle(channelName);
				mMessagingStyle.setGroupConversation(true);
				mBuilder.setStyle(mMessagingStyle);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					mBuilder.setChannelId(ID_CHANNEL_MESSAGES);
				}

				mBuilder.setContentIntent(resultPendingIntent);
				mBuilder.setCategory(Notification.CATEGORY_MESSAGE);

                String replyLabel = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_reply);
                RemoteInput remoteInput = new RemoteInput.Builder(KEY_REPLY).setLabel(replyLabel).build();

				// Add the reply button
				Intent replyIntent = new Intent(currentAppContext, NotificationBroadcastReceiver.class);
				replyIntent.setAction(REPLY_ACTION);
				replyIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
				replyIntent.putExtra(KEY_CHANNEL_ID, conversationID);

                PendingIntent replyPendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), conversationID.hashCode(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call, replyLabel, replyPendingIntent).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build();
                mBuilder.addAction(action);

			} else {

				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				inboxStyle.setBigContentTitle(channelName);

				inboxStyle.addLine(LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.invite_channel) + " " + channelName);

				mBuilder.setStyle(inboxStyle);
                mBuilder.setContentTitle(channelName);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					mBuilder.setChannelId(ID_CHANNEL_MESSAGES);
				}

				// The count is fixed at 1 because only the invitation is shown.
				mBuilder.setNumber(1);

				mBuilder.setContentIntent(resultPendingIntent);
            }

            NotificationManager mNotifyMgr =	(NotificationManager) currentAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(id, mBuilder.build());
                
            _listVM.add(id);      
	}
	
	/**
	 * Posts a notice that a channel was removed. Tapping it opens the app's start screen with no
	 * conversation attached, and an inbox layout is used on every API level.
	 */
	public void statusRemovedChannel(String channelName, String conversationID) {
		
        System.out.println("statusRemovedChannel");
        
        Context currentAppContext = LifeCycleHelper.getInstance().getAppContext();
        
        // Open the app
        Intent notificationIntent = new Intent(currentAppContext,SplashActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // Replaced below by a TaskStackBuilder PendingIntent before posting.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(currentAppContext, 0, notificationIntent, 0);
           	
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(currentAppContext)
            .setSmallIcon(getID("drawable", "new_app_logo_notif"))
			.setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.triplet_blue_green))
            .setAutoCancel(true);


			if (Build.VERSION.SDK_INT < 26) {

				// Check if we can play sound and vibrate
				if ((System.currentTimeMillis() - _lastPlayNotificationSound) > 5000) {
					_lastPlayNotificationSound = System.currentTimeMillis();

					if (PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true)) {
						String value = PreferenceHelper.getInstance().getStringPreference("APChattone", null);
						Uri uri = null;
						if (value == null) {
							uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						} else {
							uri = Uri.parse(value);
						}

						if (null != uri) {
							mBuilder.setSound(uri);
						}
					}
				}

				if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
					mBuilder.setVibrate(_vibratePatthern);
				}
			}

            mBuilder.setLights(0xff00ffff, 3000 , 3000);
            
            Integer id = conversationID.hashCode();

                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(channelName);

                inboxStyle.addLine(LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.removed_channel) + " " + channelName);

                mBuilder.setStyle(inboxStyle);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					mBuilder.setChannelId(ID_CHANNEL_MESSAGES);
				}
                mBuilder.setContentTitle(channelName);
                mBuilder.setNumber(1);
            
            // The stack places SplashActivity's declared parents beneath it. Request code 0 with
            // an intent carrying no data means every removed-channel notification shares and
            // updates one PendingIntent.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(currentAppContext);
            stackBuilder.addParentStack(SplashActivity.class);
            stackBuilder.addNextIntent(notificationIntent);
            
            resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotifyMgr = (NotificationManager) currentAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(id, mBuilder.build());
                
            _listVM.add(id);   
	}
	
	
	
	/**
	* Create a Notification Channel
	*
	* @param id The channel Id
	* @param name The channel name
	*
	*/
	public void createNotificationChannel(String id, String name) {
		// Create the NotificationChannel.
		int importance = (id.equals(ID_CHANNEL_ONGOING_CALLS)?NotificationManager.IMPORTANCE_LOW:NotificationManager.IMPORTANCE_HIGH);
		// Ongoing calls get low importance, which makes no sound; every other id gets high
		// importance. Android keeps an existing channel's sound and vibration when the same id is
		// created again, so these settings only take hold on a channel's first creation.
		NotificationChannel mChannel = new NotificationChannel(id, name, importance);
	
		mChannel.enableLights(true);
		mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		mChannel.setLightColor(0xff00ffff);
	
		// Incoming-call channels, recognized by their id prefix, ring with the app's provider
		// sound and do not vibrate. All other channels vibrate with 0 ms delay, 200 ms on and 500
		// ms off, and use the default notification sound.
		if (!id.startsWith(ID_CHANNEL_INCOMING_CALLS_NEW)) {
			// Enable vibrate
			mChannel.enableVibration(true);
			mChannel.setVibrationPattern(new long[] { 0, 200, 500});

			// Use the default sound 
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (uri != null) {
				AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build();
				mChannel.setSound(uri, attributes);
			}
		} else {

			// The ringing sound is served by the app's own content provider, whose authority is
			// the package name plus ".call_sound_provider"; checkIncomingCallChannel compares
			// against this same URI.
			Uri ringingSound = Uri.parse("content://" + LifeCycleHelper.getInstance().getAppContext().getPackageName() +".call_sound_provider/start_ringing");

			// Disable vibrate for incoming calls
			mChannel.enableVibration(false);
			mChannel.setVibrationPattern(null);

			// Use our sound
			if (ringingSound != null) {
				// Ringtone usage and the legacy ring stream make the sound follow ringer volume
				// rather than notification volume.
				AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setLegacyStreamType(AudioManager.STREAM_RING).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
				mChannel.setSound(ringingSound, attributes);
			}


		}

		NotificationManager mNotificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

		try {
			// Failures are printed and swallowed, so callers cannot tell whether the channel now
			// exists.
			mNotificationManager.createNotificationChannel(mChannel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes sure the incoming-call channel for the stored index exists with the expected settings,
	 * deleting and replacing it otherwise. Worked case: index "0", channel _NEW_0 exists but its
	 * importance was lowered. It is deleted, _NEW_1 is created and "1" is stored, and the next
	 * constructor keeps _NEW_1.
	 */
	private void checkIncomingCallChannel() {

		int _icIndex = Integer.parseInt(PreferenceHelper.getInstance().getStringPreference("INCOMINGCALL_INDEX", "0"));

		NotificationManager nmgr = (NotificationManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

		// getNotificationChannel returns null for an id that was deleted or never created, which
		// leads straight to creation.
		NotificationChannel mChannel = nmgr.getNotificationChannel(ID_CHANNEL_INCOMING_CALLS_NEW + "" + _icIndex);
		if (mChannel == null) {
			// Ok let's create it
			createNotificationChannel(ID_CHANNEL_INCOMING_CALLS_NEW + "" + _icIndex, getString("notif_channel_incoming_calls_name"));
		} else {
			// Check default configuration, if not OK, delete and recreate

			Uri ringingSound = Uri.parse("content://" + LifeCycleHelper.getInstance().getAppContext().getPackageName() +".call_sound_provider/start_ringing");
			// Any of four drifts triggers replacement: importance below high, a sound other than
			// the provider URI (a null sound also fails equals), a vibration pattern being set, or
			// vibration being enabled.
			if (mChannel.getImportance() < NotificationManager.IMPORTANCE_HIGH	// Channel is not high level
				|| !ringingSound.equals((mChannel.getSound()))				// Channel does not use our custom sound
				|| (mChannel.getVibrationPattern() != null)					// Vibration must be disabled
				|| mChannel.shouldVibrate()) {
				// Delete this channel
				nmgr.deleteNotificationChannel(ID_CHANNEL_INCOMING_CALLS_NEW + "" + _icIndex);

				// and create a new one !
				_icIndex++;
				// A fresh id is needed because Android restores a deleted channel's previous
				// settings when the same id is created again. The index is saved only after
				// creation, and it advances even when creation failed and the error was swallowed.
				createNotificationChannel(ID_CHANNEL_INCOMING_CALLS_NEW + "" + _icIndex, getString("notif_channel_incoming_calls_name"));

				PreferenceHelper.getInstance().setPref("INCOMINGCALL_INDEX", "" + _icIndex);
			}
		}
	}

	/**
	 * Creates a channel with the given importance once per instance: the id is remembered in
	 * mMapListNotifChannelsByID, so later calls with that id do nothing. A first call asking for
	 * low importance keeps the channel low when a later call asks for high.
	 */
	public void createNotificationChannel(String id, String name, int level) {
		
		if (!mMapListNotifChannelsByID.containsKey(id)) {
			
			NotificationChannel channel = new NotificationChannel(id, name, level);
	
			// Configure the notification channel.
			channel.enableLights(true);
			channel.setLightColor(0xff00ffff);
			channel.setImportance(level);
	        
			NotificationManager mNotificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.createNotificationChannel(channel);
			
			mMapListNotifChannelsByID.put(id, channel);
		}		        
	}
	
	/**
	 * Posts or refreshes a one-to-one chat notification. Above API 23 it uses MessagingStyle with
	 * a single peer Person and always adds call and reply buttons; below, it uses an inbox with
	 * the peer's circular picture as large icon.
	 */
	public void statusNewChatMessage(ChatMessage aMessage) {
		
		System.out.println("statusNewChatMessage");
		
		Context currentAppContext = LifeCycleHelper.getInstance().getAppContext();
		
		if (!mMapListChatMsgByID.containsKey(aMessage.conversationID)) {
			mMapListChatMsgByID.put(aMessage.conversationID, new ArrayList<ChatMessage>());
		}

		if (!mMapListChatMsgByID.get(aMessage.conversationID).contains(aMessage)) {
			mMapListChatMsgByID.get(aMessage.conversationID).add(aMessage);
		}

		String peerNumber = aMessage.fromNumber;
		Integer id = aMessage.conversationID.hashCode();

		// Open the conversation
		Intent notificationIntent = new Intent(currentAppContext,SplashActivity.class);
		notificationIntent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + aMessage.conversationID, null));
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(currentAppContext, 0, notificationIntent, 0);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(currentAppContext)
				.setSmallIcon(getID("drawable", "new_app_logo_notif"))
				.setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.drawer_first_bg))
				.setAutoCancel(true);

			if (aMessage.isFromPeer) {

				if (Build.VERSION.SDK_INT < 26) {

					// Check if we can play sound and vibrate
					if ((System.currentTimeMillis() - _lastPlayNotificationSound) > 5000) {
						_lastPlayNotificationSound = System.currentTimeMillis();

						if (PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true)) {
							String value = PreferenceHelper.getInstance().getStringPreference("APChattone", null);
							Uri uri = null;
							if (value == null) {
								uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							} else {
								uri = Uri.parse(value);
							}

							if (null != uri) {
								mBuilder.setSound(uri);
							}
						}
					}

					if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
						mBuilder.setVibrate(_vibratePatthern);
					}
				}

				// Only peer messages get lights here; the user's own messages post without lights
				// or sound.
				mBuilder.setLights(0xffff0000, 3000, 3000);
			}

			if (Build.VERSION.SDK_INT  > android.os.Build.VERSION_CODES.M) {

				// The newest stored message feeds the title's count and name.
				ChatMessage msg  = mMapListChatMsgByID.get(aMessage.conversationID).get(mMapListChatMsgByID.get(aMessage.conversationID).size()-1);

				String smsName = "("+mMapListChatMsgByID.get(aMessage.conversationID).size() + ") " + computeMsgName(msg);

				IconCompat myIcon;
				try {
					Uri pictureThumbUri = Uri.fromFile(UserHelper.getInstance().getMyLocalPic(LifeCycleHelper.getInstance().getAppContext()));
					if(pictureThumbUri !=null){
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), pictureThumbUri);
						myIcon = IconCompat.createWithBitmap(getCircleBitmap(bitmap));
					}
					else {
						myIcon = null;
					}
				} catch (Exception e){
					e.printStackTrace();
					myIcon = null;
				}

				// Scans the whole history and keeps the last peer message. With no peer message,
				// the newest message stands in.
				ChatMessage peerMsg = msg;
				for (ChatMessage cm : mMapListChatMsgByID.get(aMessage.conversationID)) {
					if (cm.isFromPeer) {
						peerMsg = cm;
					}
				}

				IconCompat icon;

				try {
					// Picture and name come from the newest peer message, or the newest message
					// when there is none. All peer messages below share this one Person.
					Uri pictureThumbUri = UserHelper.getInstance().getPictureUri(peerMsg.fromNumber, LifeCycleHelper.getInstance().getAppContext());
					if(pictureThumbUri !=null){
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), pictureThumbUri);
						icon = IconCompat.createWithBitmap(getCircleBitmap(bitmap));
					} else {
						icon = null;
					}
				} catch (Exception e){
					e.printStackTrace();
					icon = null;
				}

				// provide the icon to constructor
				Person currentPerson = new Person.Builder()
					.setName("Me")
					.setIcon(myIcon)
					.build();

				NotificationCompat.MessagingStyle mMessagingStyle =
					new NotificationCompat.MessagingStyle(currentPerson);

				Person mPerson = new Person.Builder()
				.setName(computeMsgName(peerMsg))
				.setIcon(icon)
				.build();

				// Only the last 6 messages are shown
				int count = mMapListChatMsgByID.get(aMessage.conversationID).size();
				// Same six-newest window as the channel path, but every message here is stamped
				// with the current time, so the shown times reflect this post, not when each
				// message was sent.
				if (count > 6) {
					for (int t = count - 6; t < count; t++) {
						msg = mMapListChatMsgByID.get(aMessage.conversationID).get(t);

						if (msg.message != null) {

							if (msg.isFromPeer) {
								mMessagingStyle.addMessage(msg.message, System.currentTimeMillis(), mPerson);
							} else {
								mMessagingStyle.addMessage(msg.message, System.currentTimeMillis(), (Person) null); // Pass in null for user.
							}
						} else if (msg.attachedFilename != null) {

							String extension = msg.attachedFilename.substring(msg.attachedFilename.lastIndexOf('.') + 1).toUpperCase();

							boolean isImage = (extension.equals("PNG") || extension.equals("JPEG") || extension.equals("JPG")
								|| extension.equals("BMP"));

							boolean isAudio = (extension.equals("WAV") || extension.equals("MP3") || extension.equals("OGG"));

							if (msg.isFromPeer) {
								if (isImage) {
									mMessagingStyle.addMessage(this.getString("image_received"), System.currentTimeMillis(), mPerson);
								} else {

									mMessagingStyle.addMessage(msg.attachedFilename, System.currentTimeMillis(), mPerson);
								}
							} else {
								if (isImage) {
									mMessagingStyle.addMessage(this.getString("image_sent"), System.currentTimeMillis(), (Person) null); // Pass in null for user.
								} else {
									mMessagingStyle.addMessage(msg.attachedFilename, System.currentTimeMillis(), (Person) null); // Pass in null for user.
								}
							}
						}
					}
				} else {

					for (int t = 0; t < count && t < 6; t++) {
						msg = mMapListChatMsgByID.get(aMessage.conversationID).get(t);

						if (msg.message != null) {

							if (msg.isFromPeer) {
								mMessagingStyle.addMessage(msg.message, System.currentTimeMillis(), mPerson);
							} else {
								mMessagingStyle.addMessage(msg.message, System.currentTimeMillis(), (Person) null); // Pass in null for user.
							}
						} else if (msg.attachedFilename != null) {

							String extension = msg.attachedFilename.substring(msg.attachedFilename.lastIndexOf('.') + 1).toUpperCase();

							boolean isImage = (extension.equals("PNG") || extension.equals("JPEG") || extension.equals("JPG")
								|| extension.equals("BMP"));

							boolean isAudio = (extension.equals("WAV") || extension.equals("MP3") || extension.equals("OGG"));

							if (msg.isFromPeer) {
								if (isImage) {
									mMessagingStyle.addMessage(this.getString("image_received"), System.currentTimeMillis(), mPerson);
								} else {

									mMessagingStyle.addMessage(msg.attachedFilename, System.currentTimeMillis(), mPerson);
								}
							} else {
								if (isImage) {
									mMessagingStyle.addMessage(this.getString("image_sent"), System.currentTimeMillis(), (Person) null); // Pass in null for user.
								} else {
									mMessagingStyle.addMessage(msg.attachedFilename, System.currentTimeMillis(), (Person) null); // Pass in null for user.
								}
							}
						}
					}
				}
					mBuilder.setStyle(mMessagingStyle);

				mBuilder.setContentTitle(smsName);

				mBuilder.setNumber(mMapListChatMsgByID.get(aMessage.conversationID).size());

				if (Build.VERSION.SDK_INT >= 26) {
					mBuilder.setChannelId(ID_CHANNEL_MESSAGES);
				}

				mBuilder.setContentIntent(resultPendingIntent);
				mBuilder.setCategory(Notification.CATEGORY_MESSAGE);

				// The tel URI person is built from aMessage's number, the message that triggered
				// this post.
				mBuilder.addPerson("tel:+" + aMessage.fromNumber);
				// Without text, as with an attachment-only message, the collapsed text falls back
				// to the sender name.
				if (aMessage.message == null) {
					mBuilder.setContentText(computeMsgName(aMessage));
				}

					// Add the call button
					String callLabel = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_call);
					// The call button sends aMessage.fromNumber to the receiver under KEY_CALL.
					Intent callIntent = new Intent(currentAppContext, NotificationBroadcastReceiver.class);

					callIntent.setAction(CALL_ACTION);
					callIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
					callIntent.putExtra(KEY_CHAT_ID, aMessage.conversationID);
					callIntent.putExtra(KEY_CALL, aMessage.fromNumber);
					PendingIntent callPendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), aMessage.conversationID.hashCode(), callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call, callLabel, callPendingIntent).build());

					String replyLabel = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_reply);
					RemoteInput remoteInput = new RemoteInput.Builder(KEY_REPLY).setLabel(replyLabel).build();

					// Add the reply button
					Intent replyIntent = new Intent(currentAppContext, NotificationBroadcastReceiver.class);
					replyIntent.setAction(REPLY_ACTION);
					replyIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
					replyIntent.putExtra(KEY_CHANNEL_ID, aMessage.conversationID);

					PendingIntent replyPendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), aMessage.conversationID.hashCode(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call, replyLabel, replyPendingIntent).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build());

			} else {
				Integer idNotification = Integer.valueOf(aMessage.conversationID.hashCode());
				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				// Below API 24 the lines come from the first six stored messages, and a null text
				// becomes an empty line.
				for (int t = 0; t < mMapListChatMsgByID.get(aMessage.conversationID).size() && t < 6; t++) {
					ChatMessage msg = mMapListChatMsgByID.get(aMessage.conversationID).get(t);
					if (msg.message != null) {
						inboxStyle.addLine(msg.message);
					} else {
						inboxStyle.addLine("");
					}
				}

				ChatMessage msg = mMapListChatMsgByID.get(aMessage.conversationID).get(mMapListChatMsgByID.get(aMessage.conversationID).size() - 1);

				try {
					Uri pictureThumbUri = UserHelper.getInstance().getPictureUri(msg.fromNumber, LifeCycleHelper.getInstance().getAppContext());
					if (pictureThumbUri != null) {
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), pictureThumbUri);
						// The peer's picture, circle-cropped, becomes the large icon. A missing
						// picture leaves it unset, and any exception is printed and ignored.
						mBuilder.setLargeIcon(getCircleBitmap(bitmap));

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				String smsName = "(" + mMapListChatMsgByID.get(aMessage.conversationID).size() + ") " + computeMsgName(msg);

				inboxStyle.setBigContentTitle(smsName);

				// A sender number containing "&" marks a multi-party chat, so the text is prefixed
				// with the resolved names; one-to-one chats show just the text. msg.fromNumber
				// must not be null here.
				if (msg.fromNumber.contains("&")) {
					mBuilder.setContentText(computeMsgName(msg) + " : " + msg.message);
				} else {
					mBuilder.setContentText(msg.message);
				}

				mBuilder.setStyle(inboxStyle);
				mBuilder.setContentTitle(smsName);
				mBuilder.setNumber(mMapListChatMsgByID.get(aMessage.conversationID).size());

				if (Build.VERSION.SDK_INT >= 26) {
					mBuilder.setChannelId(ID_CHANNEL_MESSAGES);
				}

				String notifText = aMessage.message;

				if (notifText == null) {
					mBuilder.setContentText(computeMsgName(aMessage));
				}
            }
            
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotifyMgr =	(NotificationManager) currentAppContext.getSystemService(Context.NOTIFICATION_SERVICE);	
            mNotifyMgr.notify(id, mBuilder.build());
                
            _listVM.add(id);            
        
        if (RESTFulHelper.getInstance().isLogedIn() == false) {
			PhoneHelper.getInstance();
			PhoneHelper.cleanCachedNumbers();
		}
	}

	/**
	 * Rebuilds a channel notification after the user replied from it, using the caller's context.
	 * Only text messages appear in the six-message window, and no action buttons are added to the
	 * refreshed notification.
	 */
	public void statusRepliedToChannelMessage(ChatMessage messageBeingRepliedTo, Context context) {

		System.out.println("statusRepliedToChannelMessage");

		if (!mMapListChatMsgByID.containsKey(messageBeingRepliedTo.conversationID)) {
			mMapListChatMsgByID.put(messageBeingRepliedTo.conversationID, new ArrayList<ChatMessage>());
		}

		if (!mMapListChatMsgByID.get(messageBeingRepliedTo.conversationID).contains(messageBeingRepliedTo)) {
			mMapListChatMsgByID.get(messageBeingRepliedTo.conversationID).add(messageBeingRepliedTo);
		}

		String channelName = "";

		AUIConversation aui = ChatModelHelper.getInstance().getAUIConversation(messageBeingRepliedTo.conversationID);

		System.out.println("statusNewChannelMessage " + aui);
		if (aui != null) {
			channelName = aui.getConversationName();
		} else {
			channelName = messageBeingRepliedTo.channelName;
		}

		// Same hashCode id as statusNewChannelMessage, so this replaces the notification the reply
		// came from.
		Integer idNotification = messageBeingRepliedTo.conversationID.hashCode();

        Intent notificationIntent = new Intent(context, SplashActivity.class);
        notificationIntent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + messageBeingRepliedTo.conversationID, null));
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       
        
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
        .setSmallIcon(getID("drawable", "new_app_logo_notif"))
        .setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.drawer_first_bg))
        .setAutoCancel(true);

		IconCompat myIcon;
		try {
			Uri pictureThumbUri = Uri.fromFile(UserHelper.getInstance().getMyLocalPic(LifeCycleHelper.getInstance().getAppContext()));
			if (pictureThumbUri != null) {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), pictureThumbUri);
				myIcon = IconCompat.createWithBitmap(getCircleBitmap(bitmap));
			} else {
				myIcon = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			myIcon = null;
		}

		Map<String, Person> mapPerson = new HashMap<String, Person>();
		// Builds one Person per peer number, as the channel path does. A picture failure only
		// loses that icon; the Person is still created.
		for (ChatMessage cm: mMapListChatMsgByID.get(messageBeingRepliedTo.conversationID)) {
			if (cm.isFromPeer) {
				if (!mapPerson.containsKey(cm.fromNumber)) {

					IconCompat icon = null;
					Person mPerson = null;

					try {
						Uri pictureThumbUri = UserHelper.getInstance().getPictureUri(cm.fromNumber, LifeCycleHelper.getInstance().getAppContext());
						if(pictureThumbUri !=null){
							Bitmap bitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), pictureThumbUri);
							icon = IconCompat.createWithBitmap(getCircleBitmap(bitmap));
						}
					} catch (Exception e){
						e.printStackTrace();
					}

					mPerson = new Person.Builder()
					.setName(computeMsgName(cm))
					.setIcon(icon)
					.build();

					mapPerson.put(cm.fromNumber, mPerson);
				}
			}
		}

        Person currentPerson = new Person.Builder()
				.setName("Me")
				.setIcon(myIcon)
				.build();

		NotificationCompat.MessagingStyle mMessagingStyle =
		new NotificationCompat.MessagingStyle(currentPerson);

		ChatMessage msg = null;
		// Only the last 6 messages are shown
		int count = mMapListChatMsgByID.get(messageBeingRepliedTo.conversationID).size();
		if (count > 6) {
			for (int t = count - 6; t < count; t++) {
				msg = mMapListChatMsgByID.get(messageBeingRepliedTo.conversationID).get(t);

				if (msg.message != null) {

					if (msg.isFromPeer) {
						mMessagingStyle.addMessage(msg.message, msg.getTimestampMSec(), mapPerson.get(msg.fromNumber));
					} else {
						mMessagingStyle.addMessage(msg.message, System.currentTimeMillis(), (Person) null); // Pass in null for user.
					}
				}
			}
		} else {
			for (int t = 0; t < count && t < 6; t++) {
				msg = mMapListChatMsgByID.get(messageBeingRepliedTo.conversationID).get(t);

				if (msg.message != null) {

					if (msg.isFromPeer) {
						mMessagingStyle.addMessage(msg.message, msg.getTimestampMSec(), mapPerson.get(msg.fromNumber));
					} else {
						mMessagingStyle.addMessage(msg.message, System.currentTimeMillis(), (Person) null); // Pass in null for user.
					}
				}
			}
		}

		mMessagingStyle.setConversationTitle(channelName);
		mMessagingStyle.setGroupConversation(true);
		mBuilder.setStyle(mMessagingStyle);

		mBuilder.setNumber(mMapListChatMsgByID.get(messageBeingRepliedTo.conversationID).size());

		if (Build.VERSION.SDK_INT >= 26) {
			mBuilder.setChannelId(ID_CHANNEL_MESSAGES);
		}

		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setCategory(Notification.CATEGORY_MESSAGE);

		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);	
		mNotifyMgr.notify(idNotification, mBuilder.build());
		
        _listVM.add(idNotification);            
    	
        if (RESTFulHelper.getInstance().isLogedIn() == false) {
			PhoneHelper.getInstance();
			PhoneHelper.cleanCachedNumbers();
		}

	}

	/**
	 * Rebuilds a one-to-one chat notification after an inline reply, again with call and reply
	 * buttons so the user can answer once more.
	 */
	public void statusRepliedToChatMessage(ChatMessage messageBeingRepliedTo, Context context) {

		System.out.println("statusRepliedToChatMessage");

		if (!mMapListChatMsgByID.containsKey(messageBeingRepliedTo.conversationID)) {
			mMapListChatMsgByID.put(messageBeingRepliedTo.conversationID, new ArrayList<ChatMessage>());
		}

		if (!mMapListChatMsgByID.get(messageBeingRepliedTo.conversationID).contains(messageBeingRepliedTo)) {
			mMapListChatMsgByID.get(messageBeingRepliedTo.conversationID).add(messageBeingRepliedTo);
		}

		Integer idNotification = messageBeingRepliedTo.conversationID.hashCode();

		// Open the conversation
		Intent notificationIntent = new Intent(context, SplashActivity.class);
		notificationIntent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + messageBeingRepliedTo.conversationID, null));
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(getID("drawable", "new_app_logo_notif"))
				.setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.drawer_first_bg))
				.setAutoCancel(true);

		ChatMessage lastMsg = mMapListChatMsgByID.get(messageBeingRepliedTo.conversationID).get(mMapListChatMsgByID.get(messageBeingRepliedTo.conversationID).size() - 1);

		IconCompat myIcon;
		try {
			Uri pictureThumbUri = Uri.fromFile(UserHelper.getInstance().getMyLocalPic(LifeCycleHelper.getInstance().getAppContext()));
			if (pictureThumbUri != null) {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), pictureThumbUri);
				myIcon = IconCompat.createWithBitmap(getCircleBitmap(bitmap));
			} else {
				myIcon = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			myIcon = null;
		}

		// Find the last peer who sent a text among the first 6 messages
		String peerName = "";
		// peerNumber stays null when none of the first six messages is peer text. getPictureUri
		// then receives null inside the try, and peerName stays "", which becomes the conversation
		// title.
		String peerNumber = null;
		// Only the first six stored messages are scanned, so in a longer history the peer name can
		// come from a message older than those displayed.
		for (int t = 0; t < mMapListChatMsgByID.get(messageBeingRepliedTo.conversationID).size() && t < 6; t++) {
			ChatMessage cm = mMapListChatMsgByID.get(messageBeingRepliedTo.conversationID).get(t);
			if (cm.message != null && cm.isFromPeer) {
				peerNumber = cm.fromNumber;
				peerName = computeMsgName(cm);
			}
		}

		IconCompat icon;
		try {
			Uri pictureThumbUri = UserHelper.getInstance().getPictureUri(peerNumber, LifeCycleHelper.getInstance().getAppContext());
			if (pictureThumbUri != null) {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), pictureThumbUri);
				icon = IconCompat.createWithBitmap(getCircleBitmap(bitmap));
			} else {
				icon = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			icon = null;
		}

		Person currentPerson = new Person.Builder()
				.setName("Me")
				.setIcon(myIcon)
				.build();

		NotificationCompat.MessagingStyle mMessagingStyle =
				new NotificationCompat.MessagingStyle(currentPerson);

		Person mPerson = new Person.Builder()
				.setName(peerName)
				.setIcon(icon)
				.build();

		// Only the last 6 messages are shown
		int count = mMapListChatMsgByID.get(messageBeingRepliedTo.conversationID).size();
		if (count > 6) {
			for (int t = count - 6; t < count; t++) {
				ChatMessage msg = mMapListChatMsgByID.get(messageBeingRepliedTo.conversationID).get(t);

				if (msg.message != null) {

					if (msg.isFromPeer) {
						mMessagingStyle.addMessage(msg.message, System.currentTimeMillis(), mPerson);
					} else {
						mMessagingStyle.addMessage(msg.message, System.currentTimeMillis(), (Person) null); // Pass in null for user.
					}
				}
			}
		} else {
			for (int t = 0; t < count && t < 6; t++) {
				ChatMessage msg = mMapListChatMsgByID.get(messageBeingRepliedTo.conversationID).get(t);

				if (msg.message != null) {

					if (msg.isFromPeer) {
						mMessagingStyle.addMessage(msg.message, System.currentTimeMillis(), mPerson);
					} else {
						mMessagingStyle.addMessage(msg.message, System.currentTimeMillis(), (Person) null); // Pass in null for user.
					}
				}
			}
		}

		// The conversation title is the peer Person's name.
		mMessagingStyle.setConversationTitle(mPerson.getName());
		mBuilder.setStyle(mMessagingStyle);

		mBuilder.setNumber(mMapListChatMsgByID.get(messageBeingRepliedTo.conversationID).size());

		if (Build.VERSION.SDK_INT >= 26) {
			mBuilder.setChannelId(ID_CHANNEL_MESSAGES);
		}

		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setCategory(Notification.CATEGORY_MESSAGE);

		// Add the call button
		String callLabel = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_call);
		Intent callIntent = new Intent(context, NotificationBroadcastReceiver.class);

		callIntent.setAction(CALL_ACTION);
		callIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
		callIntent.putExtra(KEY_CHAT_ID, messageBeingRepliedTo.conversationID);
		// KEY_CALL takes the number of the message passed in.
		callIntent.putExtra(KEY_CALL, messageBeingRepliedTo.fromNumber);
		PendingIntent callPendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), messageBeingRepliedTo.conversationID.hashCode(), callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call, callLabel, callPendingIntent).build());

		String replyLabel = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_reply);
		RemoteInput remoteInput = new RemoteInput.Builder(KEY_REPLY).setLabel(replyLabel).build();

		// Add the reply button
		Intent replyIntent = new Intent(context, NotificationBroadcastReceiver.class);
		replyIntent.setAction(REPLY_ACTION);
		replyIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
		replyIntent.putExtra(KEY_CHANNEL_ID, messageBeingRepliedTo.conversationID);

		PendingIntent replyPendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), messageBeingRepliedTo.conversationID.hashCode(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call, replyLabel, replyPendingIntent).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build());

		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(idNotification, mBuilder.build());

		_listVM.add(idNotification);

		if (RESTFulHelper.getInstance().isLogedIn() == false) {
			PhoneHelper.getInstance();
			PhoneHelper.cleanCachedNumbers();
		}
	}

	/**
	 * Cancels the notification posted with tag "vm" and this id; Android matches on both.
	 */
	public void clearNotificationNewVoicemail(int id) {
		NotificationManager mNotifyMgr =
		(NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.cancel("vm", id);
	}
	
	public void clearNotificationNewVoicemailAll() {
		NotificationManager mNotifyMgr =
		(NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels with tag "vm" for each recorded id, then empties the list. Duplicate ids just
		// repeat a cancel.
		for( Integer id : _listVM )
			mNotifyMgr.cancel("vm", id);
		_listVM.clear();		
	}
	
	/**
	 * After a message's file is deleted, removes every stored message of the conversation that
	 * refers to that file. It then re-posts the notification from the newest remaining message, or
	 * cancels it when none remain.
	 */
	public void messageDeleted(String conversationID, String filename) {
		
		if (mMapListChatMsgByID.containsKey(conversationID))	{

			// Removal must go through the iterator; removing from the list inside a for-each loop
			// would throw ConcurrentModificationException.
			Iterator<ChatMessage> iterator = mMapListChatMsgByID.get(conversationID).iterator();
			while (iterator.hasNext())	{

				ChatMessage chatMessage = iterator.next();
				String _file = null;
				// msgfile takes precedence, and baseFilesname is compared only when msgfile is
				// null; messages with neither are kept.
				if (chatMessage.msgfile != null) {
					_file = chatMessage.msgfile;
				} else {
					_file = chatMessage.baseFilesname;
				}

				if (_file != null) {
					if (_file.equals(filename)) {
						iterator.remove();
					}
				}
			}

		}

		if (mMapListChatMsgByID.get(conversationID) != null && mMapListChatMsgByID.get(conversationID).size() > 0 ) {
			// Re-posting goes through the normal path, whose contains check keeps the newest
			// message from being appended twice. Below API 26 it may sound again if the 5-second
			// window has passed.
			ChatMessage msg = mMapListChatMsgByID.get(conversationID).get(mMapListChatMsgByID.get(conversationID).size()-1);
			if(msg != null)
				if(msg.isChannel)
					statusNewChannelMessage(msg);
				else
					statusNewChatMessage(msg);

		} else {
			// With no messages left, clearNotif cancels the id, drops one occurrence of it from
			// _listVM and clears the missed-call list.
			clearNotif(conversationID.hashCode());
			NotificationManager mNotifyMgr = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyMgr.cancel(conversationID.hashCode());
		}

	}
	
    public void clearNotificationUpdate() {
    	NotificationManager mNotifyMgr =(NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
    	// cancel without a tag matches only an untagged notification with this id.
    	mNotifyMgr.cancel(idUpdate);
    }
    
    /**
     * Synchronized with the clear methods, so an addition cannot interleave with their iteration
     * over mListMissedCall.
     */
    synchronized public void addMissedCall(Integer idMC) {
    	mListMissedCall.add(idMC);
    }
    
    synchronized public void clearMissedCall() {
    	NotificationManager mNotifyMgr =(NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);

		// getActiveNotifications exists from API 23, so older devices skip the group scan and only
		// the bookkeeping lists are cleared.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// API 23 and above
			StatusBarNotification [] sbns = mNotifyMgr.getActiveNotifications();

			for (StatusBarNotification sbn : sbns) {
				Notification n = sbn.getNotification();
				if (n.getGroup() != null) {
					// Each active notification in the CATEGORY_CALLS group, which
					// statusNotifyMissedCall sets, is cancelled by its id.
					if (n.getGroup().equals(CATEGORY_CALLS)) {
						mNotifyMgr.cancel(sbn.getId());
					}
				}
			}
		}

    	// Each recorded missed-call id is removed from _listNotification by value before the ids
    	// are forgotten.
    	for (Integer i : mListMissedCall)
    		_listNotification.remove(i);
    	
        mListMissedCall.clear();
    }
	
	/**
	 * Cancels one id but clears all missed-call bookkeeping, not just the entry for this id;
	 * _listVM loses a single occurrence of the id.
	 */
	synchronized public void clearNotif(Integer _id) {
		NotificationManager mNotifyMgr = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.cancel(_id);
		
		for (Integer i : mListMissedCall)
    		_listNotification.remove(i);
    	
		mListMissedCall.clear();
		_listVM.remove(_id);
	}
	
	/**
	 * Below API 23 returns at once, leaving notifications and lists untouched. Otherwise every
	 * active notification of the app is cancelled, call-status ones included.
	 */
	synchronized public void clearAllNotifs() {

		// API 23 and above
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		
		NotificationManager mNotifyMgr =(NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification [] sbns = mNotifyMgr.getActiveNotifications();
		    		
		for (StatusBarNotification sbn : sbns)
			mNotifyMgr.cancel(sbn.getId());
		
		 _listNotification.clear();
		 mListMissedCall.clear();
	}
	
	

	/**
	 * Posts a missed-call notification with call-back and message buttons. Its id hashes the
	 * conversation ID plus "MC", so it differs from the chat id of the same conversation and both
	 * can be shown at once.
	 */
	public void statusNotifyMissedCall(ChatMessage aMessage) {

		System.out.println("statusNotifyMissedCall");
		
		Context currentAppContext = LifeCycleHelper.getInstance().getAppContext();

		// Open the conversation
		Intent notificationIntent = new Intent(currentAppContext,SplashActivity.class);
		notificationIntent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + aMessage.conversationID, null));
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(currentAppContext, 0, notificationIntent, 0);

		// Events are recorded per conversation and deduplicated by equality, though the
		// notification shows only the latest caller's name.
		if (!mMapListMissedCallByID.containsKey(aMessage.conversationID)) {
			mMapListMissedCallByID.put(aMessage.conversationID, new ArrayList<ChatMessage>());
		}

		if (!mMapListMissedCallByID.get(aMessage.conversationID).contains(aMessage)) {
			mMapListMissedCallByID.get(aMessage.conversationID).add(aMessage);
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(currentAppContext)
				.setSmallIcon(getID("drawable", "ico_notif_missedcall"))
				.setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.triplet_blue_green))
				.setAutoCancel(true);

			if (Build.VERSION.SDK_INT < 26) {

				// Check if we can play sound and vibrate
				if ((System.currentTimeMillis() - _lastPlayNotificationSound) > 5000) {
					_lastPlayNotificationSound = System.currentTimeMillis();

					if (PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true)) {
						String value = PreferenceHelper.getInstance().getStringPreference("APChattone", null);
						Uri uri = null;
						if (value == null) {
							uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						} else {
							uri = Uri.parse(value);
						}

						if (null != uri) {
							mBuilder.setSound(uri);
						}
					}
				}

				if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
					mBuilder.setVibrate(_vibratePatthern);
				}
			}

			mBuilder.setLights(0xff00ffff, 3000 , 3000);

		try {
			Uri pictureThumbUri = UserHelper.getInstance().getPictureUri(aMessage.fromNumber, LifeCycleHelper.getInstance().getAppContext());
		} catch (Exception e){
			e.printStackTrace();
		}
		
		
		// "MC" is appended before hashing, keeping this id distinct from the chat id built from
		// the bare conversation ID.
		Integer idNotification = Integer.valueOf((aMessage.conversationID + "MC").hashCode());

		String name = computeMsgName(aMessage);
		
		this.getString("missed_call_alert");
		// The title comes from the "missed_call_alert" resource; the content text and the only
		// inbox line are the caller's name.
		String notifMissedCallAlert = this.getString("missed_call_alert");
		
		String smsName = notifMissedCallAlert;
		
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		inboxStyle.setBigContentTitle(smsName);
		inboxStyle.addLine(name);
		
		mBuilder.setStyle(inboxStyle);
		mBuilder.setContentTitle(smsName);
		mBuilder.setContentText(name);
		
		mBuilder.setGroup(CATEGORY_CALLS);

		if (Build.VERSION.SDK_INT >= 26) {
			mBuilder.setChannelId(ID_CHANNEL_MISSED_CALLS);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

			String callLabel = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_callback);
			Intent callIntent = new Intent(currentAppContext, NotificationBroadcastReceiver.class);

			callIntent.setAction(CALL_ACTION);
			callIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
			callIntent.putExtra(KEY_CHAT_ID, aMessage.conversationID);
			callIntent.putExtra(KEY_CALL, aMessage.fromNumber);
			// Both buttons use the caller number's hashCode as request code. Their differing
			// actions keep them apart, and a second missed call from the same number updates their
			// extras.
			PendingIntent callPendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), aMessage.fromNumber.hashCode(), callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call, callLabel, callPendingIntent).build());

			String replyLabel = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_MESSAGE);
			// Message text arrives under KEY_MESSAGE rather than KEY_REPLY.
			RemoteInput remoteInput = new RemoteInput.Builder(KEY_MESSAGE).setLabel(replyLabel).build();
			Intent messageIntent = new Intent(currentAppContext, NotificationBroadcastReceiver.class);
			messageIntent.setAction(MESSAGE_ACTION);
			// The message action carries this notification's own id, while the call button carries
			// 1.
			messageIntent.putExtra(KEY_NOTIFICATION_ID, idNotification);
			messageIntent.putExtra(KEY_CHAT_ID, aMessage.conversationID);
			PendingIntent messagePendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), aMessage.fromNumber.hashCode(), messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_call_log_header_incoming_call, replyLabel, messagePendingIntent).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build());

		}


		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotifyMgr =(NotificationManager) currentAppContext.getSystemService(Context.NOTIFICATION_SERVICE);	
		mNotifyMgr.notify(idNotification, mBuilder.build());            
		_listVM.add(idNotification);
		
	}
	
	/**
	 * Shows outgoing-call progress. From API 26 it clears both call-status ids and starts
	 * CallStatesForeGroundService; below, it posts a notification directly under
	 * NOTIFICATION_ID_CONNECTING.
	 */
	public void showStatusOutgoingCallInProgress() {


		// For Oreo
		if (Build.VERSION.SDK_INT >= 26) {

			// Clear notification status
			NotificationManager mNotifyMgr = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyMgr.cancel(NOTIFICATION_ID_INCALL);
			mNotifyMgr.cancel(NOTIFICATION_ID_CONNECTING);

			Intent myIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
			myIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
			LifeCycleHelper.getInstance().getAppContext().startService(myIntent);
		} else {

			if (Build.VERSION.SDK_INT >= 26) {
				Intent myIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
				myIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
				LifeCycleHelper.getInstance().getAppContext().startService(myIntent);
			}

			NotificationManager mNotifyMgr =(NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);

			// getPeerName must not return null here, since equals is called on the result
			// directly. A peer named "anonymous" shows the localized anonymous label.
			final String callNumberInProgress = SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getInProgressLineNo());

			String name;
			if(callNumberInProgress.equals("anonymous")) {
				name = this.getString("anonymous_chat");
			}
			else {
				name = callNumberInProgress;
			}
			
			String text = this.getString("outgoing_call_alert") + name;

			// Clears the active-call notification so only the connecting one remains.
			mNotifyMgr.cancel(NOTIFICATION_ID_INCALL);

			long when = System.currentTimeMillis();
			Notification notification = new Notification(getID("drawable", "new_app_logo_notif"), text, when);
			notification.defaults |= Notification.DEFAULT_LIGHTS;

			Intent notificationIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), IncallActivity.class);
	        // Request code 0 and flags 0 reuse any existing PendingIntent for IncallActivity as it
	        // is.
	        PendingIntent contentIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, notificationIntent, 0);
	        
	        Notification.Builder notiBuilder = new Notification.Builder(LifeCycleHelper.getInstance().getAppContext())
	        .setContentIntent(contentIntent)
	        .setDefaults(Notification.DEFAULT_LIGHTS)
	        .setWhen(when)	        
	        .setSmallIcon(getID("drawable", "new_app_logo_notif"))
	        .setContentTitle(this.getString("cysadex"))
	        .setContentText(text);


			if (Build.VERSION.SDK_INT >= 26) {
				//Creating notification channel.
				createNotificationChannel(Integer.toString(0), CHANNEL_NOTIF_ID_CALL_STATUS, NotificationManager.IMPORTANCE_LOW);
				//Assigning the channel ID.
				notiBuilder.setChannelId(Integer.toString(0));
			}

	        // Posted under NOTIFICATION_ID_CONNECTING, which showStatusInCallNow and
	        // clearStatusCallInProgress cancel.
	        mNotifyMgr.notify(NOTIFICATION_ID_CONNECTING, notiBuilder.build());

		}
	}
	
	/**
	 * Shows the ringing state. From API 26 it first validates the incoming-call channel, clears
	 * both status ids and starts CallStatesForeGroundService. Below API 26 it posts an ongoing,
	 * max-priority call notification with hang-up and answer buttons under id 0, the same value as
	 * NOTIFICATION_ID_CONNECTING.
	 */
	public void showStatusIncomingCall() {

		NotificationManager mNotifyMgr = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);

		// For Oreo
		if (Build.VERSION.SDK_INT >= 26) {

			// Create the NotificationChannel
			checkIncomingCallChannel();

			// Clear notification status
			mNotifyMgr.cancel(NOTIFICATION_ID_INCALL);
			mNotifyMgr.cancel(NOTIFICATION_ID_CONNECTING);

			Intent myIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
			myIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
			LifeCycleHelper.getInstance().getAppContext().startService(myIntent);

		} else {

			Log.v("NotifHelper", "showStatusIncomingCall");

			// getPeerName must not return null here, as in the outgoing path.
			final String callNumberInProgress = SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getIncomingLineNo());

			String name;
			if(callNumberInProgress.equals("anonymous")) {
				name = this.getString("anonymous_chat");
			}
			else {
				name = callNumberInProgress;
			}

			String text = this.getString("incoming_call_alert") + name;

			mNotifyMgr.cancel(NOTIFICATION_ID_INCALL);

			long when = System.currentTimeMillis();

			// Open the call screen
			Intent notificationIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(),IncallActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// The "NOTIF" boolean extra is set on both the tap intent and the full-screen intent.
			notificationIntent.putExtra("NOTIF",true);

			PendingIntent resultPendingIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, notificationIntent, 0);


			// This intent is used if the phone is locked
			Intent fullScreenIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(),IncallActivity.class);
			fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			fullScreenIntent.putExtra("NOTIF",true);
			// The full-screen intent equals the tap intent under Intent equality, which ignores
			// extras. With request code 0, both therefore resolve to one PendingIntent, and
			// FLAG_UPDATE_CURRENT refreshes its extras.
			PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// The builder's channel id is a string resource looked up by name.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(LifeCycleHelper.getInstance().getAppContext(), this.getString("cysadex"))
					.setContentTitle(this.getString("cysadex"))
					.setContentText(text)
					.setWhen(when)
					.setOngoing(true)
					.setOnlyAlertOnce(false)
					.setSmallIcon(R.drawable.new_app_logo_notif)
					.setCategory(NotificationCompat.CATEGORY_CALL)
					.setContentIntent(resultPendingIntent)
					.setAutoCancel(true);

			if (Build.VERSION.SDK_INT >= 26) {
				mBuilder.setFullScreenIntent(fullScreenPendingIntent, true);
			}

			// Set priority to max
			mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);


			// Add the decline button
			Intent declineIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), NotificationBroadcastReceiver.class);
			declineIntent.setAction(CALL_DECLINE_ACTION);
			declineIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_CONNECTING);
			// The decline, answer and dismiss broadcasts share request code 0 but differ in
			// action, so each keeps its own PendingIntent. All three report
			// NOTIFICATION_ID_CONNECTING as the notification id.
			PendingIntent declinePendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), 0, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Action actionDecline = new NotificationCompat.Action.Builder(R.drawable.ic_in_call_touch_end, this.getString("hangup"), declinePendingIntent).build();

			mBuilder.addAction(actionDecline);

			// Add the answer button
			Intent answerIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), NotificationBroadcastReceiver.class);
			answerIntent.setAction(CALL_ANSWER_ACTION);
			answerIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_CONNECTING);
			PendingIntent answerPendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), 0, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Action actionAnswer = new NotificationCompat.Action.Builder(R.drawable.ic_in_call_touch_answer, this.getString("take_call"), answerPendingIntent).build();

			mBuilder.addAction(actionAnswer);


			// Discard intent
			Intent discardIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), NotificationBroadcastReceiver.class);
			discardIntent.setAction(CALL_DISMISS_ACTION);
			discardIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_CONNECTING);
			PendingIntent discardPendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), 0, discardIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// The delete intent fires when the user swipes the notification away, sending the
			// dismiss action to the receiver.
			mBuilder.setDeleteIntent(discardPendingIntent);

			if (Build.VERSION.SDK_INT >= 26) {


				// Importance depends on whether the app is in the background. The three-argument
				// create skips an id it has already created, so only the first call's level takes
				// effect for channel "0".
				if (LifeCycleHelper.getInstance().isAppBackgroundState()) {
					createNotificationChannel(Integer.toString(0), CHANNEL_NOTIF_ID_CALL_STATUS, NotificationManager.IMPORTANCE_HIGH);
				} else {
					createNotificationChannel(Integer.toString(0), CHANNEL_NOTIF_ID_CALL_STATUS, NotificationManager.IMPORTANCE_LOW);
				}

				//Assigning the channel ID.
				mBuilder.setChannelId(Integer.toString(0));
			}

			// Activate corresponding notification
			mNotifyMgr.notify(0, mBuilder.build());
		}
	}

	
	/**
	 * Creates a high-importance channel named "Notification" with public lock-screen visibility.
	 * Its id is the same string resource the incoming-call builder uses as its channel id.
	 */
	private void createNotificationChannel( ) {
		if (Build.VERSION.SDK_INT >= 26) {
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel(getString("cysadex"), "Notification", importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}
		
	/**
	 * Marks the call as connected. From API 26 it clears both status ids, stops
	 * CallStatesForeGroundService and starts OnGoingCallForeGroundService. Below API 26 it posts
	 * under NOTIFICATION_ID_INCALL with text chosen from the SIP state.
	 */
	public void showStatusInCallNow() {

		// For Oreo
		if (Build.VERSION.SDK_INT >= 26) {

			Intent myIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
			// Clear notification status
			NotificationManager mNotifyMgr = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyMgr.cancel(NOTIFICATION_ID_INCALL);
			mNotifyMgr.cancel(NOTIFICATION_ID_CONNECTING);

			myIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
			LifeCycleHelper.getInstance().getAppContext().startService(myIntent);

			Intent onGoingIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), OnGoingCallForeGroundService.class);
			onGoingIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
			LifeCycleHelper.getInstance().getAppContext().startService(onGoingIntent);

		} else {


			String text;
			// States are checked in the order incoming, outbound in progress, in call, and the
			// first match picks the label. Null peer names are checked before equals on this path.
			if (SIPHelper.getInstance().isStateIncoming()) {

				final String callNumberIncoming = SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getIncomingLineNo());

				String name = null;
				if (callNumberIncoming != null && callNumberIncoming.equals("anonymous")) {
					name = this.getString("anonymous_chat");
				} else {
					name = callNumberIncoming;
				}

				text = this.getString("incoming_call_alert") + name;
			} else if (SIPHelper.getInstance().isStateOutboundInProgress()) {

				final String callNumberInProgress = SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getInProgressLineNo());

				String name = null;
				if (callNumberInProgress != null && callNumberInProgress.equals("anonymous")) {
					name = this.getString("anonymous_chat");
				} else {
					name = callNumberInProgress;
				}

				text = this.getString("outgoing_call_alert") + name;

			} else if (SIPHelper.getInstance().isStateInCall()) {
				// Only one call

				final String callNumberActivated = SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getLineActivated());

				String name = null;
				if (callNumberActivated != null && callNumberActivated.equals("anonymous")) {
					name = this.getString("anonymous_chat");
				} else {
					name = callNumberActivated;
				}

				text = this.getString("in_call_alert") + name;
			} else {
				// One call, keep it simple
				text = this.getString("in_call_alert");
			}

			NotificationManager mNotifyMgr = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
			// The connecting notification is removed before the in-call one is posted, so a single
			// call-status notification remains.
			mNotifyMgr.cancel(NOTIFICATION_ID_CONNECTING);

			long when = System.currentTimeMillis();

			Notification notification = new Notification(getID("drawable", "new_app_logo_notif"), text, when);
			notification.defaults |= Notification.DEFAULT_LIGHTS;

			Intent notificationIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), IncallActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, notificationIntent, 0);

			Notification.Builder notiBuilder = new Notification.Builder(LifeCycleHelper.getInstance().getAppContext())
					.setContentIntent(contentIntent)
					.setDefaults(Notification.DEFAULT_LIGHTS)
					.setWhen(when)
					.setSmallIcon(getID("drawable", "new_app_logo_notif"))
					.setContentTitle(this.getString("cysadex"))
					.setContentText(text);

			// Posted under NOTIFICATION_ID_INCALL, which clearStatusCallInProgress and the next
			// showStatusIncomingCall or showStatusOutgoingCallInProgress cancel.
			mNotifyMgr.notify(NOTIFICATION_ID_INCALL, notiBuilder.build());
		}
	}
	
	/**
	 * Ends the call-state display. On API 26+ it first stops both foreground services; then, on
	 * every level, it cancels both status ids and finally puts PhoneHelper's audio into hang-up
	 * mode.
	 */
	public void clearStatusCallInProgress() {

		// For Oreo
		if (Build.VERSION.SDK_INT >= 26) {

			Intent myIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
			myIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
			LifeCycleHelper.getInstance().getAppContext().startService(myIntent);

			Intent onGoingIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), OnGoingCallForeGroundService.class);
			onGoingIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
			LifeCycleHelper.getInstance().getAppContext().startService(onGoingIntent);
		}

		// Clear notification status
		NotificationManager mNotifyMgr = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.cancel(NOTIFICATION_ID_INCALL);
		mNotifyMgr.cancel(NOTIFICATION_ID_CONNECTING);

		PhoneHelper.getInstance().setAudioINHANGUPMODE();
	}
	
	/**
	 * id is a string resource id; the toast is centered on screen.
	 */
	public void toastNotify(int id, int length) {
		Toast toast = Toast.makeText(LifeCycleHelper.getInstance().getAppContext(),id, length);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Derives the display name of a message's sender. Non-channel messages resolve each
	 * "&"-separated number through the contact lookup, falling back to fromName and then to the
	 * number itself.
	 */
	private String computeMsgName(ChatMessage msg) {
	
		String msgName = null;
		
		// Channel senders use fromName, replaced by a looked-up sender when
		// channelInfo holds "newmsg". This path can return null when fromName is null. fromNumber
		// must not be null, or contains throws.
		if(msg.isChannel) {	

			msgName = msg.fromName;

			if (msg.channelInfo != null) {

				if (msg.channelInfo.contains("newmsg")) {

					// channelInfo is trimmed and split into lines, and the second "="-separated
					// part of its second line is taken as the sender number; "newmsg\nfrom=555"
					// gives "555". Fewer than two lines, or no "=" in that line, would throw
					// ArrayIndexOutOfBoundsException.
					String numberSender = msg.channelInfo.trim().split("\n")[1].split("=")[1];

					// The parsed number is resolved to a contact name, with the raw number as
					// fallback.
					msgName = PhoneHelper.lookUpDisplayNameByNumber(numberSender);

					if ((msgName == null)) {
						msgName = numberSender;
					}
				}
			}
		} else {
			// Multi-party case: "111&222,333" with no contact match and a null fromName gives
			// "111; 333". Each token is looked up as it is, and only the fallback uses the part
			// after the comma.
			if (msg.fromNumber.contains("&")) {
				String[] peerNumberTokens = msg.fromNumber.split("&");
				msgName = "";
				for (String peerNumberToken : peerNumberTokens) {

					String peerNameToken = PhoneHelper.lookUpDisplayNameByNumber(peerNumberToken);

					// When fromName is set, it names every unresolved token, so several unknown
					// peers can show the same name.
					if ((peerNameToken == null) && (msg.fromName != null)) {
						peerNameToken = msg.fromName;
					}

					if (peerNumberToken != null) {
						// get the second part if available
						if (peerNumberToken.contains(",")) {
							String[] peerNumberParts = peerNumberToken.split(",");

							if (peerNumberParts.length > 1) {
								peerNumberToken = peerNumberParts[1];
							} else {
								peerNumberToken = peerNumberParts[0];
							}
						}
					}

					if (peerNameToken == null) {
						peerNameToken = peerNumberToken;
					}

					msgName = msgName + peerNameToken + "; ";
				}

				// Drops the trailing "; " added after the last name.
				msgName = msgName.substring(0, msgName.length() - 2);

			} else {

				String peerNumber = msg.fromNumber;
				String peerName = PhoneHelper.lookUpDisplayNameByNumber(peerNumber);

				if ((peerName == null) && (msg.fromName != null)) {
					peerName = msg.fromName;
				}


				// The contact lookup above uses the full number, while the fallback shown is the
				// second comma-separated part when a comma exists; "sip,555" falls back to "555".
				if (peerNumber != null) {
					// get the second part if available
					if (peerNumber.contains(",")) {
						String[] peerNumbers = peerNumber.split(",");

						if (peerNumbers.length > 1) {
							peerNumber = peerNumbers[1];
						} else {
							peerNumber = peerNumbers[0];
						}
					}
				}


				if (peerName == null) {

					peerName = peerNumber;
				}


				// Each occurrence of "anonymous" in the resolved name becomes the localized
				// anonymous label. The multi-party and channel branches skip this step.
				peerName = peerName != null ? peerName.replace("anonymous",getString("anonymous_chat")): peerName;

				return peerName;
			}
        }
	
		return msgName;
	}


	/**
	 * Short toast of plain text, centered.
	 */
	public void toastNotify(String message) {
		toastNotify(message, Toast.LENGTH_SHORT);
	}
	
	public void toastNotify(String message, int length) {
		Toast toast = Toast.makeText(LifeCycleHelper.getInstance().getAppContext(),message, length);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void toastNotify(int id) {
		toastNotify(id, Toast.LENGTH_SHORT);
	}

	/**
	 * True only when folder + separator + name canonicalizes, with ".." and "." resolved, to a
	 * path strictly inside folder: "a.wav" passes and "../a.wav" fails. Requiring the trailing
	 * separator also rejects a sibling folder such as "conversation2".
	 */
	private static boolean isInsideFolder(File folder, String name) {
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = new File(folder + File.separator + name).getCanonicalPath();
			return filePath.startsWith(folderPath + File.separator);
		} catch (IOException e) {
			// An I/O failure while resolving either path counts as outside.
			return false;
		}
	}

	/**
	 * Creates a circular bitmap and uses whichever dimension is smaller to determine the width
	 * <br/>The circle is centered on the image
	 * 
	 * @param bitmap
	 * @return bitmap
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		// Crops a centered square from the longer side and keeps only the pixels inside its
		// inscribed circle. For a 200x100 bitmap the output is 100x100, the source rect is
		// (50,0)-(150,100) and the radius is 50. The input bitmap is recycled, so callers must not
		// use it afterwards.
		final Bitmap output;

		final Rect rect;
		final Rect rectDst;

		int left;
		int top;
		float r;

		// Landscape input trims equal margins left and right; portrait or square input trims top
		// and bottom, and a square one trims nothing.
		if (bitmap.getWidth() > bitmap.getHeight()) {
			output = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			left = (bitmap.getWidth() - bitmap.getHeight()) / 2;
			top = 0;
			rect = new Rect(left, top, left + bitmap.getHeight(), 0 + bitmap.getHeight());
			rectDst = new Rect(0, 0, bitmap.getHeight(), bitmap.getHeight());
			// The radius uses integer division before widening to float, so an odd side such as
			// 101 gives a radius of 50.0.
			r = bitmap.getHeight() / 2;


		} else {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
			left = 0;
			top = (bitmap.getHeight() - bitmap.getWidth()) / 2;
			rect = new Rect(left, top, left + bitmap.getWidth(), top + bitmap.getWidth());
			rectDst = new Rect(0, 0, bitmap.getWidth(), bitmap.getWidth());
			r = bitmap.getWidth() / 2;
		}

		final Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();

		paint.setAntiAlias(true);
		// The output starts fully transparent, so everything outside the circle stays clear.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawCircle(r, r, r, paint);

		// SRC_IN keeps source pixels only where the circle was drawn, cutting the photo to the
		// circle's shape; the circle's own paint color never shows.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rectDst, paint);
		// recycle frees the input's pixel memory once its square has been copied into the output.
		bitmap.recycle();

		return output;
	}
}
