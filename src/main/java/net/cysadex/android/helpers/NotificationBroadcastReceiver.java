/*
 * Handles the actions of notification buttons, chosen by the intent's action string; a null action
 * does nothing. Call answer, decline and dismiss go straight to SIPHelper for the incoming line.
 * Reply and message actions read the text typed into the notification and save and upload it on a
 * new thread. The call action dials at once when SIP is registered, and otherwise stores the
 * number and routes it through SplashActivity.
 */
package net.cysadex.android.helpers;

import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import net.cysadex.android.services.stats.IncallStatsEvent;
import net.cysadex.android.softphone.SplashActivity;
import net.cysadex.android.softphone.chat.ChatMessage;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {


		System.out.println("onReceive:" + intent.getAction());
		if (intent.getAction() != null) {
			if ("CALL_ANSWER_ACTION".equals(intent.getAction())) {

				// The stats event is tagged with NOTIF before the call is taken. A missing event
				// skips the tag, but the call is still answered.
				IncallStatsEvent callEvent = (IncallStatsEvent) SIPHelper.getInstance().getCallEventByLine(SIPHelper.getInstance().getIncomingLineNo());
				if (callEvent != null) {
					callEvent.setActionFrom(IncallStatsEvent.EActionFrom.NOTIF);
				}
				SIPHelper.getInstance().takeCall();

			} else if ("CALL_DECLINE_ACTION".equals(intent.getAction())
					|| "CALL_DISMISS_ACTION".equals(intent.getAction())) {

				// Only decline tags the source. Dismiss hangs up the same incoming line without
				// tagging.
				if ("CALL_DECLINE_ACTION".equals(intent.getAction())) {
                    IncallStatsEvent callEvent = (IncallStatsEvent) SIPHelper.getInstance().getCallEventByLine(SIPHelper.getInstance().getIncomingLineNo());
                    if (callEvent != null) {
                        callEvent.setActionFrom(IncallStatsEvent.EActionFrom.NOTIF);
                    }
                }

				int line = SIPHelper.getInstance().getIncomingLineNo();
				SIPHelper.getInstance().hangupCall(line);
			} else if ("REPLY_ACTION".equals(intent.getAction())) {
				final CharSequence message = getReplyMessage(intent);

				String channelId_ = intent.getStringExtra("KEY_CHANNEL_ID");

				if (channelId_ != null) {

					// The save and upload run on a new thread, so onReceive returns before they
					// finish.
					new Thread(new Runnable() {

						public void run() {
							try {
								ChatMessage chatMessage_ = ConversationHelper.getInstance().saveUploadNewMessage(channelId_, message.toString(), false);
								// The saved message's isChannel decides which notification status
								// update is posted.
								if(chatMessage_.isChannel) {
									NotificationHelper.getInstance().statusRepliedToChannelMessage(chatMessage_, context);
								}
								else
								{
									NotificationHelper.getInstance().statusRepliedToChatMessage(chatMessage_, context);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

							// Outside the try, so the app refreshes even when saving failed.
							if (LifeCycleHelper.getInstance().getMainActivity() != null) {
								LifeCycleHelper.getInstance().getMainActivity().refreshApp();
							}

						}
					}).start();
				}
			} else if ("CALL_ACTION".equals(intent.getAction())) {
				final String numberToCall = intent.getStringExtra("KEY_CALL");
				final String channelId = intent.getStringExtra("KEY_CHAT_ID");

				// With no number, only the close-system-dialogs broadcast below is sent.
				if (numberToCall != null) {
					NotificationHelper.getInstance().clearNotifications(channelId);
					NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
					// Two notification ids come from the channel id: the hashCode of the id with
					// "MC" appended, and the hashCode of the id itself.
					notificationManager.cancel((channelId + "MC").hashCode());
					notificationManager.cancel(channelId.hashCode());


					// When SIP is not registered, the number is kept on LifeCycleHelper and also
					// passed as a tel: Uri to SplashActivity, which starts in a new task because a
					// receiver context has no task.
					if (SIPHelper.getInstance().isRegistered()) {
						System.out.println("NotificationBroadcastReceiver PhoneHelper.getInstance().preCallIntent(numberToCall, context);");
						SIPHelper.getInstance().setLastCallInitFrom("notification");

						PhoneHelper.getInstance().preCallIntent(numberToCall, context);


					} else {
						// Ask for login / password if needed and do a phone call

						LifeCycleHelper.getInstance().setIntentCallNumber(numberToCall);
						Intent dialogIntent = new Intent(context, SplashActivity.class);
						dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Uri data = Uri.parse("tel:" + numberToCall);
						dialogIntent.setData(data);
						context.startActivity(dialogIntent);

                        SIPHelper.getInstance().setLastCallInitFrom("notification");

					}


				}

				// Asks the system to close the notification shade, so the call screen or splash is
				// visible.
				context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

			} else if ("MESSAGE_ACTION".equals(intent.getAction())) {
				final CharSequence message = getMessage(intent);
				final String channelId_ = intent.getStringExtra("KEY_CHAT_ID");
				// Defaults to 0 when the extra is missing.
				final Integer notifID_ = intent.getIntExtra("KEY_NOTIFICATION_ID", 0);


				if (channelId_ != null) {
					new Thread(new Runnable() {

						public void run() {
							try {
								ConversationHelper.getInstance().saveUploadNewMessage(channelId_, message.toString(), false);
							} catch (Exception e) {
								e.printStackTrace();
								// On failure it returns before the refresh, so the notification is
								// left in place.
								return;
							}

							if (LifeCycleHelper.getInstance().getMainActivity() != null) {
								LifeCycleHelper.getInstance().getMainActivity().refreshApp();
							}

							NotificationHelper.getInstance().clearNotifications(channelId_);
							NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.cancel(notifID_);
						}
					}).start();
				}
			}
		}
	}

	/**
	 * Get the message text from the intent, using
	 * {@code RemoteInput#getResultsFromIntent(intent)} to process the RemoteInput.
	 */
	private CharSequence getMessage(Intent intent) {
		Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
		if (remoteInput != null) {
			return remoteInput.getCharSequence("KEY_MESSAGE");
		}
		return null;
	}

	/**
	 * Same as getMessage but reads the KEY_REPLY result. It returns null when the intent carries
	 * no RemoteInput results.
	 */
	private CharSequence getReplyMessage(Intent intent) {
		Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
		if (remoteInput != null) {
			return remoteInput.getCharSequence("KEY_REPLY");
		}
		return null;
	}

}
