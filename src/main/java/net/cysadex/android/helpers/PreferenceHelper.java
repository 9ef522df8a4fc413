/*
 * Keeps the app's default shared preferences in step with account settings held on a server,
 * through one lazily created instance. Its change listener, attached to preference screens, turns
 * each user edit into a key/value pair plus companion settings and sends them through the REST
 * helper. It accepts the edit only when the server reports success. The setPref(String) family
 * works the other way, copying values from the REST helper's raw settings map into local storage
 * through one shared editor. The single-value setters and clearPrefs replace that shared editor
 * and settings object with fresh ones before writing.
 */
package net.cysadex.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.cysadex.android.util.PrefKeyValue;

public class PreferenceHelper {

    private static String TAG = PreferenceHelper.class.getSimpleName();
    /**
     * Set by the first getInstance call and returned unchanged afterward.
     */
    private static PreferenceHelper INSTANCE;
    /**
     * Returning true lets the preference framework store the new value and returning false rejects
     * it; a server error or any exception ends in false.
     */
    public Preference.OnPreferenceChangeListener prefListener;
    /**
     * Shared by the listener and the setPref(String) family; the helper setters only stage edits
     * on it, and setPref(String) commits them.
     */
    private SharedPreferences.Editor editor;
    /**
     * Only read and written through its accessor pair; nothing in this class sets it to true.
     */
    private boolean _prefCentrexRemoved = false;

    /**
     * Filled in the constructor by setRequiredSettings; nothing in this class reads it.
     */
    public ArrayList<String> requiredSettings;

    private PreferenceHelper() {
        // LifeCycleHelper must already hold the application context when getInstance is first
        // called.
        settings = PreferenceManager.getDefaultSharedPreferences(LifeCycleHelper.getInstance().getAppContext());

        setRequiredSettings();

        editor = settings.edit();

        prefListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A null newValue makes toString throw here; the catch below turns that into a
                // rejected change.
                PrefKeyValue prefToSave = new PrefKeyValue(preference.getKey(), newValue.toString());
                ArrayList<PrefKeyValue> otherSettings = new ArrayList<>();

                Log.v(TAG, "Preferences change. Pref: " + prefToSave.getKey() + " currentVal: " + preference.toString() + " newVal: " + prefToSave.getValue());
                try {

                    // This key takes its own server call with no companion settings and returns
                    // before the general save below.
                    if (preference.getKey().equalsIgnoreCase("_911List")) {
                        // The summary shows the new location only once the server has saved it.
                        if (RESTFulHelper.getInstance().save911Location((String) newValue)) {
                            preference.setSummary((String) newValue);
                            return true;
                        } else {
                            return false;
                        }
                    }
                    // The toggle itself is never sent: switching off sends telCallFwdMode "none"
                    // with the stored number. Switching on sends the stored mode, defaulting to
                    // busyNoAnswer, with the number and the ring count when one is stored.
                    if (preference.getKey().equalsIgnoreCase("telCallFwdModeToggle")) {
                        if (newValue.toString().equals("false")) {
                            prefToSave = new PrefKeyValue("telCallFwdMode", "none");
                            String callFwdNumber = preference.getSharedPreferences().getString("telCallFwdNumber", null);
                            otherSettings.add(new PrefKeyValue("telCallFwdNumber", callFwdNumber));
                        } else if (newValue.toString().equals("true")) {
                            // Reads through the settings field, which is the same default
                            // preference store the preference itself uses.
                            prefToSave = new PrefKeyValue("telCallFwdMode", getStringPreference("telCallFwdMode", "busyNoAnswer"));
                            String callFwdNumber = preference.getSharedPreferences().getString("telCallFwdNumber", null);
                            if (callFwdNumber == null) {
                                Log.v(TAG, "CALL_FORWARD enable without CALL_FORWARD_NUMBER: no Rest request");
                                // Accepting without a request stores the toggle locally; the
                                // server is updated later, when a number change goes through the
                                // branch below.
                                return true;
                            } else {
                                otherSettings.add(new PrefKeyValue("telCallFwdNumber", callFwdNumber));
                            }

                            String callFwdRingCount = preference.getSharedPreferences().getString("telRingCountFwd", null);
                            if (callFwdRingCount != null) {
                                otherSettings.add(new PrefKeyValue("telRingCountFwd", callFwdRingCount));
                            }

                        }
                    } else if (preference.getKey().equalsIgnoreCase("telCallFwdNumber"))  {
                        // The preference store still holds the old values at this point, so the
                        // toggle read below is its current state. An empty number is sent as "-"
                        // with mode "none".
                        String number = prefToSave.getValue();
                        if (number == null || number.isEmpty()) {
                            prefToSave.setValue("-");
                            otherSettings.add(new PrefKeyValue("telCallFwdMode", "none"));
                            // Forces the local toggle off so the switch matches the "none" mode
                            // sent with the cleared number.
                            editor.putBoolean("telCallFwdModeToggle", false);
                            editor.commit();
                            editor.apply();
                        } else {
                            // If the toggle is on, the stored mode, or busyNoAnswer, is resent
                            // with the new number; if it is off, mode "none" is resent.
                            boolean telCallFwdMode = preference.getSharedPreferences().getBoolean("telCallFwdModeToggle", false);
                            if (telCallFwdMode) {
                                String cfMode = getStringPreference("telCallFwdMode", "busyNoAnswer");
                                otherSettings.add(new PrefKeyValue("telCallFwdMode", cfMode));
                            } else {
                                otherSettings.add(new PrefKeyValue("telCallFwdMode", "none"));
                            }
                        }
                    } else if (preference.getKey().equalsIgnoreCase("telCallFwdMode"))  {
                        // A mode change needs a stored number; without one it is accepted locally
                        // and nothing is sent.
                        String callFwdNumber = preference.getSharedPreferences().getString("telCallFwdNumber", null);
                        if (callFwdNumber == null) {
                            Log.v(TAG, "CALL_FORWARD_MODE enable without CALL_FORWARD_NUMBER: no Rest request");
                            return true;
                        } else {
                            otherSettings.add(new PrefKeyValue("telCallFwdNumber", callFwdNumber));
                        }
                    } else if (preference.getKey().equalsIgnoreCase("telCallFwdOnFailureEnabled"))  {
                        // Disabling sends the stored number, or "" if none is stored. Enabling
                        // needs a stored number, and without one the change is accepted locally
                        // with no request.
                        if (newValue.toString().equals("false")) {
                            String serviceContinuityNumber = preference.getSharedPreferences().getString("telCallFwdOnFailureNumber", "");
                            otherSettings.add(new PrefKeyValue("telCallFwdOnFailureNumber", serviceContinuityNumber));
                        } else if (newValue.toString().equals("true")) {
                            String serviceContinuityNumber = preference.getSharedPreferences().getString("telCallFwdOnFailureNumber", null);
                            if (serviceContinuityNumber == null) {
                                Log.v(TAG, "SERVICE_CONTINUITY enable without SERVICE_CONTINUITY_NUMBER: no Rest request");
                                return true;
                            } else {
                                otherSettings.add(new PrefKeyValue("telCallFwdOnFailureNumber", serviceContinuityNumber));
                            }
                        }
                    } else if (preference.getKey().equalsIgnoreCase("telCallFwdOnFailureNumber"))  {
                        boolean serviceContinuityEnable = preference.getSharedPreferences().getBoolean("telCallFwdOnFailureEnabled", false);
                        // Sent as "true" or "false" from the current local flag, since the new
                        // number alone is not enough for the server.
                        otherSettings.add(new PrefKeyValue("telCallFwdOnFailureEnabled", Boolean.toString(serviceContinuityEnable)));
                    } else if (preference.getKey().equalsIgnoreCase("telDisableTelephoneAnswering")) {
                        // The server stores the inverse of this switch
                        if (newValue.toString().equalsIgnoreCase("true")) {
                            // For example, turning the switch on gives newValue "true", and the
                            // server receives "false".
                            prefToSave.setValue("false");
                        } else {
                            prefToSave.setValue("true");
                        }
                    }else if (preference.getKey().equalsIgnoreCase("APTestConnectionAutomatic")){
                        // Starting the timer does not end the branch; this key still goes through
                        // the general server save below.
                        LifeCycleHelper.getInstance().startTimerTestConnection();

                    }else if (preference.getKey().equalsIgnoreCase("forwardingEmailAddress")) {
                        String callFwdEmail = prefToSave.getValue();
                        // An empty address is stored locally as "" but sent to the server as "-".
                        if (callFwdEmail == null || callFwdEmail.isEmpty()) {
                            editor.putString("forwardingEmailAddress", "");
                            editor.commit();
                            editor.apply();
                            prefToSave.setValue("-");
                        }
                    }

                    // A null return means success; any other string is the server's error
                    // response.
                    String ret = RESTFulHelper.getInstance().saveUserSettingsToAccount(prefToSave, otherSettings);

                    if (ret == null) {
                        // Success, show key -> newVal
                        Log.v(TAG, "Saved new preference \"" + prefToSave.getKey() + "\" to server with new value:" + prefToSave.getValue() + ".");
                        // Switch values arrive as Boolean, so only string-valued preferences get
                        // their summary replaced.
                        if (newValue instanceof String) preference.setSummary((String) newValue);

                        return true;
                    } else {
                        String error;
                        // Check for cause
                        int beg = ret.indexOf("locDesc=\"");
                        if (beg != -1) {
                            beg += 9;
                            int end = ret.indexOf("\"", beg);
                            // Without a closing quote, everything after the marker becomes the
                            // message.
                            if (end != -1)
                                error = ret.substring(beg, end);
                            else
                                error = ret.substring(beg);

                            Log.e(TAG, "Error saving new preference \"" + prefToSave.getKey() + "\" with new value:" + prefToSave.getValue() + ".\n" + ret);
                            NotificationHelper.getInstance().toastNotify(error, Toast.LENGTH_SHORT);
                        } else {
                            Log.e(TAG, "Error saving new preference \"" + prefToSave.getKey() + "\" with new value:" + prefToSave.getValue() + ".");
                            // With no description in the response, a generic message looked up
                            // under savepreferenceerror is shown instead.
                            NotificationHelper.getInstance().toastNotify(LifeCycleHelper.getInstance().getString("savepreferenceerror"), Toast.LENGTH_SHORT);
                        }

                        return false;
                    }

                } catch (Exception ex) {
                    // Logged, then control reaches the final return false, so the change is
                    // rejected.
                    Logger.getLogger(PreferenceHelper.class.getName()).log(Level.SEVERE, null, ex);
                }

                return false;
            }
        };
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static PreferenceHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PreferenceHelper();
        }

        return INSTANCE;
    }

    /**
     * Default shared preferences, reassigned by the single-value setters and clearPrefs.
     */
    private SharedPreferences settings;

    // region Call Settings SetPrefs

    public void setPref(String key) {

        // A server value of "none" only turns the toggle off and leaves the stored mode string as
        // it was. Any other value turns the toggle on and stores the mode. If the key is missing
        // from the raw settings, nothing is staged.
        if (key.equalsIgnoreCase("telCallFwdMode")) {
            if (RESTFulHelper.getInstance()._rawSettings.containsKey(key)) {
                String value = RESTFulHelper.getInstance()._rawSettings.get(key);
                if (value.equalsIgnoreCase("none")) {
                    editor.putBoolean("telCallFwdModeToggle", false);
                } else {
                    editor.putBoolean("telCallFwdModeToggle", true);
                    editor.putString(key, value);
                }
            }
        } else if (key.equalsIgnoreCase("telDoNotDisturb")
                || key.equalsIgnoreCase("telCallFwdOnFailureEnabled")
                || key.equalsIgnoreCase("forwardVmToEmail")
                || key.equalsIgnoreCase("telBlockLongDistance")
                || key.equalsIgnoreCase("telBlockInternational")
                || key.equalsIgnoreCase("telBlockDirectoryAssistance")
                ) {
            // These keys are stored as booleans parsed by chkBool.
            setBoolPref(key);
        } else if (key.equalsIgnoreCase("telDisableTelephoneAnswering")) {
            setInverseBoolPref(key);
        } else if (key.equalsIgnoreCase("_911List")) {
            // Comes from the _911List map instead of the raw settings, and is staged whatever get
            // returns, with no presence check.
            editor.putString("_911List", RESTFulHelper.getInstance()._911List.get("_911List"));
        } else {
            // set as string
            setStringPref(key);
        }

        // Commits everything staged on the shared editor, including edits staged by earlier
        // setStringPref, setBoolPref or setInverseBoolPref calls.
        editor.commit();
    }

    /**
     * Stages an edit but does not commit it; the caller must commit, as setPref(String) does. A
     * key missing from the raw settings leaves the local value untouched.
     */
    public void setStringPref(String key) {
        // Check that a value is set for this key
        if (RESTFulHelper.getInstance()._rawSettings.containsKey(key)) {

            String value = RESTFulHelper.getInstance()._rawSettings.get(key);

            // Save the preference
            editor.putString(key, value);
        }
    }

    /**
     * Stages a boolean parsed by chkBool when the key is present; it does not commit.
     */
    public void setBoolPref(String key) {

        // Check that a value is set for this key
        if (RESTFulHelper.getInstance()._rawSettings.containsKey(key)) {

            String value = RESTFulHelper.getInstance()._rawSettings.get(key);

            // Save the preference
            boolean b = chkBool(value);

            editor.putBoolean(key, b);
        }
    }

    /**
     * Stages the inverted boolean, matching the listener, which also sends the inverse for
     * telDisableTelephoneAnswering.
     */
    public void setInverseBoolPref(String key) {

        // Check that a value is set for this key
        if (RESTFulHelper.getInstance()._rawSettings.containsKey(key)) {

            String value = RESTFulHelper.getInstance()._rawSettings.get(key);

            // Save the preference
            boolean b = chkInverseBool(value);

            editor.putBoolean(key, b);
        }
    }

    /**
     * Accepts "true" in any case or "1" as true, and "false" in any case or "0" as false; anything
     * else, such as "yes", is logged and read as false.
     */
    public boolean chkBool(String boolString) {
        if (boolString.equalsIgnoreCase("true") || boolString.equals("1")) {
            return true;
        } else if (boolString.equalsIgnoreCase("false") || boolString.equals("0")) {
            return false;
        } else {
            Log.e(TAG, "Error unknown bool type.");
            return false;
        }
    }

    /**
     * Inverts known values, so "1" gives false and "FALSE" gives true. An unknown value is logged
     * and also gives false, not true.
     */
    public boolean chkInverseBool(String boolString) {
        if (boolString.equalsIgnoreCase("true") || boolString.equals("1")) {
            return false;
        } else if (boolString.equalsIgnoreCase("false") || boolString.equals("0")) {
            return true;
        } else {
            Log.e(TAG, "Error unknown bool type.");
            return false;
        }
    }

    // endregion

    private void setRequiredSettings() {
        requiredSettings = new ArrayList<>();
        requiredSettings.add("telRingCountFwd");
        requiredSettings.add("telCallFwdNumber");
        requiredSettings.add("telCallFwdMode");
        requiredSettings.add("telDoNotDisturb");
        requiredSettings.add("telCallFwdOnFailureEnabled");
        requiredSettings.add("telCallFwdOnFailureNumber");
        requiredSettings.add("telRingCount");
        requiredSettings.add("forwardVmToEmail");
        requiredSettings.add("forwardingEmailAddress");
        requiredSettings.add("telBlockLongDistance");
        requiredSettings.add("telBlockInternational");
        requiredSettings.add("telBlockDirectoryAssistance");
        requiredSettings.add("preferredLanguage");
        requiredSettings.add("timeZone");
        requiredSettings.add("telDisableTelephoneAnswering");

        // SIP/Authentication
        requiredSettings.add("pk");
        requiredSettings.add("sip-domain");
        requiredSettings.add("sip-pw");
        requiredSettings.add("account-id");

        requiredSettings.add("familyName");
        requiredSettings.add("givenName");
    }

    /**
     * Reads through the settings field, which the single-value setters may have replaced with a
     * fresh instance.
     */
    public String getStringPreference(String key, String defaultValue) {
        return settings.getString(key, defaultValue);
    }

    public boolean getBooleanPreference(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    public void setPref(String key, String value) {

        Context context = LifeCycleHelper.getInstance().getAppContext();
        // Each call replaces the shared editor, so edits staged on the previous editor and not yet
        // committed can no longer be committed through this class.
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        editor = settings.edit();

        editor.putString(key, value);
        editor.commit();
    }

    public void clearPref(String key) {

        Context context = LifeCycleHelper.getInstance().getAppContext();
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        editor = settings.edit();

        editor.remove(key);
        editor.commit();
    }

    public void setPref(String key, boolean value) {

        Context context = LifeCycleHelper.getInstance().getAppContext();
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        editor = settings.edit();

        editor.putBoolean(key, value);
        editor.commit();
    }

    public void clearPrefs() {
        // Read before clearing so that acceptance of the terms survives the wipe.
        boolean isTermsAccepted = getBooleanPreference("isTermsAccepted", false);

        Context context = LifeCycleHelper.getInstance().getAppContext();
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        editor = settings.edit();

        //Clear all prefs
        editor.clear();
        // Removes every key in the default preferences, including the server-mirrored settings and
        // credentials.
        editor.commit();

        //restore terms & conditions accepted flag
        if (isTermsAccepted) PreferenceHelper.getInstance().setPref("isTermsAccepted", true);
    }

    /**
     * Plain accessor for the flag; the class attaches no behaviour to it.
     */
    public boolean isPrefCentrexRemoved() {
        return _prefCentrexRemoved;
    }

    public void setPrefCentrexRemoved(boolean _prefCentrexRemoved) {
        this._prefCentrexRemoved = _prefCentrexRemoved;
    }
}
