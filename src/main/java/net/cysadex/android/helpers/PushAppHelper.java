/*
 * Provides one shared client for a remote server reached over TLS sockets. Each request is a
 * single command line, encrypted with EncryptorTripleDes, Base64-encoded and ended with CRLF, and
 * most replies are read until the server closes the connection. Around that channel the instance
 * keeps several pieces of state: a saved map of statistics waiting to be sent, a server clock
 * offset refreshed by a timer, a discovery cache that marks contacts whose numbers the server
 * reports, and a streaming transcription session that feeds a chat dialog. File transfers in both
 * directions use a header of name|length lines closed by an empty line, followed by each file's
 * raw bytes in header order. All state lives in one lazily created instance from getInstance(),
 * whose host field comes from preferences and can be switched by setDevEnv().
 */
package net.cysadex.android.helpers;

import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import net.cysadex.android.softphone.chat.ChatMessage;
import net.cysadex.android.softphone.chat.IChatDialogActivity;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.PhoneEntry;
import net.cysadex.android.softphone.user.StatsToSend;
import net.cysadex.android.util.EncryptorTripleDes;
import net.cysadex.android.util.network.ExecuteCommandsTask;
import net.cysadex.sip.Base64;

/**
 * Each network method opens its own connection per call and closes it before returning. The one
 * exception is the transcription stream, which keeps its socket open in clientSocketSSL until
 * v2tStreamingStop is called.
 */
public class PushAppHelper {

    /**
     * Languages offered for the streaming transcription. Each constant pairs the tag sent to the
     * server (_langValue) with a readable label (_langDef).
     */
    public enum V2TLang {

        /**
         * Tags use the language-REGION form, with script subtags for the Chinese variants such as
         * cmn-Hant-TW. Only the tag string goes on the wire, so renaming a constant does not
         * change what the server receives.
         */
        fr_CA("fr-CA", "French (Canada)"),
        en_CA("en-CA", "English (Canada)"),
        en_US("en-US", "English (United States)"),
        af_ZA("af-ZA", "Afrikaans (South Africa)"),
        id_ID("id-ID", "Indonesian (Indonesia)"),
        ms_MY("ms-MY", "Malay (Malaysia)"),
        ca_ES("ca-ES", "Catalan (Spain)"),
        cs_CZ("cs-CZ", "Czech (Czech Republic)"),
        da_DK("da-DK", "Danish (Denmark)"),
        de_DE("de-DE", "German (Germany)"),
        en_AU("en-AU", "English (Australia)"),
        en_GB("en-GB", "English (United Kingdom)"),
        en_IN("en-IN", "English (India)"),
        en_IE("en-IE", "English (Ireland)"),
        en_NZ("en-NZ", "English (New Zealand)"),
        en_PH("en-PH", "English (Philippines)"),
        en_ZA("en-ZA", "English (South Africa)"),
        es_AR("es-AR", "Spanish (Argentina)"),
        es_BO("es-BO", "Spanish (Bolivia)"),
        es_CL("es-CL", "Spanish (Chile)"),
        es_CO("es-CO", "Spanish (Colombia)"),
        es_CR("es-CR", "Spanish (Costa Rica)"),
        es_EC("es-EC", "Spanish (Ecuador)"),
        es_SV("es-SV", "Spanish (El Salvador)"),
        es_ES("es-ES", "Spanish (Spain)"),
        es_US("es-US", "Spanish (United States)"),
        es_GT("es-GT", "Spanish (Guatemala)"),
        es_HN("es-HN", "Spanish (Honduras)"),
        es_MX("es-MX", "Spanish (Mexico)"),
        es_NI("es-NI", "Spanish (Nicaragua)"),
        es_PA("es-PA", "Spanish (Panama)"),
        es_PY("es-PY", "Spanish (Paraguay)"),
        es_PE("es-PE", "Spanish (Peru)"),
        es_PR("es-PR", "Spanish (Puerto Rico)"),
        es_DO("es-DO", "Spanish (Dominican Republic)"),
        es_UY("es-UY", "Spanish (Uruguay)"),
        es_VE("es-VE", "Spanish (Venezuela)"),
        eu_ES("eu-ES", "Basque (Spain)"),
        fil_PH("fil-PH", "Filipino (Philippines)"),
        fr_FR("fr-FR", "French (France)"),
        gl_ES("gl-ES", "Galician (Spain)"),
        hr_HR("hr-HR", "Croatian (Croatia)"),
        zu_ZA("zu-ZA", "Zulu (South Africa)"),
        is_IS("is-IS", "Icelandic (Iceland)"),
        it_IT("it-IT", "Italian (Italy)"),
        lt_LT("lt-LT", "Lithuanian (Lithuania)"),
        hu_HU("hu-HU", "Hungarian (Hungary)"),
        nl_NL("nl-NL", "Dutch (Netherlands)"),
        nb_NO("nb-NO", "Norwegian Bokm\u00e5l (Norway)"),
        pl_PL("pl-PL", "Polish (Poland)"),
        pt_BR("pt-BR", "Portuguese (Brazil)"),
        pt_PT("pt-PT", "Portuguese (Portugal)"),
        ro_RO("ro-RO", "Romanian (Romania)"),
        sk_SK("sk-SK", "Slovak (Slovakia)"),
        sl_SI("sl-SI", "Slovenian (Slovenia)"),
        fi_FI("fi-FI", "Finnish (Finland)"),
        sv_SE("sv-SE", "Swedish (Sweden)"),
        vi_VN("vi-VN", "Vietnamese (Vietnam)"),
        tr_TR("tr-TR", "Turkish (Turkey)"),
        el_GR("el-GR", "Greek (Greece)"),
        bg_BG("bg-BG", "Bulgarian (Bulgaria)"),
        ru_RU("ru-RU", "Russian (Russia)"),
        sr_RS("sr-RS", "Serbian (Serbia)"),
        uk_UA("uk-UA", "Ukrainian (Ukraine)"),
        he_IL("he-IL", "Hebrew (Israel)"),
        ar_IL("ar-IL", "Arabic (Israel)"),
        ar_JO("ar-JO", "Arabic (Jordan)"),
        ar_AE("ar-AE", "Arabic (United Arab Emirates)"),
        ar_BH("ar-BH", "Arabic (Bahrain)"),
        ar_DZ("ar-DZ", "Arabic (Algeria)"),
        ar_SA("ar-SA", "Arabic (Saudi Arabia)"),
        ar_IQ("ar-IQ", "Arabic (Iraq)"),
        ar_KW("ar-KW", "Arabic (Kuwait)"),
        ar_MA("ar-MA", "Arabic (Morocco)"),
        ar_TN("ar-TN", "Arabic (Tunisia)"),
        ar_OM("ar-OM", "Arabic (Oman)"),
        ar_PS("ar-PS", "Arabic (State of Palestine)"),
        ar_QA("ar-QA", "Arabic (Qatar)"),
        ar_LB("ar-LB", "Arabic (Lebanon)"),
        ar_EG("ar-EG", "Arabic (Egypt)"),
        fa_IR("fa-IR", "Persian (Iran)"),
        hi_IN("hi-IN", "Hindi (India)"),
        th_TH("th-TH", "Thai (Thailand)"),
        ko_KR("ko-KR", "Korean (South Korea)"),
        cmn_Hant_TW("cmn-Hant-TW", "Chinese, Mandarin (Traditional, Taiwan)"),
        yue_Hant_HK("yue-Hant-HK", "Chinese, Cantonese (Traditional, Hong Kong)"),
        ja_JP("ja-JP", "Japanese (Japan)"),
        cmn_Hans_HK("cmn-Hans-HK", "Chinese, Mandarin (Simplified, Hong Kong)"),
        cmn_Hans_CN("cmn-Hans-CN", "Chinese, Mandarin (Simplified, China)");

        /**
         * _langValue is the only field this class reads; it becomes the last word of the
         * v2tStreaming command. Neither field is final, so code elsewhere could reassign either
         * one.
         */
        public String _langValue;
        public String _langDef;

        private V2TLang(String _lang, String _langDef) {
            this._langValue = _lang;
            this._langDef = _langDef;
        }
    }

    /**
     * The constructor overwrites this initial value with the PUSH_APP_HOSTNAME preference, so the
     * initializer matters only while construction is running. After that, setDevEnv can change it,
     * and the connection methods read it each time they connect.
     */
    public String pushAppServerHostname = "push-dev.example";
    /**
     * A single port serves every TLS connection made here; getPushAppPortSSL exposes it.
     */
    public static final int pushAppServerPortSSL = 5569;
    /**
     * Holds the single instance made by the first getInstance() call. Every later call shares its
     * fields.
     */
    private static PushAppHelper INSTANCE;
    private static final String TAG = "PushAppHelper";

    // PUSHAPP EXTENSION
    static final String _PUSHAPP_EXTENSION_NOTALLOWED = "|.log|.email|.ulaw|";

    /**
     * Public string keys for the pending stats map. A second addStatsToSend under the same key
     * replaces the first entry instead of adding another.
     */
    public static final String CALL_ISSUES_STATS = "CALL_ISSUES_STATS";
    public static final String OFFLINE_STATS = "OFFLINE_STATS";

    /**
     * Pending stats keyed by name. serializeStatsToSend rewrites the file after every change made
     * here, and deserializeStatsToSend replaces the whole map with the saved one.
     */
    private HashMap<String, StatsToSend> mStatsToSendList = new HashMap<String, StatsToSend>();
    /**
     * Name of a file under the app's files directory holding the Java-serialized map. writeObject
     * needs StatsToSend to implement Serializable for the save to succeed.
     */
    private final String STATS_TO_SEND_SER = "statstosend.ser";

    private PushAppHelper() {
        // Reads the host saved by an earlier setDevEnv call, falling back to a fixed default when
        // no preference is stored yet.
        pushAppServerHostname = PreferenceHelper.getInstance().getStringPreference("PUSH_APP_HOSTNAME", "push-prod.example");
    }

    public static PushAppHelper getInstance() {
        // Lazy creation on first use; every later call returns the same object, so all caller code
        // shares the host, caches and timers below.
        if (INSTANCE == null) {
            INSTANCE = new PushAppHelper();
        }
        return INSTANCE;
    }

    /**
     * Asks the server whether a call push is waiting for this device id. The result is false only
     * when the trimmed reply is exactly false; any other text, an empty reply, or an exception
     * gives true. Example: the reply false\n trims to false and the method returns false, while a
     * read timeout is printed and the method returns true.
     */
    public boolean isCallAlive() {
        String ret = "";
        try {
            ret = sendToServer("iscallpushwaiting " + PhoneHelper.getInstance().getDeviceId()).trim();
            if (ret.equals("false")) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Stores or replaces the entry under the given key, then rewrites the whole serialized file so
     * the pending set is still there after a restart.
     */
    public void addStatsToSend(String statsToSend, StatsToSend toSend) {
        mStatsToSendList.put(statsToSend, toSend);
        serializeStatsToSend();
    }

    /**
     * Does nothing while ConnectionHelper reports no connection. Otherwise it sends every pending
     * entry, then empties both the map and the file. Entries are dropped right after the loop
     * whatever each send did, because sendDeviceStats catches its own errors and reports nothing
     * back.
     */
    public void sendSavedStats() {
        if (ConnectionHelper.getInstance().isConnected()) {
            // Iterates over a snapshot, so the original map can be cleared afterwards without
            // touching the collection being looped over.
            HashMap<String, StatsToSend> tempList = new HashMap<String, StatsToSend>(mStatsToSendList);
            for (StatsToSend currentStats : tempList.values()) {
                PushAppHelper.getInstance().sendDeviceStats(currentStats.getDeviceID(), currentStats.getStringToSend());
            }

            // Cleaning up
            mStatsToSendList.clear();
            // Saves the now empty map so the entries just sent are not loaded and sent again after
            // a restart.
            serializeStatsToSend();
        }
    }

    /**
     * Removes one entry by key. Only if the entry existed does it send it and rewrite the file; an
     * unknown key does nothing. Every exception is swallowed, and the entry stays removed from
     * memory even if the send or the rewrite fails.
     */
    public void sendSavedStats(String statsToSend) {
        try {
            StatsToSend toSend = mStatsToSendList.remove(statsToSend);
            if (toSend != null) {
                PushAppHelper.getInstance().sendDeviceStats(toSend.getDeviceID(), toSend.getStringToSend());

                serializeStatsToSend();
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Writes the hashtable of stats left to send.
     */
    public void serializeStatsToSend() {
        // Overwrites the previous file. A FileNotFoundException is ignored silently and any other
        // error is only printed, so callers never learn whether the write happened.
        File filesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
        try {
            FileOutputStream opnFile = new FileOutputStream(new File(filesDir + File.separator + STATS_TO_SEND_SER));

            // The object stream is closed before the file stream; closing it flushes its buffered
            // bytes into the file.
            ObjectOutputStream os = new ObjectOutputStream(opnFile);
            os.writeObject(mStatsToSendList);
            os.close();
            opnFile.close();

            Log.d(TAG, "OPNs serialized");
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deserializes the stats left to send.
     */
    @SuppressWarnings("unchecked")
    public boolean deserializeStatsToSend() {
        // Replaces the in-memory map with the saved one and returns true only after a full read. A
        // missing file returns false silently. An unreadable file prints the error and returns
        // false, and the current map is left unchanged because the assignment never runs.
        File filesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
        try {

            FileInputStream opnFile = new FileInputStream(new File(filesDir + File.separator + STATS_TO_SEND_SER));

            ObjectInputStream os = new ObjectInputStream(opnFile);
            // The cast cannot check the generic types. A top-level object that is not a HashMap
            // throws ClassCastException, and the catch below turns that into a false result.
            mStatsToSendList = (HashMap<String, StatsToSend>) os.readObject();
            os.close();
            opnFile.close();

            Log.d(TAG, "Stats deserialized");
            return true;

        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A synchronous request on the calling thread against the current host and the TLS port. The
     * reply is every line the server sends before it closes, each followed by \n, so callers trim
     * before comparing. Failures reach the caller as exceptions.
     */
    public String sendToServer(String cmd) throws Exception {
        return sendToServerSSL(pushAppServerHostname, pushAppServerPortSSL, cmd);
    }

    /**
     * Chooses the host from the number of trailing @ signs in the username and saves it as
     * PUSH_APP_HOSTNAME, so the next process start reads the same choice. The checks go from the
     * longest suffix to the shortest because a name ending in @@@ also ends in @@ and @. For
     * example, user@@@ takes the first branch, user@@ the second, user@ the third, and a name with
     * no trailing @ the last.
     */
    public void setDevEnv(String username) {
        if (username.endsWith("@@@")) {
            pushAppServerHostname = "push-netem.example";
        } else if (username.endsWith("@@")) {
            pushAppServerHostname = "push-dev.example";
        } else if (username.endsWith("@")) {
            pushAppServerHostname = "push-stage.example";
        } else {
            pushAppServerHostname = "push-prod.example";
        }

        PreferenceHelper.getInstance().setPref("PUSH_APP_HOSTNAME", pushAppServerHostname);
    }

    /**
     * Offset in milliseconds from server time to local time, computed as local minus server. It
     * stays 0 until the first successful sync, so until then both conversion methods return their
     * input unchanged.
     */
    long _PushAppEpochTimeUTCGapMsec = 0;

    /**
     * Example: with a gap of 500, server time 1000000 maps to local time 1000500.
     */
    public long getLocaleEpochTimeUTCFromServerTimeMsec(long serverTimeMsec) {
        return serverTimeMsec + _PushAppEpochTimeUTCGapMsec;
    }

    /**
     * Inverse of the method above: local time 1000500 minus a gap of 500 gives server time
     * 1000000.
     */
    public long getServerEpochTimeUTCFromLocaleTimeMsec(long localTimeMsec) {
        return localTimeMsec - _PushAppEpochTimeUTCGapMsec;
    }

    /**
     * The current time on the server's clock, estimated from the gap measured at the last
     * successful sync.
     */
    public long currentTimeMillisServerEpochTimeUTC() {
        return System.currentTimeMillis() - _PushAppEpochTimeUTCGapMsec;

    }

    /**
     * Local time of the last successful sync. The value -1 makes the first elapsed-time check in
     * syncEpochTimeUTCGap pass at once.
     */
    long _lastTimeSyncEpochTimeUTCGap = -1;

    private void syncEpochTimeUTCGap() {
        // Refreshes at most once per 43200000 ms, which is 12 hours. The timer calls this every 24
        // hours, so each tick passes the check. A failed request leaves the timestamp unchanged,
        // and the next tick tries again.
        if (System.currentTimeMillis() - _lastTimeSyncEpochTimeUTCGap >= 43200000L) {
            try {
                String ret = sendToServer("getEpochTimeUTC").trim();
                // The gap includes the network delay of the reply. Example: if the server sends
                // 1000000 and the local clock reads 1000300 when the reply is parsed, the gap
                // becomes 300. A reply that is not a number throws NumberFormatException before
                // the assignment, so the old gap stays.
                _PushAppEpochTimeUTCGapMsec = System.currentTimeMillis() - Long.valueOf(ret);
                // Set only after the gap has been stored, so a failed parse is not counted as a
                // sync.
                _lastTimeSyncEpochTimeUTCGap = System.currentTimeMillis();
                System.out.println("PushAppEpochTimeUTCGap: " + _PushAppEpochTimeUTCGapMsec);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Created once by startTimerSyncEpochTimeUTCGap. Nothing in this class cancels it, not even
     * logout.
     */
    Timer _timerSyncEpochTimeUTCGap = null;

    public void startTimerSyncEpochTimeUTCGap() {
        // The null check means only the first call schedules the task; repeated calls do nothing.
        if (_timerSyncEpochTimeUTCGap == null) {
            _timerSyncEpochTimeUTCGap = new java.util.Timer();
            // The task runs at once (delay 0) and then every 86400000 ms, which is one day. It
            // runs on the Timer's own thread, so the blocking server request never runs on the
            // thread that called this method.
            _timerSyncEpochTimeUTCGap.schedule(new java.util.TimerTask() {

                @Override
                public void run() {
                    syncEpochTimeUTCGap();
                }
            }, 0, 1 * 24 * 60 * 60 * 1000);
        }
    }

    /**
     * Announces a login to the server using the connection details given in the parameters. It
     * then reads the reply to turn CtrlPingClient's temporary disable on or off. Every failure is
     * logged at SEVERE or printed and never thrown, so callers cannot tell whether the server
     * received the announcement.
     */
    public void registerPushApp(String clientid, String serverip, String localip, String proxytype, String sip_numberofline, String xpcookie) {

        try {

            String uname_o = "";
            try {
                // Builds the device description as the SDK level, a space, then the model with
                // each run of whitespace replaced by _. Example: SDK 30 and model "Model X" give
                // "30 Model_X".
                uname_o = "" + Build.VERSION.SDK_INT + " " + Build.MODEL.replaceAll("\\s+", "_");

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The string can still be empty only if building it threw; in that case the server
            // receives the word unknown instead of an empty field.
            if (uname_o.equals("")) {
                uname_o = "unknown";
            }

            // The vmid is optional here. When none is stored, the command simply ends after the
            // device description.
            String entryVmId = PreferenceHelper.getInstance().getStringPreference("vmid", null);

            String cmd;
            // The word order for a Centrex login is at<version> client@server localip proxytype
            // lines cookie extension@company device [vmid]. Without that login, the
            // extension@company word is left out and the rest keeps its order. The version is
            // glued to "at", so version name 2.5 is sent as at2.5.
            if (RESTFulHelper.getInstance().isCentrexLogin()) {
                cmd = "firstLoginNotification at" + LifeCycleHelper.getInstance().getAppVersionName() + " " + clientid + "@" + serverip + " " + localip + " " + proxytype + " " + sip_numberofline + " " + xpcookie + " "
                        + RESTFulHelper.getInstance().getCentrexExtension() + "@" + RESTFulHelper.getInstance().getCentrexCompanyNumber() + " " + uname_o + (entryVmId != null ? " " + entryVmId : "");
            } else {
                cmd = "firstLoginNotification at" + LifeCycleHelper.getInstance().getAppVersionName() + " " + clientid + "@" + serverip + " " + localip + " " + proxytype + " " + sip_numberofline + " " + xpcookie + " " + uname_o
                        + (entryVmId != null ? " " + entryVmId : "");
            }

            // getInstance() returns this same object, so the request uses the host currently set
            // on it.
            String ret = getInstance().sendToServer(cmd);

            if (ret != null) {
                try {
                    if (ret.contains("<update>")) {
                        int start = ret.indexOf("<update>");
                        int end = ret.indexOf("</update>");
                        String versionurl = ret.substring(start + "<update>".length(), end).trim();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            try {
                // A reply containing <TestConnection>false disables CtrlPingClient temporarily,
                // and any other reply re-enables it. Each registration that gets a reply therefore
                // resets the flag; a request that throws skips this step.
                if (ret != null && ret.contains("<TestConnection>false")) {
                    CtrlPingClient.getInstance().setDiabledTemporarily(true);
                } else {
                    CtrlPingClient.getInstance().setDiabledTemporarily(false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            Logger.getLogger(PushAppHelper.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Hands a removeSMSDID command, with the SIP id and the stored vmid, to a new
     * ExecuteCommandsTask; this method does not observe the result. Nothing happens when either
     * value is null.
     */
    public void removeSMSID(String sipid) {
        try {

            String entryVmId = PreferenceHelper.getInstance().getStringPreference("vmid", null);
            if (sipid == null || entryVmId == null) {
                return;
            }

            String cmd = "removeSMSDID " + sipid + " " + entryVmId;

            new ExecuteCommandsTask(null, null).execute(cmd);

        } catch (Exception ex) {
            Logger.getLogger(PushAppHelper.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Uses the same null checks as removeSMSID. smsid itself is not checked, so a null smsid is
     * concatenated into the command as the text null.
     */
    public void setSMSID(String sipid, String smsid) {
        try {

            String entryVmId = PreferenceHelper.getInstance().getStringPreference("vmid", null);
            if (sipid == null || entryVmId == null) {
                return;
            }

            String cmd = "setSMSDID " + sipid + " " + entryVmId + " " + smsid;

            new ExecuteCommandsTask(null, null).execute(cmd);

        } catch (Exception ex) {
            Logger.getLogger(PushAppHelper.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Works like sendDeviceStats but sets the task's force-to-prod flag before executing. A null
     * cloudid returns at once. stats is appended as is, so any spaces inside it become extra words
     * after the cloud id.
     */
    public void sendDeviceStatsToProd(String cloudid, String stats) {
        try {

            if (cloudid == null) {
                return;
            }

            String cmd = "stats " + cloudid + " " + stats;

            ExecuteCommandsTask task = new ExecuteCommandsTask(null, null);
            task.setForceToProd(true);
            task.execute(cmd);

        } catch (Exception ex) {
            Logger.getLogger(PushAppHelper.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Builds "stats <cloudid> <stats>" and hands it to a new ExecuteCommandsTask. sendSavedStats
     * depends on this method catching every exception itself.
     */
    public void sendDeviceStats(String cloudid, String stats) {
        try {

            if (cloudid == null) {
                return;
            }

            String cmd = "stats " + cloudid + " " + stats;

            new ExecuteCommandsTask(null, null).execute(cmd);

        } catch (Exception ex) {
            Logger.getLogger(PushAppHelper.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Sends setCloudId synchronously, but only when a vmid is stored. With no vmid nothing is sent
     * and no error is reported; request failures are printed, not thrown.
     */
    public void setCloudId(String cloudid, String smsid) {

        String entryVmId = PreferenceHelper.getInstance().getStringPreference("vmid", null);

        if (entryVmId != null) {

            String cmd = "setCloudId " + cloudid + " " + entryVmId + " " + smsid;

            try {
                sendToServer(cmd);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * Returns the raw reply, including its trailing newline, so callers need to trim it. On any
     * failure it returns an empty string. A missing vmid does not skip the request; it is
     * concatenated into the command as the text null.
     */
    public String getMySMSDid(String sipid) {

        String cmd = "getMySMSDid " + sipid + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null);

        try {
            String ret = sendToServer(cmd);
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * The reply is ignored and errors are printed, but the call still blocks until the server
     * closes the connection or a timeout fires.
     */
    public void registerPushAppNotificationMode(String callid, String notificationmode) {

        String cmd = "setNotificationMode " + callid + " " + notificationmode;

        try {
            sendToServer(cmd);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null id sends nothing. Otherwise a failure is logged and then rethrown unchanged, so the
     * caller decides how to react.
     */
    public void unregisterPushApp(String sipCallid) throws Exception {
        try {
            if (sipCallid != null) {
                String cmd = "removeCallNotification " + sipCallid;
                sendToServer(cmd);
            }
        } catch (Exception ex) {
            Logger.getLogger(ConnectionHelper.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    /** Throws when the certificate of a socket past its handshake is not for that host name. */
    public static void verifyHostName(SSLSocket socket, String hostname) throws SSLPeerUnverifiedException {
        // Checks the session from startHandshake against the host name using the platform's
        // default HostnameVerifier, so it must run after the handshake. Every connection in this
        // class calls it before writing any command bytes.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, socket.getSession())) {
            throw new SSLPeerUnverifiedException("Host name not verified");
        }
    }

    /**
     * Looks up a resource id by name and type (for example type raw) in the app's own package.
     * Resources.getIdentifier returns 0 when no such resource exists, and openRawResource then
     * throws Resources.NotFoundException.
     */
    public static int getID(String classname, String varname) {
        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(varname, classname, LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }

    /**
     * Opens a fresh connection for one command. A plain socket is connected first with its own
     * timeouts, then wrapped by createSocket, and closed in finally whatever happens. The reply is
     * read until the server closes its side.
     */
    private String sendToServerSSL(String hostname, int port, String cmd) throws Exception {
        // Loads the raw client keystore resource as a BKS KeyStore and builds key and trust
        // manager factories from it. The resource stream is closed in finally, even when load
        // throws.
        KeyStore keyStore = KeyStore.getInstance("BKS");
        InputStream in = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client"));
        try {
            keyStore.load(in, "<KEYSTORE_PASSWORD>".toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "<KEYSTORE_PASSWORD>".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
        SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
        java.net.Socket sock = null;
        SSLSocket clientSocket = null;
        DataInputStream input = null;
        BufferedReader bufferedReader = null;

        try {
            EncryptorTripleDes encryptor = new EncryptorTripleDes();

            // getBytes() without a charset uses the platform default. Base64 output is plain
            // ASCII, so the bytes come out the same under ASCII-compatible defaults.
            byte[] data = (Base64.encodeBytes(encryptor.encrypt(cmd), false) + "\r\n").getBytes();

            // 3000 ms is the read timeout for each blocking read, so a server that stays silent
            // longer between lines makes readLine throw SocketTimeoutException to the caller.
            int timeoutMs = 3000;
            sock = new java.net.Socket();
            sock.setSoTimeout(timeoutMs);
            // The connect timeout is 3000 * 3 + 1000 = 10000 ms, longer than the read timeout, so
            // a slow connection setup is given more time than the gap between reply lines.
            sock.connect(new InetSocketAddress(hostname, port), timeoutMs * 3 + 1000);

            // autoClose true means closing clientSocket also closes sock. The finally block closes
            // both anyway and ignores errors from the second close.
            clientSocket = (SSLSocket) sf.createSocket(sock, hostname, port, true);
            clientSocket.setTcpNoDelay(true);
            // The handshake is forced here, before any command bytes are written, so that
            // verifyHostName has a negotiated session to check.
            clientSocket.startHandshake();
            verifyHostName(clientSocket, hostname);

            clientSocket.getOutputStream().write(data);
            clientSocket.getOutputStream().flush();

            input = new DataInputStream(clientSocket.getInputStream());

            bufferedReader = new BufferedReader(new InputStreamReader(input));

            String readline = "";
            String line;
            // Reading until readLine returns null means the reply ends only when the server closes
            // its side. Each line gets its \n back, so a one-line reply true comes back as true\n.
            while ((line = bufferedReader.readLine()) != null) {
                readline += line + "\n";
            }
            Log.v(TAG, "Result: " + readline);

            return readline;

        } finally {
            // Each close sits in its own try so one failure does not skip the others. The finally
            // runs after the return value has been computed and cannot change it.
            if (null != sock) {
                try {
                    sock.close();
                } catch (Exception ex) {
                }
            }

            if (null != clientSocket) {
                try {
                    clientSocket.close();
                } catch (Exception ex) {
                }
            }

            if (null != input) {
                try {
                    input.close();
                } catch (Exception ex) {
                }
            }

            if (null != bufferedReader) {
                try {
                    bufferedReader.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * A plain-TCP form of the same request: the same encryption, CRLF framing and
     * read-until-close, but no TLS layer and a connect timeout of only 3000 ms.
     */
    private String sendToServer(String hostname, int port, String command) throws Exception {

        java.net.Socket sock = null;
        DataInputStream input = null;
        BufferedReader bufferedReader = null;

        try {
            EncryptorTripleDes encryptor = new EncryptorTripleDes();

            byte[] data = (Base64.encodeBytes(encryptor.encrypt(command), false) + "\r\n").getBytes();

            int timeoutMs = 3000;
            sock = new java.net.Socket();
            sock.setSoTimeout(timeoutMs);
            // The connect timeout here equals the 3000 ms read timeout, unlike the 10000 ms
            // connect timeout used by the TLS form.
            sock.connect(new InetSocketAddress(hostname, port), timeoutMs);
            sock.setTcpNoDelay(true);

            sock.getOutputStream().write(data);
            sock.getOutputStream().flush();
            input = new DataInputStream(sock.getInputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(input));
            String readline = "";
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                readline += line + "\n";
            }
            Log.v(TAG, "Result: " + readline);
            return readline;

        } finally {
            if (null != sock) {
                try {
                    sock.close();
                } catch (Exception ex) {
                }
            }

            if (null != input) {
                try {
                    input.close();
                } catch (Exception ex) {
                }
            }

            if (null != bufferedReader) {
                try {
                    bufferedReader.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * <discovery deviceId VoicemailID>
     * number1|number2|...|numberN
     */

    CopyOnWriteArrayList<String> _iTTContactIds = null;
    /**
     * Contacts marked by the last discovery or cache load, kept in step with the ids in
     * _iTTContactIds. Both lists are created on the first match and cleared in place, not
     * replaced, at the start of each rebuild.
     */
    ArrayList<ContactEntry> _iTTContacts = null;

    /**
     * Per-contact cache of phone lists, filled under the instance lock by getPhonesEntriesByID and
     * emptied by logout.
     */
    private volatile Map<String, ArrayList<PhoneEntry>> mMapPhoneEntriesByContactID = new HashMap<String, ArrayList<PhoneEntry>>();

    /**
     * Returns the live list, not a copy. It is null until a discovery or cache load finds a match,
     * and null again after logout.
     */
    public CopyOnWriteArrayList<String> getiTTContactIds() {
        return _iTTContactIds;
    }

    /**
     * Returns the live list of marked contacts. Callers see it cleared and refilled in place
     * whenever finilizeGetiTTContacts runs.
     */
    public ArrayList<ContactEntry> getiTTContacts() {
        return _iTTContacts;
    }

    /**
     * Always false before any match has been found, because _iTTContactIds is still null until
     * then.
     */
    public boolean isiTTContact(String contactid) {
        if (_iTTContactIds != null) {
            return _iTTContactIds.contains(contactid);
        }
        return false;
    }

    /**
     * Drops all discovery state and cancels a running discovery timer. It sets LAST_DISCOVERY to
     * null and starts a new empty contact cache. The clock-sync timer and the pending stats map
     * are left untouched.
     */
    public void logout() {
        // to be clean
        _iTTContactIds = null;
        _iTTContacts = null;
        _iTTDidsSent = null;

        _iTTContactsInProgress = null;

        if (_iTTContactsInProgressTimer != null) {
            _iTTContactsInProgressTimer.cancel();
            _iTTContactsInProgressTimer = null;
        }

        // Resetting to -1 makes the next getiTTContacts call pass its one-hour check at once.
        timeOfLastSync = -1;

        _iTTContactsInProgress = null;
        mMapPhoneEntriesByContactID.clear();

        PreferenceHelper.getInstance().setPref("LAST_DISCOVERY", null);

        // A new list is assigned instead of clearing the old one, so a list handed out earlier
        // through getTTContactsInProgress keeps its contents.
        mCachedContacts = new ArrayList<ContactEntry>();
        mCachedLoaded = false;
        alreadySync = false;

        ConversationHelper.getInstance().clearCachedElements();
        RESTFulHelper.getInstance().clearCachedElements();
    }

    /**
     * True only for a Centrex login where the cleaned number starts with the company number
     * followed by a comma. Example: with company number 500, the cleaned number 500,123 gives
     * true, while 5001234 gives false.
     */
    public boolean isCompanyID(String number) {
        String cleanedNumber = ChatHelper.getInstance().getCleanNumber(number);

        if (RESTFulHelper.getInstance().isCentrexLogin() && cleanedNumber.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber() + ",")) {
            return true;
        }
        return false;
    }

    /**
     * Matches a number against the discovery reply in _iTTDids, whose entries are separated by
     * newlines or |. For a Centrex login, a company-prefixed number is cut down to its extension
     * first, and a 10-digit number gets a leading 1 before the lookup.
     */
    public boolean isiTTDid(String number) {
        if (_iTTDids != null) {
            synchronized (_iTTDids) {
                String cleanedNumber = ChatHelper.getInstance().getCleanNumber(number);

                if (RESTFulHelper.getInstance().isCentrexLogin() && cleanedNumber.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber() + ",")) {
                    cleanedNumber = cleanedNumber.substring((RESTFulHelper.getInstance().getCentrexCompanyNumber() + ",").length());
                }
                // Example: the cleaned number 5145550000 becomes 15145550000, while a 3-digit
                // extension such as 123 is left unchanged.
                if (cleanedNumber.length() == 10) {
                    cleanedNumber = "1" + cleanedNumber;
                }

                try {
                    if (_iTTDids != null) {
                        // Wrapping both sides in | makes this a whole-entry match. With _iTTDids
                        // set to 111\n222, the text searched is |111|222|, so 222 matches but 22
                        // does not.
                        if (("|" + _iTTDids.replace("\n", "|") + "|").contains("|" + cleanedNumber + "|")) {
                            return true;
                        }
                    }
                } catch (Exception ex) {
                    // can happen when clear
                }
            }
        }
        return false;
    }

    /**
     * @return the mapPhoneEntries
     */
    public synchronized ArrayList<PhoneEntry> getPhonesEntriesByID(String id) {
        // Loads a contact's numbers from PhoneHelper only on the first request for that id and
        // reuses them afterwards. Numbers changed in the phone book stay as first read until
        // logout clears the map.
        if (!mMapPhoneEntriesByContactID.containsKey(id)) {
            mMapPhoneEntriesByContactID.put(id, PhoneHelper.getInstance().getContactsNumbers(id));
        }
        return mMapPhoneEntriesByContactID.get(id);
    }

    /**
     * The list the discovery timer will process. getiTTContacts points it at mCachedContacts
     * itself rather than a copy.
     */
    private ArrayList<ContactEntry> _iTTContactsInProgress = null;
    /**
     * Size of mCachedContacts before getiTTContacts merged in new contacts; the timer task only
     * prints it.
     */
    private int _iTTContactsInProgressCurrent = 0;
    /**
     * Timer of the current discovery pass. getiTTContacts cancels any previous timer before
     * creating a new one, and the task cancels its own timer once the pass finishes.
     */
    private Timer _iTTContactsInProgressTimer = null;

    /**
     * The server's discovery reply text. updateITTNumber appends single-number replies to it after
     * a |, and isiTTDid searches it.
     */
    String _iTTDids = null;
    /**
     * The numbers already sent to the server, stored as a string of number| entries. New requests
     * test it by substring match to avoid asking about a number twice.
     */
    String _iTTDidsSent = null;

    /**
     * The value -1 lets the first getiTTContacts call run. After that, a new pass starts only once
     * more than an hour has passed since the last finished pass.
     */
    long timeOfLastSync = -1;
    /**
     * Set when a pass finishes, so a later tick of that timer only cancels it. Reset at the start
     * of each pass.
     */
    boolean alreadySync = false;

    /**
     * Exposes the live list being processed, which after getiTTContacts is the same object as
     * mCachedContacts.
     */
    public ArrayList<ContactEntry> getTTContactsInProgress() {
        return _iTTContactsInProgress;
    }

    /**
     * Contacts collected for discovery: the company directory and phone book contacts, added only
     * if a contains check finds no equal entry. The list is never cleared between passes; logout
     * replaces it.
     */
    protected ArrayList<ContactEntry> mCachedContacts = new ArrayList<ContactEntry>();
    protected boolean mCachedLoaded = false;

    public boolean isCachedLoaded() {
        return mCachedLoaded;
    }

    /**
     * Marks contacts right away from the last saved discovery reply, before any network pass has
     * run. It seeds mCachedContacts with the company directory (Centrex login only), restores
     * _iTTDids from LAST_DISCOVERY, marks contacts whose numbers match, and asks the main activity
     * to refresh. It runs at most once until logout resets mCachedLoaded.
     */
    public void loadCachedITT(final Activity act) {
        if (!mCachedLoaded) {
            try {
                if (RESTFulHelper.getInstance().isCentrexLogin()) {
                    ArrayList<ContactEntry> centrexDirectory = RESTFulHelper.getInstance().getCentrexCompanyDirectory();
                    for (ContactEntry contact : centrexDirectory) {
                        mCachedContacts.add(contact);
                    }
                }
                String _iTTDidsCached = PreferenceHelper.getInstance().getStringPreference("LAST_DISCOVERY", "");
                try {
                    // Restores the saved reply so isiTTDid can match numbers before the network
                    // pass has run.
                    _iTTDids = _iTTDidsCached;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Contacts without an id are skipped, because the id is what _iTTContactIds stores
                // and what isiTTContact looks up.
                for (ContactEntry contact : mCachedContacts) {
                    if (contact.getId() != null) {
                        boolean iTTcontact = false;

                        for (PhoneEntry phoneentry : contact.getPhoneNumbers()) {
                            if (isiTTDid(phoneentry.getPhoneNumber())) {
                                System.out.println("iTTContact(Cached) found: " + contact.getDisplayName() + "[" + contact.getId() + "] " + phoneentry.getPhoneNumber());
                                iTTcontact = true;
                                break;
                            }

                        }
                        if (iTTcontact) {
                            if (_iTTContactIds == null) {
                                _iTTContactIds = new CopyOnWriteArrayList<String>();
                            }
                            if (_iTTContacts == null) {
                                _iTTContacts = new ArrayList<ContactEntry>();
                            }
                            contact.setITT(true);
                            _iTTContactIds.add(contact.getId());
                            _iTTContacts.add(contact);

                        }

                    }
                }
                // Set before the UI refresh is posted, so a second call does nothing even if
                // posting the refresh throws.
                mCachedLoaded = true;
                LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        LifeCycleHelper.getInstance().getMainActivity().refreshApp();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void getiTTContacts(final Activity act) {
        // Starts a pass only when more than 3600 * 1000 ms, one hour, has passed since the last
        // finished one. It merges the phone book and the company directory into mCachedContacts,
        // then leaves the network request to a timer task, so this call returns without waiting
        // for the server.
        if (System.currentTimeMillis() - timeOfLastSync > 3600 * 1000) {
            System.out.println("start Processing getiTTContacts");

            try {
                _iTTContactsInProgressCurrent = mCachedContacts.size();

                // The phone's contacts, with their numbers, are checked as well. ContactsHelper's
                // loader needs a Looper, which this thread gets when it has none.
                try {
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }
                    // Each phone book contact is given its numbers from the getPhonesEntriesByID
                    // cache before the duplicate check. When an equal entry is already in the
                    // list, that older entry is kept and the new object is dropped.
                    for (ContactEntry contact : ContactsHelper.getInstance().getPersonnalContacts(LifeCycleHelper.getInstance().getMainActivity())) {
                        contact.setPhoneNumbers(getPhonesEntriesByID(contact.getId()));
                        if (!mCachedContacts.contains(contact)) {
                            mCachedContacts.add(contact);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (RESTFulHelper.getInstance().isCentrexLogin() && RESTFulHelper.getInstance().getCentrexCompanyDirectory() != null) {
                    for (ContactEntry contact : RESTFulHelper.getInstance().getCentrexCompanyDirectory()) {
                        if (!mCachedContacts.contains(contact)) {
                            mCachedContacts.add(contact);
                        }
                    }
                }

                // Points to the same list instead of copying it, so anything added to
                // mCachedContacts later is also seen by the timer task.
                _iTTContactsInProgress = mCachedContacts;

                System.out.println("iTTContacts Nbr Contact to Check=" + mCachedContacts.size());

                if (_iTTContactsInProgressTimer != null) {
                    _iTTContactsInProgressTimer.cancel();
                }
                // Reset before the new timer starts, so the first tick runs a sync instead of
                // cancelling itself.
                alreadySync = false;
                _iTTContactsInProgressTimer = new java.util.Timer();
                // Runs at once and then every 6000 ms. Ticks do nothing while SIPHelper reports a
                // call, and a tick with no contacts to check waits for the next one. The first
                // tick with contacts runs finilizeGetiTTContacts on the timer thread, records the
                // time and stops the timer; it refreshes the UI only if the reply changed.
                _iTTContactsInProgressTimer.schedule(new java.util.TimerTask() {

                    @Override
                    public void run() {
                        long curtime = System.currentTimeMillis();

                        if (!SIPHelper.getInstance().isStateInCall()) {
                            // A tick that comes after a finished pass only cancels the timer. A
                            // null or empty list leaves the timer running so a later tick can try
                            // again.
                            if (alreadySync || _iTTContactsInProgress == null || _iTTContactsInProgress.isEmpty()) {
                                if (alreadySync) {
                                    if (_iTTContactsInProgressTimer != null) {
                                        _iTTContactsInProgressTimer.cancel();
                                        _iTTContactsInProgressTimer = null;
                                    }

                                    System.out.println("finilizeGetiTTContacts iTTContactsInProgressCurrent=" + _iTTContactsInProgressCurrent);
                                }
                            } else {
                                System.out.println("finilizeGetiTTContacts iTTContactsInProgressCurrent=" + _iTTContactsInProgressCurrent);
                                System.out.println("finilizeGetiTTContactsfinilizeGetiTTContacts");
                                // Returns true only when the new reply differs from the saved
                                // LAST_DISCOVERY text, and that result decides whether the UI is
                                // refreshed below.
                                boolean contactUpdated = finilizeGetiTTContacts(_iTTContactsInProgress);

                                if (_iTTContactsInProgressTimer != null) {
                                    _iTTContactsInProgressTimer.cancel();
                                }
                                _iTTContactsInProgressTimer = null;

                                alreadySync = true;
                                // Stamped whether or not the request succeeded, because
                                // finilizeGetiTTContacts catches its own network errors. A failed
                                // pass therefore still holds the next one back for an hour.
                                timeOfLastSync = System.currentTimeMillis();

                                System.out.println("finilizeGetiTTContactsfinilizeGetiTTContacts " + contactUpdated);
                                if (contactUpdated && LifeCycleHelper.getInstance().getMainActivity() != null) {
                                    LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            LifeCycleHelper.getInstance().getMainActivity().refreshApp();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }, 0, 6000);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Asks the server about one number immediately, on the calling thread, unless its cleaned form
     * already appears in _iTTDidsSent. On success the number is recorded as sent and the reply is
     * appended to _iTTDids, so isiTTDid sees it. Contact marks are not recomputed here, and a
     * failed request records nothing, so the next call tries again.
     */
    public void updateITTNumber(String number) {
        String cleandNumber = ChatHelper.getInstance().getCleanNumber(number);
        if (_iTTDidsSent == null || !_iTTDidsSent.contains(cleandNumber)) {
            try {
                String entryVmId = PreferenceHelper.getInstance().getStringPreference("vmid", null);

                // The prefix ends with a space so the number becomes the last word, for example:
                // discovery <device id> <vmid> 15145550000.
                String discrequesttohelper = "discovery " + PhoneHelper.getInstance().getDeviceId() + " " + entryVmId + " ";
                String ret = getInstance().sendToServer(discrequesttohelper + cleandNumber);

                if (_iTTDidsSent == null) {
                    _iTTDidsSent = cleandNumber + "|";
                } else {
                    _iTTDidsSent += cleandNumber + "|";
                }

                if (_iTTDids == null) {
                    _iTTDids = ret;
                } else {
                    _iTTDids += "|" + ret;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends every not-yet-sent number of the given contacts in one discovery command. On success
     * it replaces _iTTDids and _iTTDidsSent with the new reply and list, saves the reply as
     * LAST_DISCOVERY, and then rebuilds the contact marks from scratch. Returns true only when the
     * reply text differs from the previously saved one; an empty list or a missing vmid returns
     * false without any request.
     */
    public boolean finilizeGetiTTContacts(ArrayList<ContactEntry> contacts) {
        int nbrContact = contacts.size();
        if (nbrContact > 0) {
            String entryVmId = PreferenceHelper.getInstance().getStringPreference("vmid", null);
            if (entryVmId != null) {
                String discrequesttohelper = "discovery " + PhoneHelper.getInstance().getDeviceId() + " " + entryVmId + " ";

                // Numbers are joined as a|b|c| with a trailing |. When there is nothing new to
                // ask, the command still goes out, ending in an empty list.
                String numberlist = "";
                for (ContactEntry contact : contacts) {
                    ArrayList<PhoneEntry> phones = contact.getPhoneNumbers();
                    for (PhoneEntry phone : phones) {
                        String number = phone.getPhoneNumber();
                        String strippednumber = ChatHelper.getInstance().getCleanNumber(number);

                        if (RESTFulHelper.getInstance().isCentrexLogin()) {
                            // For a company number written as company,extension, only the part
                            // after the comma is sent; for example, 500,123 sends 123. Other
                            // numbers are kept only when they are 3 to 5 characters long (length
                            // above 2 and below 6).
                            if (strippednumber.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()) && strippednumber.contains(",")) {
                                String[] splitted = strippednumber.split(",");
                                String extension = splitted[1];

                                if (_iTTDidsSent == null || (!_iTTDidsSent.contains(extension))) {
                                    numberlist += extension + "|";
                                }
                            } else if ((_iTTDidsSent == null || (!_iTTDidsSent.contains(strippednumber))) && (strippednumber.length() > 2 && strippednumber.length() < 6)) {
                                numberlist += strippednumber + "|";
                            }

                        } else {
                            // Without a company login, every number not yet sent is included,
                            // whatever its length.
                            if (_iTTDidsSent == null || (!_iTTDidsSent.contains(strippednumber))) {
                                numberlist += strippednumber + "|";
                            }
                        }

                    }
                }

                boolean contactUpdated = false;

                try {
                    // The fields are set to null only after the request returns, so a failed
                    // request keeps the old _iTTDids and _iTTDidsSent. On success the null checks
                    // below always take their first branch, so both fields are replaced rather
                    // than appended to.
                    String ret = getInstance().sendToServer(discrequesttohelper + numberlist);
                    _iTTDids = null;
                    _iTTDidsSent = null;

                    String _iTTDidsCached = PreferenceHelper.getInstance().getStringPreference("LAST_DISCOVERY", "");
                    // Both sides are trimmed, so a difference only in surrounding whitespace or
                    // the trailing newline does not count as an update.
                    contactUpdated = !ret.trim().equals(_iTTDidsCached.trim());
                    PreferenceHelper.getInstance().setPref("LAST_DISCOVERY", ret);

                    if (_iTTDidsSent == null) {
                        _iTTDidsSent = numberlist;
                    } else {
                        _iTTDidsSent += numberlist;
                    }

                    if (_iTTDids == null) {
                        _iTTDids = ret;
                    } else {
                        _iTTDids += "|" + ret;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The marks are rebuilt even when the request failed, using the old _iTTDids in
                // that case.
                if (_iTTContactIds != null) {
                    _iTTContactIds.clear();
                }
                if (_iTTContacts != null) {
                    _iTTContacts.clear();
                }
                for (ContactEntry contact : contacts) {
                    if (contact.getId() != null) {

                        // Every contact is first unmarked, so a contact whose numbers the server
                        // no longer reports loses its mark.
                        contact.setITT(false);

                        boolean itt = false;
                        ArrayList<PhoneEntry> phones = contact.getPhoneNumbers();
                        for (PhoneEntry phoneentry : phones) {
                            if (isiTTDid(phoneentry.getPhoneNumber())) {
                                System.out.println("iTTContact found: " + contact.getDisplayName() + "[" + contact.getId() + "] " + phoneentry.getPhoneNumber());
                                itt = true;
                                break;
                            }
                        }

                        if (itt) {
                            if (_iTTContactIds == null) {
                                _iTTContactIds = new CopyOnWriteArrayList<String>();
                            }

                            if (_iTTContacts == null) {
                                _iTTContacts = new ArrayList<ContactEntry>();
                            }
                            contact.setITT(true);
                            _iTTContactIds.add(contact.getId());
                            _iTTContacts.add(contact);

                        }

                    }

                }
                return contactUpdated;
            }
        }
        return false;
    }

    /**
     * Reads the named column of the cursor's current row as a string. Cursor.getColumnIndex
     * returns -1 for an unknown column name.
     */
    public String getColumVal(Cursor c, String colname) {
        return c.getString(c.getColumnIndex(colname));
    }

    /**
     * Uploads the local files of one message. It sends a leavemessage command, waits for a line
     * starting with OK, then streams a header of name|size lines followed by the file bytes. Lines
     * received before OK become the message's send error, and an OK with no such lines clears it.
     * Returns false on any failure, and true when no vmid is stored, in which case nothing is
     * sent.
     */
    public boolean uploadNewMsgFromMe(String screenname, String baseFilename, String folderName) {
        boolean bRes = true;
        String entryVmId = PreferenceHelper.getInstance().getStringPreference("vmid", null);

        if (entryVmId == null) {
            return true;
        }

        KeyStore keyStore = null;

        java.net.Socket sock = null;
        SSLSocketFactory factory;
        DataInputStream input = null;
        BufferedReader bufferedReader = null;
        SSLSocket clientSocket = null;
        OutputStream os = null;

        try {

            keyStore = KeyStore.getInstance("BKS");

            InputStream in = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client"));
            try {
                keyStore.load(in, "<KEYSTORE_PASSWORD>".toCharArray());
            } finally {
                in.close();
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "<KEYSTORE_PASSWORD>".toCharArray());

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

            sock = new java.net.Socket();
            // Both the connect timeout and the per-read timeout are 10000 ms here, compared with a
            // 3000 ms read timeout for single commands.
            sock.setSoTimeout(10000);
            sock.connect(new InetSocketAddress(pushAppServerHostname, pushAppServerPortSSL), 10000);
            clientSocket = (SSLSocket) factory.createSocket(sock, pushAppServerHostname, pushAppServerPortSSL,
                    true);
            clientSocket.setTcpNoDelay(true);
            clientSocket.startHandshake();
            verifyHostName(clientSocket, pushAppServerHostname);

            EncryptorTripleDes encryptor = new EncryptorTripleDes();
            String command = "leavemessage " + PhoneHelper.getInstance().getDeviceId() + " " + entryVmId + " " + screenname;
            byte[] data = (Base64.encodeBytes(encryptor.encrypt(command), false) + "\r\n").getBytes();
            String dataSent = new String(data, "UTF-8");
            clientSocket.getOutputStream().write(data);
            clientSocket.getOutputStream().flush();
            input = new DataInputStream(clientSocket.getInputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(input));
            String readline = "";
            String line;
            boolean bOk = false;
            // Reads lines until one starts with OK or the stream ends, keeping everything before
            // OK. Example: the reply warning\nOK ends with readline set to warning\n and bOk set
            // to true.
            line = bufferedReader.readLine();
            while (line != null) {
                if (line.startsWith("OK")) {
                    bOk = true;
                    break;
                }
                readline += line + "\n";
                line = bufferedReader.readLine();
            }

            // Without an OK, the error is written to the .vm file here. The generic catch below
            // writes it again with the same text, since the exception message is readline.
            if (!bOk) {
                setChatMessageVMerror(baseFilename, readline, folderName);
                bufferedReader.close();
                throw new Exception(readline);
            } else {
                // After an OK, any text received before it is kept as the message's error, and the
                // upload still goes ahead.
                if (readline.isEmpty()) {
                    clearChatMessageVMerror(baseFilename, folderName);
                } else {
                    setChatMessageVMerror(baseFilename, readline, folderName);
                }
            }

            System.out.println("sendVoicemail toBox:" + screenname);

            // searching from start
            ArrayList<String> newNames = new ArrayList<String>();
            File lookInDirectory = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), folderName);
            // listFiles returns null when the folder is missing or is not a directory. The upload
            // is then skipped, and the method still returns true because the server already
            // answered OK.
            File[] files = lookInDirectory.listFiles();

            if (null == files) {
                System.out.println("File not found");
            } else {
                os = clientSocket.getOutputStream();

                int searchSuccess = 0;
                ArrayList<File> foundfiles = new ArrayList<File>();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        // Selects files whose names contain baseFilename, keeping at most one file
                        // per lower-cased extension, in listing order.
                        if (files[i].getName().contains(baseFilename)) {
                            System.out.println("File " + files[i].getName() + "|" + files[i].length());
                            String extension = null;
                            if (files[i].getName().contains(".")) {
                                extension = files[i].getName().substring(files[i].getName().lastIndexOf(".")).toLowerCase();
                            }

                            // Skips names with no dot, a later file whose extension was already
                            // taken, and extensions listed in _PUSHAPP_EXTENSION_NOTALLOWED.
                            // Example: with m1.wav, m1.vm and m1.log in the folder, the header
                            // lists m1.wav and m1.vm, and m1.log is skipped.
                            if (extension == null || newNames.contains(extension) || _PUSHAPP_EXTENSION_NOTALLOWED.contains(extension)) {
                                continue;
                            } else {
                                newNames.add(extension);
                            }
                            // Writes the header line name|size\n, with the size taken from
                            // File.length() at this moment. The body written later must have
                            // exactly that many bytes, so the file must not change during the
                            // upload.
                            os.write((files[i].getName() + "|" + files[i].length() + "\n").getBytes("UTF-8"));
                            foundfiles.add(files[i]);

                            searchSuccess = 1;
                        }
                    }
                }

                if (searchSuccess==0){
                    System.out.println("File not found.");
                }else{

                    // Bodies follow back to back in foundfiles order with no separators, so the
                    // receiver has to split them using the header sizes.
                    os.write("\n".getBytes("UTF-8"));      // end header

                    // parcours les fichier a envoier
                    for (File file : foundfiles) {
                        RandomAccessFile aFile = new RandomAccessFile(file, "r");
                        try {
                            FileChannel inChannel = aFile.getChannel();

                            // Copies in 1024-byte chunks. The write uses buf.position(), which is
                            // the count filled by the last read, and clear resets the position for
                            // the next read. read returns -1 at end of file, which ends the loop.
                            ByteBuffer buf = ByteBuffer.allocate(1024);
                            int bytesRead = inChannel.read(buf);

                            while (bytesRead > 0) {
                                os.write(buf.array(), 0, buf.position());
                                buf.clear();
                                bytesRead = inChannel.read(buf);
                            }

                            inChannel.close();
                        } finally {
                            aFile.close();
                        }
                    }

                    os.flush();
                    // Closing a socket's output stream also closes the socket, so the closes in
                    // the finally block fail and their errors are ignored.
                    os.close();
                }
            }

        } catch (ConnectException exception) {
            // ConnectException is a subclass of SocketException, so it has to be caught first.
            // Both store the host name as the error text; any other failure stores the exception
            // message, or its toString() when there is no message.
            setChatMessageVMerror(baseFilename, pushAppServerHostname, folderName);
            bRes = false;
        } catch (SocketException exception) {
            setChatMessageVMerror(baseFilename, pushAppServerHostname, folderName);
            bRes = false;
        } catch (Exception exception) {
            setChatMessageVMerror(baseFilename, (exception.getMessage() != null ? exception.getMessage() : exception.toString()), folderName);
            exception.printStackTrace();
            bRes = false;
        } finally {
            if (null != sock) {
                try {
                    sock.close();
                } catch (Exception ex) {
                }
            }
            if (null != clientSocket) {
                try {
                    clientSocket.close();
                } catch (Exception ex) {
                }
            }
            if (null != input) {
                try {
                    input.close();
                } catch (Exception ex) {
                }
            }
            if (null != bufferedReader) {
                try {
                    bufferedReader.close();
                } catch (Exception ex) {
                }
            }
            if (null != os) {
                try {
                    os.close();
                } catch (Exception ex) {
                }
            }
        }

        return bRes;
    }

    /**
     * A variant of uploadNewMsgFromMe that uses the leavemessagePhoneNumber command and deletes
     * each local file after its bytes are written. The .vm error is written only when no OK
     * arrives or an earlier step fails. Returns true without sending anything when no vmid is
     * stored.
     */
    public boolean uploadNewMsgThenDelete(String screenname, String baseFilename, String folderName) {
        boolean bRes = true;
        String entryVmId = PreferenceHelper.getInstance().getStringPreference("vmid", null);

        if (entryVmId == null) {
            return true;
        }

        java.net.Socket sock = null;
        SSLSocketFactory factory;
        DataInputStream input = null;
        BufferedReader bufferedReader = null;
        SSLSocket clientSocket = null;
        OutputStream os = null;

        try {

            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

            sock = new java.net.Socket();
            sock.setSoTimeout(10000);
            sock.connect(new InetSocketAddress(pushAppServerHostname, pushAppServerPortSSL), 10000);
            clientSocket = (SSLSocket) factory.createSocket(sock, pushAppServerHostname, pushAppServerPortSSL,
                    true);
            clientSocket.setTcpNoDelay(true);
            clientSocket.startHandshake();
            verifyHostName(clientSocket, pushAppServerHostname);

            EncryptorTripleDes encryptor = new EncryptorTripleDes();
            String command = "leavemessagePhoneNumber " + PhoneHelper.getInstance().getDeviceId() + " " + entryVmId + " " + screenname;
            byte[] data = (Base64.encodeBytes(encryptor.encrypt(command), false) + "\r\n").getBytes();
            String dataSent = new String(data, "UTF-8");
            clientSocket.getOutputStream().write(data);
            clientSocket.getOutputStream().flush();
            input = new DataInputStream(clientSocket.getInputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(input));
            String readline = "";
            String line;
            boolean bOk = false;

            line = bufferedReader.readLine();
            while (line != null) {
                if (line.startsWith("OK")) {
                    bOk = true;
                    break;
                }
                readline += line + "\n";
                line = bufferedReader.readLine();
            }

            // On success the lines before OK are not stored here. Without an OK, the thrown text
            // is written to the .vm file by the outer catch, and the method returns false.
            if (!bOk) {
                throw new Exception(readline);
            }

            System.out.println("sendVoicemail toBox:" + screenname);

            // once the server accepted the message, sending errors are only logged
            try {
                // searching from start
                ArrayList<String> newNames = new ArrayList<String>();
                File lookInDirectory = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), folderName);
                // From here on a failure only prints, and the method still returns true, because
                // the server has already accepted the command.
                File[] files = lookInDirectory.listFiles();

                if (null == files) {
                    System.out.println("File not found");
                } else {
                    os = clientSocket.getOutputStream();

                    int searchSuccess = 0;
                    ArrayList<File> foundfiles = new ArrayList<File>();
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isFile()) {
                            if (files[i].getName().contains(baseFilename)) {
                                System.out.println("File " + files[i].getName() + "|" + files[i].length());
                                String extension = null;
                                if (files[i].getName().contains(".")) {
                                    extension = files[i].getName().substring(files[i].getName().lastIndexOf(".")).toLowerCase();
                                }

                                if (extension == null || newNames.contains(extension) || _PUSHAPP_EXTENSION_NOTALLOWED.contains(extension)) {
                                    continue;
                                } else {
                                    newNames.add(extension);
                                }
                                os.write((files[i].getName() + "|" + files[i].length() + "\n").getBytes("UTF-8"));
                                foundfiles.add(files[i]);

                                searchSuccess = 1;
                            }
                        }
                    }

                    if (searchSuccess==0){
                        System.out.println("File not found.");
                    }else{

                        os.write("\n".getBytes("UTF-8"));      // end header

                        // parcours les fichier a envoier
                        for (File file : foundfiles) {
                            RandomAccessFile aFile = new RandomAccessFile(file, "r");
                            FileChannel inChannel = aFile.getChannel();

                            ByteBuffer buf = ByteBuffer.allocate(1024);
                            int bytesRead = inChannel.read(buf);

                            while (bytesRead > 0) {
                                os.write(buf.array(), 0, buf.position());
                                buf.clear();
                                bytesRead = inChannel.read(buf);
                            }

                            inChannel.close();
                            aFile.close();
                            // Each file is deleted once its bytes are written to the stream, not
                            // once the server confirms them. A failure in a later file leaves the
                            // earlier files already deleted.
                            file.delete();
                        }

                        os.flush();
                        os.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception exception) {
            setChatMessageVMerror(baseFilename, (exception.getMessage() != null ? exception.getMessage() : exception.toString()), folderName);
            exception.printStackTrace();
            bRes = false;
        } finally {
            if (null != sock) {
                try {
                    sock.close();
                } catch (Exception ex) {
                }
            }
            if (null != clientSocket) {
                try {
                    clientSocket.close();
                } catch (Exception ex) {
                }
            }
            if (null != input) {
                try {
                    input.close();
                } catch (Exception ex) {
                }
            }
            if (null != bufferedReader) {
                try {
                    bufferedReader.close();
                } catch (Exception ex) {
                }
            }
            if (null != os) {
                try {
                    os.close();
                } catch (Exception ex) {
                }
            }
        }

        return bRes;
    }

    /**
     * Connection of the running transcription stream, shared by v2tStreaming, its reader thread
     * and v2tStreamingStop; null when no stream is open.
     */
    SSLSocket clientSocketSSL = null;
    /**
     * The reader thread of the stream. Once this field points elsewhere, the thread leaves its
     * loop after the current line.
     */
    Thread thReceiveWords = null;
    /**
     * Receiver of transcribed text; set only after the server accepted the stream.
     */
    IChatDialogActivity _chatDialogActivity = null;
    /**
     * Microphone mute state saved when a stream starts and restored by v2tStreamingStop.
     */
    boolean isMicrophoneMute = false;

    /**
     * Opens a long-lived TLS connection that returns transcribed text in the chosen language. It
     * unmutes the microphone, sends the v2tStreaming command, and after an OK line starts a
     * background thread that forwards transcripts to chatDialogActivity. Returns the open socket,
     * or null when the server refuses or any step fails. v2tStreamingStop ends the stream.
     */
    public SSLSocket v2tStreaming(IChatDialogActivity chatDialogActivity, V2TLang v2TLang) {
        // The current mute state is saved before unmuting, so v2tStreamingStop can put it back
        // afterwards.
        isMicrophoneMute = PhoneHelper.getInstance().getAudioManager().isMicrophoneMute();
        PhoneHelper.getInstance().getAudioManager().setMicrophoneMute(false);

        String entryVmId = PreferenceHelper.getInstance().getStringPreference("vmid", null);
        // With no stored vmid nothing is opened, and the method returns whatever clientSocketSSL
        // already holds.
        if (entryVmId != null) {

            KeyStore keyStore = null;

            java.net.Socket sock = null;
            SSLSocketFactory factory;
            DataInputStream input = null;
            BufferedReader bufferedReader = null;

            try {

                keyStore = KeyStore.getInstance("BKS");

                InputStream in = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client"));
                try {
                    keyStore.load(in, "<KEYSTORE_PASSWORD>".toCharArray());
                } finally {
                    in.close();
                }

                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, "<KEYSTORE_PASSWORD>".toCharArray());

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

                factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

                sock = new java.net.Socket();
                // This 3000 ms read timeout applies only while waiting for the OK line; it is
                // changed once the server accepts the stream.
                sock.setSoTimeout(3000);
                sock.connect(new InetSocketAddress(pushAppServerHostname, pushAppServerPortSSL), 10000);
                clientSocketSSL = (SSLSocket) factory.createSocket(sock, pushAppServerHostname, pushAppServerPortSSL,
                        true);
                clientSocketSSL.setTcpNoDelay(true);
                clientSocketSSL.startHandshake();
                verifyHostName(clientSocketSSL, pushAppServerHostname);

                EncryptorTripleDes encryptor = new EncryptorTripleDes();
                // The last word is the language tag, for example fr-CA, taken from
                // V2TLang._langValue.
                String command = "v2tStreaming " + PhoneHelper.getInstance().getDeviceId() + " " + entryVmId + " " + v2TLang._langValue;
                byte[] data = (Base64.encodeBytes(encryptor.encrypt(command), false) + "\r\n").getBytes();
                clientSocketSSL.getOutputStream().write(data);
                clientSocketSSL.getOutputStream().flush();
                input = new DataInputStream(clientSocketSSL.getInputStream());
                bufferedReader = new BufferedReader(new InputStreamReader(input));

                String readline = bufferedReader.readLine();
                Log.v(TAG, "Result: " + readline);
                // If the stream closes first, readLine returns null and startsWith throws. The
                // catch below then closes the socket and the method returns null, just as for a
                // reply that is not OK.
                if (!readline.startsWith("OK")) {
                    System.out.println("Failed v2tStreaming");
                    throw new Exception("V2T does not received OK.");
                } else {
                    _chatDialogActivity = chatDialogActivity;
                    // A value of 0 disables the read timeout. Without this, 3 s with no words
                    // would make readLine throw and end the reader thread.
                    clientSocketSSL.setSoTimeout(0);
                    thReceiveWords = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            Log.v(TAG, "ReceiveWords on");
                            try {
                                String line;
                                String prevLine = null;

                                DataInputStream input = new DataInputStream(clientSocketSSL.getInputStream());
                                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));

                                // The loop runs only while the field still points to this thread.
                                // v2tStreamingStop sets it to null and closes the socket, which
                                // also unblocks a pending readLine with an exception.
                                while (thReceiveWords == Thread.currentThread()) {
                                    line = bufferedReader.readLine();
                                    if (line == null) {
                                        Log.v(TAG, "ReceiveWords null STR");
                                        break;
                                    }

                                    if (line.equals("")) {
                                        Log.v(TAG, "ReceiveWords empty STR");
                                        continue;
                                    }

                                    // A transcript line is held until a later line decides what
                                    // happens to it. is_final sends it as final text, a stability
                                    // above 0.7 sends it as interim text, and a newer transcript
                                    // replaces it. Example: transcript: "hello there" followed by
                                    // stability: 0.9 calls v2tStreamingReceiveText("hello there");
                                    // with stability: 0.5 nothing is sent and the text keeps
                                    // waiting.
                                    if (prevLine != null) {
                                        if (line.contains("is_final")) {
                                            _chatDialogActivity.v2tStreamingReceiveTextFinal(prevLine);
                                            prevLine = null;
                                        } else if (line.contains("stability:")) {
                                            try {
                                                // Takes the text after the first colon. A value that
                                                // does not parse as a number is printed and the line
                                                // is ignored.
                                                String val = line.split(":")[1].trim();
                                                if (Double.valueOf(val) > 0.7) {
                                                    _chatDialogActivity.v2tStreamingReceiveText(prevLine);
                                                    prevLine = null;
                                                }
                                            } catch (Exception exception) {
                                                exception.printStackTrace();
                                            }
                                        } else if (line.contains("transcript:")) {
                                            // The transcript is the text between the first two
                                            // double quotes. A line with no quote throws
                                            // ArrayIndexOutOfBoundsException, which ends the
                                            // reader thread through the outer catch.
                                            prevLine = line.split("\"")[1];
                                        }
                                    } else {
                                        if (line.contains("transcript:")) {
                                            prevLine = line.split("\"")[1];
                                        }
                                    }

                                    Log.v(TAG, "ReceiveWords: " + line);
                                }
                            } catch (Exception ex) {
                                Log.v(TAG, "ReceiveWords: Exception");
                            }
                        }
                    });
                    thReceiveWords.start();
                }

            } catch (Exception exception) {
                // On failure both stream fields are reset, so v2tStreamingStop and a later start
                // find no open stream.
                thReceiveWords = null;
                if (null != clientSocketSSL) {
                    try {
                        clientSocketSSL.close();
                    } catch (Exception ex) {
                    }
                }
                clientSocketSSL = null;
                exception.printStackTrace();
            } 

        }
        return clientSocketSSL;
    }

    /**
     * Works when no stream is open, because the null check skips the close. It clears the thread
     * field first so the reader loop exits, closes the socket, then restores the mute state saved
     * by the last v2tStreaming call.
     */
    public void v2tStreamingStop() {
        thReceiveWords = null;
        if (null != clientSocketSSL) {
            try {
                clientSocketSSL.close();
            } catch (Exception ex) {
            }
        }
        clientSocketSSL = null;
        PhoneHelper.getInstance().getAudioManager().setMicrophoneMute(isMicrophoneMute);
    }

    /**
     * Records a send error for a message in two places: its <baseFilename>.vm properties file
     * inside folderName, and the loaded ChatMessage when ConversationHelper finds one. The
     * existing properties are read first so only senderror changes, and the file is then rewritten
     * whole.
     */
    public void setChatMessageVMerror(String baseFilename, String senderror, String folderName) {

        System.out.println("okReceived error " + senderror);
        String vmFilename = baseFilename + ".vm";
        Properties p = new Properties();
        File lookInDirectory = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), folderName);
        try {
            // A missing or unreadable file is ignored here, and the write below then starts from
            // empty properties.
            FileInputStream input = new FileInputStream(lookInDirectory + File.separator + vmFilename);
            p.load(new InputStreamReader(input, Charset.forName("UTF-8")));
            input.close();
        } catch (Exception ex) {

        }

        try {
            FileOutputStream configFile = new FileOutputStream(lookInDirectory + File.separator + vmFilename);
            p.setProperty("senderror", senderror);
            // store writes UTF-8 text and flushes its writer before configFile is closed.
            p.store(new OutputStreamWriter(configFile, "UTF-8"), "");
            configFile.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ChatMessage message = ConversationHelper.getInstance().getChatMessageFrombaseFilename(baseFilename);
        if (message != null) {
            message.senderror = senderror;
        }
    }

    /**
     * Convenience form for messages kept in the conversation folder.
     */
    public void clearChatMessageVMerror(String baseFilename) {
        clearChatMessageVMerror(baseFilename, "conversation");
    }

    /**
     * Mirror of setChatMessageVMerror: it removes the senderror key from the .vm file, keeping the
     * other properties, and clears the error on the loaded message.
     */
    private void clearChatMessageVMerror(String baseFilename, String folderName) {

        String vmFilename = baseFilename + ".vm";
        Properties p = new Properties();
        File lookInDirectory = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), folderName);
        try {
            FileInputStream input = new FileInputStream(lookInDirectory + File.separator + vmFilename);
            p.load(new InputStreamReader(input, Charset.forName("UTF-8")));
            input.close();
        } catch (Exception ex) {

        }

        try {
            FileOutputStream configFile = new FileOutputStream(lookInDirectory + File.separator + vmFilename);
            p.remove("senderror");
            p.store(new OutputStreamWriter(configFile, "UTF-8"), "");
            configFile.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ChatMessage message = ConversationHelper.getInstance().getChatMessageFrombaseFilename(baseFilename);
        if (message != null) {
            message.senderror = null;
        }

    }

    /**
     * Downloads the files the server returns for one named message into
     * files/conversation/<screenname>. Each file is written to a temporary name and renamed into
     * place only when its full length arrived, then each new message base name is passed to
     * ConversationHelper. Returns silently when no username is stored or the header never ends;
     * other failures propagate after the sockets are closed.
     */
    public void getMessageFile(String screenname, String filename) throws Exception {

        String entryUsername = PreferenceHelper.getInstance().getStringPreference("username", null);
        if (entryUsername == null) {
            return;
        }
        // A username ending in @, other than a lone @, reselects and saves the host before
        // connecting. Example: bob@@ takes the second branch of setDevEnv, while bob leaves the
        // current host unchanged.
        if (entryUsername.endsWith("@") && entryUsername.length() > 1) {
            getInstance().setDevEnv(entryUsername);
        }

        java.net.Socket sock = null;
        DataInputStream input = null;
        SSLSocket clientSocket = null;
        try {

            KeyStore keyStore = KeyStore.getInstance("BKS");
            InputStream in = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client"));
            try {
                keyStore.load(in, "<KEYSTORE_PASSWORD>".toCharArray());
            } finally {
                in.close();
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "<KEYSTORE_PASSWORD>".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

            sock = new java.net.Socket();
            sock.setSoTimeout(10000);
            sock.connect(new InetSocketAddress(pushAppServerHostname, pushAppServerPortSSL), 10000);
            clientSocket = (SSLSocket) factory.createSocket(sock, pushAppServerHostname, pushAppServerPortSSL,
                    true);
            clientSocket.setTcpNoDelay(true);
            clientSocket.startHandshake();
            verifyHostName(clientSocket, pushAppServerHostname);

            EncryptorTripleDes encryptor = new EncryptorTripleDes();

            String command;
            String entryVmId = PreferenceHelper.getInstance().getStringPreference("vmid", null);
            command = "getmessagefile " + PhoneHelper.getInstance().getDeviceId() + " " + entryVmId + " " + screenname + " " + filename;

            byte[] data = (Base64.encodeBytes(encryptor.encrypt(command), false) + "\r\n").getBytes();
            clientSocket.getOutputStream().write(data);
            clientSocket.getOutputStream().flush();

            clientSocket.setSoTimeout(10000);
            input = new DataInputStream(clientSocket.getInputStream());

            // The header is gathered in a 10 MiB buffer (1048576 * 10) from reads of up to 1 MiB
            // each. A header longer than the buffer makes put throw BufferOverflowException.
            ByteBuffer byteBuff = ByteBuffer.allocate(1048576 * 10);
            byte[] bytes = new byte[1048576];
            byte separatorLine = "\n".getBytes()[0];
            boolean readFinished = false;
            int nbRead, i;
            byte[] bytesRest = null;
            boolean okReceived = false;
            boolean endFile = false;
            // the header ends with an empty line, the file contents follow
            while (!endFile && (nbRead = input.read(bytes)) != -1) {
                for (i = 0; i < nbRead; i++) {
                    // readFinished records that the previous byte was a newline, and it keeps that
                    // value across reads. A second newline in a row ends the header: bytes of this
                    // read before it go to byteBuff, and everything after it goes to bytesRest as
                    // the start of the first file body.
                    if (bytes[i] == separatorLine) {
                        if (readFinished == false) {
                            readFinished = true;
                            continue;
                        }

                        if (nbRead > i) {
                            byteBuff.put(bytes, 0, i);
                            if (nbRead > i + 1) {
                                bytesRest = new byte[nbRead - (i + 1)];
                                System.arraycopy(bytes, i + 1, bytesRest, 0, nbRead - (i + 1));
                            }

                            okReceived = true;
                        }

                        endFile = true;
                        break;
                    } else {
                        readFinished = false;
                    }
                }

                if (endFile) {
                    break;
                } else {
                    // This read contained no end of header, so all of it is header text and is
                    // appended in full.
                    byteBuff.put(bytes, 0, nbRead);
                    okReceived = true;
                }
            }

            String receivedLine = "";
            if (okReceived) {
                byte[] bytesRaw = byteBuff.array();
                // The whole 10 MiB array is decoded. trim then removes the unused zero bytes at
                // its end along with other whitespace, because it strips every char up to the
                // space character.
                receivedLine = new String(bytesRaw, "UTF-8").trim();
            }

            System.out.println("getMessages ret:\n" + receivedLine);
            // Without an empty line the reply has no file list, so the method closes and returns
            // without touching the folder.
            if (!endFile) {
                input.close();
                if (null != sock) {
                    try {
                        sock.close();
                    } catch (Exception ex) {
                    }
                }
                return;
            }

            // Each header line is name|length. Example: the header m1.wav|5 and m1.vm|3 followed
            // by the bytes HELLOxyz gives m1.wav the content HELLO and m1.vm the content xyz.
            ArrayList<String> lines = new ArrayList<String>(Arrays.asList(receivedLine.split("\n")));
            int len;

            ArrayList<String> allFiles = new ArrayList<String>();

            for (String filenamefull : lines) {
                filenamefull = filenamefull.trim();

                if (!filenamefull.equals("")) {

                    File rootMsgDirectory = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
                    final File conversationDirectory = new File(rootMsgDirectory + File.separator + "conversation" + File.separator + screenname);

                    // Make sure the conversation directory exists
                    if (!conversationDirectory.exists()) {
                        conversationDirectory.mkdirs();
                    }

                    String[] items = filenamefull.split("\\|");
                    String basefilename = items[0];
                    // A line without | throws ArrayIndexOutOfBoundsException, and a length that is
                    // not a number throws NumberFormatException; either one ends the whole
                    // download.
                    len = Integer.valueOf(items[1]);

                    // Canonical path check: a name such as ../other/x resolves outside the
                    // conversation folder and aborts the download with an IOException before any
                    // file is created.
                    if (!isInsideFolder(conversationDirectory, new File(conversationDirectory, basefilename))) {
                        throw new IOException("Invalid file name: " + basefilename);
                    }

                    // The random suffix keeps the temporary name apart from the final name, so a
                    // partial body never replaces an existing file.
                    File fileTmp = new File(conversationDirectory + File.separator + basefilename + ".tmp" + generateRandomId());
                    FileOutputStream fos = new FileOutputStream(fileTmp);
                    nbRead = 0;
                    byte[] readbytes;
                    boolean exception = false;
                    try {
                        // Uses the bytes already read after the header first. If they cover the
                        // whole body (len <= available), the surplus stays in bytesRest for the
                        // next file; otherwise all of them are written and the rest comes from the
                        // socket. Example: 8 bytes in bytesRest and len 5 leave 3 bytes for the
                        // next header line.
                        if (bytesRest != null) {
                            readbytes = bytesRest;
                            if (len <= readbytes.length) {
                                fos.write(readbytes, 0, len);
                                bytesRest = Arrays.copyOfRange(readbytes, len, readbytes.length);
                                nbRead = len;
                            } else {
                                fos.write(readbytes, 0, readbytes.length);
                                nbRead = readbytes.length;
                                exception = true;
                            }
                            readbytes = null;
                        } else {
                            exception = true;
                        }

                        // When more bytes must come from the socket, bytesRest is dropped here,
                        // because all of it has already gone into this file.
                        bytesRest = exception ? null : bytesRest;

                        // the rest of the file still has to be read from the socket
                        if (exception) {
                            while (true) {
                                int readNow = input.read(bytes);
                                // If the stream ends before len bytes arrive, nbRead stays short
                                // and the length check below deletes the temporary file.
                                if (readNow == -1) {
                                    break;
                                }
                                // This read crossed into the next file: only the missing len -
                                // nbRead bytes are written and the rest is kept. Example: len 10,
                                // nbRead 4 and readNow 8 write 6 bytes and keep 2 in bytesRest.
                                if (nbRead + readNow > len) {
                                    if (nbRead < len) {
                                        fos.write(bytes, 0, len - nbRead);
                                    }
                                    int diff = len - nbRead;
                                    int missingdiff = readNow - diff;
                                    bytesRest = new byte[missingdiff];

                                    // keep the bytes that belong to the next file
                                    System.arraycopy(bytes, diff, bytesRest, 0, missingdiff);
                                    nbRead += diff;
                                    break;
                                }
                                fos.write(bytes, 0, readNow);
                                nbRead += readNow;
                            }
                        }
                    } finally {
                        fos.close();
                    }

                    // Only a complete body is kept. An existing file with that name is first
                    // renamed to a random name and deleted, then the temporary file takes its
                    // place.
                    if (nbRead == len) {

                        allFiles.add(basefilename);

                        File movefile = new File(conversationDirectory + File.separator + basefilename);
                        if (movefile.exists()) {
                            try {
                                File newfile = new File(conversationDirectory + File.separator + basefilename + ".rename" + generateRandomId());
                                movefile.renameTo(newfile);
                                newfile.delete();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        fileTmp.renameTo(movefile);
                    } else {
                        System.out.println("Problem with " + basefilename + " " + nbRead + " should be:" + len);
                        fileTmp.delete();
                    }
                }
            }

            input.close();

            ArrayList<String> newMessages = new ArrayList<String>();
            for (String basefilename : allFiles) {
                // Strips the last extension to get the message name, so m1.wav and m1.vm trigger
                // one notification as m1. A name whose only dot is at position 0, such as .hidden,
                // is kept whole.
                int lastIndexOf = basefilename.lastIndexOf('.');
                if (lastIndexOf > 0) {
                    basefilename = basefilename.substring(0, lastIndexOf);
                }
                if (newMessages.contains(basefilename)) {
                    continue;
                }
                newMessages.add(basefilename);
                try {
                    // The flags passed here are true, false. getMessages passes false, false and
                    // getPrevMessages passes false, true, so the three methods differ in what
                    // ConversationHelper is told.
                    ConversationHelper.getInstance().newMessage(screenname, basefilename, true, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Closed here on success; the finally block closes again and ignores errors from the
            // second close.
            if (null != clientSocket) {
                try {
                    clientSocket.close();
                } catch (Exception ex) {
                }
            }
            if (null != sock) {
                try {
                    sock.close();
                } catch (Exception ex) {
                }
            }
        } finally {
            if (null != sock) {
                try {
                    sock.close();
                } catch (Exception ex) {
                }
            }
            if (null != clientSocket) {
                try {
                    clientSocket.close();
                } catch (Exception ex) {
                }
            }
            if (null != input) {
                try {
                    input.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Returns the current host, which setDevEnv may have changed since startup.
     */
    public String getPushAppHostName() {
        return pushAppServerHostname;
    }

    /**
     * The same transfer as getMessageFile, but with the getmessages command, which also carries
     * voiceIdList. Which files come back, their lengths and their order all come from the server's
     * header.
     */
    public void getMessages(String screenname, String filename, String voiceIdList) throws Exception {

        String entryUsername = PreferenceHelper.getInstance().getStringPreference("username", null);
        if (entryUsername == null) {
            return;
        }
        if (entryUsername.endsWith("@") && entryUsername.length() > 1) {
            getInstance().setDevEnv(entryUsername);
        }

        DataInputStream input = null;
        java.net.Socket sock = null;
        SSLSocket clientSocket = null;
        try {

            KeyStore keyStore = KeyStore.getInstance("BKS");
            InputStream in = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client"));
            try {
                keyStore.load(in, "<KEYSTORE_PASSWORD>".toCharArray());
            } finally {
                in.close();
            }

            // Create a KeyManagerFactory that uses our keystore
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "<KEYSTORE_PASSWORD>".toCharArray());

            // Create a TrustManagerFactory that uses our keystore
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

            sock = new java.net.Socket();
            sock.setSoTimeout(10000);
            sock.connect(new InetSocketAddress(pushAppServerHostname, pushAppServerPortSSL), 10000);
            clientSocket = (SSLSocket) factory.createSocket(sock, pushAppServerHostname, pushAppServerPortSSL,
                    true);
            clientSocket.setTcpNoDelay(true);
            clientSocket.startHandshake();
            verifyHostName(clientSocket, pushAppServerHostname);

            EncryptorTripleDes encryptor = new EncryptorTripleDes();

            String command;
            String entryVmId = PreferenceHelper.getInstance().getStringPreference("vmid", null);
            // The printed line leaves out voiceIdList, which the command sent below does include.
            System.out.println("getmessages " + PhoneHelper.getInstance().getDeviceId() + " " + entryVmId + " " + screenname + " " + filename);
            command = "getmessages " + PhoneHelper.getInstance().getDeviceId() + " " + entryVmId + " " + screenname + " " + filename + " " + voiceIdList;

            byte[] data = (Base64.encodeBytes(encryptor.encrypt(command), false) + "\r\n").getBytes();
            clientSocket.getOutputStream().write(data);
            clientSocket.getOutputStream().flush();

            clientSocket.setSoTimeout(10000);
            input = new DataInputStream(clientSocket.getInputStream());

            // Same header limits as getMessageFile: 10 MiB in total, read in pieces of up to 1
            // MiB.
            ByteBuffer byteBuff = ByteBuffer.allocate(1048576 * 10);
            byte[] bytes = new byte[1048576];
            byte separatorLine = "\n".getBytes()[0];
            boolean readFinished = false;
            int nbRead, i;
            byte[] bytesRest = null;
            boolean okReceived = false;
            boolean endFile = false;
            // the header ends with an empty line, the file contents follow
            while (!endFile && (nbRead = input.read(bytes)) != -1) {
                for (i = 0; i < nbRead; i++) {
                    // Two newlines in a row end the header even when they arrive in separate
                    // reads, because readFinished keeps its value between reads.
                    if (bytes[i] == separatorLine) {
                        if (readFinished == false) {
                            readFinished = true;
                            continue;
                        }

                        if (nbRead > i) {
                            byteBuff.put(bytes, 0, i);
                            if (nbRead > i + 1) {
                                bytesRest = new byte[nbRead - (i + 1)];
                                System.arraycopy(bytes, i + 1, bytesRest, 0, nbRead - (i + 1));
                            }
                            okReceived = true;
                        }

                        endFile = true;
                        break;
                    } else {
                        readFinished = false;
                    }
                }

                if (endFile) {
                    break;
                } else {
                    byteBuff.put(bytes, 0, nbRead);
                    okReceived = true;
                }
            }

            String receivedLine = "";
            if (okReceived) {
                byte[] bytesRaw = byteBuff.array();
                // Decoding the full buffer leaves zero bytes at the end, and trim removes them
                // before the split.
                receivedLine = new String(bytesRaw, "UTF-8").trim();
            }

            System.out.println("getMessages ret:\n" + receivedLine);
            // A reply with no empty line returns without creating the conversation folder or any
            // file.
            if (!endFile) {
                input.close();
                if (null != sock) {
                    try {
                        sock.close();
                    } catch (Exception ex) {
                    }
                }
                return;
            }
            ArrayList<String> lines = new ArrayList<String>(Arrays.asList(receivedLine.split("\n")));
            int len;

            ArrayList<String> allFiles = new ArrayList<String>();

            for (String filenamefull : lines) {
                filenamefull = filenamefull.trim();

                if (!filenamefull.equals("")) {

                    File rootMsgDirectory = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
                    final File conversationDirectory = new File(rootMsgDirectory + File.separator + "conversation" + File.separator + screenname);

                    // Make sure the conversation directory exists
                    if (!conversationDirectory.exists()) {
                        conversationDirectory.mkdirs();
                    }

                    String[] items = filenamefull.split("\\|");
                    String basefilename = items[0];
                    len = Integer.valueOf(items[1]);

                    // Rejects any name that resolves outside the conversation folder, aborting the
                    // remaining files as well.
                    if (!isInsideFolder(conversationDirectory, new File(conversationDirectory, basefilename))) {
                        throw new IOException("Invalid file name: " + basefilename);
                    }

                    File fileTmp = new File(conversationDirectory + File.separator + basefilename + ".tmp" + generateRandomId());
                    FileOutputStream fos = new FileOutputStream(fileTmp);
                    nbRead = 0;
                    byte[] readbytes;
                    boolean exception = false;
                    try {
                        if (bytesRest != null) {
                            readbytes = bytesRest;
                            // Example: 8 bytes in bytesRest with len 3 write 3 bytes and keep 5
                            // for the next header entry; with len 12, all 8 are written and 4 more
                            // are read from the socket.
                            if (len <= readbytes.length) {
                                fos.write(readbytes, 0, len);
                                bytesRest = Arrays.copyOfRange(readbytes, len, readbytes.length);
                                nbRead = len;
                            } else {
                                fos.write(readbytes, 0, readbytes.length);
                                nbRead = readbytes.length;
                                exception = true;
                            }
                            readbytes = null;
                        } else {
                            exception = true;
                        }

                        bytesRest = exception ? null : bytesRest;

                        // the rest of the file still has to be read from the socket
                        if (exception) {
                            while (true) {
                                int readNow = input.read(bytes);
                                if (readNow == -1) {
                                    break;
                                }
                                // Example: len 1000, nbRead 900 and readNow 300 write 100 bytes
                                // and keep 200 as the start of the next body.
                                if (nbRead + readNow > len) {
                                    if (nbRead < len) {
                                        fos.write(bytes, 0, len - nbRead);
                                    }
                                    int diff = len - nbRead;
                                    int missingdiff = readNow - diff;
                                    bytesRest = new byte[missingdiff];

                                    // keep the bytes that belong to the next file
                                    System.arraycopy(bytes, diff, bytesRest, 0, missingdiff);
                                    nbRead += diff;
                                    break;
                                }
                                fos.write(bytes, 0, readNow);
                                nbRead += readNow;
                            }
                        }
                    } finally {
                        fos.close();
                    }

                    // A short body is logged with both counts and deleted, and the next header
                    // entry is then handled with bytesRest as left by the loop above.
                    if (nbRead == len) {

                        allFiles.add(basefilename);

                        File movefile = new File(conversationDirectory + File.separator + basefilename);
                        if (movefile.exists()) {
                            try {
                                File newfile = new File(conversationDirectory + File.separator + basefilename + ".rename" + generateRandomId());
                                movefile.renameTo(newfile);
                                newfile.delete();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        fileTmp.renameTo(movefile);
                    } else {
                        System.out.println("Problem with " + basefilename + " " + nbRead + " should be:" + len);
                        fileTmp.delete();
                    }
                }
            }

            input.close();

            ArrayList<String> newMessages = new ArrayList<String>();
            for (String basefilename : allFiles) {
                int lastIndexOf = basefilename.lastIndexOf('.');
                if (lastIndexOf > 0) {
                    basefilename = basefilename.substring(0, lastIndexOf);
                }
                if (newMessages.contains(basefilename)) {
                    continue;
                }
                newMessages.add(basefilename);
                try {
                    // Each distinct base name is announced once; a failure for one name is printed
                    // and the rest are still announced.
                    ConversationHelper.getInstance().newMessage(screenname, basefilename, false, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (null != clientSocket) {
                try {
                    clientSocket.close();
                } catch (Exception ex) {
                }
            }
            if (null != sock) {
                try {
                    sock.close();
                } catch (Exception ex) {
                }
            }
        } finally {
            if (null != sock) {
                try {
                    sock.close();
                } catch (Exception ex) {
                }
            }
            if (null != clientSocket) {
                try {
                    clientSocket.close();
                } catch (Exception ex) {
                }
            }
            if (null != input) {
                try {
                    input.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Returns a value from 0 to 99999; nextInt(100000) never returns -1, so the loop body runs
     * once. It is used as a suffix for temporary and rename file names.
     */
    private int generateRandomId() {
        int internalRandomId = -1;
        while (internalRandomId == -1) {
            Random rand = new Random();
            internalRandomId = rand.nextInt(100000);
        }

        return internalRandomId;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. Appending the separator stops
     * a sibling such as conversation/bob2 from passing as inside conversation/bob. A file equal to
     * the folder itself fails, because its path lacks the trailing separator.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * The same transfer as getMessages, using the getPrevMessages command. Returns how many
     * distinct message names were passed to ConversationHelper, or 0 when no username is stored or
     * the header never ends. Exceptions propagate after the finally block closes the connection.
     */
    public int getPrevMessages(String screenname, String filename, String voiceIdList) throws Exception {

        String entryUsername = PreferenceHelper.getInstance().getStringPreference("username", null);
        if (entryUsername == null) {
            return 0;
        }
        if (entryUsername.endsWith("@") && entryUsername.length() > 1) {
            getInstance().setDevEnv(entryUsername);
        }

        SSLSocket clientSocket = null;
        java.net.Socket sock = null;
        DataInputStream input = null;
        int sizeMsgRetrieved = 0;

        try {

            KeyStore keyStore = KeyStore.getInstance("BKS");
            InputStream in = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client"));
            try {
                keyStore.load(in, "<KEYSTORE_PASSWORD>".toCharArray());
            } finally {
                in.close();
            }

            // Create a KeyManagerFactory that uses our keystore
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "<KEYSTORE_PASSWORD>".toCharArray());

            // Create a TrustManagerFactory that uses our keystore
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

            sock = new java.net.Socket();
            sock.setSoTimeout(10000);
            sock.connect(new InetSocketAddress(pushAppServerHostname, pushAppServerPortSSL), 10000);
            clientSocket = (SSLSocket) factory.createSocket(sock, pushAppServerHostname, pushAppServerPortSSL,
                    true);
            clientSocket.setTcpNoDelay(true);
            clientSocket.startHandshake();
            verifyHostName(clientSocket, pushAppServerHostname);

            EncryptorTripleDes encryptor = new EncryptorTripleDes();

            String entryVmId = PreferenceHelper.getInstance().getStringPreference("vmid", null);
            System.out.println("getPrevMessages " + PhoneHelper.getInstance().getDeviceId() + " " + entryVmId + " " + screenname + " " + filename + " " + voiceIdList);
            String command = "getPrevMessages " + PhoneHelper.getInstance().getDeviceId() + " " + entryVmId + " " + screenname + " " + filename + " " + voiceIdList;

            byte[] data = (Base64.encodeBytes(encryptor.encrypt(command), false) +
                    "\r\n").getBytes();

            clientSocket.getOutputStream().write(data);
            clientSocket.getOutputStream().flush();
            // Sets the read timeout again after sending, at the same 10000 ms value, for the whole
            // download.
            clientSocket.setSoTimeout(10000);
            input = new DataInputStream(clientSocket.getInputStream());
            ByteBuffer byteBuff = ByteBuffer.allocate(1048576 * 10);

            byte[] bytes = new byte[1048576];
            byte separatorLine = "\n".getBytes()[0];
            boolean readFinished = false;
            int ret, i;
            byte[] bytesRest = null;
            boolean okReceived = false;
            boolean endFile = false;
            // the header ends with an empty line, the file contents follow
            while (!endFile && (ret = input.read(bytes)) != -1) {
                for (i = 0; i < ret; i++) {
                    if (bytes[i] == separatorLine) {
                        if (readFinished == false) {
                            readFinished = true;
                            continue;
                        }

                        if (ret > i) {
                            byteBuff.put(bytes, 0, i);
                            if (ret > i + 1) {
                                bytesRest = new byte[ret - (i + 1)];
                                System.arraycopy(bytes, i + 1, bytesRest, 0, ret - (i + 1));
                            }

                            okReceived = true;
                        }

                        endFile = true;
                        break;
                    } else {
                        readFinished = false;
                    }
                }

                if (endFile) {
                    break;
                } else {
                    byteBuff.put(bytes, 0, ret);
                    okReceived = true;
                }
            }

            String receivedLine = "";
            if (okReceived) {
                byte[] bytesRaw = byteBuff.array();
                receivedLine = new String(bytesRaw, "UTF-8").trim();
            }

            System.out.println("getMessages ret:\n" + receivedLine);
            if (!endFile) {
                input.close();
                if (null != sock) {
                    try {
                        sock.close();
                    } catch (Exception ex) {
                    }
                }
                return 0;
            }
            ArrayList<String> lines = new ArrayList<String>(Arrays.asList(receivedLine.split("\n")));
            int len;

            ArrayList<String> allFiles = new ArrayList<String>();

            for (String filenamefull : lines) {
                filenamefull = filenamefull.trim();

                if (!filenamefull.equals("")) {

                    File rootMsgDirectory = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
                    final File conversationDirectory = new File(rootMsgDirectory + File.separator + "conversation" + File.separator + screenname);

                    // Make sure the conversation directory exists
                    if (!conversationDirectory.exists()) {
                        conversationDirectory.mkdirs();
                    }

                    String[] items = filenamefull.split("\\|");
                    String basefilename = items[0];
                    len = Integer.valueOf(items[1]);

                    if (!isInsideFolder(conversationDirectory, new File(conversationDirectory, basefilename))) {
                        throw new IOException("Invalid file name: " + basefilename);
                    }

                    File fileTmp = new File(conversationDirectory + File.separator + basefilename + ".tmp" + generateRandomId());
                    FileOutputStream fos = new FileOutputStream(fileTmp);
                    // ret is reused as this file's byte count after serving as the read length in
                    // the header loop.
                    ret = 0;
                    byte[] readbytes;
                    boolean exception = false;
                    try {
                        if (bytesRest != null) {
                            readbytes = bytesRest;
                            // Example: a leftover of 4 bytes with len 4 writes all of them and
                            // leaves an empty bytesRest array, so the next file starts reading
                            // from the socket.
                            if (len <= readbytes.length) {
                                fos.write(readbytes, 0, len);
                                bytesRest = Arrays.copyOfRange(readbytes, len, readbytes.length);
                                ret = len;
                            } else {
                                fos.write(readbytes, 0, readbytes.length);
                                ret = readbytes.length;
                                exception = true;
                            }
                            readbytes = null;
                        } else {
                            exception = true;
                        }

                        bytesRest = exception ? null : bytesRest;

                        // the rest of the file still has to be read from the socket
                        if (exception) {
                            while (true) {
                                int readNow = input.read(bytes);
                                if (readNow == -1) {
                                    break;
                                }
                                // Example: len 50, ret 40 and readNow 30 write 10 bytes and keep
                                // 20 for the next file.
                                if (ret + readNow > len) {
                                    if (ret < len) {
                                        fos.write(bytes, 0, len - ret);
                                    }
                                    int diff = len - ret;
                                    int missingdiff = readNow - diff;
                                    bytesRest = new byte[missingdiff];

                                    // keep the bytes that belong to the next file
                                    System.arraycopy(bytes, diff, bytesRest, 0, missingdiff);
                                    ret += diff;
                                    break;
                                }
                                fos.write(bytes, 0, readNow);
                                ret += readNow;
                            }
                        }
                    } finally {
                        fos.close();
                    }

                    // Only a body of exactly len bytes is renamed into place; any other count
                    // deletes the temporary file.
                    if (ret == len) {
                        allFiles.add(basefilename);
                        File movefile = new File(conversationDirectory + File.separator + basefilename);
                        if (movefile.exists()) {
                            try {
                                File newfile = new File(conversationDirectory + File.separator + basefilename + ".rename" + generateRandomId());
                                movefile.renameTo(newfile);
                                newfile.delete();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        fileTmp.renameTo(movefile);
                    } else {
                        System.out.println("Problem with " + basefilename + " " + ret + " should be:" + len);
                        fileTmp.delete();
                    }
                }
            }

            input.close();

            ArrayList<String> newMessages = new ArrayList<String>();
            for (String basefilename : allFiles) {
                int lastIndexOf = basefilename.lastIndexOf('.');
                if (lastIndexOf > 0) {
                    basefilename = basefilename.substring(0, lastIndexOf);
                }
                if (newMessages.contains(basefilename)) {
                    continue;
                }
                newMessages.add(basefilename);
                try {
                    // The flags are false, true here; the returned count is based on the same
                    // names passed to this call.
                    ConversationHelper.getInstance().newMessage(screenname, basefilename, false, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Counts distinct base names, not files: m1.wav and m1.vm together count as 1.
            sizeMsgRetrieved = newMessages.size();

        } finally {
            if (null != sock) {
                try {
                    sock.close();
                } catch (Exception ex) {
                }
            }
            if (null != clientSocket) {
                try {
                    clientSocket.close();
                } catch (Exception ex) {
                }
            }
            if (null != input) {
                try {
                    input.close();
                } catch (Exception ex) {
                }
            }
        }
        return sizeMsgRetrieved;
    }

    /**
     * Sends a command built by the caller and, after a first reply line starting with OK, streams
     * the raw bytes of one local file with no header. Nothing is returned: a refusal, a missing
     * file or a network error is only printed, so callers cannot detect failure.
     */
    public void uploadNewFile(String command, String outgoingFile) {
        KeyStore keyStore = null;
        java.net.Socket sock = null;
        SSLSocketFactory factory;
        DataInputStream input = null;
        SSLSocket clientSocket = null;
        BufferedReader bufferedReader = null;
        OutputStream os = null;

        try {

            keyStore = KeyStore.getInstance("BKS");

            InputStream in = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client"));
            try {
                keyStore.load(in, "<KEYSTORE_PASSWORD>".toCharArray());
            } finally {
                in.close();
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "<KEYSTORE_PASSWORD>".toCharArray());

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

            sock = new java.net.Socket();
            sock.setSoTimeout(10000);
            sock.connect(new InetSocketAddress(pushAppServerHostname, pushAppServerPortSSL), 10000);
            clientSocket = (SSLSocket) factory.createSocket(sock, pushAppServerHostname, pushAppServerPortSSL,
                    true);
            clientSocket.setTcpNoDelay(true);
            clientSocket.startHandshake();
            verifyHostName(clientSocket, pushAppServerHostname);

            EncryptorTripleDes encryptor = new EncryptorTripleDes();
            byte[] data = (Base64.encodeBytes(encryptor.encrypt(command), false) + "\r\n").getBytes();

            String dataSent = new String(data, "UTF-8");
            clientSocket.getOutputStream().write(data);
            clientSocket.getOutputStream().flush();
            input = new DataInputStream(clientSocket.getInputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(input));
            String readline = "";
            String line;
            boolean bOk = true;
            try {
                line = bufferedReader.readLine();
                // A closed stream gives null here and startsWith throws. Both that and a reply
                // that is not OK end in the catch just below, which only prints.
                if (!line.startsWith("OK")) {
                    readline = line + "\n";
                    bOk = false;
                }

                if (!bOk) {
                    bufferedReader.close();
                    throw new Exception(readline);
                }

                Log.d(TAG, "send File toServer: " + command);

                try {
                    os = clientSocket.getOutputStream();

                    ArrayList<File> foundfiles = new ArrayList<File>();
                    foundfiles.add(new File(outgoingFile));
                    for (File currentFile : foundfiles) {
                        // No length or header goes before the bytes; the end of the upload is
                        // marked only by the connection closing in finally.
                        RandomAccessFile aFile = new RandomAccessFile(currentFile, "r");
                        FileChannel inChannel = aFile.getChannel();

                        ByteBuffer buf = ByteBuffer.allocate(1024);
                        int bytesRead = inChannel.read(buf);

                        while (bytesRead > 0) {
                            os.write(buf.array(), 0, buf.position());
                            buf.clear();
                            bytesRead = inChannel.read(buf);
                        }

                        inChannel.close();
                        aFile.close();
                    }

                    os.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception exception) {
            exception.printStackTrace();

        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (Exception ex) {
                }
            }
            if (null != bufferedReader) {
                try {
                    bufferedReader.close();
                } catch (Exception ex) {
                }
            }
            if (null != sock) {
                try {
                    sock.close();
                } catch (Exception ex) {
                }
            }
            if (null != clientSocket) {
                try {
                    clientSocket.close();
                } catch (Exception ex) {
                }
            }
            if (null != os) {
                try {
                    os.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Sends the given command unchanged and saves the files listed in the reply's header into
     * destinationFolder, using the same name|length framing as getMessages. When newname is not
     * null, each saved file is renamed to newname plus its original extension. Errors are printed,
     * not thrown; a body copy that fails is caught for that file, and the length check then
     * deletes its temporary file.
     */
    public void downloadFile(String updateFile, File destinationFolder, String newname) {
        java.net.Socket sock = null;
        SSLSocket clientSocketSSL = null;

        try {
            KeyStore keyStore = null;
            keyStore = KeyStore.getInstance("BKS");

            InputStream in = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client"));
            try {
                keyStore.load(in, "<KEYSTORE_PASSWORD>".toCharArray());
            } finally {
                in.close();
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "<KEYSTORE_PASSWORD>".toCharArray());

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

            SSLSocketFactory factory2 = (SSLSocketFactory) SSLSocketFactory.getDefault();

            sock = new java.net.Socket();
            sock.setSoTimeout(10000);
            sock.connect(new InetSocketAddress(pushAppServerHostname, pushAppServerPortSSL), 10000);
            clientSocketSSL = (SSLSocket) factory2.createSocket(sock, pushAppServerHostname, pushAppServerPortSSL,
                    true);
            clientSocketSSL.setTcpNoDelay(true);
            clientSocketSSL.startHandshake();
            verifyHostName(clientSocketSSL, pushAppServerHostname);

            EncryptorTripleDes encryptor = new EncryptorTripleDes();
            String entryVmId = PreferenceHelper.getInstance().getStringPreference("vmid", null);
            String command;

            // The whole command comes from the caller; this method adds no device id or vmid to
            // it.
            command = updateFile;
            Log.d(TAG, "downloadFile command:" + command);

            byte[] dataCommand = (Base64.encodeBytes(encryptor.encrypt(command), false) + "\r\n").getBytes();
            clientSocketSSL.getOutputStream().write(dataCommand);
            clientSocketSSL.getOutputStream().flush();

            clientSocketSSL.setSoTimeout(10000);
            DataInputStream input2 = new DataInputStream(clientSocketSSL.getInputStream());

            ByteBuffer byteBuff = ByteBuffer.allocate(1048576 * 10);
            byte[] bytes = new byte[1048576];
            byte separatorLine = "\n".getBytes()[0];
            boolean readFinished = false;
            int ret, i;
            byte[] bytesRest = null;
            boolean okReceived = false;
            boolean endFile = false;
            // the header ends with an empty line, the file contents follow
            while (!endFile && (ret = input2.read(bytes)) != -1) {
                for (i = 0; i < ret; i++) {
                    if (bytes[i] == separatorLine) {
                        if (readFinished == false) {
                            readFinished = true;
                            continue;
                        }

                        if (ret > i) {
                            byteBuff.put(bytes, 0, i);
                            if (ret > i + 1) {
                                bytesRest = new byte[ret - (i + 1)];
                                System.arraycopy(bytes, i + 1, bytesRest, 0, ret - (i + 1));
                            }
                            okReceived = true;
                        }

                        endFile = true;
                        break;
                    } else {
                        readFinished = false;
                    }
                }

                if (endFile) {
                    break;
                } else {
                    byteBuff.put(bytes, 0, ret);
                    okReceived = true;
                }
            }

            String receivedLine = "";
            if (okReceived) {
                byte[] bytesRaw = byteBuff.array();
                receivedLine = new String(bytesRaw, "UTF-8").trim();

            }

            Log.d(TAG, "downloadFile ret:\n" + receivedLine);
            if (!endFile) {
                input2.close();
                return;
            }

            if (!destinationFolder.exists()) {
                // mkdir creates only the last folder level. If the parent is missing, the first
                // FileOutputStream throws FileNotFoundException, which the outer catch prints.
                destinationFolder.mkdir();
            }

            ArrayList<String> lines = new ArrayList<String>(Arrays.asList(receivedLine.split("\n")));
            int len;

            ArrayList<String> allFiles = new ArrayList<String>();

            for (String filenamefull : lines) {
                filenamefull = filenamefull.trim();

                if (!filenamefull.equals("")) {
                    String[] items = filenamefull.split("\\|");
                    String basefilename = items[0];
                    len = Integer.valueOf(items[1]);

                    // Rejects names that resolve outside destinationFolder before any file is
                    // written there.
                    if (!isInsideFolder(destinationFolder, new File(destinationFolder, basefilename))) {
                        throw new IOException("Invalid file name: " + basefilename);
                    }

                    File fileTmp = new File(destinationFolder + File.separator + basefilename + ".tmp" + generateRandomId());
                    FileOutputStream fos = new FileOutputStream(fileTmp);
                    ret = 0;
                    byte[] readbytes;
                    boolean exception = false;
                    try {
                        if (bytesRest != null) {
                            readbytes = bytesRest;
                            // Example: 6 leftover bytes with len 6 write all of them, and the next
                            // entry then starts from an empty bytesRest array.
                            if (len <= readbytes.length) {
                                fos.write(readbytes, 0, len);
                                bytesRest = Arrays.copyOfRange(readbytes, len, readbytes.length);
                                ret = len;
                            } else {
                                fos.write(readbytes, 0, readbytes.length);
                                ret = readbytes.length;
                                exception = true;
                            }
                            readbytes = null;
                        } else {
                            exception = true;
                        }

                        bytesRest = exception ? null : bytesRest;

                        // the rest of the file still has to be read from the socket
                        if (exception) {
                            while (true) {
                                int readNow = input2.read(bytes);
                                if (readNow == -1) {
                                    break;
                                }
                                // Example: len 2048, ret 2000 and readNow 100 write 48 bytes and
                                // keep 52 for the next entry.
                                if (ret + readNow > len) {
                                    if (ret < len) {
                                        fos.write(bytes, 0, len - ret);
                                    }
                                    int diff = len - ret;
                                    int missingdiff = readNow - diff;
                                    bytesRest = new byte[missingdiff];

                                    // keep the bytes that belong to the next file
                                    System.arraycopy(bytes, diff, bytesRest, 0, missingdiff);
                                    ret += diff;
                                    break;
                                }
                                fos.write(bytes, 0, readNow);
                                ret += readNow;
                            }
                        }

                    } catch (Exception ex) {
                        // A failed copy is printed here instead of ending the method; the length
                        // check below then decides whether the partial file is discarded.
                        ex.printStackTrace();
                    } finally {
                        fos.close();
                    }

                    // Only a body of exactly len bytes replaces the existing file; a short one is
                    // logged and deleted.
                    if (ret == len) {
                        allFiles.add(basefilename);
                        File movefile = new File(destinationFolder + File.separator + basefilename);
                        if (movefile.exists()) {
                            try {
                                File newfile = new File(destinationFolder + File.separator + basefilename + ".rename" + generateRandomId());
                                movefile.renameTo(newfile);
                                newfile.delete();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        fileTmp.renameTo(movefile);

                        if (newname != null) {
                            // Example: a saved update.apk with newname latest becomes latest.apk.
                            // The extension is taken from the last dot of the saved name.
                            movefile.renameTo(new File(destinationFolder + File.separator + newname + movefile.getName().substring(movefile.getName().lastIndexOf("."))));
                        }

                    } else {
                        Log.d(TAG, "Problem with " + basefilename + " " + ret + " should be:" + len);
                        fileTmp.delete();
                    }

                }
            }

            input2.close();
            if (null != clientSocketSSL) {
                try {
                    clientSocketSSL.close();
                } catch (Exception ex) {
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (null != sock) {
                try {
                    sock.close();
                } catch (Exception ex) {
                }
            }
            if (null != clientSocketSSL) {
                try {
                    clientSocketSSL.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Returns the one TLS port used by every connection in this class.
     */
    public int getPushAppPortSSL() {
        return pushAppServerPortSSL;
    }
}
