/*
 * Builds space-separated "channel ..." command strings and sends each one to the server through
 * PushAppHelper.sendToServer, returning the raw reply. Every command carries the device ID from
 * PhoneHelper and the "vmid" string preference. The list queries also add the user's phone number
 * from RESTFulHelper. Exceptions from any of these calls propagate to the caller.
 */
package net.cysadex.android.helpers;

import net.cysadex.android.softphone.chat.model.EChannelPrivacy;

public class ChannelHelper {
	private static ChannelHelper mInstance;
	/**
	 * Public constants; none of them is used by this class's methods.
	 */
	public static final String KEYWORD_CHANNEL_PROPS_SEPARATOR = "==separator==";
	public static final String KEYWORD_CHANNEL_PROPS_CHANNELID = "channelID";
	public static final String KEYWORD_CHANNEL_PROPS_CHANNELNAME = "name";
	public static final String KEYWORD_CHANNEL_PROPS_CHANNELCREATIONDATE = "creationDateCTimeUTCMSec";
	public static final String KEYWORD_CHANNEL_PROPS_LASTTIMESTAMP = "lastMSGTimestamp";
	public static final String KEYWORD_CHANNEL_PROPS_LASTTIMESTAMP_DL = "lastDownloadedMSG";
	public static final String KEYWORD_CHANNEL_PROPS_CHANNELMEMBERS = "participants";
	public static final String KEYWORD_CHANNEL_PROPS_CHANNELCREATOR = "creator";
	public static final String KEYWORD_CHANNEL_PROPS_CHANNELTYPE = "type";
	public static final String KEYWORD_CHANNEL_PROPS_CHANNELNAMEBY = "nameby";
	
	private ChannelHelper() { }
	
	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized ChannelHelper getInstance() {
		if (mInstance == null) mInstance = new ChannelHelper();
		return mInstance;
	}

	public String getMyChannelList() throws Exception {
		// Sends e.g. "channel getlist <deviceId> <vmid> <phone>"; if no vmid is stored, the
		// default null is concatenated as the text "null".
		return PushAppHelper.getInstance().sendToServer("channel getlist " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + RESTFulHelper.getInstance().getMyPhoneNumber());
	}
	
	public String getJoinableChannelList() throws Exception {
		// Uses the same fields as getMyChannelList; only the subcommand differs.
		return PushAppHelper.getInstance().sendToServer("channel getjoinablelist " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + RESTFulHelper.getInstance().getMyPhoneNumber());
	}

	public String getJoinableChannelListProps() throws Exception {
		return PushAppHelper.getInstance().sendToServer("channel getjoinablelistprops " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + RESTFulHelper.getInstance().getMyPhoneNumber());
	}

	public String createChannel(String channelName, EChannelPrivacy channelType) throws Exception {
		// The type comes before the name here, so the name is the last text of the command and any
		// spaces in it are sent as they are.
		return PushAppHelper.getInstance().sendToServer("channel create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + channelType.toString() + " " + channelName);
	}
	
	public String addParticipant(String channelId, String phoneNumer) throws Exception {
		// Arguments are joined as given, with no escaping, and the phone number follows the
		// channel ID.
		return PushAppHelper.getInstance().sendToServer("channel addParticipant " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + channelId + " " + phoneNumer);
	}
	
	public String removeParticipant(String channelId, String phoneNumer) throws Exception {
		return PushAppHelper.getInstance().sendToServer("channel removeParticipant " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + channelId + " " + phoneNumer);
	}
	
	public String setChannelName(String channelId, String newName) throws Exception {
		// The new name is the last field, like channelName in createChannel.
		return PushAppHelper.getInstance().sendToServer("channel setname " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + channelId + " " + newName);
	}
	
	public String leaveChannel(String channelId) throws Exception {
		// The command ends with a trailing space after the channel ID.
		return PushAppHelper.getInstance().sendToServer("channel leave " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + channelId + " ");
	}

	public String getChannelProperties(String channelID) throws Exception {
		return PushAppHelper.getInstance().sendToServer("channel getchannelprops " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + channelID);
	}

	public String setChannelType(String channelID, EChannelPrivacy channelType) throws Exception {
		// channelType is concatenated through its toString, as in createChannel.
		return PushAppHelper.getInstance().sendToServer("channel settype " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + channelID + " " + channelType);
	}
	
	public String setOnlyCreatorCanAddParticipant(String channelID, boolean on) throws Exception {
		// The boolean is appended as the text "true" or "false".
		return PushAppHelper.getInstance().sendToServer("channel setonlycreatorcanaddparticipant " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + channelID + " " + on);
	}
}
