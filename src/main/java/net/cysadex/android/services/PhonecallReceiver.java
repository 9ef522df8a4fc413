package net.cysadex.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

import net.cysadex.android.helpers.SIPHelper;

/**
 * Receiver that handles the phone calls native to the device.
 */
public class PhonecallReceiver extends BroadcastReceiver {

	//The receiver will be recreated whenever android feels like it.  We need a static variable to remember data between instantiations

	private static int lastState = TelephonyManager.CALL_STATE_IDLE;
	/**
	 * Kept static because the receiver object is recreated for each broadcast. The start time is
	 * set on RINGING and OFFHOOK and is passed to the missed and ended callbacks.
	 */
	private static Date callStartTime;
	private static boolean isIncoming;
	private static String savedNumber;  //because the passed incoming is only valid in ringing


	@Override
	public void onReceive(Context context, Intent intent) 
	{
		//We listen to two intents.  The new outgoing call only tells us of an outgoing call.  We use it to get the number.
		if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) 
		{
			// This broadcast carries only the dialled number. The OFFHOOK that follows reads it
			// back from savedNumber, because the state broadcast for an outgoing call has no
			// number.
			savedNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
		}
		else if (intent.getExtras() != null)
		{
			String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
			String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

			// A missing state extra, or a state string that is not OFFHOOK or RINGING, is treated
			// as IDLE.
			int state = TelephonyManager.CALL_STATE_IDLE;

			if (stateStr != null && !stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) 
			{
				if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
				{
					state = TelephonyManager.CALL_STATE_OFFHOOK;
				}
				else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING))
				{
					state = TelephonyManager.CALL_STATE_RINGING;
				}
			}

			onCallStateChanged(context, state, number);
		}
	}

	/**
	 * Method that is called when an incoming mcall ic answered
	 * @param ctx Context of the App
	 * @param number number of the distant number
	 * @param start start of the call
	 */
	protected void onIncomingCallAnswered(Context ctx, String number, Date start) 
	{
		// The SIP call is held only when SIP is initialized, registered and in a connected call.
		// Otherwise the native call goes ahead without touching SIP.
		if(SIPHelper.getInstance().isInitialized() && SIPHelper.getInstance().isRegistered()) {
			if (SIPHelper.getInstance().isStateInConnectedCall()) SIPHelper.getInstance().setOnHold(true);
		}
	}

	/**
	 * Method that is called when an incoming mcall ic terminated
	 * @param ctx Context of the App
	 * @param number number of the distant number
	 * @param start start of the call
	 * @param end end of the call
	 */
	protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) 
	{
		// Takes the SIP line off hold whenever it reports being on hold when the native call ends.
		if (SIPHelper.getInstance().isActivatedLineOnHold()) {
			SIPHelper.getInstance().setOnHold(false);
		}
	}

	/**
	 * Method that is called when an outgoing mcall ic started
	 * @param ctx Context of the App
	 * @param number number of the distant number
	 * @param start start of the call
	 */
	protected void onOutgoingCallStarted(Context ctx, String number, Date start) 
	{
		if(SIPHelper.getInstance().isInitialized() && SIPHelper.getInstance().isRegistered()) {
			if(SIPHelper.getInstance().isStateInConnectedCall()) SIPHelper.getInstance().setOnHold(true); 
		}
	}

	/**
	 * Method that is called when an outgoing mcall ic terminated
	 * @param ctx Context of the App
	 * @param number number of the distant number
	 * @param start start of the call
	 * @param end end of the call
	 */
	protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) 
	{
		if (SIPHelper.getInstance().isActivatedLineOnHold()) {
			SIPHelper.getInstance().setOnHold(false);
		}
	}
	
	/**
	 * Method that is called when an incoming mcall ic received
	 * @param ctx Context of the App
	 * @param number number of the distant number
	 * @param start start of the call
	 */
	//Derived classes should override these to respond to specific events of interest
	protected void onIncomingCallReceived(Context ctx, String number, Date start){}
	
	/**
	 * Method that is called when a missed call is triggered
	 * @param ctx
	 * @param number
	 * @param start
	 */
	protected void onMissedCall(Context ctx, String number, Date start){}


	//Deals with actual events
	public void onCallStateChanged(Context context, int state, String number) 
	{
		// Repeated broadcasts with the same state are dropped. This works only because lastState
		// is updated at the end of this method.
		if(lastState == state)
		{
			//No change, debounce extras
			return;
		}
		switch (state) 
		{
		case TelephonyManager.CALL_STATE_RINGING:
			isIncoming = true;
			callStartTime = new Date();
			savedNumber = number;
			onIncomingCallReceived(context, number, callStartTime);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:

			//Transition of ringing->offhook are pickups of incoming calls
			if(lastState != TelephonyManager.CALL_STATE_RINGING)
			{
				isIncoming = false;
				callStartTime = new Date();
				onOutgoingCallStarted(context, savedNumber, callStartTime);
			}
			else
			{
				isIncoming = true;
				callStartTime = new Date();
				onIncomingCallAnswered(context, savedNumber, callStartTime);
			}

			break;
		// A call that goes from RINGING straight to IDLE is reported as missed. Otherwise
		// isIncoming, set at OFFHOOK, picks which end callback runs.
		case TelephonyManager.CALL_STATE_IDLE:
			//Went to idle-  this is the end of a call.  What type depends on previous state(s)
			if(lastState == TelephonyManager.CALL_STATE_RINGING)
			{
				//Ring but no pickup-  a miss
				onMissedCall(context, savedNumber, callStartTime);
			}
			else if(isIncoming)
			{
				onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
			}
			else
			{
				onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
			}
			break;
		}
		// This must stay after the switch, because every branch above reads the previous state.
		lastState = state;
	}
}
