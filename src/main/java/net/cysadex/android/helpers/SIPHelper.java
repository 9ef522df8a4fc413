/*
 * Keeps one process-wide SIP softphone controller that wraps a single SipClientUDP and acts as
 * that client's listener, turning its call and registration events into screen, sound,
 * notification, audio-focus, wake-lock and statistics actions. setSIPPreferences fills the account
 * fields from login and provisioning settings and then calls activateSIP, which reaches
 * registerSIP through activateMode; deactivation and going to the background unregister by
 * resetting the client. Per-call data lives in parallel 20-slot arrays indexed by the client's
 * line number. These are written when an outgoing call starts or an INVITE arrives, and
 * callStatusChanged clears them when that line returns to WAITING_FOR_CALL. Answer, hangup, DTMF
 * and transfer requests are handed to new threads, so the caller returns before the SIP client
 * acts.
 */
package net.cysadex.android.helpers;

import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.android.webrtc.audio.MobileAEC;
import com.google.firebase.iid.FirebaseInstanceId;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.cysadex.android.services.stats.ACallEvent;
import net.cysadex.android.services.stats.IncallStatsEvent;
import net.cysadex.android.services.stats.OutcallStatsEvent;
import net.cysadex.android.services.stats.TransferCallEvent;
import net.cysadex.android.services.stats.TransferDeviceEvent;
import net.cysadex.android.softphone.IncallActivity;
import net.cysadex.android.softphone.LoginActivity;
import net.cysadex.sip.SipAccount;
import net.cysadex.sip.SipClientUDP;
import net.cysadex.sip.SipClientUdpCallEvent;
import net.cysadex.sip.SipClientUdpListener;
import net.cysadex.sip.SipClientUdpRegisterEvent;

/**
 * Implements SipClientUdpListener so the client built in getSipStack can call callStatusChanged
 * and registerStatusChanged on this single instance.
 */
public class SIPHelper implements SipClientUdpListener {

    /**
     * Current notification mode. activateMode stores the new value here after deciding whether to
     * register, and goBackgroundMode, desactivate and updateNotificationModePushApp all branch on
     * it.
     */
    public NOTIFICATION_TYPE activeNotifType = NOTIFICATION_TYPE.ANYTIME;
    private static final String TAG = "SIPHelper";
    private static SIPHelper INSTANCE = null;

    /**
     * updateNotificationModePushApp sends ANYTIME as "on", WHENOPEN as "bg" and NONOTIF as "off".
     */
    public enum NOTIFICATION_TYPE {
        WHENOPEN,
        ANYTIME,
        NONOTIF
    }

    private SipClientUDP sipClient;
    private String sipPassword;
    private String username;
    private String displayName;
    private String sipDomain;
    public boolean _isconfigured = false;
    /**
     * Passed together with the outbound proxy host to setSipProxy in registerSIP.
     */
    private static final int SIP_PORT = 5065;
    /**
     * Host used by registerSIP. setDevEnv overwrites it from the device id suffix, so the
     * environment must be chosen before registration for the choice to apply.
     */
    private String sipOutboundProxy = "pushapp.sbc.example";
    private boolean isRegistered = false;
    private String authusername;
    /**
     * Full dialled string, including any comma DTMF suffix. It is set only for outgoing calls and
     * nulled when a call comes in, so getPeerNumber and getPeerName prefer it when it is present.
     * Every per-line array write assumes the client's line numbers stay in 0..19; a larger index
     * throws ArrayIndexOutOfBoundsException.
     */
    private String[] originalOutboundNumberLines = new String[20];
    /**
     * Plain peer number: the dialled number without its DTMF suffix for outgoing calls, or the
     * caller number from the INVITE for incoming ones.
     */
    private String[] peerNumberLines = new String[20];
    /**
     * SIP display name of the caller, taken from the INVITE; getPeerName falls back to it when the
     * phonebook has no match.
     */
    private String[] peerNameLines = new String[20];
    /**
     * Wall-clock time at which a call was placed or its INVITE arrived. Unlike the connected-time
     * arrays, these slots start at 0 rather than -1, until insertCallLog first resets a slot.
     */
    private long[] timeCallStartedLines = new long[20];
    /**
     * Digits found after the first comma of the dialled string. They are sent one by one once the
     * call connects and then cleared; an incoming call also clears them.
     */
    private String outgoingDTMF = null;
    /**
     * True while a line carries an incoming call. It is read by the CANCEL check and by
     * insertCallLog before the idle branch resets it.
     */
    private boolean[] receivingCall = new boolean[20];
    /**
     * Set for outgoing and connected calls and cleared for a newly ringing incoming call. The idle
     * branch of callStatusChanged plays the end sound once when it is set and then clears it.
     */
    private boolean needEndSound;

    /**
     * Returns the Reason header stored from a "Call completed" CANCEL, or null when none has been
     * received since the last INVITE.
     */
    public String getReceivedAnsweringDevice() {
        return _receivedAnsweringDevice;
    }


    /**
     * -1 means the line has not connected. The constructor sets every slot to -1, the connected
     * branch stamps a slot only while it is still -1, and insertCallLog puts it back to -1 when
     * the call ends.
     */
    private long[] timeCallConnectedLines = new long[20];
    /**
     * Uses SystemClock.elapsedRealtime, which is monotonic, so elapsed-time displays are not
     * affected by changes to the wall clock.
     */
    private long[] timeCallConnectedElapsedLines = new long[20];
    private long timeCallConnectedConference = -1;
    private long timeCallConnectedElapsedConference = -1;

    public boolean isExperiencedBadQuality()
    {
        return mExperiencedBadQuality;
    }

    public void setExperiencedBadQuality(boolean value)
    {
        mExperiencedBadQuality = value;
    }

    public void setLastCallInitFrom(String value)
    {
        mLastCallInitFrom = value;
    }

    /**
     * The suffixes are tested from longest to shortest because an id ending in "@@@" also ends in
     * "@@" and "@". Testing "@" first would make the longer cases unreachable. For example, an id
     * ending in "@@" fails the first test and matches the second.
     */
    public void setDevEnv(String deviceId)
    {
        if(deviceId.endsWith("@@@"))
        {
            sipOutboundProxy = "pushapp-netem.sbc.example";
        }
        else if(deviceId.endsWith("@@"))
        {
            sipOutboundProxy = "pushappdev.sbc.example";
        }
        else if(deviceId.endsWith("@"))
        {
            sipOutboundProxy = "pushapp-stage.sbc.example";
        }
        else
        {
            sipOutboundProxy = "pushapp.sbc.example";
        }
    }

    /**
     * Set by hangupCall when the line being hung up is still ringing; cleared by every new INVITE
     * and by reset.
     */
    private boolean receivedIgnoredCall = false;
    /**
     * Line that a call should be transferred to once another line connects; -1 means no transfer
     * is pending. hangupCall and the error path of callStatusChanged put it back to -1.
     */
    private int _autoTransfer = -1;

    public boolean isAutoTransfer() {
        return _autoTransfer != -1;
    }
    /**
     * Target of the most recent callTransfer; the TRANSFER_COMPLETE branch sends BYE on this line.
     */
    private int _lineWhoGetTransfer = -1;
    private TransferDeviceEvent mTransferDeviceEvent;

    private TransferCallEvent mTransferCallEvent;
    /**
     * Statistics event for each line. It is created when an outgoing call starts or an INVITE
     * arrives, marked connected in the connected branch, and sent with its duration when the line
     * goes idle. Entries are overwritten by the next call on that line, never removed.
     */
    private Map<Integer, ACallEvent> mMapCallEventByLine = new HashMap<>();
    private String mLastCallInitFrom = "";
    protected boolean mExperiencedBadQuality = false;
    /**
     * When true, registerPushApp also sends the current notification mode on a background thread.
     */
    public boolean updateNotificationModeAfterLogin = false;

    /**
     * Synchronized so that concurrent first calls create only one instance. The fields of that
     * instance are not locked, even though several methods touch them from worker threads.
     */
    public static synchronized SIPHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SIPHelper();
        }
        return INSTANCE;
    }

    /**
     * Marks every line as not connected before any event can arrive, then creates the SIP client.
     * sipClient is therefore non-null from construction on, and many methods below dereference it
     * without a check.
     */
    private SIPHelper() {
        for (int i = 0; i < 20; i++) {
            timeCallConnectedLines[i] = -1;
            timeCallConnectedElapsedLines[i] = -1;
        }
        getSipStack();
    }

    public String getSipPassword() {
        return sipPassword;
    }

    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSipDomain() {
        return sipDomain;
    }

    public void setSipDomain(String sipDomain) {
        this.sipDomain = sipDomain;
    }

    public String getSipOutboundProxy() {
        return sipOutboundProxy;
    }

    public void setSipOutboundProxy(String sipOutboundProxy) {
        this.sipOutboundProxy = sipOutboundProxy;
    }

    /**
     * Builds the client only once and subscribes this object to its events; later calls return the
     * same client.
     */
    public SipClientUDP getSipStack() {
        if (sipClient == null) {
            sipClient = new SipClientUDP();
            sipClient.addSipClientUdpListener(this);
        }
        return sipClient;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public NOTIFICATION_TYPE setActiveNotifType() {
        return this.activeNotifType;
    }

    /**
     * Re-applies the stored mode, so whether registration happens still depends on the background
     * and launched-for-call checks in activateMode.
     */
    public void activateSIP() {
        Log.v(TAG, "application is visible" + "goForegroundMode called");

        activateMode(activeNotifType);
    }

    /**
     * Unregisters only when the client is idle and no outgoing-call ping activity is waiting.
     * WHENOPEN has no case in the switch, so in that mode the registration is kept.
     */
    public void goBackgroundMode() {
        Log.v(TAG, "application is visible" + "goBackgroundMode called " + sipClient.getCallStatus() + "  " + (PhoneHelper.getInstance().getOutgoingCallActivityForPingResult()==null));

        if (sipClient.getCallStatus() == SipClientUDP.SipCallStatus.WAITING_FOR_CALL && PhoneHelper.getInstance().getOutgoingCallActivityForPingResult() == null) {
            switch (activeNotifType) {
                case ANYTIME:
                    unresgisterSIP();
                    break;
                case NONOTIF:
                    unresgisterSIP();
                    break;

            }
        }
    }

    /**
     * Forwards the echo-cancellation mode straight to the client.
     */
    public void setAECMode(MobileAEC.AggressiveMode aecModesIndex){
        this.sipClient.setAECMode(aecModesIndex);
    }

    /**
     * The initial "on" is what gets sent only if no case of the switch matches.
     */
    public void updateNotificationModePushApp() {
        String value = "on";
        switch (activeNotifType) {
            case ANYTIME:
                value = "on";
                break;
            case WHENOPEN:
                value = "bg";
                break;
            case NONOTIF:
                value = "off";
                break;
        }
        PushAppHelper.getInstance().registerPushAppNotificationMode(PhoneHelper.getInstance().getDeviceId(), value);
    }


    /**
     * With all four credentials present, this registers the device and token with the push
     * service, starts the UTC gap sync timer, syncs the SMS id and may push the notification mode.
     * Otherwise it only refreshes the cloud messaging id. The token is read once at the start and
     * may be null.
     */
    public void registerPushApp() {
        final String newToken = FirebaseInstanceId.getInstance().getToken();
        if (username != null && sipDomain != null && authusername != null && sipPassword != null) {
            PushAppHelper.getInstance().registerPushApp(username, sipDomain, authusername, sipPassword, PhoneHelper.getInstance().getDeviceId(), newToken);
            PushAppHelper.getInstance().startTimerSyncEpochTimeUTCGap();
            // Compares the stored SMS flag with the provisioned "sms-no" value. For example,
            // stored "" and provisioned X differ, so X is sent with setSMSID and then stored.
            // Stored X with a provisioned null clears the stored value and calls removeSMSID.
            // Equal values only rewrite the preference.
            String currentSMSFlag = PreferenceHelper.getInstance().getStringPreference("SMS_VALUE", "");
            String newSMSFlag = (String) RESTFulHelper.getInstance().getPreference(RESTFulHelper.SETTINGS_VIEW.DEVPROV, "sms-no");
            if (newSMSFlag == null) {
                PreferenceHelper.getInstance().setPref("SMS_VALUE", "");
                if (currentSMSFlag != null && !currentSMSFlag.isEmpty()) {
                    PushAppHelper.getInstance().removeSMSID(PhoneHelper.getInstance().getDeviceId());
                }
            } else {
                if (currentSMSFlag != null && !currentSMSFlag.equals(newSMSFlag)) {
                    PushAppHelper.getInstance().setSMSID(PhoneHelper.getInstance().getDeviceId(), newSMSFlag);
                } else if (currentSMSFlag == null) {
                    PushAppHelper.getInstance().setSMSID(PhoneHelper.getInstance().getDeviceId(), newSMSFlag);
                }
                PreferenceHelper.getInstance().setPref("SMS_VALUE", newSMSFlag);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (updateNotificationModeAfterLogin) {
                        updateNotificationModePushApp();
                    }
                }
            }).start();

        } else {
            //Refresh only the cloud messaging id
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (newToken != null) {
                        // The null check uses the token read before the thread started, but the
                        // value sent here is read again from FirebaseInstanceId.
                        PushAppHelper.getInstance().setCloudId(PhoneHelper.getInstance().getDeviceId(), FirebaseInstanceId.getInstance().getToken());
                    }
                }
            }).start();
        }

    }

    /**
     * SMS counts as enabled once registerPushApp has stored a non-empty provisioned flag.
     */
    public boolean isSMSEnabled() {
        String currentSMSFlag = PreferenceHelper.getInstance().getStringPreference("SMS_VALUE", "");
        return !currentSMSFlag.isEmpty();
    }

    /**
     * Without a device id nothing is sent to the push service, and HAS_SEND_PLATFORM_INFOS keeps
     * its current value.
     */
    public void unregisterPushApp() throws Exception {
        final String deviceId = PhoneHelper.getInstance().getDeviceId();
        if (deviceId != null) {
            Log.v(TAG, "unregistrating device.");
            PushAppHelper.getInstance().unregisterPushApp(deviceId);
            PreferenceHelper.getInstance().setPref("HAS_SEND_PLATFORM_INFOS", false);
        } else {
            Log.v(TAG, "registration id is null.");
        }
    }

    /**
     * Deactivates whatever mode is currently stored without changing activeNotifType.
     */
    public void desactivate() {
        deactivateMode(this.activeNotifType);
    }

    /**
     * Every mode leads to unresgisterSIP, which itself does nothing while the app is marked as
     * launched for a call.
     */
    private void deactivateMode(NOTIFICATION_TYPE oldMode) {
        Log.v(TAG, "deactivateMode called, mode: " + oldMode.toString());
        switch (oldMode) {
            case ANYTIME:
                unresgisterSIP();
                break;
            case WHENOPEN:
                unresgisterSIP();
                break;
            case NONOTIF:
                unresgisterSIP();
                break;

        }
    }

    /**
     * ANYTIME and NONOTIF register only in the foreground, or in the background when the app was
     * launched for a call; WHENOPEN registers unconditionally. For example, ANYTIME in the
     * background without a call prints a message and skips registration, yet the mode is still
     * stored at the end.
     */
    private void activateMode(SIPHelper.NOTIFICATION_TYPE newTypeMode) {
        Log.v(TAG, "activateMode called, mode: " + newTypeMode.toString());
        switch (newTypeMode) {
            case ANYTIME:
                if (!LifeCycleHelper.getInstance().isAppBackgroundState() || (LifeCycleHelper.getInstance().isAppBackgroundState() && LifeCycleHelper.getInstance().isLaunchedForCall())) {
                    registerSIP();
                } else {
                    System.out.print("Wrong sequency");
                }
                break;
            case WHENOPEN:
                registerSIP();
                break;
            case NONOTIF:
                if (!LifeCycleHelper.getInstance().isAppBackgroundState() || (LifeCycleHelper.getInstance().isAppBackgroundState() && LifeCycleHelper.getInstance().isLaunchedForCall())) {
                    registerSIP();
                } else {
                    System.out.print("Wrong sequency");
                }

                break;
        }
        this.activeNotifType = newTypeMode;
    }

    /**
     * The old mode has to be deactivated before activateMode overwrites activeNotifType. The push
     * service is told about the new mode only after both steps have run.
     */
    public void changeTo(NOTIFICATION_TYPE newModeType) {
        Log.v(TAG, "changeTo called,new mode: " + newModeType.toString());
        deactivateMode(this.activeNotifType);
        activateMode(newModeType);
        updateNotificationModePushApp();
    }


    /**
     * The first registration sets the proxy, account and socket and then starts the register
     * timer. If the client already reports itself registered, only a forced re-register is sent.
     * isRegistered becomes true as soon as the timer starts, before any server reply, so it means
     * that registration was started.
     */
    private void registerSIP() {
        Log.d(TAG, "register SIP server");
        if (!sipClient.isRegistered()) {
            if (username != null && displayName != null && authusername != null && sipDomain != null) {
                try {
                    sipClient.setSipProxy(sipOutboundProxy, SIP_PORT);
                    String regHeaderAddition = "";
                    try {
                        // If reading device information fails, the user-agent suffix stays empty
                        // and registration continues.
                        regHeaderAddition = Build.MODEL + ":" + Build.VERSION.SDK_INT;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The last argument builds the agent text from the app version name and code
                    // plus the model:SDK suffix.
                    sipClient.setAccountInfos(SipAccount.SipSocketType.UDP, displayName, username, sipDomain, authusername, sipPassword, "VoipPhone Android at" + LifeCycleHelper.getInstance().getAppVersionName() + "_" + LifeCycleHelper.getInstance().getAppVersionCode() + " " + regHeaderAddition);
                    sipClient.initSipSocket();
                    sipClient.startRegisterTimer();
                    isRegistered = true;
                    // The auth name is shown only when it differs from the username; for example,
                    // user 100 with auth a100 logs "100/a100".
                    updateStatus("Registering SIP with " + username + (!authusername.equals(username) ? "/" + authusername : "") + " on " + sipOutboundProxy);
                } catch (UnknownHostException ex) {
                    Logger.getLogger(SIPHelper.class.getName()).log(Level.SEVERE, null, ex);
                    updateStatus("Problem while registering SIP with " + username);
                } catch (Exception ex) {
                    Logger.getLogger(SIPHelper.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                Log.e(TAG, "Username or authusername or sipDomain is null");
            }
        } else {
            sipClient.registerForce();
            Log.i(TAG, "Is all ready registered, registerForce");
        }

    }

    /**
     * Rebinds the client's sockets. onWifiConnected and on3GConnected call this after a network
     * change.
     */
    public void remapConnection() {
        Log.v(TAG, "remapConnection");
        sipClient.remapSockets();
    }

    /**
     * The client reset runs on its own thread, so the flags below are cleared before that reset
     * necessarily finishes.
     */
    public void reset() {
        if (sipClient != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sipClient.reset();
                }
            }).start();
        } else {
            Log.w(TAG, "sipClient is null");
        }
        receivedIgnoredCall = false;
        receivingCall[0] = false;
        receivingCall[1] = false;

        isRegistered = false;

    }

    /**
     * Nothing happens while LifeCycleHelper reports the app was launched for a call. The connected
     * and idle branches of callStatusChanged clear that flag, after which unregistering works
     * again.
     */
    public void unresgisterSIP() {

        if (LifeCycleHelper.getInstance().isLaunchedForCall()) {
            Log.v(TAG, "Block Unregistering SIP server: isLaunchedForCall()");
        } else {

            Log.v(TAG, "Unregistering SIP server");
            this.reset();
            isRegistered = false;
        }
    }

    /**
     * Find first incoming call and answer
     */
    public void takeCall() {
        // The client returns -1 when no line is ringing, and in that case nothing is answered.
        int incomingLine = sipClient.getIncomingLineNo();
        if (incomingLine != -1) {
            takeCall(incomingLine);
        }
    }

    /**
     * The ringing state is checked again on the worker thread. The microphone is unmuted and the
     * in-call screen's audio buttons refreshed before answering, so the answered call does not
     * start muted.
     */
    public void takeCall(final int lineNo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (sipClient.isReceivingIncomingCall(lineNo)) {
                        PhoneHelper.getInstance().setMicrophoneMute(false);
                        if (LifeCycleHelper.getInstance().getInCallActivity()!=null)
                            LifeCycleHelper.getInstance().getInCallActivity().refreshAudioButtons(false);
                        sipClient.answer(lineNo);
                    } else {
                        Log.v(TAG, "There is not call incoming..");
                    }

                } catch (Exception ex) {
                    Logger.getLogger(SIPHelper.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }).start();
    }

    /**
     * An active, not held conference is ended by hanging up each of its lines and then clearing
     * it. Otherwise the line is chosen in this order: the activated line, then the latest line
     * LifeCycleHelper recorded if it is still in call, then the line on hold. hangupCall ignores a
     * final -1.
     */
    public void hangupActivePhoneCall() {
        if (getInstance().isInConference() && !getInstance().isConferenceOnHold()) {
            for(int line :getInstance().getConferenceLines()){
                hangupCall(line);
            }
            getInstance().clearConference();
        } else {
            int lineNo = getInstance().getLineActivated();
            if (lineNo == -1) {
                lineNo = LifeCycleHelper.getInstance().getLatestInCallLineActivated();
                if (lineNo == -1 || !getInstance().getLinesInCall().contains(lineNo))
                    lineNo = getInstance().getLineOnHold();
            }
            hangupCall(lineNo);
        }
    }

    /**
     * Refuses to place a call when a line is on hold and more than one line is already in a call.
     */
    public void initiateCall(String phoneNumber, boolean isPhoneApp) {
        needEndSound = true;

        if(getLineOnHold() != -1 && getLinesInCall().size()>1){
            Logger.getLogger(SIPHelper.class.getName()).log(Level.SEVERE, "Can not add a call while more than 1 line is already on hold");
            return;
        }
        boolean isCentrex = false;
        updateStatus("Calling: " + phoneNumber);
        try {
            // Only the text before the first comma is dialled. For example, "123,45" dials 123 and
            // queues 45 as DTMF, while "123" clears any queued digits.
            String[] nums = phoneNumber.split(",");
            String cleanedUpNumber = nums[0];
            if (nums.length >= 2) {
                outgoingDTMF = nums[1];
            } else {
                outgoingDTMF = null;
            }
            // centrex checkup
            int incomingLineNo;
            // For phone-app dials under a centrex login, three-digit numbers go out as dialled and
            // all others get the *81 prefix, both with false as the second argument. For example,
            // 201 stays 201 and 0123 becomes *810123.
            if (isPhoneApp && RESTFulHelper.getInstance().isCentrexLogin()) {
                if (cleanedUpNumber.length() == 3) {
                    incomingLineNo = sipClient.call(cleanedUpNumber, false);
                } else {
                    String centrexPrefix = "*81";
                    incomingLineNo = sipClient.call(centrexPrefix + cleanedUpNumber, false);
                }
            } else {
                incomingLineNo = sipClient.call(cleanedUpNumber, isPhoneApp);
            }
            // The client returns -1 when no line was used, so per-line data and the stats event
            // are recorded only for a call that started.
            if (incomingLineNo != -1) {
                peerNumberLines[incomingLineNo] = cleanedUpNumber;
                originalOutboundNumberLines[incomingLineNo] = phoneNumber;
                timeCallStartedLines[incomingLineNo] = System.currentTimeMillis();
                String id = PhoneHelper.lookUpIDByNumber(cleanedUpNumber);
                // The call counts as centrex when the contact found for the dialled number is a
                // known centrex contact.
                if(RESTFulHelper.getInstance().getCentrexContactByID(id) != null)
                    isCentrex = true;
                OutcallStatsEvent callEvent = new OutcallStatsEvent(false, isCentrex, mLastCallInitFrom);
                mMapCallEventByLine.put(incomingLineNo, callEvent);
                PhoneHelper.getInstance().setMicrophoneMute(false);
                if (LifeCycleHelper.getInstance().getInCallActivity()!=null)
                    LifeCycleHelper.getInstance().getInCallActivity().refreshAudioButtons(false);
            }
        } catch (Exception ex) {
            Logger.getLogger(SIPHelper.class.getName()).log(Level.SEVERE, "Failed while trying to initiate a call. Exception: {1}", ex);
        }
    }

    /**
     * Prefers the full dialled string, including its DTMF suffix, then the plain peer number. An
     * empty slot or an out-of-range line returns "?".
     */
    public String getPeerNumber(int lineNo) {
        if (originalOutboundNumberLines != null && lineNo >= 0 && lineNo < originalOutboundNumberLines.length && originalOutboundNumberLines[lineNo] != null) {
            return originalOutboundNumberLines[lineNo];
        } else if (peerNumberLines != null && lineNo >= 0 && lineNo < peerNumberLines.length && peerNumberLines[lineNo] != null) {
            return peerNumberLines[lineNo];
        } else {
            return "?";
        }
    }

    /**
     * Resolution order: the phonebook name for the formatted dialled or peer number, then a
     * non-blank SIP display name, then the bare number. -1 gives "", and a line with no stored
     * number gives its SIP name or "".
     */
    public String getPeerName(int lineNo) {
        if (lineNo == -1) {
            return "";
        }
        if (peerNumberLines.length > lineNo && peerNumberLines[lineNo] != null) {
            String ret;
            String numberToLookup;
            if (originalOutboundNumberLines[lineNo] != null) {
                numberToLookup = PhoneNumberUtils.formatNumber(originalOutboundNumberLines[lineNo]);
            } else {
                numberToLookup = PhoneNumberUtils.formatNumber(peerNumberLines[lineNo]);
            }
            ret = PhoneHelper.lookUpDisplayNameByNumber(numberToLookup);
            if (ret == null) {
                if (lineNo == -1) {
                    return "?";
                }
                if (lineNo == 99) {
                    return "Conference";
                }
                if (lineNo >= 0 && (lineNo < peerNameLines.length)) {

                    if (peerNameLines[lineNo] != null) {
                        if (peerNameLines[lineNo].trim().equals(""))
                            return peerNumberLines[lineNo]; // fall back to numbers if sipname is "" and phonebook is empty
                        else
                            return peerNameLines[lineNo];
                    } else
                        return peerNumberLines[lineNo]; // fall back to numbers if no sipname given

                }
                return "?";
            } else {
                return ret;
            }
        } else {
            if (lineNo == -1) {
                return "?";
            }
            if (lineNo == 99) {
                return "Conference";
            }
            if (lineNo >= 0 && (lineNo < peerNameLines.length)) {
                if (peerNameLines[lineNo] != null) {
                    return peerNameLines[lineNo];
                }
                return "";
            }
            return "?";
        }
    }

    public int getIncomingLineNo() {
        return sipClient.getIncomingLineNo();
    }

    /**
     * When blocking is on, the line is hung up before any per-line state is touched. A call from
     * the device's own cell number is dropped without showing anything; note that this check uses
     * the client's current incoming number, not a number read from lineNo.
     */
    public void receivingCall(int lineNo, boolean hasWebRTC, String conferenceID) {
        //  Reject every incoming call when blocking is enabled
        boolean blockIgnoreCmd = PreferenceHelper.getInstance().getBooleanPreference("APBlockIncomingCalls", false);
        if (blockIgnoreCmd) {
            getInstance().hangupCall( lineNo);
            return;
        }

        if (PhoneHelper.getInstance().checkIfSameNumber(this.getCallerNumber())) {
            Log.i(TAG, "Cellphone is calling account that is registered to. Ignoring call.");
            return;
        } else {
            // A ringing call that is never answered should end without the end sound; the
            // connected branch sets the flag back to true.
            needEndSound = false;
            outgoingDTMF = null;
            originalOutboundNumberLines[lineNo] = null;
            receivingCall[lineNo] = true;
            // A running in-call screen is only refreshed, on its UI thread; otherwise
            // IncallActivity is started, carrying the WebRTC conference id when the INVITE had
            // one.
            if (LifeCycleHelper.getInstance().getInCallActivity()!=null && LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
                LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (LifeCycleHelper.getInstance().getInCallActivity()!=null) {
                                    LifeCycleHelper.getInstance().getInCallActivity().showState();
                                }
                            }
                        }
                );
            } else {
                Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), IncallActivity.class);

                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the
                // application context rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (hasWebRTC) {
                    intent.putExtra("uniqueID", conferenceID);
                }
                LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
            }
        }

    }

    /**
     * 99 selects the conference time; any other value indexes the array directly, so -1 or a value
     * of 20 and up throws.
     */
    public long getTimeCallConnected(int lineNo) {
        if (lineNo == 99) {
            return timeCallConnectedConference;
        } else {
            return timeCallConnectedLines[lineNo];
        }
    }

    public long getTimeCallConnectedElapsed(int lineNo) {
        if (lineNo == 99) {
            return timeCallConnectedElapsedConference;
        } else {
            return timeCallConnectedElapsedLines[lineNo];
        }
    }

    /**
     * Starts one hangup thread for each of the 20 lines; lines without a call only log.
     */
    public void hangupCall() {
        for (int line = 0; line < 20; line++) {
            hangupCall(line);
        }
    }
    /**
     * -1 is ignored. A pending auto-transfer is cancelled before the thread starts, so a hangup
     * never triggers a transfer later.
     */
    public void hangupCall(final int lineNo) {
        if (lineNo == -1) {
            return;
        }
        _autoTransfer = -1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // BYE is sent only when the client reports some active or ringing call. A line
                    // that is still ringing is first recorded as an ignored call.
                    if ((sipClient.isInCall()) || (sipClient.isReceivingIncomingCall())) {
                        if (sipClient.isReceivingIncomingCall(lineNo))
                            receivedIgnoredCall = true;
                        sipClient.bye(lineNo);
                        System.out.println("BYEBYE hangupCall");
                    } else {
                        Log.v(TAG, "There is no active call.");
                    }


                    // The wake lock is released only when the client no longer reports any call
                    // after the BYE has been sent.
                    if (!isStateInCall())
                        LifeCycleHelper.getInstance().stopWakeLock();

                } catch (Exception ex) {
                    Logger.getLogger(SIPHelper.class.getName()).log(Level.SEVERE, "Failed while trying to end call. Exception: {1}", ex);
                }
            }
        }).start();
    }

    /**
     * Each tone is sent from its own thread, so tones requested in quick succession have no
     * guaranteed send order.
     */
    public void sendDTMF(final char tone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "DTMF: " + tone);
                sipClient.sendDTMF(tone);

            }
        }).start();
    }

    public void updateStatus(String status) {
     Log.v(TAG,status );
    }

    /**
     * Returns the client's incoming number, or null when it has none.
     */
    public String getCallerNumber() {
        String returnValue = null;
        if (sipClient.getIncomingNumber() != null) {
            returnValue = sipClient.getIncomingNumber();
        }
        return returnValue;
    }

    public String getCallerDisplayName() {
        String returnValue = null;
        if (sipClient.getIncomingName() != null) {
            returnValue = sipClient.getIncomingName();
        }
        return returnValue;
    }

    public void onWifiConnected() {
        Log.v(TAG, "onWifiConnected called");
        remapConnection();
    }

    /**
     * Losing a network only logs; the sockets are rebound only when a network comes up.
     */
    public void onWifiDisconnected() {
        Log.v(TAG, "onWifiDisconnected called");
    }

    public void on3GConnected() {
        Log.v(TAG, "on3GConnected called");
        remapConnection();
    }

    public void on3GDisconnected() {
        Log.v(TAG, "on3GDisconnected called");
    }

    public boolean isInitialized() {
        return (sipClient != null);
    }

    /**
     * Returns 99 for an active, not held conference, otherwise the client's activated line, and -1
     * when there is no client.
     */
    public int getLineActivated() {
        if (sipClient != null) {
            if (sipClient.isInConference() && !sipClient.isConferenceOnHold())
                return 99;
            else
                return sipClient.getLineActivated();
        } else {
            Log.v(TAG, "sipClient: null");
        }
        return -1;
    }

    public int getLineOnHold() {
        if (sipClient != null) {
            return sipClient.getLineOnHold();
        } else {
            Log.v(TAG, "sipClient: null");
        }
        return -1;
    }

    public boolean isLineActive(int line) {
        if (sipClient != null) {
            return sipClient.isLineActive(line);
        } else {
            Log.v(TAG, "sipClient: null");
        }
        return false;
    }

    /**
     * Forwards the given line to the client's getLineOnHold(int) and returns -1 when there is no
     * client.
     */
    public int getAnotherLineOnHold(int line) {
        if (sipClient != null) {
            return sipClient.getLineOnHold(line);
        } else {
            Log.v(TAG, "sipClient: null");
        }
        return -1;
    }

    public void setLineActivated(int lineNo) {
        if (sipClient != null) {
            sipClient.setLineActivated(lineNo);
        } else {
            Log.v(TAG, "sipClient: null");
        }
    }

    public void setOnHold(boolean onHold) {
        if (sipClient != null) {
            sipClient.setActivatedLineOnHold(onHold);
        } else {
            Log.v(TAG, "sipClient: null");
        }
    }

    public boolean isActivatedLineOnHold() {
        if (sipClient != null) {
            return sipClient.isActivatedLineOnHold();
        } else {
            Log.v(TAG, "sipClient: null");
        }
        return false;
    }

    public int getInProgressLineNo() {
        if (sipClient != null) {
            return sipClient.getMakeInProgressLineNo();
        } else {
            Log.v(TAG, "sipClient: null");
        }
        return -1;
    }

    public boolean isReadyToCall() {
        if (sipClient != null) {
            return sipClient.isReadyToCall();
        } else {
            Log.v(TAG, "sipClient: null");
        }
        return false;
    }

    public boolean isMultipleLines() {
        if (sipClient != null) {
            return sipClient.isInCallMultiLines();
        } else {
            Log.v(TAG, "sipClient: null");
        }
        return false;
    }

    /**
     * Compares the client's overall call status, not the status of one particular line.
     */
    public boolean isStateIncomingConnected() {
        return (sipClient != null && sipClient.getCallStatus() == SipClientUDP.SipCallStatus.RECV_CONNECTED);
    }

    public boolean isStateInConnectedCall() {
        if (sipClient != null) {
            return sipClient.isInConnectedCall();
        }
        return false;
    }

    public boolean isStateInCall() {
        if (sipClient != null) {
            return sipClient.isInCall();
        }
        return false;
    }

    public void clearConference() {
        sipClient.clearConference();
    }

    public ArrayList<Integer> getLinesInCall() {
        return sipClient.getLinesInCall();
    }

    public boolean isInConnectedCall(int line) {
        return sipClient.isInConnectedCall(line);
    }

    /**
     * The conference clocks restart only when the client accepts the add, so they always hold the
     * time of the latest accepted add.
     */
    public void addToConference(int activeLine, int line) {
        Log.v(TAG, "addToConference: " + activeLine + " " + line);
        if (sipClient.addToConference(activeLine, line)) {
            timeCallConnectedConference = System.currentTimeMillis();
            timeCallConnectedElapsedConference = SystemClock.elapsedRealtime();
        }
    }

    public void addToConference(int line) {
        if (sipClient.addToConference(line)) {
            timeCallConnectedConference = System.currentTimeMillis();
            timeCallConnectedElapsedConference = SystemClock.elapsedRealtime();
        }
    }

    /**
     * remove line from conference */
    public void removeFromConference(int line) {
        sipClient.removeFromConference(line);
    }

    public boolean isConferenceOnHold() {
        return sipClient.isConferenceOnHold();
    }

    public ArrayList<Integer> getConferenceLineConnectedNotIn() {
        return sipClient.getConferenceLineConnectedNotIn();
    }

    public CopyOnWriteArrayList<Integer> getConferenceLines() {
        return sipClient.getConferenceLines();
    }

    public boolean isInConference() {
        return sipClient.isInConference();
    }

    public boolean isStateIncoming() {
        if (sipClient != null) {
            return sipClient.isStateIncoming();
        }
        return false;
    }

    public boolean isStateOutboundInProgress(int line) {
        if (sipClient != null) {
            return sipClient.isOutboundInProgress( line);
        }
        return false;
    }

    public boolean isStateOutboundInProgress() {
        if (sipClient != null) {
            return sipClient.isOutboundInProgress();
        }
        return false;
    }

    public boolean isStateOutgoingConnected() {
        return (sipClient != null && sipClient.getCallStatus() == SipClientUDP.SipCallStatus.MAKE_CONNECTED);
    }

    /**
     * Stores the line a call should go to once another line connects; the connected branch of
     * callStatusChanged performs the transfer.
     */
    public void setAutoTransfer(int line) {
        _autoTransfer = line;
    }

    /**
     * Records the target for TRANSFER_COMPLETE and fills the centrex flags of a pending transfer
     * stats event by looking up both peers' numbers, then asks the client to transfer. Exceptions
     * are only printed.
     */
    public void callTransfer(final int callerLine, final int whoGetTransfer) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _lineWhoGetTransfer = whoGetTransfer;
                    if(getInstance().getTransferCallEvent()!=null)
                    {
                        TransferCallEvent event = getInstance().getTransferCallEvent();

                        String id = PhoneHelper.lookUpIDByNumber(getInstance().getPeerNumber(callerLine));
                        boolean isCentrexA = RESTFulHelper.getInstance().getCentrexContactByID(id) != null;

                        String id2 = PhoneHelper.lookUpIDByNumber(getInstance().getPeerNumber(whoGetTransfer));
                        boolean isCentrexB = RESTFulHelper.getInstance().getCentrexContactByID(id2) != null;

                        event.setFromCentrex(isCentrexA);

                        event.setToCentrex(isCentrexB);

                    }

                    sipClient.transfer(callerLine, whoGetTransfer);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Handles every status change reported by the client. It pauses the connection test timer,
     * acts on the status of the event's line, and then, for any status, re-evaluates audio focus,
     * background unregistration and the wake lock from the client's overall status.
     */
    @Override
    public void callStatusChanged(SipClientUdpCallEvent event) {
        LifeCycleHelper.getInstance().stopTimerTestConnection();

        updateStatus("status: " + event.getLineNo() + ":" + event.getSipCallStatus());
        switch (event.getSipCallStatus()) {
            case WAITING_FOR_CALL:

                updateNotificationStatusMessage();
                LifeCycleHelper.getInstance().startTimerTestConnection();

                // The duration is computed from wall-clock connection time. For example, connected
                // at 10000 ms and idle at 75500 ms gives 65500 ms and mCallDuration 65; a line
                // that never connected reports 0.
                ACallEvent callEvent = mMapCallEventByLine.get(event.getLineNo());
                if(callEvent!=null)
                {
                    long totalCallDurationInMilliSeconds = timeCallConnectedLines[event.getLineNo()] == -1 ? 0 : System.currentTimeMillis() - timeCallConnectedLines[event.getLineNo()];
                    callEvent.mCallDuration = (int)(totalCallDurationInMilliSeconds/1000);
                    PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), callEvent.getStatsCommand());
                }
                if(mTransferCallEvent!=null)
                {

                    PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), mTransferCallEvent.getStatsCommand());
                    mTransferCallEvent = null;
                }
                if(mTransferDeviceEvent!=null)
                {
                    PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), mTransferDeviceEvent.getStatsCommand());
                    mTransferDeviceEvent = null;
                }

                // Must run before the per-line fields are cleared further down, because
                // insertCallLog reads receivingCall and the start and connection times, then
                // resets those times to -1.
                insertCallLog(event.getLineNo());

                System.out.println("PhoneHelper.getInstance().stopRinging() SIPHELPER 891");
                // Ringing stops only if no other line is still incoming, and ringback stops only
                // if no outgoing call is still in progress.
                if (!isStateIncoming())
                {
                    PhoneHelper.getInstance().stopRinging();

                }

                if (!isStateOutboundInProgress())
                    PhoneHelper.getInstance().stopRingBack();

                PhoneHelper.getInstance().stopReconnectingSound();

                if (needEndSound) {
                    needEndSound = false;
                    PhoneHelper.getInstance().playEndSound();
                }

                PhoneHelper.getInstance().setCallState(ECallState.NO_CALL);

                sipClient.getConferenceLines();

                // With an error and no pending auto-transfer, a message containing "busy" in any
                // case plays the busy tone and anything else plays the error tone. With an
                // auto-transfer pending, the transfer device stats event is flagged as failed
                // instead.
                if (event.getErrorMessage() != null) {
                    if (_autoTransfer == -1){
                        if(event.getErrorMessage().toLowerCase().contains("busy"))
                        {
                            PhoneHelper.getInstance().playBusySound();
                        }
                        else {
                            PhoneHelper.getInstance().playErrorSound();
                        }

                    }
                    else {
                        if(getInstance().getTransferDeviceEvent()!=null) {
                            getInstance().getTransferDeviceEvent().setError(true);
                        }
                    }
                    _autoTransfer = -1;

                    PhoneHelper.getInstance().resetCallAfterPingResult();
                    // A screen that is no longer running is finished; a running screen gets the
                    // error text for this line and shows it on its UI thread.
                    if (LifeCycleHelper.getInstance().getInCallActivity()!=null) {
                        if (!LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
                            LifeCycleHelper.getInstance().getInCallActivity().finish();
                        } else {
                            LifeCycleHelper.getInstance().getInCallActivity().setErrorMsg(event.getLineNo(), event.getErrorMessage());
                            LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            LifeCycleHelper.getInstance().getInCallActivity().showErrorMsg();
                                        }
                                    }
                            );
                        }
                    }
                    PhoneHelper.getInstance().setAudioINHANGUPMODE();
                    PhoneHelper.getInstance().unregisterMediaButton();

                } else if (!isStateInCall()) {
                    // When no line is left in call, the launched-for-call flag is cleared first so
                    // that the unresgisterSIP calls below are not blocked.
                    LifeCycleHelper.getInstance().setLaunchedForCall(false);
                    sipClient.resetConference();
                    if (LifeCycleHelper.getInstance().getInCallActivity()!=null) {
                        if (!LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
                            LifeCycleHelper.getInstance().getInCallActivity().finish();
                            // Unregisters from here only when the app is in the background and
                            // nothing is in call.
                            if (!isStateInCall() && LifeCycleHelper.getInstance().isAppBackgroundState()) {
                                unresgisterSIP();
                            }
                        } else {

                            LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (LifeCycleHelper.getInstance().getInCallActivity()!=null && LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
                                        System.out.println("HANGUP SipHelper 971");
                                        LifeCycleHelper.getInstance().getInCallActivity().hangupPhoneCall();

                                    }
                                    if (!isStateInCall() && LifeCycleHelper.getInstance().isAppBackgroundState()) {
                                        unresgisterSIP();
                                    }
                                }
                            });
                        }
                    } else {
                        Log.v(TAG, "getInCallActivity == null!!!");
                        if (LifeCycleHelper.getInstance().isAppBackgroundState()) {
                            unresgisterSIP();
                        }
                    }
                    PhoneHelper.getInstance().setAudioINHANGUPMODE();
                    PhoneHelper.getInstance().unregisterMediaButton();
                } else {
                    // Another line is still in call, so the screen is only refreshed.
                    if (LifeCycleHelper.getInstance().getInCallActivity()!=null) {
                        LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (LifeCycleHelper.getInstance().getInCallActivity()!=null) {
                                            LifeCycleHelper.getInstance().getInCallActivity().showState();
                                        }
                                    }
                                }
                        );
                    }
                }

                // A CANCEL on a ringing line whose Reason text contains "Call completed" stores
                // that header as the answering device. insertCallLog has already run for this
                // event, but its one-second timer reads the value after this.
                if (event.getSipMessage() != null && event.getSipMessage().startsWith("CANCEL") && receivingCall[event.getLineNo()] && event.getSipMessage().toString().contains("Reason:")) {
                    try {
                        String value = event.getSipMessage().findLine("Reason");
                        System.out.println("incomingAnsweredElseWhere, reason: " + value);
                        if (value.contains("text=\"Call completed"))
                            receivedAnsweringDevice(value);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Clears the line's identity so that the next call on the same line starts empty.
                receivingCall[event.getLineNo()] = false;
                originalOutboundNumberLines[event.getLineNo()] = null;
                peerNameLines[event.getLineNo()] = null;
                peerNumberLines[event.getLineNo()] = null;

                // With nothing left in call the conference is cleared. Otherwise the client's
                // remaining in-call line becomes the activated one and the screen is refreshed.
                if (!isStateInCall()) {
                    sipClient.clearConference();
                } else {
                    int otherLine = sipClient.getInCallLineNo();
                    Log.v(TAG, "Still inCall switch to line: " + otherLine);
                    if (otherLine != -1) {
                        sipClient.setLineActivated(otherLine);
                    }
                    if (LifeCycleHelper.getInstance().getInCallActivity()!=null && LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
                        LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (LifeCycleHelper.getInstance().getInCallActivity()!=null && LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
                                    LifeCycleHelper.getInstance().getInCallActivity().showState();
                                }
                            }
                        });
                    }
                }


                updateStatus("Call status changed: " + event.getSipCallStatus());
                break;
            case MAKE_IN_PROGRESS:
                updateNotificationStatusMessage();
                try {
                    // Provisional 1xx responses, such as 180 or 183, switch audio to in-call mode.
                    // Any failure, including a null message, is swallowed so that the media button
                    // below is still registered.
                    if (event.getSipMessage().getResponseNumber() >= 100 && event.getSipMessage().getResponseNumber() < 200) {
                        updateStatus("Call status changed:" + event.getSipCallStatus());

                        PhoneHelper.getInstance().setAudioINCALLMODE();


                        try {
                            // If the SDP yields an audio port, local ringback stops. If reading
                            // the port throws, local ringback starts with the value 35 passed as
                            // is.
                            event.getSipMessage().getSDPAudioPort();
                            PhoneHelper.getInstance().stopRingBack();

                        } catch (Exception ex) {// no audio port yet: play the ringback locally
                            PhoneHelper.getInstance().startRingBack(35);
                        }
                    }
                } catch (Exception ex) {
                }


                PhoneHelper.getInstance().registerMediaButton();


                break;
            // Both call directions share this branch. The connection times are stamped only while
            // a slot is still -1, so a repeated connected event for the same line keeps the
            // original time.
            case MAKE_CONNECTED:
            case RECV_CONNECTED:
                updateNotificationStatusMessage();
                System.out.println("PhoneHelper.getInstance().stopRinging() SIPHELPER 828" );

                PhoneHelper.getInstance().stopRinging();
                PhoneHelper.getInstance().stopRingBack();
                needEndSound = true;
                if (timeCallConnectedLines[event.getLineNo()] == -1)
                    timeCallConnectedLines[event.getLineNo()] = System.currentTimeMillis();
                if (timeCallConnectedElapsedLines[event.getLineNo()] == -1)
                    timeCallConnectedElapsedLines[event.getLineNo()] = SystemClock.elapsedRealtime();
                if (LifeCycleHelper.getInstance().getInCallActivity()!=null && LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
                    LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (LifeCycleHelper.getInstance().getInCallActivity()!=null && LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
                                LifeCycleHelper.getInstance().getInCallActivity().showState();
                            }
                        }
                    });
                }
                updateStatus("Call status changed: " + event.getSipCallStatus());
                // Clears the launched-for-call flag once a call connects, so that later background
                // unregistration is no longer blocked.
                LifeCycleHelper.getInstance().setLaunchedForCall(false);

                // Sleeps 700 ms before each digit on the thread delivering this event. For
                // example, "12" delays the rest of this handler by 1400 ms.
                if (outgoingDTMF != null) {
                    for (char c : outgoingDTMF.toCharArray()) {
                        try {
                            Thread.sleep(700);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Error while sleeping in thread.");
                            e.printStackTrace();
                        }
                        sendDTMF(c);
                    }
                    outgoingDTMF = null;
                }


                // When a line other than the stored target connects, it is transferred to the
                // target and the target is cleared. If the target itself connects, the transfer
                // stays pending.
                if (_autoTransfer != -1) {
                    if (_autoTransfer != event.getLineNo()) {
                        try {

                            callTransfer(event.getLineNo(), _autoTransfer);

                        } catch (Exception ex) {
                        }
                        _autoTransfer = -1;
                    }
                }

                ACallEvent callEvent1 = mMapCallEventByLine.get(event.getLineNo());
                if(callEvent1!=null)
                {
                    callEvent1.mConnected = true;
                }
                break;

            // When blocking is on, nothing is stored or shown for the INVITE. Otherwise the peer
            // data, flags and start time are set before receivingCall shows the screen, and the
            // stats event is created afterwards.
            case RECV_INVITE_RECEIVED:

                //  Incoming calls are ignored when blocking is enabled
                boolean blockIgnoreCmd = PreferenceHelper.getInstance().getBooleanPreference("APBlockIncomingCalls", false);
                System.out.println("DND VALLLUE IS " + blockIgnoreCmd);
                if (blockIgnoreCmd) {


                } else {


                    peerNumberLines[event.getLineNo()] = event.getIncomingNumber();
                    peerNameLines[event.getLineNo()] = event.getIncomingName();
                    updateNotificationStatusMessage();
                    PhoneHelper.getInstance().registerMediaButton();
                    receivedIgnoredCall = false;
                    // Each new INVITE clears the answering-device report, so a stale value from an
                    // earlier CANCEL cannot affect this call's log.
                    receivedAnsweringDevice(null);
                    LifeCycleHelper.getInstance().receivedIncomingCallAction();
                    timeCallStartedLines[event.getLineNo()] = System.currentTimeMillis();
                    updateStatus("Call status changed: " + event.getSipCallStatus() + " From: " + event.getIncomingName() + " " + event.getIncomingNumber());
                    receivingCall(event.getLineNo(), event.getSipMessage().containsWebRTC(), event.getSipMessage().getWebRTCID());

                    String id = PhoneHelper.lookUpIDByNumber(event.getIncomingNumber());
                    boolean isCentrex = false;
                    if(RESTFulHelper.getInstance().getCentrexContactByID(id)!=null)
                        isCentrex = true;
                    IncallStatsEvent callEvent2 = new IncallStatsEvent(false, isCentrex);
                    mMapCallEventByLine.put(event.getLineNo(), callEvent2);
                }
                break;
            // Ends the leg to the transfer target recorded by callTransfer. Errors from the BYE
            // are ignored.
            case TRANSFER_COMPLETE:
                try {
                    Log.e(TAG, "Transfer completed: bye " + _lineWhoGetTransfer);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
                try {
                    sipClient.bye(_lineWhoGetTransfer);
                } catch (Exception ex) {
                }
                break;

            default:
                updateStatus("Call status changed[default]: " + event.getSipCallStatus());
                break;
        }

        // When the client is idle, audio focus is abandoned. An incoming connected call or
        // MAKE_WAIT_CHALLENGE takes solo focus, a single ringing line takes half focus, and
        // everything else takes solo focus.
        if (sipClient.getCallStatus() == SipClientUDP.SipCallStatus.WAITING_FOR_CALL) {
            LifeCycleHelper.getInstance().appAbandonAudioFocus();
        } else if (sipClient.getCallStatus() == SipClientUDP.SipCallStatus.RECV_CONNECTED || sipClient.getCallStatus() == SipClientUDP.SipCallStatus.MAKE_WAIT_CHALLENGE)
        {
            LifeCycleHelper.getInstance().appRequestAudioFocusSolo();
        } else if (sipClient.getLinesInCall().size()==1 && sipClient.getCallStatus() == SipClientUDP.SipCallStatus.RECV_INVITE_RECEIVED)
        {
            LifeCycleHelper.getInstance().appRequestAudioFocusHalf();
        } else {
            LifeCycleHelper.getInstance().appRequestAudioFocusSolo();
        }

        // Becoming idle while in the background runs goBackgroundMode, which may unregister
        // depending on the mode.
        if (sipClient.getCallStatus() == SipClientUDP.SipCallStatus.WAITING_FOR_CALL && LifeCycleHelper.getInstance().isAppBackgroundState()) {
            SIPHelper.getInstance().goBackgroundMode();
        }

        // The wake lock is held exactly while the client reports a call.
        if(isStateInCall()){
            LifeCycleHelper.getInstance().startWakeLock();
        }else{
            LifeCycleHelper.getInstance().stopWakeLock();
        }

    }

    /**
     * Chooses one notification in priority order: ringing, then in call, then an outgoing pre-call
     * test, else the call notification is cleared. With blocking on, a ringing call returns early
     * and leaves the current notification as it is.
     */
    public void updateNotificationStatusMessage() {
        try {
            if (sipClient.isReceivingIncomingCall()) {
                //  No incoming call notification when blocking is enabled
                boolean blockIgnoreCmd = PreferenceHelper.getInstance().getBooleanPreference("APBlockIncomingCalls", false);
                if (blockIgnoreCmd) {
                    return;
                } else {
                    Log.v(TAG, "updateNotificationStatusMessage showStatusIncomingCall");
                    NotificationHelper.getInstance().showStatusIncomingCall();
                }

            } else if (sipClient.isInCall()) {
                Log.v(TAG, "updateNotificationStatusMessage showStatusInCallNow");
                NotificationHelper.getInstance().showStatusInCallNow();
            } else if (PhoneHelper.getInstance().isTestingBeforeOutboundCall()) {
                Log.v(TAG, "updateNotificationStatusMessage showStatusOutgoingCallInProgress");
                NotificationHelper.getInstance().showStatusOutgoingCallInProgress();
            } else {
                Log.v(TAG, "updateNotificationStatusMessage clearStatusCallInProgress");
                NotificationHelper.getInstance().clearStatusCallInProgress();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Registration changes are only logged; isRegistered is not updated from them.
     */
    @Override
    public void registerStatusChanged(SipClientUdpRegisterEvent event) {
        final String status = "Registration status changed: " + event.getRegEvent();
        updateStatus(status);
    }
    public String getAuthusername() {
        return authusername;
    }

    public void setAuthusername(String authusername) {
        this.authusername = authusername;
    }


    /**
     * Reason header of a "Call completed" CANCEL, or null. It is cleared on each INVITE and by
     * insertCallLog's timer.
     */
    private String _receivedAnsweringDevice=null;

    public void receivedAnsweringDevice(String value) {
        this._receivedAnsweringDevice = value;
    }

    /**
     * Only an incoming line that rang, never connected and had no answering-device report
     * schedules a one-second timer. That timer clears _receivedAnsweringDevice if a CANCEL set it
     * in the meantime. In every case the start and connection times are then reset to -1, which
     * the connected branch relies on to stamp the next call.
     */
    private void insertCallLog(final int subscriberline) {
        System.out.println("insertCallLog: "+subscriberline);
        try {


            if (timeCallStartedLines[subscriberline] != -1 && timeCallConnectedLines[subscriberline] == -1 && receivingCall[subscriberline] && _receivedAnsweringDevice == null) {
                final String thpeerNumberLine = peerNumberLines[subscriberline];
                getPeerName(subscriberline);
                getPeerNumber(subscriberline);
                final long start = timeCallStartedLines[subscriberline];

                System.out.println("insertCallLog: start timer");
                new Timer().schedule(
                        new TimerTask() {
                            @Override
                            public void run() {

                                if (_receivedAnsweringDevice == null) {
                                    thpeerNumberLine.equalsIgnoreCase("anonymous");
                                } else {
                                    _receivedAnsweringDevice = null;
                                }
                            }
                        },
                        1000
                );
            }
            timeCallStartedLines[subscriberline] = -1;
            timeCallConnectedLines[subscriberline] = -1;
            timeCallConnectedElapsedLines[subscriberline] = -1;

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }


    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * When logged in, the account is filled only once per process, guarded by _isconfigured; SIP
     * is then activated on every call and true is returned. When not logged in, LoginActivity
     * opens in a new task and false is returned.
     */
    public boolean setSIPPreferences() {
        Log.d(TAG,"setSIPPreferences called ");

        long l = System.currentTimeMillis();
        System.out.println("Perfs setSIPPreferencesCalled");
        if (RESTFulHelper.getInstance().isLogedIn()) {

            if(!getInstance()._isconfigured)
            {
                getInstance()._isconfigured = true;
                String username = (String)PreferenceHelper.getInstance().getStringPreference("username", null);
                // The leading "@" is stripped first, then the longest trailing run of up to three.
                // For example, "@100@@" becomes "100@@" and then "100".
                if(username.startsWith("@") && username.length() > 1)
                {
                    username = username.substring(1);
                }
                if(username.endsWith("@@@") && username.length() > 1)
                {
                    username = username.substring(0, username.length() - 3);
                }
                else if(username.endsWith("@@") && username.length() > 1)
                {
                    username = username.substring(0, username.length() - 2);
                }
                else if(username.endsWith("@") && username.length() > 1)
                {
                    username = username.substring(0, username.length() - 1);
                }

                boolean isUserName = false;
                // A remaining "@" marks an address-style login. The SIP user then comes from
                // "register-as", and the voicemail id becomes caller-id@account-no instead of
                // account-no alone.
                if(username.contains("@"))
                {
                    username = (String) RESTFulHelper.getInstance().getPreference(RESTFulHelper.SETTINGS_VIEW.DEVPROV, "register-as");
                    isUserName = true;
                }
                getInstance().setUsername(username);


                //sipAuth
                String sipAuthID = (String) RESTFulHelper.getInstance().getPreference(RESTFulHelper.SETTINGS_VIEW.DEVPROV, "auth-name");
                // Failures while storing the voicemail id or own number are printed and do not
                // stop the credential setup below.
                try {
                    if(isUserName)
                    {
                        String accountNo = (String) RESTFulHelper.getInstance().getPreference(RESTFulHelper.SETTINGS_VIEW.DEVPROV, "account-no");
                        String callerID = (String) RESTFulHelper.getInstance().getPreference(RESTFulHelper.SETTINGS_VIEW.DEVPROV, "caller-id");
                        PreferenceHelper.getInstance().setPref("vmid", callerID + "@" + accountNo);
                    }
                    else
                    {
                        String accountNo = (String) RESTFulHelper.getInstance().getPreference(RESTFulHelper.SETTINGS_VIEW.DEVPROV, "account-no");
                        PreferenceHelper.getInstance().setPref("vmid", accountNo);
                    }

                    PreferenceHelper.getInstance().setPref("mynumber", RESTFulHelper.getInstance().getMyPhoneNumber());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                String displayName = RESTFulHelper.getInstance().getDisplayName();
                String sipPassword = (String) RESTFulHelper.getInstance().getPreference(RESTFulHelper.SETTINGS_VIEW.DEVPROV, "sip-pw");
                String sipDomain = (String) RESTFulHelper.getInstance().getPreference(RESTFulHelper.SETTINGS_VIEW.DEVPROV, "sip-domain");

                // These values feed registerSIP, which needs the username, display name, auth name
                // and domain to be non-null before it will register.
                getInstance().setDisplayName(displayName);
                getInstance().setAuthusername(sipAuthID);
                getInstance().setSipPassword(sipPassword);
                getInstance().setSipDomain(sipDomain);
            }

            System.out.println("Perfs setSIPPreferences Inside "+(System.currentTimeMillis()-l)+"ms");

            activateSIP();
            return true;
        } else {
            Log.d(TAG,"setSIPPreferences not logged in, sending back to Login Activity");
            Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
            return false;
        }
    }

    /**
     * Returns null when no stats event has been recorded for the line.
     */
    public ACallEvent getCallEventByLine(int line)
    {
        if(mMapCallEventByLine!=null && mMapCallEventByLine.containsKey(line))
        {
            ACallEvent event = mMapCallEventByLine.get(line);
            return event;
        }

        return null;
    }

    /**
     * Callers set the transfer stats events before a transfer. The idle branch of
     * callStatusChanged sends each one and then sets it to null.
     */
    public TransferDeviceEvent getTransferDeviceEvent()
    {
        return mTransferDeviceEvent;
    }

    public TransferCallEvent getTransferCallEvent()
    {
        return mTransferCallEvent;
    }

    public void setTransferCallEvent(TransferCallEvent value)
    {
        mTransferCallEvent = value;
    }

    public void setTransferDeviceEvent(TransferDeviceEvent value)
    {
        mTransferDeviceEvent = value;
    }
}
