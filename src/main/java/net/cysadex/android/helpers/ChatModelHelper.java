/*
 * Holds the conversation model as an Observable singleton: conversations keyed by conversation id,
 * direct conversations also keyed by their number, and a set of chat contacts. initWithTimeLine
 * creates or updates conversations from timeline entries. addNewMessage applies channel-setting
 * messages, appends messages only into conversations already in the map, and then notifies
 * observers with the map's values. getUIChatContactFromConversationID turns a conversation id into
 * a display contact through PhoneHelper lookups.
 */
package net.cysadex.android.helpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import net.cysadex.android.softphone.TimeLineEntity;
import net.cysadex.android.softphone.chat.ChatMessage;
import net.cysadex.android.softphone.chat.model.AUIConversation;
import net.cysadex.android.softphone.chat.model.EChannelPrivacy;
import net.cysadex.android.softphone.chat.model.UIChannel;
import net.cysadex.android.softphone.chat.model.UIChat;
import net.cysadex.android.softphone.chat.model.UIChatContact;
import net.cysadex.android.softphone.chat.model.UIChatMessage;
import net.cysadex.android.softphone.contacts.ContactEntry;

/**
 * This Java Util Observable class holds the conversation model,
 * composed of chat related objects (UIChat, UIChannel, UIChatMessage, etc.)
 * and notifies its observers when new messages are added.
 */
public class ChatModelHelper extends Observable {

	private static final int MENU_COLUMN_COUNT = 6;
	private static final String MENU_SEPARATOR = "\\|";
	private static final String MENU_EMPTY_ELT = "-";
	// Static constants
	private static final Integer MENU_NOTIFS_CHANNEL = -1;
	// Static reference to the instance unique of this singleton class
	private static ChatModelHelper mInstance = null;

	/**
	 * Every conversation, direct or channel, keyed by conversation id; addNewMessage ignores
	 * messages whose id is not here.
	 */
	protected Map<String, AUIConversation> mMapUIChats = new HashMap<String, AUIConversation>();
	/**
	 * Holds only DIRECT conversations, filled when initWithTimeLine creates them; removeUIChat
	 * does not touch this map, clearModel empties it.
	 */
	protected Map<String, AUIConversation> mMapUIChatsByDirectNumber = new HashMap<String, AUIConversation>();
	/**
	 * Duplicates are decided by UIChatContact equals and hashCode.
	 */
	protected Set<UIChatContact> mSetUIChatContact = new HashSet<UIChatContact>();

	protected String mLastOpenedID = null;
	/**
	 * When false, addNewMessage still marks the model changed but skips notifyObservers.
	 */
	private boolean enableRefreshCurrent = true;
	/**
	 * Read once when the singleton is built; clearModel sets it to null and nothing in this class
	 * reloads it.
	 */
	protected String mMyNumber = RESTFulHelper.getInstance().getMyPhoneNumber();
	
	/**
	 * Constructor is forced to be private
	 */
	private ChatModelHelper() {
	}

	/**
	 * To obtain a singleton instance of this class ChatModel, call the accessor
	 * getInstance()
	 * 
	 * @return singleton instance of the chat model
	 */
	public static ChatModelHelper getInstance() {

		// Created lazily on the first call.
		if (mInstance == null) {
			mInstance = new ChatModelHelper();
		}

		return mInstance;
	}

	public void setLastOpenedID(String pLastOpenedID) {
		mLastOpenedID = pLastOpenedID;
	}
	
	public Map<String, AUIConversation> getMapUIChats() {
		return mMapUIChats;
	}

	/**
	 * Matches by conversation id, so a different object with the same id counts as contained.
	 */
	public boolean containsUIChat(AUIConversation pUIChat) {
		return mMapUIChats.containsKey(pUIChat.getConversationID());
	}

	public boolean containsUIChat(String pConversationID) {
		return mMapUIChats.containsKey(pConversationID);
	}

	/**
	 * Replaces any conversation already stored under the same id; it is not added to
	 * mMapUIChatsByDirectNumber.
	 */
	public void addUIChat(AUIConversation pUIChat) {
		mMapUIChats.put(pUIChat.getConversationID(), pUIChat);
	}

	public AUIConversation getUIChat(AUIConversation pUIChat) {
		return mMapUIChats.get(pUIChat.getConversationID());
	}

	public void removeUIChat(AUIConversation pUIChat) {
		mMapUIChats.remove(pUIChat.getConversationID());
	}

	public void removeUIChat(String pConversationID) {
		mMapUIChats.remove(pConversationID);
	}

	public AUIConversation getAUIConversation(String pConversationID) {
		return mMapUIChats.get(pConversationID);
	}
	public AUIConversation getConversationByDirectNumber(String pNumber) {
		return mMapUIChatsByDirectNumber.get(pNumber);
	}

	/**
	 * mSetUIChatContact is left as it is.
	 */
	public void clearModel() {
		mMapUIChats.clear();
		mMapUIChatsByDirectNumber.clear();
		mLastOpenedID = null;
		mMyNumber = null;
	}
	
	public String getLastOpenedID() {
		return mLastOpenedID;
	}
	
	/**
	 * For an id already present, copies muted, starred and unread count, and for non-DIRECT
	 * entries sets privacy to PRIVATE when the type is PRIVATE, otherwise PUBLIC. Unknown ids
	 * create a UIChat (DIRECT) or UIChannel; conversations absent from pTimelines are kept
	 * unchanged.
	 */
	public void initWithTimeLine(List<TimeLineEntity> pTimelines) {
		for (TimeLineEntity vTineLineEntity : pTimelines) {
			// Step 1. Search for correct UIChat object
			if (mMapUIChats.containsKey(vTineLineEntity.getConversationID())) {
				// Step 2. Update existing chat object
				AUIConversation vUIConversation = mMapUIChats.get(vTineLineEntity.getConversationID());
				vUIConversation.setMuted(vTineLineEntity.isMuted());
				vUIConversation.setStarred(vTineLineEntity.isStarred());
				vUIConversation.setNewMessagesCount(vTineLineEntity.getUnreadCount());
				// A) Channel privacy type
				if(!vTineLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT)){
					UIChannel uiChannel = (UIChannel) vUIConversation;
					if (vTineLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.PRIVATE)) {
						uiChannel.setChannelPrivacy(EChannelPrivacy.PRIVATE);
					} else {
						uiChannel.setChannelPrivacy(EChannelPrivacy.PUBLIC);
					}
				}
			} else {
				// Step 2. Create new one !
				AUIConversation vUIConversation;
				if (vTineLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.DIRECT)) {
					vUIConversation = new UIChat(vTineLineEntity.getConversationNumber(),
							vTineLineEntity.getConversationID(), vTineLineEntity.isMuted(),
							vTineLineEntity.isStarred());
					vUIConversation.setNewMessagesCount(vTineLineEntity.getUnreadCount());
					mMapUIChats.put(vTineLineEntity.getConversationID(), vUIConversation);
					// Only direct conversations get the second index by number.
					mMapUIChatsByDirectNumber.put(vTineLineEntity.getConversationNumber(), vUIConversation);
				} else {
					vUIConversation = new UIChannel(vTineLineEntity.getConversationName(),
							vTineLineEntity.getConversationID(), vTineLineEntity.isMuted(),
							vTineLineEntity.isStarred());
					vUIConversation.setNewMessagesCount(vTineLineEntity.getUnreadCount());
					// A) Channel privacy type
					if (vTineLineEntity.getEEntityType().equals(TimeLineEntity.EEntityType.PRIVATE)) {
						((UIChannel)vUIConversation).setChannelPrivacy(EChannelPrivacy.PRIVATE);
					} else {
						((UIChannel)vUIConversation).setChannelPrivacy(EChannelPrivacy.PUBLIC);
					}
					mMapUIChats.put(vTineLineEntity.getConversationID(), vUIConversation);
				}
			}
		}
	}

	public void addContact(UIChatContact pContact) {
		if (!mSetUIChatContact.contains(pContact)) {
			mSetUIChatContact.add(pContact);
		}
	}

	/**
	 * <b>Add any new incoming message to the model !!</b>
	 * 
	 * @param pMessages list of chat message
	 */
	public void addNewMessage(boolean loadMessage, ChatMessage ... pMessages) {
		
		System.out.println(pMessages.length + " elements in the model");
		
		for (ChatMessage vMessage : pMessages) {
			
			// Only new channel messages change settings. Checks use contains in this order:
			// "setName", then "setType", then "setOnlyCreatorCanAddParticipant".
			if(!vMessage.isOld && vMessage.isChannel){
				if(vMessage.channelInfo!=null && vMessage.channelInfo.contains("setName")){
					AUIConversation uiChannel=null;
					
					uiChannel=mMapUIChats.get(vMessage.conversationID);
					
					if (uiChannel != null) {
						// substring(8) drops the first 8 characters, which is the length of
						// "setName ", so "setName Team" gives "Team".
						uiChannel.setConversationName(vMessage.channelInfo.substring(8));
					}
				}
				else if (vMessage.channelInfo!=null && vMessage.channelInfo.contains("setType")) {
					UIChannel uiChannel=null;
					uiChannel=(UIChannel)mMapUIChats.get(vMessage.conversationID);
					// Takes the second whitespace token, e.g. "setType PRIVATE"; valueOf throws
					// unless it names an EChannelPrivacy constant exactly.
					EChannelPrivacy privacy=EChannelPrivacy.valueOf(vMessage.channelInfo.split("\\s+")[1]);
					if (uiChannel != null) {
						uiChannel.setChannelPrivacy(privacy);
					}
				}
				else if (vMessage.channelInfo!=null && vMessage.channelInfo.contains("setOnlyCreatorCanAddParticipant")) {
					UIChannel uiChannel=null;
					uiChannel=(UIChannel)mMapUIChats.get(vMessage.conversationID);
					// parseBoolean yields true only for "true" in any case; any other token gives
					// false.
					boolean privacy=Boolean.parseBoolean(vMessage.channelInfo.split("\\s+")[1]);
					if (uiChannel != null) {
						uiChannel.setOnlyCreatorCanInvite(privacy);
					}
				}
			}
			
			// A message for a conversation not in mMapUIChats is dropped without notice.
			AUIConversation vUIConversation = mMapUIChats.get(vMessage.conversationID);
			if (vUIConversation != null) {
				UIChatMessage uiChatMessage = new UIChatMessage(vMessage);

				// Replace any previous copy of the message
				if (vUIConversation.getUIChatMessages().contains(uiChatMessage)) {
					vUIConversation.getUIChatMessages().remove(uiChatMessage);
				}
				vUIConversation.getUIChatMessages().add(uiChatMessage);

				// Set last uploaded / downloaded message
				if (!uiChatMessage.getChatMessage().isGetFile) {
					if (!uiChatMessage.getChatMessage().isFromPeer) {
						vUIConversation.setLastUploadedMessage(uiChatMessage);
					}
					vUIConversation
							.setLastDownloadedMessage(uiChatMessage);

				}

				// Save the oldest message to avoid unordered message...
				if (vUIConversation.getOldestMessage() != null) {
					if (vMessage
							.getTimestampMSec() < vUIConversation
							.getOldestMessage().getChatMessage()
							.getTimestampMSec()) {
						vUIConversation
								.setOldestMessage(new UIChatMessage(vMessage));
					}
				} else {
					vUIConversation.setOldestMessage(new UIChatMessage(vMessage));
				}
			}
		}
		// Notify observers...
		setChanged();
		if (enableRefreshCurrent) {
			this.notifyObservers(mMapUIChats.values());
		}
	}

	private enum EConversationType{
		PRIVATE,PUBLIC, DIRECT
	}
	
	
	/**
	 * An id without "&" is cleaned by PhoneHelper.getCleanNumber; an id with "&" lists several
	 * numbers and is used as is. A null id ends with a contact built from the id alone.
	 */
	public UIChatContact getUIChatContactFromConversationID(String conversationID) {

		String number = null;
		if (conversationID != null && !conversationID.contains("&")) {
			number = PhoneHelper.getInstance().getCleanNumber(conversationID);

		} else if (conversationID != null && conversationID.contains("&")) {
			number = conversationID;
		} else {
			number = "";
		}

		// If cleaning yields an empty string, the raw id is used as the number instead.
		if (number.equals("")) {
			//No clean number, probably it is a group or a special number or a channel
			number = conversationID;
		}

		if (number == null || number.equals("") || number.equals("null")) {
			return new UIChatContact(conversationID);
		}

		String name = null;

		// Special number
		if (!number.startsWith("#")
				&& !number.startsWith("*")
				&& RESTFulHelper.getInstance().isCentrexLogin()
				&& number.length() <= 5 && !number.contains(",")) {
			number = RESTFulHelper.getInstance().getCentrexCompanyNumber()
					+ "," + number;
			
			if (number.startsWith(","))
			{
				number = number.replace(",", "");
			}

		}
		
		{
			// Group ids are split on "&", skipping empty segments such as one left by a leading
			// "&". Names are joined with "; ", using each contact's display name or else the raw
			// number, e.g. an unknown 100 and a known 200 give "100; <name of 200>".
			if (conversationID.contains("&"))
			{
				String[] arrayNbrs = conversationID.split("&");

				for (String strNumber : arrayNbrs)
				{
					if (strNumber.equals(""))
					{
						continue;
					}
					
					ContactEntry contact = PhoneHelper.getInstance()
							.getContactEntryFromId(strNumber);
					if (name == null) {
						if (contact == null) {
							name = strNumber;
						} else {
							name = contact.getDisplayName();
						}
					} else {
						if (contact == null) {
							name = name + "; " + strNumber;
						} else {
							name = name + "; " + contact.getDisplayName();
						}
					}
				}
			}
			else
			{
				// Uses the possibly company-prefixed number for the lookup.
				name = PhoneHelper
						.getInstance().lookUpDisplayNameByNumber(number);
			}
				
		}

		// Without a resolved name the contact carries only the conversation id.
		if (name != null) {
			return new UIChatContact(name, conversationID);
		} else {
			
			return new UIChatContact(conversationID);
		}
	}	

}
