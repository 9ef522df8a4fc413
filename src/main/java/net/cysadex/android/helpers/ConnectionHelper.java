/*
 * Tracks whether the device is on Wi-Fi, mobile data or neither, and notifies Observers with the
 * chosen EConnectionType. It also forwards connectivity changes to SIPHelper and keeps the
 * call-quality state for the current call. The single instance is built lazily by getInstance. The
 * constructor prefers Wi-Fi over mobile, records an offline stats entry when neither is connected,
 * and then notifies. initConnectivity only updates mCurrentConnection, while updateConnection and
 * setCurrentConnection notify observers. setQualityCallState drives the reconnecting sound,
 * call-issue stats and a 30-second reconnect timeout.
 */
package net.cysadex.android.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import net.cysadex.android.softphone.user.StatsToSend;
import net.cysadex.rtp.ERTPLineConnectionState;

public class ConnectionHelper extends Observable {

	public enum EConnectionType
	{
		LTE,
		WIFI,
		NO_CONNECTION
	}

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static ConnectionHelper INSTANCE  = null;
	private ConnectivityManager mConnectivityManager 	= null;
	protected Timer mRegisterTimer						= null;				// Register timer
	private static String TAG = "ConnectionHelper";

	/**
	 * Can be null, not NO_CONNECTION, after initConnectivity sees an active network of a known
	 * type that is not connected.
	 */
	public EConnectionType mCurrentConnection            = null;
	/**
	 * Starts at GOOD and changes only in setQualityCallState.
	 */
	protected ERTPLineConnectionState mCurrConnectionState   = ERTPLineConnectionState.GOOD;
	/**
	 * Non-null only while a RECONNECTING timeout is pending; cleared when it fires or when the
	 * state changes.
	 */
	protected Timer mTimerReconnecting                  	= null;

	public static ConnectionHelper getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new ConnectionHelper();

		return INSTANCE;
	}

	private ConnectionHelper() {
		mConnectivityManager = (ConnectivityManager)LifeCycleHelper.getInstance().getAppSystemService(Context.CONNECTIVITY_SERVICE);

		// Wi-Fi is tested first, so when both Wi-Fi and mobile report connected the result is
		// WIFI.
		if(isConnected(ConnectionHelper.EConnectionType.WIFI)) {
			mCurrentConnection = EConnectionType.WIFI;
		}
		else if(isConnected(ConnectionHelper.EConnectionType.LTE)) {
			mCurrentConnection = EConnectionType.LTE;
		}
		else {
			mCurrentConnection = EConnectionType.NO_CONNECTION;

			StatsToSend stats = new StatsToSend("ExperiencedOfflineMode", PhoneHelper.getInstance().getDeviceId());
			PushAppHelper.getInstance().addStatsToSend("OFFLINE_STATS", stats);
		}

		// No observer can be registered yet, so this first notification reaches nobody; later
		// observers can call updateConnection to get the current value.
		setCurrentConnection(mCurrentConnection);
	}

	public NetworkInfo getActiveNetworkInfo()
	{
		return mConnectivityManager.getActiveNetworkInfo();
	}

	public boolean isConnected()
	{
		// False when the service is missing or there is no active network.
		return ((mConnectivityManager != null) && (mConnectivityManager.getActiveNetworkInfo() != null) && (mConnectivityManager.getActiveNetworkInfo().isConnected()));
	}

	public boolean isConnected(ConnectionHelper.EConnectionType connectionType)
	{
		boolean isConnected = false;

		try
		{
			// Any exception, including a null NetworkInfo for the requested type or a null
			// connectionType, falls through to one retry with a freshly fetched
			// ConnectivityManager.
			switch(connectionType) {
			case LTE:
				isConnected = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
				break;
			case WIFI:
				isConnected = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
				break;
			default :
				Log.e(TAG, "Unknown connection type");
				break;
			}
		}
		catch (Exception e)
		{
			try
			{
				mConnectivityManager = (ConnectivityManager)LifeCycleHelper.getInstance().getAppSystemService(Context.CONNECTIVITY_SERVICE);
				switch(connectionType) {
				case LTE:
					isConnected = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
					break;
				case WIFI:
					isConnected = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
					break;
				default :
					Log.e(TAG, "Unknown connection type");
					break;
				}
			}
			catch (Exception e1)
			{
				// If the retry also fails, the result stays false.
				e1.printStackTrace();
			}
		}

		return isConnected;
	}

	/**
	 * Set the current connection from the type of the active network
	 */
	public void initConnectivity()
	{
		NetworkInfo info = getActiveNetworkInfo();

		if(info != null){
			Log.d(TAG,"Connectivity change... " + info.getTypeName());
			switch (info.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
				if (isConnected(EConnectionType.LTE)) {
					if (mCurrentConnection != EConnectionType.LTE) {
						mCurrentConnection = EConnectionType.LTE;
					}
				} else {
					// Observers are not told about any change made here; call updateConnection
					// afterwards to broadcast it.
					mCurrentConnection = null;
				}
				break;
			case ConnectivityManager.TYPE_WIFI:
				if (isConnected(EConnectionType.WIFI)) {
					if (mCurrentConnection != EConnectionType.WIFI) {
						mCurrentConnection = EConnectionType.WIFI;
					}
				} else {
					mCurrentConnection = null;
				}
				break;
			// Other network types leave mCurrentConnection unchanged.
			default:
				break;
			}
		}else{
			Log.e(TAG, "NetworkInfo is null");
		}
	}

	public void updateConnection() {
		setCurrentConnection(mCurrentConnection);
	}

	public void setCurrentConnection(EConnectionType conn) {
		mCurrentConnection = conn;
		// Observable ignores notifyObservers unless setChanged was called first, so this order is
		// required.
		setChanged();
		notifyObservers(mCurrentConnection);
	}

	public void updateConnectivity() {
		updateConnectivity(getActiveNetworkInfo());
	}

	/**
	 * Update SIP calls according to connectivity state
	 * @param networkStatus	Connectivity state object
	 */
	public void updateConnectivity(NetworkInfo networkStatus)
	{
		// Only tells SIPHelper about the network type; mCurrentConnection is not touched.
		if(networkStatus != null){
			Log.d(TAG,"Connectivity change... " + networkStatus.getTypeName());
			switch (networkStatus.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
				if (isConnected(EConnectionType.LTE)) {
					SIPHelper.getInstance().on3GConnected();
				} else {
					SIPHelper.getInstance().on3GDisconnected();
				}
				break;
			case ConnectivityManager.TYPE_WIFI:
				if (isConnected(EConnectionType.WIFI)) {
					SIPHelper.getInstance().onWifiConnected();
				} else {
					SIPHelper.getInstance().onWifiDisconnected();
				}
				break;
			default:
				break;
			}
		}else{
			Log.e(TAG, "networkStatus or networkIcon is null");
		}
	}

	public Timer getRegisterTimer() {
		return mRegisterTimer;
	}

	public ERTPLineConnectionState getQualityCallState() {
		return mCurrConnectionState;
	}

	public void setQualityCallState(ERTPLineConnectionState state) {
		// Outside a connected call the requested state is ignored: the sound and any timer are
		// stopped and the state is forced to GOOD, and the in-call screen is refreshed only if it
		// was not GOOD already.
		if(SIPHelper.getInstance().isStateInConnectedCall() == false)
		{
			Log.v(TAG, "QualityCallState !isStateInConnectedCall =>"+ERTPLineConnectionState.GOOD);
			PhoneHelper.getInstance().stopReconnectingSound();
			if(mTimerReconnecting != null)
			{
				mTimerReconnecting.cancel();
				mTimerReconnecting = null;
			}

			if(mCurrConnectionState != ERTPLineConnectionState.GOOD)
			{
				mCurrConnectionState = ERTPLineConnectionState.GOOD;

				if(LifeCycleHelper.getInstance().getInCallActivity() != null
						&& LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
					LifeCycleHelper.getInstance().getInCallActivity().updateQualityCallState();
				}
			}
			return;
		}

		// Repeating the current state does nothing, so a running reconnect timeout is not
		// restarted.
		if(mCurrConnectionState != state)
		{
			Log.v(TAG, "QualityCallState from:"+mCurrConnectionState+ " to "+state);
			mCurrConnectionState = state;

			// Each transition first clears the previous state's timer and sound, so only
			// RECONNECTING leaves them active.
			if(mTimerReconnecting != null)
			{
				mTimerReconnecting.cancel();
				mTimerReconnecting = null;
			}
			PhoneHelper.getInstance().stopReconnectingSound();

			// BAD records a call-issues stat; RECONNECTING also starts the sound and the timeout;
			// other states only get the cleanup above.
			switch(mCurrConnectionState)
			{
				case BAD:
					PushAppHelper.getInstance().addStatsToSend("CALL_ISSUES_STATS", new StatsToSend("ExperiencedCallIssues", PhoneHelper.getInstance().getDeviceId()));
					break;
				case RECONNECTING:
					PushAppHelper.getInstance().addStatsToSend("CALL_ISSUES_STATS", new StatsToSend("ExperiencedCallIssues", PhoneHelper.getInstance().getDeviceId()));
					PhoneHelper.getInstance().startReconnectingSound();
					final Timer timer = new Timer();
					synchronized (this) {
						mTimerReconnecting = timer;
					}
					// Runs once after 30*1000 = 30000 ms.
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// Stops this single-use Timer's thread after its one task.
							timer.cancel();
							synchronized (ConnectionHelper.this) {
								// Clears the field only if no newer timer has replaced this one
								// since it was scheduled.
								if (mTimerReconnecting == timer)
									mTimerReconnecting = null;
							}
							// With the in-call screen running, the user is shown the timeout;
							// otherwise the call is hung up directly.
							if(LifeCycleHelper.getInstance().getInCallActivity() != null
									&& LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
								LifeCycleHelper.getInstance().getInCallActivity().showQualityCallReconnectingTimeout();
							}
							else {
								SIPHelper.getInstance().hangupCall();
							}
						}
					}, 30*1000);
					break;
			}

			if(LifeCycleHelper.getInstance().getInCallActivity() != null
					&& LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
				LifeCycleHelper.getInstance().getInCallActivity().updateQualityCallState();
			}
		}
	}

	/**
	 * Always returns true.
	 */
	public boolean isLTEAllowed() {
		return true;
	}
}
