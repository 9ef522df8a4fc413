package net.cysadex.android.softphone.chat.model;

/**
 * Channel properties are a set of properties attached to each channel
 * which are used to describe it.
 * Such as creator, participants {numbers separated by '&'}
 * last chat message, privacy and creation date.
 *
 * Each property is written as key=value.
 */

public interface IChannelConstants
{
	public static final String CHANNEL_PROPERTY_PARTICIPANTS = "participants";
	public static final String CHANNEL_PROPERTY_CREATOR      = "creator";
	public static final String CHANNEL_PROPERTY_LAST_CHAT_MESSAGE = "lastChatMsg";
	
	/**
	 * UIChannel matches keys by prefix, so "nameby" must be tested before "name". Any key that
	 * prefixes another needs the longer one checked first.
	 */
	public static final String CHANNEL_PROPERTY_NAME  = "name";
	public static final String CHANNEL_PROPERTY_NAMEBY  = "nameby";
	public static final String CHANNEL_PROPERTY_DATE  = "creationDateCTimeUTCMSec";
	public static final String CHANNEL_PROPERTY_ONLY_CREATOR_CAN_ADD = "OnlyCreatorCanAddParticipant";
	public static final String CHANNEL_PROPERTY_PRIVACY_TYPE = "type";
	
	/**
	 * Values that contain "=" split into more than two parts, and UIChannel skips them.
	 */
	public static final String CHANNEL_PROPERTY_SEPARATOR = "=";
}
