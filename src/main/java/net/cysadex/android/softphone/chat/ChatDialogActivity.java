/*
 * Builds and handles the options menu of a one-to-one chat screen, whose conversation is found in
 * ChatModelHelper through mConversationID. onPrepareOptionsMenu shows either the mute entry or the
 * muted/unmute entries, based on the conversation's muted flag. It also picks the star icon by
 * looking up the normalized chat number among favorites. onOptionsItemSelected acts on the chosen
 * entry: the mute, leave and favorite actions check connectivity first, then send one text command
 * through ExecuteCommandsFragment. The call action needs RECORD_AUDIO; when that is missing it
 * requests the permission with code 1, and onRequestPermissionsResult places the call once it is
 * granted.
 */
package net.cysadex.android.softphone.chat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import net.cysadex.android.helpers.ChatHelper;
import net.cysadex.android.helpers.ChatModelHelper;
import net.cysadex.android.helpers.ConnectionHelper;
import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.NotificationHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.ContactInfosActivity;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.chat.model.AUIConversation;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.opn.ChooseOPNCallDialog;
import net.cysadex.android.util.network.ExecuteCommandsFragment;

public class ChatDialogActivity extends AChatGroupDialogActivity implements IChatDialogActivity {
	private static final String TAG = "ChatActivity";
	/**
	 * Holds the menu passed to onCreateOptionsMenu.
	 */
	protected Menu mMenu;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.chat_menu, menu);
		mMenu = menu;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item at index 0 is reset to the default star icon on every prepare, because the same
		// Menu is reused; it switches to star_off below only when the number is a favorite.
		menu.getItem(0).setIcon(R.drawable.chat_menu_star_on);
		// With no conversation ID, or no conversation in the model, the mute entries keep their
		// inflated visibility and the star keeps its default icon.
		if (mConversationID != null && ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null) {
			// Either the mute entry or the muted/unmute pair is visible: muted and unmute show for
			// a muted conversation, mute for an unmuted one.
			menu.findItem(R.id.action_chat_muted).setVisible(
					ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());
			menu.findItem(R.id.action_chat_mute).setVisible(
					!ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());
			menu.findItem(R.id.action_chat_unmute).setVisible(
					ChatModelHelper.getInstance().getAUIConversation(mConversationID).isMuted());
			String auxCall = ChatModelHelper.getInstance().getAUIConversation(mConversationID).getChatNumber();
			// The number is normalized the same way as in the star action, so the icon reflects
			// the same favorite entry that a tap on the star would add or remove.
			String cleanNumberCall = PhoneHelper.getInstance().getCleanNumber(auxCall);
			// Centrex Login
			if (!cleanNumberCall.equals("*99") && !cleanNumberCall.equals("*98") &&
					RESTFulHelper.getInstance().isCentrexLogin()){
				// Under a Centrex login, a number of up to five characters other than *99 and *98
				// becomes the company number, a comma, then the number; for example 1234 turns
				// into "<company>,1234".
				if (cleanNumberCall.length() <=5){
					cleanNumberCall = RESTFulHelper.getInstance().getCentrexCompanyNumber() +","+ cleanNumberCall;
				}
			}
			// A leading plus is dropped, and a 10-digit number not starting with 1 gets a 1 in
			// front: +15551234567 becomes 15551234567, and 5551234567 becomes 15551234567.
			if (cleanNumberCall.startsWith("+")){
				cleanNumberCall = cleanNumberCall.substring(1);
			}
			if (cleanNumberCall.length() == 10 && !cleanNumberCall.startsWith("1")){
				cleanNumberCall = "1"+ cleanNumberCall;
			}
			if(cleanNumberCall!=null&&ConversationHelper.getInstance().getFavoriteEntryByNumber(cleanNumberCall)!=null){
				menu.getItem(0).setIcon(R.drawable.chat_menu_star_off);
			}

		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String cleanNumberCall = null;
		String auxCall = null;
		int itemId = item.getItemId();
		// The home arrow behaves like Back.
		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (itemId == R.id.action_chat_call) {
			if (!ConnectionHelper.getInstance().isConnected()) {
				NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
			} else {
				// Without RECORD_AUDIO nothing is dialed here; the permission request below hands
				// the call over to onRequestPermissionsResult.
				if (checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
					if (mConversationID != null && ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null) {
						auxCall = ChatModelHelper.getInstance().getAUIConversation(mConversationID).getChatNumber();
						// The chat number is cleaned with ChatHelper here rather than PhoneHelper,
						// and isCompanyID decides whether the Centrex contact lookup below
						// applies.
						cleanNumberCall = ChatHelper.getInstance().getCleanNumber(auxCall);
						boolean isCompany = PushAppHelper.getInstance().isCompanyID(cleanNumberCall);
						// Records that this call was started from a conversation, before any call
						// intent is fired.
						SIPHelper.getInstance().setLastCallInitFrom("conversation");
						// Centrex Login
						if (isCompany) {
							String extension = null;
							// Fewer than 6 characters counts as a bare extension, and the clean chat
							// number is used. Longer numbers must be "<company>,<ext>" with the
							// current company. Otherwise extension stays null.
							if (cleanNumberCall.length() < 6) {
								extension = cleanNumberCall;
							} else {
								if (cleanNumberCall.contains(",")) {
									String[] centrexCall = cleanNumberCall.split(",");
									if (centrexCall[0].equals(RESTFulHelper.getInstance().getCentrexCompanyNumber())) {
										extension = centrexCall[1];
									}
								}
							}
							// The Centrex contact is looked up by "x" followed by the extension.
							ContactEntry centrexContact = RESTFulHelper.getInstance().getCentrexContactByID("x" + extension);
							if (centrexContact != null) {
								// A preferred number stored under the contact ID wins. Otherwise a
								// contact with more than one phone number gets a chooser dialog,
								// and any other case dials the raw chat number.
								String preferredPhone = PreferenceHelper.getInstance()
										.getStringPreference(centrexContact.getId(), "");
								if (!preferredPhone.isEmpty()) {
									PhoneHelper.getInstance().preCallIntent(preferredPhone, this);
								} else {
									if (centrexContact.getPhoneNumbers() != null && centrexContact.getPhoneNumbers().size() > 1) {
										ChooseOPNCallDialog callDialog = new ChooseOPNCallDialog();
										callDialog.setParentActivity(this, centrexContact);
										callDialog.show(getSupportFragmentManager(), "CALLOPN");
									} else {
										PhoneHelper.getInstance().preCallIntent(auxCall, this);
									}
								}
							} else {
								PhoneHelper.getInstance().preCallIntent(auxCall, this);
							}
						} else {
							PhoneHelper.getInstance().preCallIntent(auxCall, this);
						}
						// Runs after every branch above, including when only the chooser dialog
						// was shown.
						ChatModelHelper.getInstance().getAUIConversation(mConversationID).setNewMessagesCount(1);
					}
				} else {
					// Request code 1 is what onRequestPermissionsResult checks to resume the call.
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
				}
			}
			return true;
		} else if (itemId == R.id.action_chat_infos) {
			String aux = null;
			// Contact info opens only when the conversation exists and has a chat number, which is
			// passed as the contactNumber extra.
			if (ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null) {
				aux = ChatModelHelper.getInstance().getAUIConversation(mConversationID).getChatNumber();
			}
			if (aux != null) {
				Intent intent = null;
				intent = new Intent(this, ContactInfosActivity.class);
				intent.putExtra("contactNumber", aux);
				startActivity(intent);
			}
			return true;
		} else if (itemId == R.id.action_chat_leave) {
			if (!ConnectionHelper.getInstance().isConnected()){
				NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
			}else{
				try {
					List<String> commands = new ArrayList<String>();
					// Sends "conversation hide <deviceId> <vmid> <conversationID> true" and
					// finishes the activity right after handing the command to
					// ExecuteCommandsFragment.
					commands.add("conversation hide " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + mConversationID +" true");
					ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_LEAVE", commands.toArray(new String[0]));
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		} else if (itemId == R.id.action_chat_mute) {
			if (!ConnectionHelper.getInstance().isConnected()){
				NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
			}else{
				try {
					List<String> commands = new ArrayList<String>();
					// Mute sends the conversation mute command with true; the muted and unmute
					// entries send the same command with false.
					commands.add("conversation mute " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + mConversationID +" true");
					ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_MUTE_CONV", commands.toArray(new String[0]));
					// invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the visible
					// mute entries are recomputed.
					invalidateOptionsMenu();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		} else if (itemId == R.id.action_chat_muted) {
			if (!ConnectionHelper.getInstance().isConnected()){
				NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
			}else{
				try {
					List<String> commands = new ArrayList<String>();
					// Tapping the muted indicator unmutes, exactly like the unmute entry below.
					commands.add("conversation mute " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + mConversationID +" false");
					ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_MUTE_CONV", commands.toArray(new String[0]));
					invalidateOptionsMenu();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		} else if (itemId == R.id.action_chat_star) {

			if (!ConnectionHelper.getInstance().isConnected()){
				NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
			}else{
				AUIConversation conv = ChatModelHelper.getInstance().getAUIConversation(mConversationID);
				if (conv != null){
					auxCall = conv.getChatNumber();
					// Same normalization as onPrepareOptionsMenu; the two must stay identical, or
					// the icon and the toggle would act on different favorite entries.
					cleanNumberCall= PhoneHelper.getInstance().getCleanNumber(auxCall);
					if (!cleanNumberCall.equals("*99") && !cleanNumberCall.equals("*98") &&
							RESTFulHelper.getInstance().isCentrexLogin()){
						if (cleanNumberCall.length() <=5){
							cleanNumberCall = RESTFulHelper.getInstance().getCentrexCompanyNumber() +","+ cleanNumberCall;
						}
					}
					if (cleanNumberCall.startsWith("+")){
						cleanNumberCall = cleanNumberCall.substring(1);
					}
					if (cleanNumberCall.length() == 10 && !cleanNumberCall.startsWith("1")){
						cleanNumberCall = "1"+ cleanNumberCall;
					}
					// The display name is looked up before the decision but used only when adding.
					String displayName = PhoneHelper.lookUpDisplayNameByNumber(cleanNumberCall);
					// An existing favorite for the normalized number is removed; otherwise one is
					// added.
					if(cleanNumberCall!=null&&ConversationHelper.getInstance().getFavoriteEntryByNumber(cleanNumberCall)!=null){
						try {
							List<String> commands = new ArrayList<String>();
							commands.add("contacts removefavorite " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + cleanNumberCall);
							ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_REMOVE_FAVORITES", commands.toArray(new String[0]));
							invalidateOptionsMenu();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Removal also reports a favoritedconv stat with false; adding sends no
						// stat here.
						PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(),
								"favoritedconv "+ PreferenceHelper.getInstance().getStringPreference("vmid", null)+" conversation false  " +cleanNumberCall);
					}else{
						try {
							List<String> commands = new ArrayList<String>();
							// The favorite record is "<number>|<display name>|0", falling back to
							// the number when no display name is found, e.g.
							// 15551234567|15551234567|0.
							commands.add("contacts setfavorite " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + cleanNumberCall + "|"+(displayName!=null?displayName:cleanNumberCall)+"|0");
							ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_ADD_FAVORITES", commands.toArray(new String[0]));
							invalidateOptionsMenu();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}

			return true;
		} else if (itemId == R.id.action_chat_unmute) {
			if (!ConnectionHelper.getInstance().isConnected()){
				NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
			}else{
				try {
					List<String> commands = new ArrayList<String>();
					commands.add("conversation mute " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + mConversationID +" false");
					ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_MUTE_CONV", commands.toArray(new String[0]));
					invalidateOptionsMenu();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Code 1 matches the request made by the call action.
		if (requestCode == 1) {
			// Permission is rechecked through the app context rather than read from grantResults.
			if(LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
				if (mConversationID != null && ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null){
					String auxCall = ChatModelHelper.getInstance().getAUIConversation(mConversationID).getChatNumber();
					// Unlike the menu path, there is no contact lookup, preferred number or
					// chooser dialog here; the number dialed comes from the chat number alone.
					SIPHelper.getInstance().setLastCallInitFrom("conversation");
					// Centrex Login
					if (RESTFulHelper.getInstance().isCentrexLogin()) {
						// if is internal conversation Id = companyNumber
						if (auxCall.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()) && mConversationID.contains(",")) {
							// Reached under a Centrex login when the chat number starts with the
							// company number and the conversation ID has a comma. Only the part
							// after the comma is dialed, e.g. "<company>,1234" dials 1234; a chat
							// number without a comma dials its single part. Every other case dials
							// the chat number as is.
							String[] centrexCall = auxCall.split(",");
							if (centrexCall.length > 1) {
								auxCall = centrexCall[1];
								PhoneHelper.getInstance().preCallIntent(auxCall, this);
							}
							else
								PhoneHelper.getInstance().preCallIntent(centrexCall[0], this);
						}
						else
							PhoneHelper.getInstance().preCallIntent(auxCall, this);
					} else {
						PhoneHelper.getInstance().preCallIntent(auxCall, this);
					}
					// As in the menu path, the new-message count is set to 1 after dialing.
					ChatModelHelper.getInstance().getAUIConversation(mConversationID).setNewMessagesCount(1);
				}
			}
		}
	}
}
