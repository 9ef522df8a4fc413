package net.cysadex.android.softphone;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.util.PreferenceText;

/**
 * 
 * Contains static values and values which are shared between all parts of the settings menu
 *
 */

public class PreferenceActivityCysadex extends PreferenceActivity implements
	SharedPreferences.OnSharedPreferenceChangeListener {
	
	public static final String TAG = "PrefActivityCysadex";
	/**
	 * Entries are null when findPreference did not find the key. Both update loops skip nulls.
	 */
	public ArrayList<Preference> autoSummaryPrefs = new ArrayList<Preference>();
	public ArrayList<Preference> screenPrefs = new ArrayList<Preference>();
	
	private Resources res;
	
	public PrefScreenSummaryInterpret prefInterpret;

	/**
	 * Given a string, get the value of the string of application resource file
	 * 
	 * @param prefKey key of the resource
	 * @return value
	 */
	private String getStringResourceByName(String prefKey) {
		// Returns null when the name does not resolve, because getString(0) throws
		// Resources.NotFoundException.
		try {
			String packageName = getPackageName();
			int resId = getResources().getIdentifier(prefKey, "string", packageName);
			return getString(resId);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Standard activity method on creation
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		// prefInterpret must exist before any screenPrefExecute call, and onResume in subclasses
		// makes such calls.
		prefInterpret = new PrefScreenSummaryInterpret();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume called");
		super.onResume();
		// Registered in onResume and unregistered in onPause, so changes are only handled while
		// the screen is in the foreground.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);


	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onStop() {
		Log.v(TAG, "onStop");
		super.onStop();
	}

	/**
	 * Set a custom HTML text field
	 * 
	 * @param key
	 *            the key of the field (not resource)
	 * @param textId
	 *            the id of the HTML text field
	 */
	protected void setHTMLPref(String key, int textId) {
		PreferenceText htmlText = (PreferenceText) findPreference(key);
		if (htmlText != null)
			htmlText.setResId(textId);
	}

	/**
	 * Add a field to be automatically updated
	 * 
	 * @param key
	 *            the key of the field
	 */
	public void enableAutoScreenSummaryValue(CharSequence key) {
		// findPreference returns null for an absent key. The null is still added and is skipped in
		// updateAllScreenPrefs.
		Preference pref = findPreference(key);
		screenPrefs.add(pref);
	}

	/**
	 * Updates all the preferences to be automatically updated
	 */
	protected void updateAllScreenPrefs() {

		for (Preference pref : screenPrefs) {
			if (pref != null) {
				screenPrefExecute(pref.getKey());
			}
		}
	}

	/**
	 * Add a field to be automatically updated
	 * 
	 * @param key
	 *            the key of the field
	 */
	public void enableAutoSummaryValue(CharSequence key) {
		Preference pref = findPreference(key);
		autoSummaryPrefs.add(pref);
	}

	/**
	 * Updates all the preferences to be automatically updated
	 */
	protected void updateAllPrefs() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		for (Preference pref : autoSummaryPrefs) {
			// Only keys stored as strings belong in this list, because SharedPreferences.getString
			// throws ClassCastException for other stored types.
			if (pref != null)
				pref.setSummary(sp.getString(pref.getKey(), ""));
		}
	}

	/**
	 * Set a custom change listener on this field
	 * @param key The key of the field
	 */
	public void setPrefListner(CharSequence key) {
		// The key must exist on the screen, otherwise this throws NullPointerException. Subclasses
		// call it before removing any preference.
		Preference p = (Preference) findPreference(key);
		p.setOnPreferenceChangeListener(PreferenceHelper.getInstance().prefListener);
	}

	/**
	 * Event that is triggered on shared shared preference change
	 * 
	 * @param key
	 *            The key of the field being changed
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.v(TAG, "onSharedPreferenceChanged " + key);

		if (key.equalsIgnoreCase("telCallFwdModeToggle") || key.equalsIgnoreCase("telCallFwdMode")) {
		} 
		
		else if (key.equalsIgnoreCase("telCallFwdNumber")) {
			
			//no forwarding number: turn call forwarding off
			String destination = sharedPreferences.getString(key, null);
			// A missing or empty forwarding number unchecks the forwarding toggle. A changed
			// checkbox value is persisted, which fires this listener again for
			// telCallFwdModeToggle.
			if (destination==null || destination.isEmpty())
			{
				CheckBoxPreference p = (CheckBoxPreference) findPreference("telCallFwdModeToggle");
				p.setChecked(false);
				
			}
			
		} 
		else if (key.equalsIgnoreCase("telDoNotDisturb")) {
		} 

		else if (key.equalsIgnoreCase("APTestConnectionAutomatic")) {
			// The stats call runs one second later on the Timer's own thread, off the UI thread.
			// The preference is read at run time, not at the moment of the change.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(),
								"testconn "+(PreferenceHelper.getInstance().getBooleanPreference("APTestConnectionAutomatic", true)?"on":"off")
								);
					} finally {
						timer.cancel();
					}
				}
			}, 1000);			
			
		} else if (key.equalsIgnoreCase("telBlockDirectoryAssistance")) {
		} else {

		}

		// Every change refreshes all field and screen summaries, whatever the key.
		updateAllPrefs();
		updateAllScreenPrefs();

		onContentChanged();
	}
	
	public class PrefScreenSummaryInterpret {
		
		/**
		 * Sets the summary of a screen to on or off, depending on the value of a boolean preference.
		 * 
		 * @param pref the boolean preference to read
		 * @param screenName the name of the screen that is being updated
		 * @param defaultValue the value used when the preference is not set
		 */
		public void constructOnOff(String pref, String screenName, boolean defaultValue)
		{
			
			Preference currPref = (Preference) findPreference(screenName);

			String hud = getString(getID("string", "off"));
			boolean value = PreferenceHelper.getInstance().getBooleanPreference(pref, defaultValue);

			if (value) {
				hud = getString(getID("string", "on"));			
			} 
			
			currPref.setSummary(hud);
		}
		
		/**
		 * For screens that require a single preference to be set as a summary. For example, the 911 location screen displays
		 * the name of the current _911 location set. 
		 * 
		 * @param screenName the name of the screen being updated
		 * @param fieldName the name of the field value to retrieve and set as the summary
		 */
		public void constructSingleString(String screenName, String fieldName)
		{
			Preference currPref = (Preference) findPreference(screenName);

			currPref.setSummary(PreferenceHelper.getInstance().getStringPreference(fieldName, "nil"));			
		}
		
		//hud is of the form: on, 5 rings, forward mode, number
		public void constructCallForward(String screenName)
		{
			Preference currPref = (Preference) findPreference(screenName);

			boolean pref1Value = PreferenceHelper.getInstance().getBooleanPreference("telCallFwdModeToggle", false); //false by default
			String pref2Value = PreferenceHelper.getInstance().getStringPreference("telCallFwdNumber", "nil");
			String pref3Value = PreferenceHelper.getInstance().getStringPreference("telCallFwdMode", "nil");		
			String pref4Value = PreferenceHelper.getInstance().getStringPreference("telRingCountFwd", "5");
			// The stored mode value is used as a string resource name to get its display text.
			String fwdModeValue = getStringResourceByName(pref3Value);

			String hud = "";
			
			if (pref1Value) {
				hud += getString(getID("string", "on"));
				
				// A non-numeric ring count throws NumberFormatException. screenPrefExecute catches
				// it and the summary keeps its previous text.
				int ringCount = Integer.valueOf(pref4Value);
				
				// The plural form is chosen by ringCount, and ringCount also fills the
				// placeholder. For example, 5 gives text like "5 rings", so the summary reads "on,
				// 5 rings, mode, number".
				String totalRings = res.getQuantityString(getID("plurals", "numberOfRings"), ringCount, ringCount);
				
				hud += ", " + totalRings;
				hud += ", " + fwdModeValue;
				hud += ", " + PhoneNumberUtils.formatNumber(pref2Value);
				
			} else {
				hud = getString(getID("string", "off"));
			}
			
			currPref.setSummary(hud);
		}
		
		public void constructRingTone(String screenName)
		{
			String ringtoneUri = "";
			Preference currPref = (Preference) findPreference(screenName);
			
			if (screenName.equalsIgnoreCase("APChattone")) {
				ringtoneUri = PreferenceHelper.getInstance().getStringPreference("APChattone", null);
			} else {
				ringtoneUri = PreferenceHelper.getInstance().getStringPreference("APRingtone", null);
			}
		}
		
		public void constructNotification(String screenName)
		{
			
		}
		
		public void constructServiceContinuity(String screenName)
		{
			Preference currPref = (Preference) findPreference(screenName);

			boolean pref1Value = PreferenceHelper.getInstance().getBooleanPreference("telCallFwdOnFailureEnabled", true);
			String pref2Value = PreferenceHelper.getInstance().getStringPreference("telCallFwdOnFailureNumber", "nil");
					
			String hud = "";
			
			if (pref1Value) {
				hud = getString(getID("string", "on"));
				hud += ", " + PhoneNumberUtils.formatNumber(pref2Value);
				
			} else {
				hud = getString(getID("string", "off"));
			}
			
			currPref.setSummary(hud);
		}
		
		public void constructAnsweringService(String screenName)
		{
			Preference currPref = (Preference) findPreference(screenName);

			boolean pref1Value = PreferenceHelper.getInstance().getBooleanPreference("telDisableTelephoneAnswering", false); //false by default
			boolean pref2Value = true;
			// For Centrex the forwardVmToEmail checkbox is removed from the screen, so its default
			// is true and the address is shown unless false is stored.
			if (RESTFulHelper.getInstance().isCentrexLogin())
				pref2Value = PreferenceHelper.getInstance().getBooleanPreference("forwardVmToEmail", true);
			else
				pref2Value = PreferenceHelper.getInstance().getBooleanPreference("forwardVmToEmail", false);
					
			String pref3Value = PreferenceHelper.getInstance().getStringPreference("forwardingEmailAddress", "default");
			String hud = "";
			
			if (pref1Value) {
				hud = getString(getID("string", "on"));
				if (pref2Value) {
					hud += ", " + pref3Value;
				}
				
			} else {
				hud = getString(getID("string", "off"));
			}
			
			currPref.setSummary(hud);
		}
		
		public void constructRingCount(String screenName)
		{
			Preference currPref = (Preference) findPreference(screenName);

			String pref1Value = PreferenceHelper.getInstance().getStringPreference("telRingCount", "5");
			
			int ringCount = Integer.valueOf(pref1Value);
			String hud = res.getQuantityString(getID("plurals", "numberOfRings"), ringCount, ringCount);
			
			
			currPref.setSummary(hud);
		}
		
		public void constructLongDistanceCalls(String screenName)
		{
			Preference currPref = (Preference) findPreference(screenName);

			boolean pref1Value = PreferenceHelper.getInstance().getBooleanPreference("telBlockLongDistance", false); //false by default
			boolean pref2Value = PreferenceHelper.getInstance().getBooleanPreference("telBlockInternational", false);
			
			String hud = "";
			
			// When long distance is blocked, the summary says only "blocked" and the international
			// setting is not shown.
			if (pref1Value)
			{
				hud = getString(getID("string", "blocked"));
			}
			
			else if (pref2Value) {
				hud = getString(getID("string", "notblocked")) + ", " + 
						getString(getID("string", "international"))
						+ " " + getString(getID("string", "blocked"));
				
			} else 
			{
				hud = getString(getID("string", "notblocked")) + ", " + 
						getString(getID("string", "international"))
						+ " " + getString(getID("string", "notblocked"));
			}
			
			currPref.setSummary(hud);
		}
		
		public void constructDirrAssistance(String screenName)
		{
			Preference currPref = (Preference) findPreference(screenName);
			String hud = "";
			
			if (PreferenceHelper.getInstance().getBooleanPreference("telBlockDirectoryAssistance", false)) {
				hud = getString(getID("string", "blocked"));
			} else {
				hud = getString(getID("string", "notblocked"));
			}
			
			currPref.setSummary(hud);
		}
	}
	
	/**
	 * Keys are compared ignoring case. Any exception, such as a null preference or a bad number,
	 * is printed and leaves that summary unchanged.
	 */
	public void screenPrefExecute(String key) {		
		try {
			if (key.equalsIgnoreCase("callForwardScreen")) {
				prefInterpret.constructCallForward(key);
			} else if (key.equalsIgnoreCase("APRingtone") || key.equalsIgnoreCase("APChattone")) {
				prefInterpret.constructRingTone(key);
			} else if (key.equalsIgnoreCase("doNotDisturbScreen")) {
				prefInterpret.constructOnOff("telDoNotDisturb", key, true);
			} else if (key.equalsIgnoreCase("directoryAssistanceScreen")
					&& !PreferenceHelper.getInstance().isPrefCentrexRemoved()) {
				prefInterpret.constructDirrAssistance(key);
			} else if (key.equalsIgnoreCase("serviceContinuityScreen")) {
				prefInterpret.constructServiceContinuity(key);
			} else if (key.equalsIgnoreCase("answeringServiceScreen")) {
				prefInterpret.constructAnsweringService(key);
			} else if (key.equalsIgnoreCase("ringcount_screen")) {
				prefInterpret.constructRingCount(key);
			} else if (key.equalsIgnoreCase("longDistanceCallsScreen")
					&& !PreferenceHelper.getInstance().isPrefCentrexRemoved()) {
				prefInterpret.constructLongDistanceCalls(key);
			} else if (key.equalsIgnoreCase("911LocationsScreen")
					&& !PreferenceHelper.getInstance().isPrefCentrexRemoved()) {
				prefInterpret.constructSingleString(key, "_911List");
			} else if (key.equalsIgnoreCase("testConnectionScreen")) {
				prefInterpret.constructOnOff("APTestConnectionAutomatic", key, true);
			} else if (key.equalsIgnoreCase("anonymousCallScreen")) {
				prefInterpret.constructOnOff("APAnonymousCall", key, false);
			}			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * Given a string, return the resource value
	 * 
	 * @param resource key of resource
	 * @return value
	 */
	public String getString(String resource) {
		// Returns the literal "Not found" when no string resource has this name.
		int rIdent = getResources().getIdentifier(resource, "string", getPackageName());
		if (rIdent == 0) {
			Log.e(TAG, "Cannot find resource String: " + resource);
			return "Not found";
		}
		
		return getResources().getString(rIdent);
	}

	/**
	 * Returns the resource id of a resource
	 * @param type type of resource (i.e. string, layout)
	 * @param resource name of resource
	 * @return resource id
	 */
	public int getID(String type, String resource) {
		// Returns 0 when no resource of that type and name exists.
		return getResources().getIdentifier(resource, type, getPackageName());
	}
}
