/*
 * Keeps app-wide state for a softphone in one lazily created instance. It tracks the current main,
 * in-call, chat and conversation screens, pending call and chat intents, and short time windows
 * such as a 5 s launched-for-call window. It also owns the audio focus, Wi-Fi lock and wake locks,
 * taking and releasing them as pairs. setAppBackgroundState is the hub: moving to background stops
 * ringing, connection tests and SIP activity, and moving to foreground records the time,
 * reactivates SIP and restarts a periodic connection-quality timer. setAppContext must run first,
 * since most methods read appContext and getUIStyle reads PACKAGE_NAME.
 */
package net.cysadex.android.helpers;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import net.cysadex.android.MyApplication;
import net.cysadex.android.helpers.ConnectionHelper.EConnectionType;
import net.cysadex.android.softphone.ConversationInfosActivity;
import net.cysadex.android.softphone.IncallActivity;
import net.cysadex.android.softphone.NGMainTabActivity;
import net.cysadex.android.softphone.chat.AChatGroupDialogActivity;

public class LifeCycleHelper {

    private static LifeCycleHelper self = null;
    private long mTSFirstOnboarding = 0;
    private ConversationInfosActivity mConversationInfosActivity;
    /**
     * Starts true, so until the first setAppBackgroundState(false) the app counts as backgrounded
     * for the call-foreground checks and the test timer.
     */
    private boolean isAppBackgroundState = true;
    private NGMainTabActivity mainActivity = null;
    private MyApplication appContext = null;
    private static String TAG = "LifeCycleHelper";
    private IncallActivity incallActivity = null;
    private String intentNumber = null;
    private AChatGroupDialogActivity mLastChatDialogActivity = null;

    /**
     * Time in ms when setLaunchedForCall(true) last ran, or -1 when cleared.
     */
    private long _launchedForCallTime = -1;

    /**
     * Stays -1 until setLatestInCallLineActivated stores a line.
     */
    private int _latestInCalllineNo = -1;

    /**
     * Set once from the first application context; getUIStyle returns DEFAULT while it is still
     * null.
     */
    public static String PACKAGE_NAME;

    private LifeCycleHelper() {
    }

    public AChatGroupDialogActivity getLastChatDialogActivity() {
        return mLastChatDialogActivity;
    }

    public void setLastChatDialogActivity(AChatGroupDialogActivity dialogActivity) {
        this.mLastChatDialogActivity = dialogActivity;
    }

    public void setConversationInfosActivity(ConversationInfosActivity activity) {
        this.mConversationInfosActivity = activity;
    }

    public ConversationInfosActivity getConversationInfosActivity() {
        return mConversationInfosActivity;
    }

    public long getTSFirstOnboarding() {
        return mTSFirstOnboarding;
    }

    public void setTSFirstOnboarding(long tsFirstOnboarding) {
        this.mTSFirstOnboarding = tsFirstOnboarding;
    }

    public void setLaunchedForCall(boolean value) {
        if (value)
            _launchedForCallTime = System.currentTimeMillis();
        else
            _launchedForCallTime = -1;
    }

    public boolean isLaunchedForCall() {
        // True only within 5000 ms of setLaunchedForCall(true): set at t=1000 and checked at
        // t=4000 gives 3000 < 5000. With the -1 marker the difference is the whole current time,
        // so the result is false.
        return System.currentTimeMillis() - _launchedForCallTime < 5000;
    }

    public void setAppContext(MyApplication appContextIn) {
        // Only the first call takes effect; later calls leave both appContext and PACKAGE_NAME
        // unchanged.
        if (appContext == null) {
            appContext = appContextIn;
            PACKAGE_NAME = appContext.getApplicationContext().getPackageName();
        }
    }

    public void setLatestInCallLineActivated(int line) {
        _latestInCalllineNo = line;
    }

    public int getLatestInCallLineActivated() {
        return _latestInCalllineNo;
    }

    public enum UIStyle {
        DEFAULT,
        LINE2,
        TRIPLET,
        NONAME
    }

    public UIStyle getUIStyle() {

        if (PACKAGE_NAME != null) {
            // Matches by substring of the package name, checking "softphoneLine2" first, so a name
            // containing both markers yields LINE2.
            if (PACKAGE_NAME.contains("softphoneLine2"))
                return UIStyle.LINE2;
            else if (PACKAGE_NAME.contains("softphoneNoName"))
                return UIStyle.NONAME;
        }
        return UIStyle.DEFAULT;
    }

    public static boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        System.out.println("IsTablet: " + (xlarge || large));
        return (xlarge || large);
    }

    public boolean isTablet() {
        // Needs setAppContext to have run, since it passes the stored application context to the
        // static overload.
        return isTablet(appContext);
    }

    public String getAppVersionName() {
        // Returned unchanged if the package lookup throws; the exception message is only logged.
        String currentVersionName = "1.0.1";
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            currentVersionName = pInfo.versionName;
        } catch (Exception e) {
            if (e.getMessage() != null)
                Log.v(TAG, e.getMessage());
        }
        return currentVersionName;
    }

    public String getAppVersionCode() {
        // Returned as "?" when the lookup fails; otherwise the integer version code is turned into
        // a string.
        String currentVersionCode = "?";
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            currentVersionCode = Integer.toString(pInfo.versionCode);
        } catch (Exception e) {
            if (e.getMessage() != null)
                Log.v(TAG, e.getMessage());
        }
        return currentVersionCode;
    }

    public MyApplication getAppContext() {
        return appContext;
    }

    public String getString(String strToTranslate) {
        // Looks the resource up by its name in the app's own package. An id of 0 means no match,
        // and the method then returns the literal "Not found" instead of throwing.
        int resourceId = appContext.getResources().getIdentifier(strToTranslate, "string", appContext.getPackageName());
        if (resourceId == 0) {
            Log.e("", "Cannot find resource String: " + strToTranslate);
            return "Not found";
        } else
            return appContext.getResources().getString(resourceId);
    }

    public ContentResolver getAppContentResolver() {
        return appContext.getContentResolver();
    }

    public Object getAppSystemService(String name) {
        return appContext.getSystemService(name);
    }

    public void setMainActivity(NGMainTabActivity activity) {
        // Finishes the previous main screen when a different one or null is passed; passing the
        // same instance again keeps it running.
        if (activity == null || (activity != mainActivity)) {
            if (mainActivity != null)
                mainActivity.finish();
        }
        mainActivity = activity;
    }

    public NGMainTabActivity getMainActivity() {
        return mainActivity;
    }

    public void setInCallActivity(IncallActivity activity) {
        // Finishes the old in-call screen only when it is still live and is being replaced by a
        // different one or by null. A failure in finish is printed and the new reference is stored
        // anyway.
        if (incallActivity != null && !incallActivity.isFinishing() && (activity == null || !activity.equals(incallActivity))) {
            try {
                Log.v(TAG, "incallActivity.finish, before set " + (activity == null ? "null" : "new"));
                incallActivity.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        incallActivity = activity;
    }

    public IncallActivity getInCallActivity() {
        return incallActivity;
    }

    /**
     * Tracks whether the exclusive transient focus from appRequestAudioFocusSolo is held, so
     * repeated solo requests do nothing until appAbandonAudioFocus clears it.
     */
    boolean requestedAudioFocusSolo = false;
    /**
     * Only one listener is kept; each request abandons the previous one before registering a new
     * no-op listener.
     */
    AudioManager.OnAudioFocusChangeListener audioListener = null;

    public void appRequestAudioFocusSolo() {
        Log.v(TAG, "appRequestAudioFocusSolo");

        // Requests exclusive transient focus on the voice-call stream once; later calls return
        // early until focus is abandoned.
        if (!requestedAudioFocusSolo) {
            AudioManager audio = (AudioManager) LifeCycleHelper.getInstance().getAppSystemService(
                    Context.AUDIO_SERVICE);
            if (audioListener != null)
                audio.abandonAudioFocus(audioListener);
            audio.requestAudioFocus(audioListener = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                }
            }, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            requestedAudioFocusSolo = true;
        }
    }

    /**
     * Always re-requests focus on the voice-call stream, letting other audio duck, and leaves the
     * solo flag as it is. A later solo call therefore still does nothing if solo focus was
     * requested earlier and never abandoned.
     */
    public void appRequestAudioFocusHalf() {
        Log.v(TAG, "appRequestAudioFocusHalf");
        AudioManager audio = (AudioManager) LifeCycleHelper.getInstance().getAppSystemService(Context.AUDIO_SERVICE);
        if (audioListener != null)
            audio.abandonAudioFocus(audioListener);
        audio.requestAudioFocus(audioListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
            }
        }, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    public void appAbandonAudioFocus() {
        Log.v(TAG, "appRequestAbandonAudioFocus");
        AudioManager audio = (AudioManager) LifeCycleHelper.getInstance().getAppSystemService(Context.AUDIO_SERVICE);
        // Abandons whichever listener the last solo or half request stored, then clears both the
        // listener and the solo flag so the next solo request goes through.
        if (audioListener != null)
            audio.abandonAudioFocus(audioListener);
        audioListener = null;
        if (requestedAudioFocusSolo) {
            requestedAudioFocusSolo = false;
        }
    }

    WifiManager.WifiLock _wifiLock = null;

    public void startWifiHighPerf() {
        // Creates and acquires at most one high-performance lock, and only on API level 12 or
        // later. stopWifiHighPerf must null the field before another one can be taken.
        if (_wifiLock == null && Build.VERSION.SDK_INT >= 12) {
            try {
                WifiManager wm = (WifiManager) LifeCycleHelper.getInstance().getAppContext()
                        .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    _wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
                    _wifiLock.acquire();
                    Log.i(TAG, "Wifilock acquired");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopWifiHighPerf() {
        if (_wifiLock != null) {
            _wifiLock.release();
            _wifiLock = null;
            Log.i(TAG, "Wifilock released");
        }
    }

    PowerManager.WakeLock _wakeLock = null;
    PowerManager.WakeLock _wakeLockCPU = null;

    public void startWakeLock() {
        // Acts only when no lock is held; stopWakeLock resets the field to allow a new acquire.
        if (_wakeLock == null) {
            try {
                PowerManager pm = (PowerManager) LifeCycleHelper.getInstance().getAppSystemService(Context.POWER_SERVICE);
                // Uses isInteractive from API 20 on and isScreenOn below that to tell whether the
                // screen is currently on.
                boolean isScreenOn = Build.VERSION.SDK_INT >= 20 ? (pm.isInteractive() ? true : false) : (pm
                        .isScreenOn() ? true : false);

                // With the screen off, a full lock that wakes the device and a CPU lock are each
                // taken with a 10000 ms timeout, so both end on their own after 10 s.
                if (!isScreenOn) {
                    _wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, TAG);
                    _wakeLock.acquire(10000);

                    _wakeLockCPU = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    _wakeLockCPU.acquire(10000);

                }
                // The field then holds an untimed dim-screen lock that lasts until stopWakeLock.
                // Any failure here is only logged, leaving the field as it was at the point of
                // failure.
                _wakeLock = ((PowerManager) LifeCycleHelper.getInstance().getAppSystemService(
                        Context.POWER_SERVICE)).newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
                _wakeLock.acquire();
                Log.i(TAG, "Wakelock acquired");
            } catch (Exception e) {
                Log.e(TAG, "Wakelock acquired Failed!");
            }
        }
    }

    public void stopWakeLock() {
        // Each release sits in its own try, so a failure on the screen lock still lets the CPU
        // lock be released. Both fields are nulled whether or not the release worked.
        if (_wakeLock != null) {
            try {
                _wakeLock.release();
                Log.i(TAG, "Wakelock released");
            } catch (Exception e) {
                Log.e(TAG, "Wakelock released Failed!");
            }
            _wakeLock = null;

            try {
                _wakeLockCPU.release();
            } catch (Exception e) {
                Log.e(TAG, "WakelockCPU released Failed!");
            }
            _wakeLockCPU = null;
        }
    }

    private Context contextBroadcastReceiverOutgoingCall = null;

    public void registerBroadcastReceiverOutgoingCall(Context context) {
        // Registers again only for a different context. The context is stored before registering,
        // so a failed register still blocks retries with the same context.
        if (contextBroadcastReceiverOutgoingCall != context)
            try {
                contextBroadcastReceiverOutgoingCall = context;

                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
                intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);

                Log.d(TAG, "registerReceiver outgoingCallOnReceiver");
                contextBroadcastReceiverOutgoingCall.registerReceiver(outgoingCallOnReceiver, intentFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Only logs the action it receives.
     */
    public BroadcastReceiver outgoingCallOnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "outgoingCall OnReceiver: " + intent.getAction());
        }
    };
    /**
     * Only logs the action it receives.
     */
    public BroadcastReceiver newOutgoingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "newOutgoingCall OnReceiver: " + intent.getAction());
        }
    };

    public void setIntentCallNumber(String number) {
        intentNumber = number;
        // Check RX foreground action
        if (number != null && (System.currentTimeMillis() - _lastTimeForeground < 5000 || isAppBackgroundState)) {
            _isWentForegroundForCallAction = true;
        }
    }

    public String getIntentCallNumber() {
        return intentNumber;
    }

    boolean goToCall = false;

    public void setIntentGoToCall(boolean go) {
        goToCall = go;
    }

    public boolean getIntentGoToCall() {
        return goToCall;
    }

    String gotoChatNumber = null;

    public void setIntentGotoChatNumber(String contact) {
        gotoChatNumber = contact;
    }

    public String getIntentGotoChatNumber() {
        return gotoChatNumber;
    }

    public static LifeCycleHelper getInstance() {
        // Creates the instance on first use; every later call returns the same object.
        if (self == null)
            self = new LifeCycleHelper();
        return self;
    }

    private Timer _timerTestConnection = null;
    private int _timerTestConnectionNumberOfTest = 0;
    /**
     * Timer delay before the first test: 3 s, multiplied by 1000 when scheduling.
     */
    private int _timerTestConnectionDelaiSecB4Start = 3;
    /**
     * Period between tests: 15 s.
     */
    private int _timerTestConnectionPeriodSec = 15;
    /**
     * With delay 3 and period 15, tests start at 3 s, 18 s and 33 s. At 48 s the count is 3, so
     * the timer stops itself.
     */
    private int _timerTestConnectionMaxNumberOfTest = 3;
    /**
     * Amount passed to startQualityTest for each test.
     */
    private int _timerTestConnectionNumberOfDataToTest = 200;

    public void stopTimerTestConnection() {
        if (_timerTestConnection != null) {
            Log.d(TAG, "stopTimerTestConnection");
            // Any exception from cancel is ignored; the field is cleared either way so a new timer
            // can be created.
            try {
                _timerTestConnection.cancel();
            } catch (Exception e) {
            }
            _timerTestConnection = null;
        }
    }

    public void startTimerTestConnection() {
        // Cancels any running timer first, so at most one test timer exists at a time.
        stopTimerTestConnection();
        // Starts only if automatic testing is enabled (default true), the user is logged in, and
        // LTE is allowed or not in use, or Wi-Fi is connected.
        if (PreferenceHelper.getInstance().getBooleanPreference("APTestConnectionAutomatic", true)
                && RESTFulHelper.getInstance().isLogedIn()
                && ( // Authorized or not LTE
                ConnectionHelper.getInstance().isLTEAllowed() || !ConnectionHelper.getInstance().isConnected(
                        EConnectionType.LTE) || ConnectionHelper.getInstance().isConnected(EConnectionType.WIFI))) {
            Log.d(TAG, "startTimerTestConnection");
            _timerTestConnectionNumberOfTest = 0;
            _timerTestConnection = new Timer();
            _timerTestConnection.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Checked on every tick, and unlike the start check it ignores Wi-Fi.
                    // Returning to background, reaching the test limit, disallowed LTE, or any
                    // in-call, incoming or outbound-in-progress SIP state cancels the timer from
                    // its own thread.
                    if (!isAppBackgroundState &&
                            _timerTestConnectionNumberOfTest < _timerTestConnectionMaxNumberOfTest
                            && (
                            ConnectionHelper.getInstance().isLTEAllowed() || !ConnectionHelper
                                    .getInstance().isConnected(EConnectionType.LTE))
                            && !SIPHelper.getInstance().isStateInCall()
                            && !SIPHelper.getInstance().isStateIncoming()
                            && !SIPHelper.getInstance().isStateOutboundInProgress()
                            ) {
                        _timerTestConnectionNumberOfTest++;
                        CtrlPingClient.getInstance().startQualityTest(_timerTestConnectionNumberOfDataToTest);
                    } else {
                        stopTimerTestConnection();
                    }
                }
            }, _timerTestConnectionDelaiSecB4Start * 1000, _timerTestConnectionPeriodSec * 1000);
        }
    }

    /**
     * Set on each switch to foreground; the -1 start value makes the 5000 ms window checks fail
     * until then.
     */
    long _lastTimeForeground = -1;
    /**
     * Stays set until resetWentForegroundForIncomingCall clears it; both setIntentCallNumber and
     * receivedIncomingCallAction can set it.
     */
    boolean _isWentForegroundForCallAction = false;

    public boolean isWentForegroundForIncomingCall() {
        return _isWentForegroundForCallAction;
    }

    long _lastCloseCompletelyApp = -1;

    public void setCloseCompletelyApp() {
        _lastCloseCompletelyApp = System.currentTimeMillis();
    }

    public boolean isCloseCompletelyApp() {
        // True for 2000 ms after setCloseCompletelyApp, and false before it is ever called because
        // of the -1 start value.
        return System.currentTimeMillis() - _lastCloseCompletelyApp < 2000;
    }

    public void resetWentForegroundForIncomingCall() {
        _isWentForegroundForCallAction = false;
    }

    public void receivedIncomingCallAction() {
        // Check RX foreground action
        if (System.currentTimeMillis() - _lastTimeForeground < 5000 || isAppBackgroundState) {
            _isWentForegroundForCallAction = true;
        }
    }


    Timer checkVoicemail = null;

    public synchronized void setAppBackgroundState(boolean value) {
        // Synchronized and acts only on a real change, so repeated calls with the same value do
        // nothing.
        if (isAppBackgroundState != value) {
            isAppBackgroundState = value;
            Log.d(TAG, "setAppBackgroundState " + isAppBackgroundState);

            if (isAppBackgroundState) {

                // While a call is ringing, ringing stops on going to background only when the
                // keyguard is not locked.
                if (SIPHelper.getInstance().isStateIncoming()) {
                    KeyguardManager myKM = (KeyguardManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
                    System.out.println("Ringing isKeyguardLocked:" + myKM.isKeyguardLocked());
                    if (!myKM.isKeyguardLocked())
                        PhoneHelper.getInstance().stopRinging();
                }

                PhoneHelper.getInstance().setAddPhoneCall(false);
                stopTimerTestConnection();
                // Stops a running quality test unless an outgoing-call screen is still waiting for
                // a ping result.
                if (PhoneHelper.getInstance().getOutgoingCallActivityForPingResult() == null) {
                    CtrlPingClient.getInstance().forceStopQualityTest();
                }
                SIPHelper.getInstance().goBackgroundMode();
                if (getInstance().getInCallActivity() != null)
                    getInstance().getInCallActivity().stopProximitySensor();
            } else {
                // Records the foreground time used by the 5000 ms windows in setIntentCallNumber
                // and receivedIncomingCallAction.
                _lastTimeForeground = System.currentTimeMillis();
                if (RESTFulHelper.getInstance().isLogedIn()) {
                    // activateSIP runs on the AsyncTask pool instead of the calling thread, and
                    // only for a logged-in user.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            SIPHelper.getInstance().activateSIP();
                        }
                    });
                }
                // Restarts the test timer, which applies its own start conditions.
                startTimerTestConnection();
            }

        }
    }

    public boolean isAppBackgroundState() {
        return isAppBackgroundState;
    }

    public void goToHomeActivity(Context context) {
        try {
            // Stops the connection timer and any quality test before sending the home intent.
            // FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-activity context; any failure
            // is only printed.
            stopTimerTestConnection();
            CtrlPingClient.getInstance().forceStopQualityTest();
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startMain.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(startMain);
            Log.d(TAG, "timeoutActivity go background");
            Log.d(TAG, "goToHomeActivity called");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
