/*
 * Builds the application settings screen from the "app_settings" XML resource, whose ID onCreate
 * resolves by name through getID. Each onResume attaches the click handlers again: one opens
 * TestConnectionActivity, and four open the system notification-channel settings page for one
 * channel each on Android O and later. It then asks the parent class to refresh all preferences
 * and screens, and formats two explanation texts as HTML.
 */
package net.cysadex.android.softphone;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.provider.Settings;
import android.util.Log;

import net.cysadex.android.helpers.PreferenceHelper;

public class PreferencesApplication extends PreferenceActivityCysadex {
	/**
	 * Set to this activity in the constructor so the anonymous click listeners can start
	 * activities from it.
	 */
	Context context;

	public PreferencesApplication() {
		context = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The preferences must be loaded here, before onResume looks them up by key with
		// findPreference.
		addPreferencesFromResource(getID("xml", "app_settings"));
		setPrefListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setAutoSummaryPrefs();
		setAutoScreenSummaryPrefs();
		// Listeners are set on every resume, and each one replaces the listener set on the
		// previous resume.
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

		//Notifications
		Preference notifKeySmsPref = (Preference) findPreference("NOTIFS_MESSAGES");
		notifKeySmsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				//open the correct channel settings
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_CHANNEL_ID,"ID_CHANNEL_MESSAGES");
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
					startActivity(intent);
				}
				// Returning true marks the click as handled at any SDK level, even below O, where
				// nothing opens.
				return true;
			}
		});

		Preference notifKeyCallPref = (Preference) findPreference("NOTIFS_CALLS");
		notifKeyCallPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				//open the correct channel settings
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// The incoming-call channel ID ends with the stored INCOMINGCALL_INDEX string,
					// default "0", so a stored "2" gives ID_CHANNEL_INCOMING_CALLS_NEW_2; a
					// non-numeric stored value makes parseInt throw NumberFormatException.
					int savedIndex = Integer.parseInt(PreferenceHelper.getInstance().getStringPreference("INCOMINGCALL_INDEX", "0"));
					Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_CHANNEL_ID, "ID_CHANNEL_INCOMING_CALLS_NEW_"+savedIndex);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
					startActivity(intent);
				}
				return true;
			}
		});

		Preference notifKeyMissedCallPref = (Preference) findPreference("NOTIFS_MISSED_CALLS");
		notifKeyMissedCallPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				//open the correct channel settings
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_CHANNEL_ID,"ID_CHANNEL_MISSED_CALLS");
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
					startActivity(intent);
				}
				return true;
			}
		});

		Preference notifKeyVoiceMailPref = (Preference) findPreference("NOTIFS_VOICEMAILS");
		notifKeyVoiceMailPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				//open the correct channel settings
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_CHANNEL_ID,"ID_CHANNEL_VOICEMAIL");
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
					startActivity(intent);
				}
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
		// getIdentifier returns 0 when no string resource has this name, and the check below turns
		// that into an error log and the literal "Not found".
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
		// Returns 0 when no resource of that type and name exists in this package; getID("xml",
		// "app_settings") resolves the layout that onCreate loads.
		return getResources().getIdentifier(value, idType, getPackageName());
	}

	private void setHTMLFormats() {
		// Each explanation preference is passed the ID of its string resource rather than the
		// text.
		setHTMLPref("APTestConnectionText", getID("string", "testconnectionexplanation"));
		setHTMLPref("APAnonymousCallText", getID("string", "anonymouscallexplanation"));
	}

	public void setAutoScreenSummaryPrefs() {
		// Registers four preference keys with the parent's automatic screen-summary handling;
		// onResume calls this before updateAllScreenPrefs.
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
