/*
 * Holds one private constant and no methods.
 */
package net.cysadex.android.helpers;

public class HelperUtils
{
	private final static String CHANNEL_DIRECTORY = "";
}
