/*
 * Reacts to connectivity broadcasts. When the network comes back it logs in again, sends queued
 * stats, resends failed messages, reactivates SIP and records the connection type; when the
 * network drops it queues offline stats. The register and unregister methods keep a flag, so each
 * instance is registered at most once until it is unregistered. onReceive then splits on whether
 * the broadcast is the initial sticky replay or a live change. The two timestamps are shared
 * between onReceive and its background runnables, and they decide which login call runs.
 */
package net.cysadex.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import net.cysadex.android.helpers.ConnectionHelper;
import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.LoginHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.user.StatsToSend;
import net.cysadex.android.util.network.LoadContactsFragment;

public class ConnectionWatcher extends BroadcastReceiver {

    private final static String TAG = "ConnectionWatcher";
    private boolean isRegistered = false;
    private long mLastTimeConnected = 0;
    private long mLastTimeOffline = 0;

    /**
     * On the first call this returns what registerReceiver returns, which is the current sticky
     * connectivity intent if there is one; later calls return null. The flag is set in the finally
     * block, so it becomes true after the first attempt however that attempt ends.
     */
    public Intent register(Context pContext) {
        IntentFilter lIntentFilter = new IntentFilter();
        lIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        try {
            if (!isRegistered) {
                // Register the receiver for all changes of network connectivity
                return pContext.registerReceiver(this, lIntentFilter);
            }
        } finally {
            isRegistered = true;
        }
        return null;
    }

    public boolean unregister(Context pContext) {
        // Returns false and leaves the context alone when not registered. Otherwise it unregisters
        // and clears the flag, so register works again.
        return isRegistered && unregisterInternal(pContext);
    }

    private boolean unregisterInternal(Context pContext) {
        pContext.unregisterReceiver(this);
        isRegistered = false;
        return true;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Obtain the intent action
        String intentAction = intent.getAction();
        if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // A null active network counts as disconnected.
            final boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            // Only live broadcasts take the full reconnect and disconnect handling. The sticky
            // replay delivered at registration only flushes saved data.
            if (!isInitialStickyBroadcast()) {
                if (isConnected) {
                    // A zero means no connection seen yet by this instance, so the first real
                    // connect logs in. Otherwise a reconnect more than 3600000 ms (60 × 60 × 1000)
                    // after mLastTimeOffline counts as an hour offline. mLastTimeOffline is 0
                    // until a drop is seen and is cleared on each connect, so only a reconnect
                    // after a drop counts.
                    if (mLastTimeConnected == 0) {

                        LoginHelper.getInstance().loginOnConnected();
                        mLastTimeConnected = System.currentTimeMillis();

                    } else if (mLastTimeOffline != 0 && System.currentTimeMillis() - mLastTimeOffline > 3600000L) {
                        // Offline for more than one hour
                        LoginHelper.getInstance().loginOnConnectedAfter1HourDisconnected();
                    }
                    mLastTimeOffline = 0;

                    // During a call only the OFFLINE_STATS queue is sent; otherwise the call
                    // without a key runs.
                    if(SIPHelper.getInstance().isStateInCall()) {
                        PushAppHelper.getInstance().sendSavedStats("OFFLINE_STATS");
                    } else {
                        PushAppHelper.getInstance().sendSavedStats();
                    }

                    // Reactivate SIP after the connection is back
                    SIPHelper.getInstance().activateSIP();

                    // Any connected type other than Wi-Fi, such as Ethernet, is recorded as LTE.
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        ConnectionHelper.getInstance().setCurrentConnection(ConnectionHelper.EConnectionType.WIFI);
                        ConnectionHelper.getInstance().updateConnectivity();
                    } else {
                        ConnectionHelper.getInstance().setCurrentConnection(ConnectionHelper.EConnectionType.LTE);
                        ConnectionHelper.getInstance().updateConnectivity();
                    }

                    // Contacts are reloaded only when the current activity is an
                    // AppCompatActivity, because LoadContactsFragment needs its support fragment
                    // manager.
                    if (LifeCycleHelper.getInstance().getAppContext() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() instanceof AppCompatActivity) {
                        LoadContactsFragment.getInstance(((AppCompatActivity) LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), "COMMAND_KEY_CONTACTS");
                    }

                    // Message resend and main-activity sync run off the UI thread. Each sits in
                    // its own try block, so a failure in one still lets the other run and lets the
                    // timestamp update.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (isConnected) {
                                    ConversationHelper.getInstance().resendFailedMessages();
                                }
                            } catch (Exception pE) {
                                pE.printStackTrace();
                            }

                            try {
                                if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                                    LifeCycleHelper.getInstance().getMainActivity().synchronizeTimeLines();
                                    LifeCycleHelper.getInstance().getMainActivity().synchronizeFavorites();
                                    LifeCycleHelper.getInstance().getMainActivity().refreshApp();
                                }
                            } catch (Exception pE) {
                                pE.printStackTrace();
                            }
                            // Overwrites the time that was stamped on the first connect once the
                            // sync work finishes.
                            mLastTimeConnected = System.currentTimeMillis();
                        }
                    });

                } else {
                    ConnectionHelper.getInstance().setCurrentConnection(ConnectionHelper.EConnectionType.NO_CONNECTION);
                    // Going offline queues one ExperiencedOfflineMode stat with the device id and
                    // stamps the time that the hour check reads on the next connect.
                    PushAppHelper.getInstance().addStatsToSend("OFFLINE_STATS", new StatsToSend("ExperiencedOfflineMode", PhoneHelper.getInstance().getDeviceId()));
                    mLastTimeOffline = System.currentTimeMillis();
                }
            } else {
                // For sticky broadcasts, the IntentReceiver is called with
                // an initial broadcast containing the last sticky Intent for
                // the category, and any subsequent matching broadcasts will be sent later.

                final boolean lIsConnected = isConnected;
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Restores stats saved earlier and then sends them. When connected, it
                        // also resends failed messages and stamps mLastTimeConnected, so a later
                        // live connect no longer takes the first-connect login path. No login runs
                        // here.
                        PushAppHelper.getInstance().deserializeStatsToSend();
                        PushAppHelper.getInstance().sendSavedStats();
                        if (lIsConnected) {
                            PushAppHelper.getInstance().sendSavedStats();
                            ConversationHelper.getInstance().resendFailedMessages();
                            mLastTimeConnected = System.currentTimeMillis();
                        }
                    }
                });
            }
        }
    }
}
