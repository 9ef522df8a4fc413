package net.cysadex.android.softphone.chat.model;

/**
 * Privacy type of a channel.
 */
public enum EChannelPrivacy
{
	/**
	 * Parsed with valueOf from the "type" property, so the stored text must match these names
	 * exactly.
	 */
	PUBLIC, PRIVATE
}
