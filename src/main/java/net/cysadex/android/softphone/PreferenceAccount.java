/*
 * Builds the account settings screen from the "account_settings" XML resource, attaches the shared
 * change listener to each editable field and, for non-Centrex logins, fills the 911 location list
 * from the REST helper. On each resume it adds the auto-summary and screen-summary preferences to
 * the base-class lists, has the base class recompute their summaries, sets the HTML explanation
 * texts and writes the account name and number into the "yourAccount" summary. For Centrex logins
 * it removes the toll, 911 and do-not-disturb entries and swaps in the Centrex forwarding modes,
 * recording the removal in PreferenceHelper so the base class skips summaries for the removed
 * screens.
 */
package net.cysadex.android.softphone;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;

import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.RESTFulHelper;

public class PreferenceAccount extends PreferenceActivityCysadex {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getID looks the XML up by name and returns 0 when no such resource exists.
		addPreferencesFromResource(getID("xml", "account_settings"));
		// Must follow addPreferencesFromResource, because setPrefListner dereferences
		// findPreference's result and throws NullPointerException for any key not present in the
		// loaded XML.
		setPrefListeners();
		// Centrex logins lose the 911 category in onResume, so its list is left unfilled.
		if (!RESTFulHelper.getInstance().isCentrexLogin())
			set911Locations();
	}
	
	private void setHTMLFormats() {
		setHTMLPref("callForwardText", getID("string", "callforwardexplanation"));
		setHTMLPref("doNotDisturbText", getID("string", "donotdisturbexplanation"));
		setHTMLPref("serviceContinuityText", getID("string", "servicecontinuityexplanation"));
		setHTMLPref("telDisableTelephoneAnsweringText", getID("string", "answeringserviceexplanation"));
		setHTMLPref("telBlockLongDistanceText", getID("string", "longdistanceexplanation"));
		setHTMLPref("_911Explanation", getID("string", "_911explanation"));
	}
	
	/**
	 * getIdentifier returns 0 for an unknown name; that case is logged and the literal "Not found"
	 * is returned instead of throwing.
	 */
	public String getString(String resource) {
		int rIdent = getResources().getIdentifier(resource, "string", getPackageName());
		if (rIdent == 0) {
			Log.e(TAG, "Cannot find resource String: " + resource);
			return "Not found";
		}
		
		return getResources().getString(rIdent);
	}
	
	public int getID(String type, String resource) {
		return getResources().getIdentifier(resource, type, getPackageName());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The two lists must be filled before updateAllPrefs and updateAllScreenPrefs, which only
		// iterate what has been added.
		setAutoSummaryPrefs();
		setAutoScreenSummaryPrefs();
		super.updateAllPrefs();
		super.updateAllScreenPrefs();
		setHTMLFormats();
		// A key missing from the raw settings yields null, which string concatenation below prints
		// as "null".
		String givenName = RESTFulHelper.getInstance()._rawSettings.get("givenName");
		String familyName = RESTFulHelper.getInstance()._rawSettings.get("familyName");
		String accountNumber = PhoneNumberUtils.formatNumber((String)RESTFulHelper.getInstance().getPreference(RESTFulHelper.SETTINGS_VIEW.DEVPROV, "account-id"));
		
		// Both lines are indented with five tabs. For a Centrex login with extension "12", the
		// second line reads "12 @ " followed by the formatted account number; otherwise it holds
		// the number alone.
		String yourAccountText = "\t\t\t\t\t" + givenName + " " + familyName + "\n\t\t\t\t\t" + (RESTFulHelper.getInstance().isCentrexLogin()?RESTFulHelper.getInstance().getCentrexExtension()+" @ "+accountNumber:accountNumber);
		findPreference("yourAccount").setSummary(yourAccountText);
		
		//centrex
        if (RESTFulHelper.getInstance().isCentrexLogin())
        {
        	Preference tollManagementCat = (Preference) findPreference("prefTollManagementCat");
        	Preference doNotDisturbScreen = (Preference) findPreference("doNotDisturbScreen");
        	Preference prefInternationnal = (Preference) findPreference("prefInternationnal");
        	Preference _911Cat = (Preference) findPreference("911Cat");
        	PreferenceScreen answeringServiceScreen = (PreferenceScreen) findPreference("answeringServiceScreen");
        	Preference forwardVmToEmail = (Preference) findPreference("forwardVmToEmail");
        	Preference forwardingEmailAddress = (Preference) findPreference("forwardingEmailAddress");
        	ListPreference telCallFwdMode = (ListPreference) findPreference("telCallFwdMode");
        	PreferenceScreen prefScreen = getPreferenceScreen();
        	PreferenceCategory callHandling = (PreferenceCategory)findPreference("callHandlingCat");
        	
        	//centrex but the menu was not removed yet
        	if (tollManagementCat!=null)
        	{
        		// screenPrefExecute reads this flag to skip the directory assistance, long
        		// distance and 911 summaries, whose screens may no longer exist.
        		PreferenceHelper.getInstance().setPrefCentrexRemoved(true);
        		prefScreen.removePreference(tollManagementCat);
        		prefScreen.removePreference(_911Cat);
        		
        		callHandling.removePreference(doNotDisturbScreen);
        		// The dependency is cleared first so the email field no longer depends on the
        		// checkbox removed next.
        		forwardingEmailAddress.setDependency(null);
    			answeringServiceScreen.removePreference(forwardVmToEmail);
    			// Centrex logins offer their own forwarding modes, so both the labels and the
    			// stored values are replaced.
    			telCallFwdMode.setEntries(getID("array","list_forward_mode_centrex"));
    			telCallFwdMode.setEntryValues(getID("array","list_forward_mode_values_centrex"));
    			
        	}
        }
        else
        {
        	// Clearing the flag lets every screen summary be computed for non-Centrex logins.
        	PreferenceHelper.getInstance().setPrefCentrexRemoved(false);
        }

	}
	
	/**
	 * Set the preference listeners on these fields
	 */
	private void setPrefListeners() {
		super.setPrefListner("telCallFwdModeToggle");
		super.setPrefListner("telCallFwdNumber");
		super.setPrefListner("telRingCountFwd");
		super.setPrefListner("telCallFwdMode");
		super.setPrefListner("telDoNotDisturb");
		super.setPrefListner("telCallFwdOnFailureEnabled");
		super.setPrefListner("telCallFwdOnFailureNumber");
		super.setPrefListner("telDisableTelephoneAnswering");
		super.setPrefListner("forwardingEmailAddress");
		super.setPrefListner("forwardVmToEmail");
		super.setPrefListner("telRingCount");
		super.setPrefListner("telBlockLongDistance");
		super.setPrefListner("telBlockInternational");
		super.setPrefListner("telBlockDirectoryAssistance");
		super.setPrefListner("preferredLanguage");
		super.setPrefListner("timeZone");
		super.setPrefListner("_911List");
	}
	
	/**
	 * Add field to be automatically updated
	 */
	public void setAutoSummaryPrefs() {
		super.enableAutoSummaryValue("telCallFwdNumber");
		super.enableAutoSummaryValue("telRingCountFwd");
		super.enableAutoSummaryValue("telCallFwdMode");
		super.enableAutoSummaryValue("telCallFwdOnFailureNumber");
		super.enableAutoSummaryValue("telRingCount");
		super.enableAutoSummaryValue("forwardingEmailAddress");
		super.enableAutoSummaryValue("preferredLanguage");
		super.enableAutoSummaryValue("timeZone");
		super.enableAutoSummaryValue("_911List");
	}

	/**
	 * Add field to be automatically updated
	 */
	public void setAutoScreenSummaryPrefs() {
		super.enableAutoScreenSummaryValue("callForwardScreen");
		super.enableAutoScreenSummaryValue("ringcount_screen");
		super.enableAutoScreenSummaryValue("serviceContinuityScreen");
		super.enableAutoScreenSummaryValue("answeringServiceScreen");
		super.enableAutoScreenSummaryValue("doNotDisturbScreen");
		super.enableAutoScreenSummaryValue("directoryAssistanceScreen");
		super.enableAutoScreenSummaryValue("longDistanceCallsScreen");
		super.enableAutoScreenSummaryValue("911LocationsScreen");
	}
	
	@SuppressWarnings("unchecked")
	private void set911Locations() {
	    // Each key of the 911 map other than "current" is a location, used as both label and
	    // value; "current" holds the selected one.
	    ListPreference p = (ListPreference)findPreference("_911List");
	    HashMap<String,String> _911List = RESTFulHelper.getInstance()._911List;
	    try {
	    	String current = null;
	    	if (_911List.containsKey("current")) {
	    		current = _911List.get("current");
	        	// "current" is removed from a local copy, so the shared map keeps its current entry
	        	// for later calls.
	        	_911List = new HashMap<String,String>(_911List);
	        	_911List.remove("current");
	    	}
	        // HashMap key order is unspecified, so the list order is not stable between runs.
	        Collection all = _911List.keySet();
	        String[] myStringArray = new String[all.size()];
	        int i = 0;
	        for (Object addr : all)
	        	myStringArray[i++] = (String)addr;
	        // An empty map leaves i at 0 and falls through to a single "not_set_yet" entry with
	        // nothing selected.
	        if (i > 0) {
	            p.setEntries(myStringArray);
	            p.setEntryValues(myStringArray);
	            // current stays null when the map has no "current" key.
	            p.setValue(current);
	        } else {
	        	myStringArray = new String[1]; 
	        	myStringArray[0] = getString("not_set_yet");
	            p.setEntries(myStringArray);
	            p.setEntryValues(myStringArray);
	        }
	    } catch (Exception e) {
	    	// Any failure, such as a null map or a non-String key, is only printed, leaving the
	    	// list as the XML defined it.
	    	e.printStackTrace();
	    }
	}
}
