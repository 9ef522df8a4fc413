/*
 * Reacts to Bluetooth, headset and phone-state broadcasts only while SIPHelper reports a softphone
 * call that is active, incoming or outbound in progress. Connection and adapter changes switch
 * PhoneHelper's Bluetooth routing and refresh the in-call audio button. A native call going off
 * hook, or headset audio dropping when PhoneHelper did not cause it, hangs up the softphone call.
 * Hangups go through the in-call activity on its UI thread when it exists, otherwise straight
 * through SIPHelper.
 */
package net.cysadex.android.softphone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.SIPHelper;

/**
 * receiver to handle bluetooth
 * - refreshes the ui if the bluetooth has been instantiated from another app and the call is a softphone call
 */
public class BluetoothReceiver extends BroadcastReceiver {
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * listen to bluetooth action receion
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("INTENT RECEIVED IN BT RECEIVER " + intent.getAction());
        // Outside these three call states every broadcast is ignored, so audio routing is never
        // changed when no softphone call is running.
        if (SIPHelper.getInstance().isStateInCall() || SIPHelper.getInstance().isStateIncoming() || SIPHelper.getInstance().isStateOutboundInProgress()) {
            if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // The -1 default means a missing extra matches neither branch and nothing changes.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                if(state == BluetoothAdapter.STATE_CONNECTED) {
                    System.out.println("STATE_CONNECTED");
                    PhoneHelper.getInstance().setActivateBluetooth();

                    // The in-call activity may not exist, so the audio button refresh is skipped
                    // when it is null; routing has already been switched either way.
                    if(LifeCycleHelper.getInstance().getInCallActivity() != null) {
                        LifeCycleHelper.getInstance().getInCallActivity().refreshUIAudioButton();
                    }
                }
                else if (state == BluetoothAdapter.STATE_DISCONNECTED){
                    PhoneHelper.getInstance().setDesactivateBluetooth();

                    if(LifeCycleHelper.getInstance().getInCallActivity() != null) {
                        LifeCycleHelper.getInstance().getInCallActivity().refreshUIAudioButton();
                    }
                }
            }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Turning off is handled like off, so routing leaves Bluetooth as soon as shutdown
                // begins rather than after it completes.
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    PhoneHelper.getInstance().setDesactivateBluetooth();
                    if(LifeCycleHelper.getInstance().getInCallActivity() != null) {
                        LifeCycleHelper.getInstance().getInCallActivity().refreshUIAudioButton();
                    }
                }
            }
            else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

            }
            else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                String stateExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // Off hook means the device's native phone has a call up, so the softphone call is
                // ended rather than kept alongside it.
                if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateExtra)) {
                    if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
                        // The activity is looked up again inside run rather than captured, so the
                        // hangup uses whichever in-call activity is registered when the posted
                        // task executes.
                        LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                System.out.println("HANGUP Remote BTRECEIVER");
                                LifeCycleHelper.getInstance().getInCallActivity().hangupPhoneCall();
                            }
                        });
                    } else {
                        SIPHelper.getInstance().hangupActivePhoneCall();
                    }
                }
            }
            else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
                if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) { //10
                    // isLastBTActionFromMe separates an audio drop the app itself requested from
                    // one made by the headset; only the latter hangs up, while the former just
                    // clears the flag so the next drop is judged afresh.
                    if(!PhoneHelper.getInstance().isLastBTActionFromMe()) {
                        if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
                            LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    System.out.println("HANGUP Remote BTRECEIVER");
                                    LifeCycleHelper.getInstance().getInCallActivity().hangupPhoneCall();
                                }
                            });
                        } else {
                            SIPHelper.getInstance().hangupActivePhoneCall();
                        }

                    }
                    else{
                        PhoneHelper.getInstance().setLastBTActionFromMe(false);
                    }
                }
            }
        }
    }
}
