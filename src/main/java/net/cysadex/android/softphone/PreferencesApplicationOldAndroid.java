/*
 * Builds a settings screen from the "app_settings_old" XML resource, whose ID onCreate resolves by
 * name. Each onResume attaches a single click handler that opens TestConnectionActivity, registers
 * four keys for automatic screen summaries, asks the parent to refresh all preferences and
 * screens, and formats two explanation texts as HTML.
 */
package net.cysadex.android.softphone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.util.Log;

public class PreferencesApplicationOldAndroid extends PreferenceActivityCysadex {
	Context context;

	public PreferencesApplicationOldAndroid() {
		context = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getID yields 0 if no xml resource has this name, and that 0 is passed to
		// addPreferencesFromResource unchanged.
		addPreferencesFromResource(getID("xml", "app_settings_old"));
		setPrefListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setAutoSummaryPrefs();
		setAutoScreenSummaryPrefs();
		// The preference is looked up on each resume, after onCreate has loaded the resource, and
		// the new listener replaces any earlier one.
		Preference testConnection = (Preference) findPreference("APTestConnectionManualText");
		testConnection
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(context,
								TestConnectionActivity.class);
						context.startActivity(intent);
						return true;
					}
				});

	 	super.updateAllPrefs();
		super.updateAllScreenPrefs();
		setHTMLFormats();
	}

	// Reads a string value contained in the resources strings.xml file, given its name.
	@Override
	public String getString(String value) {
		// An unknown name gives ID 0, which is logged and answered with the literal "Not found"
		// instead of an exception.
		int ID = getResources().getIdentifier(value, "string", getPackageName());
		if (ID == 0)
		{
			Log.e("PrefActivityCysadex", "Cannot find resource String: " + value);
			return "Not found";
		}
		return(getResources().getString(ID));
	}
	// Returns the integer identifier of a resource, given its type and name.
	@Override
	public int getID(String idType, String value) {
		return getResources().getIdentifier(value, idType, getPackageName());
	}

	private void setHTMLFormats() {
		setHTMLPref("APTestConnectionText", getID("string", "testconnectionexplanation"));
		setHTMLPref("APAnonymousCallText", getID("string", "anonymouscallexplanation"));
	}

	public void setAutoScreenSummaryPrefs() {
		super.enableAutoScreenSummaryValue("testConnectionScreen");
		super.enableAutoScreenSummaryValue("anonymousCallScreen");
		super.enableAutoScreenSummaryValue("APRingtone");
		super.enableAutoScreenSummaryValue("APChattone");
	}

	public void setAutoSummaryPrefs() {
	}

	private void setPrefListeners() {
	}
}
