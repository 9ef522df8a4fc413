/*
 * Calls that helpers make on the in-call screen to change its mode, report errors, stop ringing
 * and hang up; runOnUiThread and getResources match Activity methods, so an Activity gets them for
 * free.
 */
package net.cysadex.android.softphone;

import android.content.res.Resources;

public interface IncallInterface {
	 /**
	  * Screen states passed to setCallMode.
	  */
	 public static enum CALLMODE {TESTCONNECTION, DIALING, INCALL, CONFERENCEMANAGE, INCOMINGCALL, BUSY, ERROR, ONHOLD, DECLINECALL, HANGINGUP, SHOWDIALPAD, HIDEDIALPAD, NOCALL, CHECK_PERMISSIONS};
	 public void setErrorMsg(int AccountId, String errMsg);
	 public void setCallMode(CALLMODE mode);
	 public boolean onButtonStopRinging();
	 public void refreshConferenceManageList();
	 public void showErrorMsg();
	 public void showState();
	 public void hangupPhoneCall();
	 public void showPopupOnBadConnection(String sTitle);
	 public void runOnUiThread(Runnable action);
	 public Resources getResources();	
}
