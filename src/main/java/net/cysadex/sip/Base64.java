package net.cysadex.sip;

import java.nio.charset.Charset;

/**
 * Base64 text of bytes (android.util.Base64, which every API level has).
 */
public class Base64 {

	/**
	 * With breakLines false the text is one line, as the push commands and MOVEIP need.
	 */
	public static String encodeBytes(byte[] source, boolean breakLines) {
		return android.util.Base64.encodeToString(source, breakLines ? android.util.Base64.DEFAULT : android.util.Base64.NO_WRAP);
	}

	/**
	 * The UTF-8 bytes of the text on one line, e.g. HTTP Basic credentials.
	 */
	public static String encodeString(String text) {
		return encodeBytes(text.getBytes(Charset.forName("UTF-8")), false);
	}
}
