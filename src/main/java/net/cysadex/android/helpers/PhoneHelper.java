/*
 * Singleton helper for a SIP softphone. It routes call audio between earpiece, speaker and
 * Bluetooth SCO and adjusts echo cancellation through SIPHelper as it does so. It plays ringing,
 * vibration and the tones used during calls, and it cleans, formats and validates phone numbers.
 * It looks numbers up in the device contacts and in the Centrex company directory, keeping static
 * caches of the results. Outbound calls go through call(), which either dials at once or stores
 * the number in static fields and starts a CtrlPingClient quality test. The listener registered in
 * getInstance() then dials or shows a popup through the stored IncallInterface when the result
 * arrives.
 */
package net.cysadex.android.helpers;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.android.webrtc.audio.MobileAEC;

import java.util.ArrayList;
import java.util.HashMap;

import net.cysadex.android.softphone.IncallActivity;
import net.cysadex.android.softphone.IncallInterface;
import net.cysadex.android.softphone.MediaButtonService;
import net.cysadex.android.softphone.RemoteControlReceiver;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.EmailEntry;
import net.cysadex.android.softphone.contacts.PhoneEntry;
import net.cysadex.webrtc.connections.DirectRTCClient;

/**
 * The only instance is built by getInstance(), because the constructor is private. Audio, ringing
 * and Bluetooth state are instance fields, while the pending ping-before-call state and the lookup
 * caches are static so the static listener and static lookups can reach them.
 */
public class PhoneHelper {

    /**
     * Audio management
     */
    public int MICRO_AUDIO_SOURCE = 7;//MediaRecorder.AudioSource.VOICE_COMMUNICATION
    /**
     * setAudioINCALLMODE() passes this mode to AudioManager.setMode. The field is public and not
     * final, so a caller can change it before entering a call.
     */
    public int INCALL_AUDIO_MANAGER_MODE = AudioManager.MODE_IN_COMMUNICATION;
    /**
     * Bluetooth management
     */
    public final static int SPEAKER_STREAM_TYPE = AudioManager.STREAM_VOICE_CALL;
    /**
     * Tag used by every Log call in this class, except the one in getString, which logs with an
     * empty tag.
     */
    private static String TAG = "PhoneHelper";
    /**
     * Wall-clock milliseconds recorded by setActivateBluetooth() after it starts SCO; stays 0
     * until the first activation.
     */
    long mTimeStampStartBT = 0;
    /**
     * Only stored and read through setTimeStampLastBTConnection/getTimeStampLastBTConnection;
     * nothing here sets it on its own, so it stays 0 until a caller does.
     */
    long mTimeStampLastConnection = 0;
    /**
     * Plain flag kept for callers through isLastBTActionFromMe/setLastBTActionFromMe; no routing
     * method here reads or changes it.
     */
    protected boolean mLastBTActionFromMe = false;
    /**
     * Misc
     */
    private String android_id = null;
    /**
     * Holds -1 until a caller stores a media button event time; the class itself only keeps the
     * value.
     */
    private long _lastMediaButtonEvent = -1;
    /**
     * Stays null when the device has no Bluetooth adapter or the lookup threw in the constructor;
     * isBluetoothCompatibleDevice() and isBluetoothEnabled() depend on that.
     */
    private BluetoothAdapter _bluetoothAdapter;
    private AudioManager _audioManager;
    /**
     * Set through setAddPhoneCall(); turning it on also resets LifeCycleHelper's
     * foreground-for-incoming-call state.
     */
    private boolean _addPhoneCall = false;
    /**
     * Call mode WebRTC
     */
    private DirectRTCClient mAppRtcClient;
    /**
     * Starts as NO_CALL and changes only through setCallState(); isPhoneCall, isPhoneCallWebRTC
     * and isVideoCall each compare it against one value.
     */
    private ECallState eCallState = ECallState.NO_CALL;

    /**
     * Ringing
     */
    protected MediaPlayer mediaPlayerReconnecting = null;
    /**
     * Looping call-waiting player, created when a call rings during a connected call.
     * stopRinging() releases it, and so does the start of a normal ringtone, so it never plays
     * together with ring.
     */
    private MediaPlayer ringCallWaiting = null;
    /**
     * Non-null while the incoming-call ringtone plays; each ringing path creates it only when
     * null, so repeated calls do not stack ringtones.
     */
    protected Ringtone ring = null;
    private Vibrator vibrator;
    /**
     * Pattern as delay, vibrate, pause in milliseconds: start at once, buzz 200 ms, rest 500 ms.
     * It is passed with repeat index 0, so it loops until stopVibratePhone() cancels it.
     */
    private long[] vibPattern = {0, 200, 500};
    /**
     * stopRinging() clears this reference; nothing else in this class assigns it.
     */
    public Activity incomingCallActivity = null;
    /**
     * Non-null exactly while a ringback tone is playing. startRingBack() uses it as its guard, and
     * stopRingBack() releases it and clears it.
     */
    private ToneGenerator toneGen;

    /**
     * Volumes for ToneGenerator on a 0 to 100 scale. The end, error and busy sounds use the
     * high-priority level, and the ringback uses the emergency level.
     */
    static final int TONE_RELATIVE_VOLUME_HIPRI = 80;
    static final int TONE_RELATIVE_VOLUME_LOPRI = 50;
    static final int TONE_RELATIVE_VOLUME_EMERGENCY = 100;
    /**
     * ping before outbound call feature (And optional outgoing call (if ping is good))
     */
    private static String _whenTestIsGoodphoneNumber = null;
    /**
     * Anonymous flag paired with the pending number. It is read only when that number is non-null,
     * either by the ping listener or by testConnectionCallAnyways().
     */
    private static boolean _whenTestIsGoodanonymous = false;

    /**
     * Non-null while the media button receiver is registered; it guards against registering twice
     * and tells unregisterMediaButton() whether there is anything to undo.
     */
    private ComponentName RemoteControlReceiverName;
    /**
     * Built once by registerMediaButton() and reused for both startService and stopService, so the
     * two calls target the same service.
     */
    protected Intent mMediaService;
    /**
     * Screen that receives the ping outcome. The listener in getInstance() calls it without a null
     * check whenever a number is pending, so it must be set before call() starts a quality test.
     */
    private static IncallInterface _outgoingCallActivityForPingResult = null;

    /**
     * Runs only from getInstance(). It takes the AudioManager from LifeCycleHelper, so
     * LifeCycleHelper must already hold the application context before the first getInstance()
     * call.
     */
    private PhoneHelper() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Below API 11, the plain microphone source replaces the default set in the field
            // initializer.
            this.MICRO_AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
        }
        this._audioManager = (AudioManager) LifeCycleHelper.getInstance().getAppSystemService(Context.AUDIO_SERVICE);
        try {
            // getDefaultAdapter() returns null on devices without Bluetooth; an exception is only
            // logged, which also leaves the field null.
            this._bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Log the current audio state
     */
    public void printAudioStatus() {
        // Reads seven AudioManager flags into one verbose log line. The routing methods call it
        // after each change so the log shows the resulting state.
        Log.v(TAG, "-> isBluetoothA2dpOn:" + _audioManager.isBluetoothA2dpOn()
                + " isBTScoAvailofCall:" + _audioManager.isBluetoothScoAvailableOffCall()
                + " isBluetoothScoOn:" + _audioManager.isBluetoothScoOn()
                + " isSpeakerphoneOn:" + _audioManager.isSpeakerphoneOn()
                + " isWiredHeadsetOn:" + _audioManager.isWiredHeadsetOn()
                + " isMicrophoneMute:" + _audioManager.isMicrophoneMute()
                + " isMusicActive:" + _audioManager.isMusicActive());
    }

    /**
     * Enable InCall audio mode
     */
    public void setAudioINCALLMODE() {
        // Logging both before and after setMode lets the log show exactly what the mode change
        // altered.
        printAudioStatus();
        Log.v(TAG, "-> setAudioINCALLMODE");
        /** Setting working only on Android 3.0 and up */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Log.v(TAG, "-> SDK_INT >= 11 setMode MODE_IN_CALL");
            // MODE_IN_COMMUNICATION exists only from API 11, which is why the mode is set only
            // inside the version check; older devices keep their current mode.
            this._audioManager.setMode(INCALL_AUDIO_MANAGER_MODE);
        }
        else {
            Log.v(TAG, "-> SDK_INT < 11");
        }
        printAudioStatus();
    }

    /**
     * Disable InCall audio mode / stop the BT SCO channel
     */
    public void setAudioINHANGUPMODE() {
        Log.v(TAG, "-> setAudioINHANGUPMODE");
        // Returns to normal mode first, then stops the SCO link and clears the SCO flag, so no
        // call routing stays active once the call is over.
        this._audioManager.setMode(AudioManager.MODE_NORMAL);
        this._audioManager.stopBluetoothSco();
        this._audioManager.setBluetoothScoOn(false);
        printAudioStatus();

    }

    /**
     * Uses the adapter cached at construction. It gives false when there is no adapter or the
     * query throws, so callers never see an exception.
     */
    public boolean isBluetoothEnabled() {
        try {
            if (this._bluetoothAdapter != null) {
                return this._bluetoothAdapter.isEnabled();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public boolean isBluetoothOutput() {
        // Reports the AudioManager SCO flag, which the switch methods set, not whether a headset
        // is actually connected.
        return this._audioManager.isBluetoothScoOn();
    }

    /**
     * Check if a BT headset is connected
     *
     * @return true if a BT headset is connected
     */
    public boolean isBluetoothActivated() {
        // Same answer as isBluetoothHeadsetConnected(); kept as a separate name for callers.
        return isBluetoothHeadsetConnected();
    }

    public boolean isBluetoothHeadsetConnected() {
        // Fetches the default adapter again instead of using the cached one. The result is true
        // only if the adapter exists, is enabled, and has the HEADSET or A2DP profile in
        // STATE_CONNECTED.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && (mBluetoothAdapter.isEnabled()
                && (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED ||
                mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED));
    }

    public void setBluetoohHeadset() {
        // Only sets the AudioManager wired-headset flag; SCO and the speaker are left untouched.
        this._audioManager.setWiredHeadsetOn(true);
    }

    /**
     * Sets the SCO flag but never calls startBluetoothSco, so the SCO link must already be up;
     * setActivateBluetooth() is the variant that also opens it.
     */
    public void switchToBluetooth() {
        this._audioManager.setSpeakerphoneOn(false);
        this._audioManager.setBluetoothScoOn(true);
        printAudioStatus();
        this.setAECLevel(true);
    }

    /**
     * Clears both the SCO and speaker flags so audio falls back to the earpiece, then asks
     * setAECLevel for the device-dependent mode.
     */
    public void switchToPhone() {
        this._audioManager.setBluetoothScoOn(false);
        this._audioManager.setSpeakerphoneOn(false);
        printAudioStatus();
        this.setAECLevel(true);
    }

    /**
     * The SCO flag is cleared before the speaker is turned on, so at most one of the two is on at
     * a time.
     */
    public void switchToSpeaker() {
        this._audioManager.setBluetoothScoOn(false);
        this._audioManager.setSpeakerphoneOn(true);
        printAudioStatus();
        this.setAECLevel(true);
    }

    public boolean isLastBTActionFromMe() {
        return mLastBTActionFromMe;
    }

    public void setLastBTActionFromMe(boolean lastBTActionFromMe) {
        mLastBTActionFromMe = lastBTActionFromMe;
    }

    /**
     * Route the audio to the BT SCO channel (VOIP audio quality)
     */
    public void setActivateBluetooth() {
        // Turns the speaker off before enabling SCO, then starts the link. The start time is
        // recorded last, so getTimeStampStartBT() reflects the moment the link was requested.
        Log.v(TAG, "-> activateBluetooth");
        this._audioManager.setSpeakerphoneOn(false);
        this._audioManager.setBluetoothScoOn(true);
        // Enabling the flag alone does not carry audio; startBluetoothSco() is the call that asks
        // the system to open the SCO link.
        this._audioManager.startBluetoothSco();
        printAudioStatus();
        this.setAECLevel(true);
        mTimeStampStartBT = System.currentTimeMillis();
    }

    /**
     * Timestamp of the last BT activation
     *
     * @return time in milliseconds when BT was last activated
     */
    public long getTimeStampStartBT() {
        return mTimeStampStartBT;
    }

    public long getTimeStampLastBTConnection() {
        return mTimeStampLastConnection;
    }

    public void setTimeStampLastBTConnection(long timeStampLastBTConnection) {
        mTimeStampLastConnection = timeStampLastBTConnection;
    }

    public void setDesactivateBluetooth() {
        // Undoes setActivateBluetooth() in reverse: clear the flag, stop the link, keep the
        // speaker off. Passing false to setAECLevel always hands SIPHelper a null mode.
        Log.v(TAG, "-> desactivateBluetooth");
        this._audioManager.setBluetoothScoOn(false);
        this._audioManager.stopBluetoothSco();
        this._audioManager.setSpeakerphoneOn(false);
        printAudioStatus();
        this.setAECLevel(false);
    }

    public boolean isSpeakerActived() {
        // Reads the live speakerphone flag from the AudioManager rather than a cached field.
        return this._audioManager.isSpeakerphoneOn();
    }

    public void setActiveSpeaker() {
        // Stops any SCO link before turning the speaker on, so speaker and Bluetooth are never
        // requested together; the echo-cancellation mode is then refreshed.
        Log.v(TAG, "-> activateSpeaker");
        this._audioManager.setBluetoothScoOn(false);
        this._audioManager.stopBluetoothSco();
        this._audioManager.setSpeakerphoneOn(true);
        printAudioStatus();
        this.setAECLevel(true);
    }

    public void setDesactiveSpeaker() {
        // Same teardown as setDesactivateBluetooth(): SCO off, speaker off, and a null
        // echo-cancellation mode.
        Log.v(TAG, "-> desactivateSpeaker");
        this._audioManager.setBluetoothScoOn(false);
        this._audioManager.stopBluetoothSco();
        this._audioManager.setSpeakerphoneOn(false);
        printAudioStatus();
        this.setAECLevel(false);
    }

    /**
     * Change Echo Cancellation level
     *
     * @param onlyIfNecessary
     */
    private void setAECLevel(final boolean onlyIfNecessary) {
        // With true, the choice depends on the device model. Lower-cased model names containing
        // the checked text get a null mode, and every other model gets MILD. With false, the mode
        // is always null. For example, a model string that lower-cases to one containing that text
        // gets null even when the caller passes true.
        if (onlyIfNecessary) {
            if (android.os.Build.MODEL.toLowerCase().contains("pixel")) {
                SIPHelper.getInstance().setAECMode(null);
            } else {
                SIPHelper.getInstance().setAECMode(MobileAEC.AggressiveMode.MILD);
            }
        } else {
            SIPHelper.getInstance().setAECMode(null);
        }
    }

    public void registerMediaButton() {
        // The receiver is registered only once, guarded by its ComponentName, and the service
        // intent is built only once, but startService runs on every call.
        System.out.println("registerMediaButton");
        if (RemoteControlReceiverName == null) {
            if (android.os.Build.VERSION.SDK_INT >= 8) {
                RemoteControlReceiverName = new ComponentName(LifeCycleHelper.getInstance().getAppContext().getPackageName(), RemoteControlReceiver.class.getName());
                try {
                    // Goes through getInstance(), which is this same object once the singleton
                    // exists. A registration failure is only logged, yet the name stays set, so a
                    // later call will not retry.
                    PhoneHelper.getInstance().getAudioManager().registerMediaButtonEventReceiver(RemoteControlReceiverName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (mMediaService == null) {
            mMediaService = new Intent(LifeCycleHelper.getInstance().getAppContext(), MediaButtonService.class);
        }
        LifeCycleHelper.getInstance().getAppContext().startService(mMediaService);

    }

    public void unregisterMediaButton() {
        // Unregisters only when a receiver name is held, and clears the name so
        // registerMediaButton() can register again.
        if (RemoteControlReceiverName != null) {
            if (android.os.Build.VERSION.SDK_INT >= 8) {
                try {
                    PhoneHelper.getInstance().getAudioManager().unregisterMediaButtonEventReceiver(RemoteControlReceiverName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                RemoteControlReceiverName = null;
            }
        }
        // Uses the intent built by registerMediaButton(), so registerMediaButton() is expected to
        // have run first.
        LifeCycleHelper.getInstance().getAppContext().stopService(mMediaService);
    }

    /**
     * AudioManager
     *
     * @return the audio manager in use
     */
    public AudioManager getAudioManager() {
        return _audioManager;
    }

    public void setAudioManager(AudioManager audioManager) {
        // Replaces the manager that every routing, mute and status method in this class uses from
        // then on.
        _audioManager = audioManager;
    }

    public boolean isBluetoothCompatibleDevice() {
        // True only when the constructor obtained an adapter.
        return _bluetoothAdapter != null;
    }


    /**
     * Synchronized so that concurrent first calls do not both build the id. The value is computed
     * once, from ANDROID_ID plus a suffix for the UI style, so a later change of UI style does not
     * change it. For example, an ANDROID_ID of "a1b2" under LINE2 becomes "a1b2_L".
     */
    public synchronized String getDeviceId() {
        if (android_id == null) {
            android_id = Settings.Secure.getString(LifeCycleHelper.getInstance().getAppContentResolver(), Settings.Secure.ANDROID_ID);
            /**
             * add the current ui style to the deviceid
             */
            switch (LifeCycleHelper.getInstance().getUIStyle()) {
                case LINE2:
                    android_id += "_L";
                    break;
                case NONAME:
                    android_id += "_N";
                    break;
                case TRIPLET:
                    android_id += "_T";
                    break;
                // Any style not listed gets the same suffix as TRIPLET.
                default:
                    android_id += "_T";
                    break;
            }
        }
        return android_id;
    }


    public boolean isTestingBeforeOutboundCall() {
        // A non-null pending number means call() started a quality test and no result has yet
        // dialed or cleared it.
        return _whenTestIsGoodphoneNumber != null;
    }

    public void resetCallAfterPingResult() {
        // Clears only the number; the stored screen stays set. With the number null, a late ping
        // result is ignored by the listener.
        _whenTestIsGoodphoneNumber = null;
    }

    public String getCallAfterPingResultNumber() {
        return _whenTestIsGoodphoneNumber;
    }

    public long getLastMediaButtonEvent() {
        return _lastMediaButtonEvent;
    }

    public void setLastMediaButtonEvent(long lastMediaButtonEvent) {
        _lastMediaButtonEvent = lastMediaButtonEvent;
    }

    public void setOutgoingCallActivityForPingResult(IncallInterface incallInterface) {
        // Must be set before a quality test can finish with a pending number, because the listener
        // dereferences this screen directly.
        _outgoingCallActivityForPingResult = incallInterface;
    }

    public IncallInterface getOutgoingCallActivityForPingResult() {
        return _outgoingCallActivityForPingResult;
    }

    public void resetOutgoingCallActivityForPingResult() {
        _outgoingCallActivityForPingResult = null;
    }

    public enum EAudioOuput {
        PHONE,
        SPEAKER,
        BLUETOOTH
    }

    /**
     * Created lazily by getInstance() without locking; the shown code never sets it back to null.
     */
    private static PhoneHelper INSTANCE;//Guarantee unicity

    public String getString(String stringResourceName) {
        // Resolves the resource id by name at run time. getIdentifier returns 0 when no string of
        // that name exists, and in that case the literal "Not found" is returned.
        int stringId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(stringResourceName, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        if (stringId == 0) {
            Log.e("", "Cannot find resource String: " + stringResourceName);
            return "Not found";
        } else {
            return LifeCycleHelper.getInstance().getAppContext().getResources().getString(stringId);
        }
    }

    public int getID(String resourceType, String resourceName) {
        // Returns 0 when no resource of that type and name exists; the toast calls in call() pass
        // this id on unchanged.
        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(resourceName, resourceType, LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }

    public static PhoneHelper getInstance() {
        // The ping listener is added only on the first call, together with construction, so
        // exactly one listener lives for the life of the process.
        if (INSTANCE == null) {
            INSTANCE = new PhoneHelper();
            CtrlPingClient.getInstance().addListContactsListener(new CtrlPingClientListener() {
                @Override
                public void pingResult(CtrlPingClientResult result) {
                    // Results with no pending number, such as tests not started by call(), are
                    // ignored.
                    if (_whenTestIsGoodphoneNumber != null) {
                        // When the pinger reports itself temporarily disabled, the result is not
                        // judged and the pending call is dialed at once.
                        if (CtrlPingClient.getInstance().isDisabledTemporarily()
                                ) {
                            SIPHelper.getInstance().initiateCall(_whenTestIsGoodphoneNumber, _whenTestIsGoodanonymous);
                            _whenTestIsGoodphoneNumber = null;
                            // The pending number is cleared before the UI update is posted, so a
                            // second result cannot dial the same number again.
                            _outgoingCallActivityForPingResult.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _outgoingCallActivityForPingResult.setCallMode(IncallInterface.CALLMODE.DIALING);
                                }
                            });
                        } else {
                            // Loss threshold is 5% of the packets sent, truncated to an int. For
                            // example, 200 packets give 10 and 30 packets give 1; with 19 or fewer
                            // packets it is 0, so any single lost packet fails the test.
                            final int th = (int) (result._nbrPacket * 0.05);//Tolerate 5% of missing packet
                            final String thMessage;
                            // Both values at -1 mean the test itself failed. The popup shows the
                            // error text, and the number stays pending, so
                            // testConnectionCallAnyways() can still dial it.
                            if (result._meansDelai == -1 && result._missing == -1) {
                                thMessage = PhoneHelper.getInstance().getString("testconnectiontitlebadconn") + "\n" + PhoneHelper.getInstance().getString("testconnectionviewconnfailed") + ": " + result.errorSTR;

                                _outgoingCallActivityForPingResult.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _outgoingCallActivityForPingResult.showPopupOnBadConnection(thMessage);
                                    }
                                });

                            } else if (result._missing > th) {
                                // Shows lost/sent and a truncated percentage. For example, 15
                                // missing of 200 gives 15/200 (7%). These checks run in order, so
                                // heavy loss is reported even when the delay is also high.
                                thMessage = PhoneHelper.getInstance().getString("testconnectiontitlebadconn") + "\n" + PhoneHelper.getInstance().getString("testconnectionviewpacketloss") + ": " + result._missing + "/" + result._nbrPacket + " (" + new Double((((double) result._missing / (double) (result._nbrPacket * 1.0)) * 100)).intValue() + "%)";
                                _outgoingCallActivityForPingResult.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _outgoingCallActivityForPingResult.showPopupOnBadConnection(thMessage);
                                    }
                                });
                            } else if (result._meansDelai > 6000) {
                                // Above 6000 the call is blocked, and the delay is shown divided
                                // by 1000. For example, 6500 is shown as 6.5.
                                thMessage = PhoneHelper.getInstance().getString("testconnectiontitlebadconn") + "\n" + PhoneHelper.getInstance().getString("testconnectionviewmediandelai") + " (sec): " + result._meansDelai / 1000.0;
                                _outgoingCallActivityForPingResult.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _outgoingCallActivityForPingResult.showPopupOnBadConnection(thMessage);
                                    }
                                });
                            } else if (result._meansDelai > 3500) {
                                // A delay from 3501 to 6000 still dials, with the same steps as
                                // the final branch.
                                SIPHelper.getInstance().initiateCall(_whenTestIsGoodphoneNumber, _whenTestIsGoodanonymous);
                                _whenTestIsGoodphoneNumber = null;
                                _outgoingCallActivityForPingResult.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _outgoingCallActivityForPingResult.setCallMode(IncallInterface.CALLMODE.DIALING);
                                    }
                                });
                            } else {
                                // A good result clears the pending number and switches the screen
                                // to dialing, the same steps used when the pinger is disabled.
                                SIPHelper.getInstance().initiateCall(_whenTestIsGoodphoneNumber, _whenTestIsGoodanonymous);
                                _whenTestIsGoodphoneNumber = null;
                                _outgoingCallActivityForPingResult.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _outgoingCallActivityForPingResult.setCallMode(IncallInterface.CALLMODE.DIALING);
                                    }
                                });
                            }

                        }
                    }
                }
            });
        }
        return INSTANCE;
    }

    public void testConnectionCallAnyways() {
        // Dials the pending number whatever the test showed. Unlike the listener, it checks the
        // screen for null before updating it, and it clears the number only after dialing.
        SIPHelper.getInstance().initiateCall(_whenTestIsGoodphoneNumber, _whenTestIsGoodanonymous);
        if (_outgoingCallActivityForPingResult != null) {
            _outgoingCallActivityForPingResult.setCallMode(IncallInterface.CALLMODE.DIALING);
        }
        _whenTestIsGoodphoneNumber = null;
    }

    /**
     * Null gives null. Separators "()- " are dropped, and digits and + , # * are kept. Any other
     * character starts an extension with a comma once enough is kept. Trace "(555) 123-4567 x12":
     * the kept text reaches "5551234567" (10 chars); at 'x' a comma is added, giving
     * "5551234567,12".
     */
    public String getCleanNumber(String number) {

        if (number == null) {
            return null;
        }

        if (number.contains("&")) {
            String toreturn = "";
            // Numbers joined with '&' are cleaned one by one and joined again. For example,
            // "555-1234&(555) 999-0000" gives "5551234&5559990000".
            String numbers[] = number.split("&");
            for (String _number : numbers) {
                toreturn += getCleanNumber(_number) + "&";
            }
            // Removes the '&' added after the last part. split drops trailing empty parts, so
            // "12&" gives "12".
            toreturn = toreturn.substring(0, toreturn.length() - 1);
            return toreturn;
        }

        String cleanNumber = "";
        boolean isExtSet = false;
        // Counts the non-digit characters kept, such as '+', so the length thresholds below
        // measure digits only.
        int cntnotDigit = 0;
        for (int i = 0; i < number.length(); i++) {
            if ("()- ".contains(String.valueOf(number.charAt(i)))) {
                continue;
            } else if (number.charAt(i) == '+'
                    || number.charAt(i) == ','
                    || number.charAt(i) == '#'
                    || number.charAt(i) == '*'
                    || Character.isDigit(number.charAt(i))
                    ) {
                cleanNumber += number.charAt(i);
                if (Character.isDigit(number.charAt(i)) == false) {
                    cntnotDigit++;
                }
                if (number.charAt(i) == ',') {
                    isExtSet = true;
                }
            } else if (isExtSet == false && cleanNumber.length() > 3) {
                // A number starting with "1" needs 11 kept characters before a letter opens an
                // extension, and any other number needs 10. Both counts are raised by cntnotDigit.
                // Letters that come earlier are just dropped.
                if (cleanNumber.startsWith("1")) {
                    if (cleanNumber.length() >= 11 + cntnotDigit) {
                        cleanNumber += ",";
                        isExtSet = true;
                    }
                } else if (cleanNumber.length() >= 10 + cntnotDigit) {
                    cleanNumber += ",";
                    isExtSet = true;
                }
            }
        }
        // Drops commas left at the end, for example from "1-555-123-4567 x": the 'x' adds a comma
        // after 11 characters, and the final result is "15551234567".
        while (cleanNumber.endsWith(",")) {
            cleanNumber = cleanNumber.substring(0, cleanNumber.length() - 1);
        }
        return cleanNumber;
    }

    public String getGSMPhoneNumber() {

        String toreturn = "";
        if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // getLine1Number may be null or empty when the SIM does not expose it; without
            // READ_PHONE_STATE the empty string is returned instead.
            TelephonyManager telephonyManager = ((TelephonyManager) LifeCycleHelper.getInstance().getAppSystemService(Context.TELEPHONY_SERVICE));
            toreturn = telephonyManager.getLine1Number();//not always there
        }
        return toreturn;
    }

    /**
     * @param callerNumber
     * @return true if the phone is the caller number
     */
    public boolean checkIfSameNumber(String callerNumber) {

        // Both numbers are reduced to digits and '+'. An empty caller never matches; otherwise it
        // is a suffix match. For example, the device number "+15551234567" matches the caller
        // "5551234567", and it also matches any shorter ending such as "4567".
        String gsmNumber = PhoneHelper.getInstance().getGSMPhoneNumber();
        Log.v(TAG, "caller number: " + callerNumber);
        Log.v(TAG, "GSM number: " + gsmNumber);
        gsmNumber = PhoneHelper.getInstance().removeNonDigits(gsmNumber);
        callerNumber = PhoneHelper.getInstance().removeNonDigits(callerNumber);
        Log.v(TAG, "GSM number after removeNonDigits: " + gsmNumber);
        Log.v(TAG, "caller number after removeNonDigits: " + callerNumber);
        if (callerNumber.equals("")) {
            return false;
        } else if (gsmNumber.equals(callerNumber) == true
                || gsmNumber.endsWith(callerNumber)
                ) {
            return true;
        }
        return false;
    }

    public String formatPhoneNumber(String number) {

        String ext = null;
        // getCleanNumber gives null only for null, and the result is dereferenced next, so number
        // must be non-null.
        String phoneNumber = getCleanNumber(number);
        if (phoneNumber.contains(",")) {
            String splitted[] = phoneNumber.split(",");
            if (splitted.length > 1) {
                phoneNumber = splitted[0];
                ext = splitted[1];
            } else {
                phoneNumber = splitted[0];
            }
            // When logged in to Centrex and the number before the comma is the company number,
            // with or without its first character, only the extension is returned. For example,
            // company "15551234567" and "5551234567,204" give "204".
            if (RESTFulHelper.getInstance().isCentrexLogin() == true) {
                if (phoneNumber.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber())
                        || phoneNumber.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber().substring(1))
                        ) {
                    return ext;
                }
            }
        }

        // Handles North American shapes. "15551234567" becomes "(555) 123-4567", dropping the
        // leading 1, and "5551234567" becomes the same. Any other length goes to
        // PhoneNumberUtils.formatNumber. The extension is re-appended after a comma.
        if (phoneNumber.startsWith("1") && phoneNumber.length() == 11) {
            phoneNumber = "(" + phoneNumber.substring(1, 4) + ") " + phoneNumber.substring(4, 7) + "-" + phoneNumber.substring(7, 11);
        } else if (phoneNumber.startsWith("1") == false && phoneNumber.length() == 10) {
            phoneNumber = "(" + phoneNumber.substring(0, 3) + ") " + phoneNumber.substring(3, 6) + "-" + phoneNumber.substring(6, 10);
        } else {
            phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);//standard
        }
        if (ext != null) {
            phoneNumber += "," + ext;
        }
        return phoneNumber;
    }

    //Cache
    private final static HashMap<String, String> mMapDisplayNameByNumber = new HashMap<>();
    /**
     * The ID cache also stores null for numbers not found, and lookUpIDByNumber answers from it.
     * The name cache is used only for non-empty names. Both maps are static and keyed by the
     * possibly rewritten number.
     */
    private final static HashMap<String, String> mMapIDByNumber = new HashMap<>();

    /**
     * Empties both caches, so the next lookups query the directory and the contacts provider
     * again; this is also the only way to retry ID misses cached as null.
     */
    public static void cleanCachedNumbers() {
        mMapDisplayNameByNumber.clear();
        mMapIDByNumber.clear();
    }


    public void playEndSound() {
        /*call end sound*/
        new Thread(new Runnable() {
            public void run() {
                // Every call starts its own thread and its own ToneGenerator. The thread sleeps as
                // long as the tone lasts, so release() does not cut it short, and it releases in
                // the catch as well so the generator is never leaked on error.
                ToneGenerator toneGenflag = null;
                try {
                    toneGenflag = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_RELATIVE_VOLUME_HIPRI);
                    toneGenflag.startTone(27, 200);
                    Thread.sleep(200);

                    toneGenflag.release();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (toneGenflag != null) {
                        toneGenflag.release();
                    }
                }
            }
        }

        ).start();
    }

    public void playErrorSound() {
        /*call error sound*/
        new Thread(new Runnable() {
            public void run() {
                // Same pattern as playEndSound with a 4000 ms tone; the thread is blocked for
                // those 4 seconds.
                ToneGenerator toneGenflag = null;
                try {
                    toneGenflag = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_RELATIVE_VOLUME_HIPRI);
                    toneGenflag.startTone(21, 4000);
                    Thread.sleep(4000);
                    toneGenflag.release();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (toneGenflag != null) {
                        toneGenflag.release();
                    }
                }
            }
        }

        ).start();
    }

    public void playBusySound() {
        new Thread(new Runnable() {
            public void run() {
                // Same pattern again, blocking a background thread for the 4000 ms of the tone.
                ToneGenerator toneGenflag = null;
                try {
                    toneGenflag = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_RELATIVE_VOLUME_HIPRI);
                    toneGenflag.startTone(40, 4000);
                    Thread.sleep(4000);
                    toneGenflag.release();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (toneGenflag != null) {
                        toneGenflag.release();
                    }
                }
            }
        }).start();
    }

    /**
     * Lookup the displayed Name by its phone number and check
     * already saved numbers to avoid multiple requests (SLOW)
     *
     * @return the name of the contact if it exists
     */
    public static String lookUpDisplayNameByNumber(String number) {
        // Order: the cache first, then the Centrex directory for 3 to 5 character numbers or for
        // the extension after the company number, then the device contacts, then the directory
        // again for other lengths. For example, "5551234567,204" with that company number searches
        // "204" and caches the result under "204".
        String name = null;
        if (number != null && !number.equals("")) {
            if (mMapDisplayNameByNumber.containsKey(number)
                    && mMapDisplayNameByNumber.get(number) != null
                    && mMapDisplayNameByNumber.get(number).isEmpty() == false
                    ) {
                return mMapDisplayNameByNumber.get(number);
            }
            if (RESTFulHelper.getInstance().isCentrexLogin() == true) {
                // Numbers of 3 to 5 characters are treated as internal extensions and are looked
                // up only by exact match in the company directory.
                if (number.length() >= 3 && number.length() <= 5) {
                    ArrayList<ContactEntry> companyDirectory = RESTFulHelper.getInstance().getCentrexCompanyDirectory();
                    if (companyDirectory != null) {
                        for (ContactEntry entry : companyDirectory) {
                            for (PhoneEntry entrynum : entry.getPhoneNumbers()) {
                                if (number.equals(entrynum.getPhoneNumber()) == true) {
                                    mMapDisplayNameByNumber.put(number, entry.getDisplayName());
                                    return entry.getDisplayName();
                                }
                            }
                        }
                    }
                } else if (number.contains(",")
                        && number.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber())
                        ) {
                    String splitted[] = number.split(",");
                    if (splitted.length > 1) {
                        number = splitted[1];
                        ArrayList<ContactEntry> companyDirectory = RESTFulHelper.getInstance().getCentrexCompanyDirectory();
                        if (companyDirectory != null) {
                            for (ContactEntry entry : companyDirectory) {
                                for (PhoneEntry entrynum : entry.getPhoneNumbers()) {
                                    if (number.equals(entrynum.getPhoneNumber()) == true) {
                                        mMapDisplayNameByNumber.put(number, entry.getDisplayName());
                                        return entry.getDisplayName();
                                    }
                                }
                            }
                        }
                    } else {
                        // With no text after the comma, only the company number itself is searched
                        // in the contacts.
                        number = splitted[0];

                    }
                }
            }
            // Without READ_CONTACTS or on a query error, the cursor stays null and the lookup
            // falls through to the directory check.
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor c = null;
            if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                try {
                    c = LifeCycleHelper.getInstance().getAppContentResolver().query(uri, new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (c != null && c.getCount() > 0) {
                try {
                    c.moveToFirst();
                    name = c.getString(0);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            } else if (c != null) {
                c.close();
            }
            // Skips the second directory search for 3 to 5 character numbers, which were already
            // searched. An extension rewritten above, such as "204", has length 3, so it is not
            // searched again.
            if (name == null
                    && (number.length() < 3 || number.length() > 5)//already tested earlier
                    && RESTFulHelper.getInstance().isCentrexLogin() == true
                    ) {
                ArrayList<ContactEntry> companyDirectory = RESTFulHelper.getInstance().getCentrexCompanyDirectory();
                if (companyDirectory != null) {
                    for (ContactEntry entry : companyDirectory) {
                        for (PhoneEntry entrynum : entry.getPhoneNumbers()) {
                            if (number.equals(entrynum.getPhoneNumber()) == true) {
                                mMapDisplayNameByNumber.put(number, entry.getDisplayName());
                                return entry.getDisplayName();
                            }
                        }
                    }
                }
            }
            // Only names that were found are cached, so a number that was not found is looked up
            // again on every call.
            if (name != null) {
                mMapDisplayNameByNumber.put(number, name);
            }
        }
        return name;
    }

    /**
     * Lookup the ID by its phone number and check
     * already saved numbers to avoid multiple requests (SLOW)
     *
     * @return the ID of the contact if it exists
     */
    public static String lookUpIDByNumber(String number) {
        String id = null;
        if (number != null && !number.equals("")) {
            // containsKey also matches cached nulls, so a number once missed returns null until
            // cleanCachedNumbers(). That includes misses recorded while READ_CONTACTS was denied.
            if (mMapIDByNumber.containsKey(number)) {
                return mMapIDByNumber.get(number);
            }
            if (RESTFulHelper.getInstance().isCentrexLogin() == true) {
                if (number.length() >= 3 && number.length() <= 5) {
                    ArrayList<ContactEntry> companyDirectory = RESTFulHelper.getInstance().getCentrexCompanyDirectory();
                    if (companyDirectory != null) {
                        for (ContactEntry entry : companyDirectory) {
                            for (PhoneEntry entrynum : entry.getPhoneNumbers()) {
                                if (number.equals(entrynum.getPhoneNumber()) == true) {
                                    mMapIDByNumber.put(number, entry.getId());
                                    return entry.getId();
                                }
                            }
                        }
                    }
                } else if (number.contains(",")
                        && number.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber())
                        ) {
                    String splitted[] = number.split(",");
                    if (splitted.length > 1) {
                        number = splitted[1];
                        ArrayList<ContactEntry> companyDirectory = RESTFulHelper.getInstance().getCentrexCompanyDirectory();
                        if (companyDirectory != null) {
                            for (ContactEntry entry : companyDirectory) {
                                for (PhoneEntry entrynum : entry.getPhoneNumbers()) {
                                    if (number.equals(entrynum.getPhoneNumber()) == true) {
                                        mMapIDByNumber.put(number, entry.getId());
                                        return entry.getId();
                                    }
                                }
                            }
                        }
                    } else {
                        number = splitted[0];

                    }
                }
            }
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor c = null;
            if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                try {
                    c = LifeCycleHelper.getInstance().getAppContentResolver().query(uri, new String[]{PhoneLookup.CONTACT_ID}, null, null, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (c != null && c.getCount() > 0) {
                try {
                    c.moveToFirst();
                    id = c.getString(0);
                    mMapIDByNumber.put(number, id);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            } else {
                // Records the miss both when the query found no row and when it never ran, for
                // lack of permission or on an exception.
                mMapIDByNumber.put(number, null);
                if (c != null) {
                    c.close();
                }
            }
        }
        return id;
    }

    /**
     * @param number look up the type of phone from the number
     * @return the type of the number, -1 if unknown, -2 on error
     */
    public int lookUpNumberTypeByNumber(String number) {
        // Returns the PhoneLookup.TYPE of the first match. It gives -1 when no contact matches or
        // READ_CONTACTS is missing, and -2 for a null or empty number or any exception. The number
        // is reduced to digits and '+' before the query.
        int type = -1;//no contact
        if (number != null && !number.equals("")) {
            try {
                if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(removeNonDigits(number)));
                    Cursor c = LifeCycleHelper.getInstance().getAppContentResolver().query(uri, new String[]{PhoneLookup.TYPE}, null, null, null);
                    if (c.getCount() > 0) {
                        try {
                            c.moveToFirst();
                            type = c.getInt(0);
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    } else {
                        c.close();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return -2;//Exception occured
            }
        } else {
            return -2;//internal exception
        }
        return type;
    }

    /**
     * @param number
     * @return true if the number is callable
     */
    public boolean isPhonableNumber(String number) {

        // True when either the part before the first comma or the part after it keeps at least one
        // digit or '+'. For example, "abc" gives false and ",12" gives true. A lone "," splits
        // into an empty array and gives false.
        if (number != null && number.isEmpty() == false) {
            String phoneNumber = "";
            String extension = "";
            String splitted[] = number.split(",");
            if (splitted.length > 1) {
                phoneNumber = splitted[0];
                extension = splitted[1];
            } else if (splitted.length == 1) {
                phoneNumber = splitted[0];
            } else if (splitted.length == 0) {
                return false;
            }
            phoneNumber = removeNonDigits(phoneNumber);
            extension = removeNonDigits(extension);
            if (extension.equals("") == false) {
                phoneNumber += "," + extension;
            }
            if (phoneNumber.length() < 1) {
                phoneNumber = null;
            }
            return phoneNumber == null ? false : true;
        }
        return false;
    }

    public void preCallIntent(String number, Context context) {
        // Anonymous mode comes from the APAnonymousCall preference, which defaults to false.
        call(number, PreferenceHelper.getInstance().getBooleanPreference("APAnonymousCall", false), context);
    }

    private void call(String number, boolean anonymousMode, Context context) {

        System.out.println("call(String number, boolean anonymous, Context context)");

        // Without RECORD_AUDIO, the method asks for the permission through the main activity with
        // request code 1, or otherwise shows the in-call screen, and returns without dialing; the
        // user has to start the call again.
        if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                ActivityCompat.requestPermissions(LifeCycleHelper.getInstance().getMainActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            } else if (LifeCycleHelper.getInstance().getInCallActivity() != null && LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
                LifeCycleHelper.getInstance().getInCallActivity().showState();
            } else {
                Intent incallActivity = new Intent(context, IncallActivity.class);
                incallActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(incallActivity);
            }
            return;
        }

        /** No double pressing on the call button */
        if (_whenTestIsGoodphoneNumber != null) {
            NotificationHelper.getInstance().toastNotify(PhoneHelper.getInstance().getID("string", "cannotinitialisecall"));
            return;
        }

        String phoneNumberStr;
        // For a Centrex company number with an extension, only the extension is dialed. For
        // example, "5551234567,204" dials "204".
        if (number.contains(",") == true
                && RESTFulHelper.getInstance().isCentrexLogin() == true
                && number.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber())) {
            //Centrex
            String splitted[] = number.split(",");
            if (splitted.length > 1) {
                phoneNumberStr = splitted[1];
            } else {
                phoneNumberStr = splitted[0];

            }
        } else {
            phoneNumberStr = number;
        }
        /**
         * reset a possible number to call after successful ping
         */
        _whenTestIsGoodphoneNumber = null;
        /**
         * Make sure we have internet conn.
         */
        if (ConnectionHelper.getInstance().isConnected() == true) {
            /**
             * Ensure we're not already in gsm call
             */
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // VoIP dialing is allowed only while the GSM call state is idle; otherwise the user
            // gets the already-in-call toast.
            if (manager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {

                /**
                 * cant allow the call because we are currently on 3g and its disabled
                 */
                if (ConnectionHelper.getInstance().isLTEAllowed() == false
                        && ConnectionHelper.getInstance().isConnected(ConnectionHelper.EConnectionType.LTE)
                        && ConnectionHelper.getInstance().isConnected(ConnectionHelper.EConnectionType.WIFI) == false
                        ) {
                    // Blocked only when the LTE preference is off, LTE is connected and WiFi is
                    // not; with WiFi up the call goes ahead even if LTE is disallowed.
                    NotificationHelper.getInstance().toastNotify(PhoneHelper.getInstance().getID("string", "voip_over_3g_is_disabled_"));
                } else {
                    /** We are not in GSM call, Trying to initialize the call */
                    String calledNumber = PhoneNumberUtils.stripSeparators(PhoneHelper.getInstance().prepareForCall(phoneNumberStr.toString()));
                    // A null here means prepareForCall found nothing dialable in a non-anonymous
                    // number.
                    if (calledNumber != null) {
                        if (SIPHelper.getInstance().isReadyToCall() == false) {
                            NotificationHelper.getInstance().toastNotify(PhoneHelper.getInstance().getID("string", "cannotinitialisecall"));
                        } else if (SIPHelper.getInstance().isStateInCall() == true//in call: not ping
                                || PreferenceHelper.getInstance().getBooleanPreference("APTestConnectionAutomatic", true) == false//option disabled
                                || CtrlPingClient.getInstance().isDisabledTemporarily() == true
                                ) {
                            // Dials without a test when a call is already up, when the automatic
                            // test preference (default true) is off, or when the pinger is
                            // temporarily disabled.
                            SIPHelper.getInstance().initiateCall(calledNumber, anonymousMode);
                        } else {
                            /**
                             * perform a latency test before the call, unless a recent one is still valid
                             * for the current connection type
                             */
                            int conn = 0;
                            // Stays 0 if reading the active network type throws, for example when
                            // there is no active network.
                            try {
                                conn = ConnectionHelper.getInstance().getActiveNetworkInfo().getType();
                            } catch (Exception ex) {
                            }

                            // getTimeSinceLastResult() is used here as a timestamp and subtracted
                            // from now. A GOOD or FAIR result at most 15000 ms old on the same
                            // network type is reused: 12 s old dials at once, 16 s old starts a
                            // new test.
                            if (CtrlPingClient.getInstance().getTimeSinceLastResult() != -1//-1 if no result yet
                                    && System.currentTimeMillis() - CtrlPingClient.getInstance().getTimeSinceLastResult() <= 15000
                                    && (CtrlPingClient.getInstance().getLastResult().getQuality() == CtrlPingClientResult.QUALITYRESULT.GOOD
                                    || CtrlPingClient.getInstance().getLastResult().getQuality() == CtrlPingClientResult.QUALITYRESULT.FAIR)
                                    && CtrlPingClient.getInstance().getLastResult()._connectionType == conn
                                    ) {
                                /**
                                 * If ping was within 15 sec, and quality was good/fair (don't redo the test)
                                 */
                                CtrlPingClient.getInstance().forceStopQualityTest();
                                SIPHelper.getInstance().initiateCall(calledNumber, anonymousMode);
                            } else {
                                // Stores the call so the listener registered in getInstance() can
                                // dial it when the result arrives; from here on,
                                // isTestingBeforeOutboundCall() is true.
                                _whenTestIsGoodphoneNumber = calledNumber;
                                _whenTestIsGoodanonymous = anonymousMode;
                                // Starts the quality test with the argument 200; the result
                                // arrives in the listener's pingResult.
                                CtrlPingClient.getInstance().startQualityTest(200);
                            }

                        }
                        // Runs for every non-null number, including the not-ready toast path, so
                        // the in-call screen is always brought up or refreshed.
                        if (LifeCycleHelper.getInstance().getInCallActivity() != null && LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
                            LifeCycleHelper.getInstance().getInCallActivity().showState();
                        } else {
                            Intent incallActivity = new Intent(context, IncallActivity.class);
                            incallActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(incallActivity);
                        }
                    } else {
                        NotificationHelper.getInstance().toastNotify(PhoneHelper.getInstance().getID("string", "phone_number_is_not_valid_"));
                    }
                }
            } else {
                NotificationHelper.getInstance().toastNotify(PhoneHelper.getInstance().getID("string", "already_incall"));
            }
        } else {
            NotificationHelper.getInstance().toastNotify(PhoneHelper.getInstance().getID("string", "no_internet_connection"));
        }
    }

    public String removeNonDigits(String number) {
        // Keeps only digits and '+', and turns null or empty into "". For example, "+1 (555)
        // 123-4567" gives "+15551234567". Commas are removed too, so callers split off the
        // extension first.
        if (number == null || number.length() == 0) {
            return "";
        }
        return number.replaceAll("[^0-9+]", "");
    }


    public void setMicrophoneMute(boolean mute) {
        PhoneHelper.getInstance().getAudioManager().setMicrophoneMute(mute);
    }

    public boolean isMicrophoneMute() {
        return PhoneHelper.getInstance().getAudioManager().isMicrophoneMute();
    }

    public void startRingBack(int tone) {

        Log.v(TAG, "startRingBack");
        // Unmutes before the ringback and refreshes the in-call buttons so they match the mute
        // state.
        PhoneHelper.getInstance().getAudioManager().setMicrophoneMute(false);
        if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
            LifeCycleHelper.getInstance().getInCallActivity().refreshAudioButtons(false);
        }
        // Plays only when no ringback is active, so a second call with another tone is ignored
        // until stopRingBack(). startTone without a duration keeps playing until stopTone.
        if (toneGen == null) {
            toneGen = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_RELATIVE_VOLUME_EMERGENCY);
            toneGen.startTone(tone);
        }
    }

    public void stopRingBack() {

        Log.v(TAG, "stopRingBack");
        // Stops the tone, releases the generator and clears the field, which re-arms
        // startRingBack().
        if (toneGen != null) {
            toneGen.stopTone();
            toneGen.release();
            toneGen = null;
        }
    }

    public void setAddPhoneCall(boolean addPhoneCall) {
        // Only switching it on resets the foreground flag in LifeCycleHelper; switching it off
        // just stores false.
        if (addPhoneCall) {
            LifeCycleHelper.getInstance().resetWentForegroundForIncomingCall();
        }
        _addPhoneCall = addPhoneCall;
    }

    public boolean isAddPhoneCall() {
        return _addPhoneCall;
    }

    public void setDirectRTCClient(DirectRTCClient mAppRtcClient) {
        this.mAppRtcClient = mAppRtcClient;
    }

    public DirectRTCClient getDirectRTCClient() {
        return mAppRtcClient;
    }

    public void setCallState(ECallState ECallState) {
        // The only place that changes the call state tested by isPhoneCall, isPhoneCallWebRTC and
        // isVideoCall.
        this.eCallState = ECallState;
    }

    /**
     * Check if we are in a phone call (2 party, voip other provider)
     *
     * @return true when we are in a phone call
     */
    public boolean isPhoneCall() {
        return eCallState == ECallState.PHONE_CALL;
    }

    /**
     * Check if we are in a webrtc phone call (2 party, directly on device)
     *
     * @return true when we are in a webrtc phone call
     */
    public boolean isPhoneCallWebRTC() {
        return eCallState == ECallState.PHONE_CALL_WEBRTC;
    }

    /**
     * Check if we are in a video call (2 party, directly on device)
     *
     * @return true when we are in a video call
     */
    public boolean isVideoCall() {
        return eCallState == ECallState.VIDEO_CALL;
    }

    public void startReconnectingSound() {
        System.out.println("startReconnectingSound");
        // The looping raw resource "tone_reconnecting" is looked up by name; the null check keeps
        // a single player, so repeated calls do not overlap sounds.
        if (mediaPlayerReconnecting == null) {
            System.out.println("startReconnectingSound ok");
            mediaPlayerReconnecting = MediaPlayer.create(LifeCycleHelper.getInstance().getAppContext(), LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier("tone_reconnecting", "raw", LifeCycleHelper.getInstance().getAppContext().getPackageName()));
            mediaPlayerReconnecting.setLooping(true);
            mediaPlayerReconnecting.start();
        }
    }

    public void stopReconnectingSound() {
        System.out.println("startReconnectingSound stopReconnectingSound");
        // Stops and releases the player, then clears the field so startReconnectingSound() can
        // create a fresh one.
        if (mediaPlayerReconnecting != null) {
            mediaPlayerReconnecting.stop();
            mediaPlayerReconnecting.release();
            mediaPlayerReconnecting = null;
        }
    }

    public void BluetoohReceiver() {
        Log.v(TAG, "BluetoohReceiver");
        try {
            // Same two paths as playRinging, except three things differ. The non-connected path
            // here does not check for an incoming state, the call-waiting player keeps its default
            // stream type, and the fallback ringtone gets no audio attributes.
            if (SIPHelper.getInstance().isStateInConnectedCall()) {
                if (ring != null) {
                    ring.stop();
                    ring = null;
                }
                if (ringCallWaiting == null) {
                    stopVibratePhone();
                    Log.v(TAG, "BluetoohReceiver ringCallWaiting");
                    ringCallWaiting = MediaPlayer.create(LifeCycleHelper.getInstance().getAppContext(), LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier("callwaiting", "raw", LifeCycleHelper.getInstance().getAppContext().getPackageName()));
                    ringCallWaiting.setLooping(true);
                    ringCallWaiting.start();
                }
            } else {
                PhoneHelper.getInstance().setMicrophoneMute(false);
                if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
                    LifeCycleHelper.getInstance().getInCallActivity().refreshAudioButtons(false);
                }
                /**
                 * Vibration
                 */
                if (PreferenceHelper.getInstance().getBooleanPreference("APVibrate", true) == true) {
                    if (vibrator == null) {
                        vibrator = (Vibrator) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
                    }
                    // Repeat index 0 loops the whole pattern until vibrator.cancel().
                    vibrator.vibrate(vibPattern, 0);
                }
                /**
                 * Ringing
                 */
                if (PreferenceHelper.getInstance().getBooleanPreference("APRinging", true) == true) {
                    String strRingtonePreference = PreferenceHelper.getInstance().getStringPreference("APRingtone", null);
                    Uri ringtoneUri;
                    // With no stored APRingtone, the system default ringtone URI is used.
                    if (strRingtonePreference == null) {
                        ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    } else {
                        ringtoneUri = Uri.parse(strRingtonePreference);
                    }
                    if (ringtoneUri != null) {
                        if (ring == null) {
                            // Any call-waiting sound is released before the ringtone starts, so
                            // the two never play together.
                            if (ringCallWaiting != null) {
                                ringCallWaiting.stop();
                                ringCallWaiting.release();
                                ringCallWaiting = null;
                            }
                            ring = RingtoneManager.getRingtone(LifeCycleHelper.getInstance().getAppContext(), ringtoneUri);
                            // When the chosen URI gives no Ringtone, for example a deleted custom
                            // tone, the system default ringtone is tried once.
                            if (ring == null) {//Fall back to the default ringtone
                                Log.i(TAG, "using default ringtone uri: " + Settings.System.DEFAULT_RINGTONE_URI.toString());
                                ring = RingtoneManager.getRingtone(LifeCycleHelper.getInstance().getAppContext(), Settings.System.DEFAULT_RINGTONE_URI);
                            }
                            if (ring != null) {
                                ring.play();
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // Any failure is only logged, leaving whatever ringing or vibration had already
            // started.
            ex.printStackTrace();
        }
    }

    public void stopVibratePhone() {
        // The vibrator is fetched lazily here as well, so cancelling works even if no ringing path
        // ever ran.
        if (vibrator == null) {
            vibrator = (Vibrator) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrator.cancel();
    }

    public synchronized boolean stopRinging() {
        Log.v(TAG, "stopRinging");
        // Synchronized; returns true if either sound was playing. Vibration is always cancelled
        // and incomingCallActivity always cleared, even when nothing was ringing.
        boolean wasRinging = false;
        if (ring != null) {
            ring.stop();
            ring = null;
            wasRinging = true;
        }
        if (ringCallWaiting != null) {
            ringCallWaiting.stop();
            ringCallWaiting.release();
            ringCallWaiting = null;
            wasRinging = true;
        }
        stopVibratePhone();
        incomingCallActivity = null;
        return wasRinging;
    }

    public String prepareForCall(String number) {

        String extension = "";
        boolean anonymousMode = false;
        // A leading '*' marks anonymous dialing. It is removed before cleaning and put back at the
        // end, so an anonymous result is never null, and a bare "*" gives "*".
        if (number.startsWith("*")) {
            anonymousMode = true;
            number = number.substring(1, number.length());
        }
        String phoneNumber = number;
        // Only the first two comma parts are kept, each reduced to digits and '+'. For example,
        // "*1 (555) 123-4567,89" gives "*15551234567,89", and "1,2,3" gives "1,2".
        String splitted[] = number.split(",");
        if (splitted.length > 1) {
            phoneNumber = splitted[0];
            extension = splitted[1];
        } else {
            phoneNumber = splitted[0];
        }
        phoneNumber = removeNonDigits(phoneNumber);
        extension = removeNonDigits(extension);
        if (extension.equals("") == false) {
            phoneNumber += "," + extension;
        }
        if (anonymousMode == true) {
            phoneNumber = "*" + phoneNumber;
        } else if (phoneNumber.length() < 1) {
            // A non-anonymous number with nothing dialable left gives null, which call() reports
            // as an invalid number.
            phoneNumber = null;
        }
        return phoneNumber;
    }

    /**
     * Play the call waiting tone when already in a connected call, otherwise vibrate and ring for an incoming call
     */
    public void playRinging() {
        // During a connected call, the normal ringtone is stopped and a looping call-waiting sound
        // plays on STREAM_RING. Only in the incoming state does the phone vibrate and ring, and
        // only if APVibrate and APRinging are on (both default true). Any other state plays
        // nothing.
        Log.v(TAG, "playRinging");
        try {
            if (SIPHelper.getInstance().isStateInConnectedCall()) {
                if (ring != null) {
                    ring.stop();
                    ring = null;
                }
                if (ringCallWaiting == null) {
                    stopVibratePhone();
                    Log.v(TAG, "playRinging ringCallWaiting");
                    ringCallWaiting = MediaPlayer.create(LifeCycleHelper.getInstance().getAppContext(), LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier("callwaiting", "raw", LifeCycleHelper.getInstance().getAppContext().getPackageName()));
                    ringCallWaiting.setAudioStreamType(AudioManager.STREAM_RING);
                    ringCallWaiting.setLooping(true);
                    ringCallWaiting.start();
                }
            } else if (SIPHelper.getInstance().isStateIncoming()) {
                PhoneHelper.getInstance().setMicrophoneMute(false);
                if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
                    LifeCycleHelper.getInstance().getInCallActivity().refreshAudioButtons(false);
                }
                // Vibration uses the shared looping pattern until stopVibratePhone() or
                // stopRinging() cancels it.
                if (PreferenceHelper.getInstance().getBooleanPreference("APVibrate", true) == true) {
                    if (vibrator == null) {
                        vibrator = (Vibrator) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
                    }
                    vibrator.vibrate(vibPattern, 0);
                }
                if (PreferenceHelper.getInstance().getBooleanPreference("APRinging", true) == true) {
                    String strRingtonePreference = PreferenceHelper.getInstance().getStringPreference("APRingtone", null);
                    Uri ringtoneUri;
                    if (strRingtonePreference == null) {
                        ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    } else {
                        ringtoneUri = Uri.parse(strRingtonePreference);
                    }
                    if (ringtoneUri != null) {
                        if (ring == null) {
                            // Call waiting is released before the ringtone starts, so only one
                            // incoming sound is heard.
                            if (ringCallWaiting != null) {
                                ringCallWaiting.stop();
                                ringCallWaiting.release();
                                ringCallWaiting = null;
                            }
                            ring = RingtoneManager.getRingtone(LifeCycleHelper.getInstance().getAppContext(), ringtoneUri);
                            if (ring == null) {//Fall back to the default ringtone
                                Log.i(TAG, "using default ringtone uri: " + Settings.System.DEFAULT_RINGTONE_URI.toString());
                                ring = RingtoneManager.getRingtone(LifeCycleHelper.getInstance().getAppContext(), Settings.System.DEFAULT_RINGTONE_URI);
                                // Only the fallback default ringtone is given
                                // notification-ringtone usage attributes; a ringtone from the
                                // preference keeps its defaults.
                                AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                                ring.setAudioAttributes(aa);
                            }
                            if (ring != null) {
                                ring.play();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String prepareForAsterisk(String number) {


        String extension = "";

        String phoneNumber = number;
        // Cleans the number like prepareForCall but without anonymous handling. The result is null
        // when shorter than 10 characters, counting the comma and extension. For example,
        // "555-1234,12" gives "5551234,12", 10 characters, so it is kept.
        String splitted[] = number.split(",");
        if (splitted.length > 1) {
            phoneNumber = splitted[0];
            extension = splitted[1];
        } else {
            phoneNumber = splitted[0];
        }
        phoneNumber = removeNonDigits(phoneNumber);
        extension = removeNonDigits(extension);
        if (extension.equals("") == false) {
            phoneNumber += "," + extension;
        }
        if (phoneNumber.length() < 10) {
            phoneNumber = null;
        }
        return phoneNumber;
    }

    /**
     * Search a contact ID by its number
     *
     * @param number
     * @return the contact ID, or null if not found
     */
    public String searchIdByNumber(String number) {

        // Returns the "_id" of the first PhoneLookup match. The result is null when READ_CONTACTS
        // is missing, the query throws or nothing matches.
        String id = null;
        if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor c = null;
            try {
                c = LifeCycleHelper.getInstance().getAppContentResolver().query(uri, new String[]{"_id"}, null, null, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (c != null && c.getCount() > 0) {
                try {
                    c.moveToFirst();
                    id = c.getString(0);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

            } else if (c != null) {
                c.close();
            }
        }
        return id;
    }

    public ContactEntry getContactEntryFromId(String id) {
        // Ids starting with "x" are looked up in the Centrex directory first. If that fails, they
        // are treated like device contact ids.
        if (id.startsWith("x")) {
            ContactEntry toreturn = RESTFulHelper.getInstance().getCentrexContactByID(id);
            if (toreturn != null) {
                return toreturn;
            }
        }
        // Builds the entry from the device contact URI. The display name may be null when the id
        // is unknown or READ_CONTACTS is missing.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Uri.encode(id));
        ContactEntry entry = new ContactEntry(id);
        entry.setUri(uri);
        String fullName = searchDisplayNameByUri(uri);
        // A 3 to 5 character id with no device contact name is retried as a Centrex id with an "x"
        // prefix. For example, "204" becomes "x204".
        if (fullName == null
                && id.length() >= 3 && id.length() <= 5//Special contact ID
                ) {
            ContactEntry toreturn = RESTFulHelper.getInstance().getCentrexContactByID("x" + id);
            if (toreturn != null) {
                return toreturn;
            }
        }
        entry.setDisplayName(fullName);
        // Phone numbers are filled only when READ_CONTACTS is granted; otherwise the entry has
        // only its id, URI and name.
        if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            getContactsNumbers(entry);
        }
        return entry;
    }

    public String searchDisplayNameByUri(Uri uri) {
        // Returns the DISPLAY_NAME of the first row at the URI, or null for a null URI, a missing
        // permission, a failed query or an empty result.
        String toreturn = null;
        if (uri != null) {
            if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                Cursor c = null;
                try {
                    c = LifeCycleHelper.getInstance().getAppContentResolver().query(uri, new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (c != null && c.getCount() > 0) {
                    try {
                        c.moveToFirst();
                        toreturn = c.getString(0);
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                } else if (c != null) {
                    c.close();
                }
            }
        }
        return toreturn;
    }

    /**
     * @param entry contactEntry to setEmails
     */
    public void getContactsEmail(ContactEntry entry) {
        // Fills the entry's emails from the contacts provider, giving the same result as
        // getContactEmails(ContactEntry).
        entry.setEmails(getContactEmails(entry.getId()));
    }

    /**
     * @param entry contactEntry to setPhoneNumbers
     */
    public void getContactsNumbers(ContactEntry entry) {
        // Fills the entry's phone numbers from the contacts provider, by contact id.
        entry.setPhoneNumbers(getContactsNumbers(entry.getId()));
    }

    /**
     * @param entry contactEntry to setEmails
     */
    public void getContactEmails(ContactEntry entry) {
        entry.setEmails(getContactEmails(entry.getId()));
    }

    /**
     * @param id contactID to get the email from
     * @return list of emails,type for a contact id
     */
    public ArrayList<EmailEntry> getContactEmails(String id) {
        // Reads every email row for the contact id. Home, work and mobile get English labels, and
        // all other types get "Other". A row whose read fails keeps "Other" and is added only if
        // its address was read. Without READ_CONTACTS the list is empty.
        ArrayList<EmailEntry> emails = new ArrayList<>();
        if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            final String columns[] = {ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE};
            final Cursor cursor = LifeCycleHelper.getInstance().getAppContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, columns, "contact_id = ?", new String[]{id}, null);
            while (cursor.moveToNext()) {
                String type = null;
                String email = null;
                try {
                    email = getColumVal(cursor, ContactsContract.CommonDataKinds.Email.DATA);
                    int e_type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                    switch (e_type) {
                        case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                            type = "Home";
                            break;
                        case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                            type = "Work";
                            break;
                        case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                            type = "Mobile";
                            break;
                        default:
                            type = "Other";
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (type == null) {
                    type = "Other";
                }
                if (email != null) {
                    emails.add(new EmailEntry(email, type));
                }
            }
            cursor.close();
        }
        return emails;
    }

    /**
     * @param id contactID to get the numbers from
     * @return list of phone numbers,type for a contact id
     */
    public ArrayList<PhoneEntry> getContactsNumbers(String id) {
        // Reads every phone row for the contact id. Custom types use the contact's own label,
        // other types use the platform label, and the "TYPE_OTHER" string resource is the
        // fallback. Rows without a number are skipped, and the list is empty without
        // READ_CONTACTS.
        ArrayList<PhoneEntry> phones = new ArrayList<>();
        if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            final String columns[] = {ContactsContract.CommonDataKinds.Phone.DATA, android.provider.ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.TYPE};
            final Cursor cursor = LifeCycleHelper.getInstance().getAppContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, "contact_id = ?", new String[]{id}, null);
            while (cursor.moveToNext()) {
                String type = null;
                String phoneNumber = null;
                try {
                    phoneNumber = getColumVal(cursor, ContactsContract.CommonDataKinds.Phone.DATA);
                    int phoneContactType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    if (phoneContactType == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                        // getColumnIndexOrThrow raises an exception when LABEL is missing. The
                        // surrounding catch then leaves the type to the "TYPE_OTHER" fallback.
                        type = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL));
                    } else {
                        type = android.provider.ContactsContract.CommonDataKinds.Phone.getTypeLabel(LifeCycleHelper.getInstance().getAppContext().getResources(), phoneContactType, getString("TYPE_OTHER")).toString();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (type == null) {
                    type = getString("TYPE_OTHER");
                }
                if (phoneNumber != null) {
                    phones.add(new PhoneEntry(phoneNumber, type));
                }
            }
            cursor.close();
        }
        return phones;
    }


    public String getColumVal(Cursor cursor, String key) {
        // getColumnIndex returns -1 for an unknown column, and getString then throws; both callers
        // wrap this in a try block.
        return cursor.getString(cursor.getColumnIndex(key));
    }
}
