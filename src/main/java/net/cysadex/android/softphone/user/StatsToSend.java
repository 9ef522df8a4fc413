/*
 * Pairs a text payload with a device id in a serializable object; both values are set once in the
 * constructor and only read afterwards.
 */
package net.cysadex.android.softphone.user;

import java.io.Serializable;

public class StatsToSend implements Serializable{

	private String mStringToSend;
	private String mDeviceID;

	public StatsToSend(String stringToSend, String deviceID) {
		mStringToSend = stringToSend;
		mDeviceID = deviceID;
	}

	public String getStringToSend() {
		return mStringToSend;
	}

	public String getDeviceID() {
		return mDeviceID;
	}

}
