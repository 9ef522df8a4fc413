/*
 * Keeps one shared client for the ASPlus account service. It holds the login identity set by init,
 * builds request URLs for either a PSTN number or a Centrex company plus extension, and sends
 * every HTTPS request with the same Basic Authorization value built from that identity and a fixed
 * code pair. Responses are read in two ways: a regex turns XML attributes into the RAW, DEVPROV
 * and _911 string maps, and JSON parsing fills the company directory and the OPN lists. Each of
 * these is saved with Java serialization in the app files directory, which lets logASPlusWithCache
 * restore a session without a request. init must run before any query, tryLoginToASPlus or
 * logASPlusWithCache then sets the logged-in flag, and OPN numbers pass through createOPN,
 * challengeOPN and verifyOPN, which calls commitOPN.
 */
package net.cysadex.android.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.CursorLoader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.ParserConfigurationException;

import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.PhoneEntry;
import net.cysadex.android.softphone.user.OPNUser;
import net.cysadex.android.util.PrefKeyValue;
import net.cysadex.android.util.RBBUtils;
import net.cysadex.sip.Base64;
import net.cysadex.triplet.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Used as a single instance from getInstance, so its fields are session state that every caller
 * shares; only one login can be held at a time.
 */
public class RESTFulHelper {
    
    /**
     * Created lazily by getInstance and assigned only once, so its state lasts as long as the
     * class stays loaded.
     */
    private static RESTFulHelper INSTANCE = null;
    
    public static long timeStamp;
    
    /**
     * Assigned only through setLogedIn; isReady combines it with _isInit.
     */
    private boolean _isLogedIn = false;
    /**
     * Public flag; setIsForceLoggedOut writes the same value to the isForceLoggedOut preference as
     * well.
     */
    public boolean _isForceLoggedOut = false;

    /**
     * Fixed codes that are joined with the user's number and web password in the Authorization
     * header; setDevEnv chooses the dev pair or the prod pair.
     */
    private static final String _doubleAuthUserCodeDev = "DEV_USER_CODE";
    private static final String _doubleAuthPassCodeDev = "DEV_PASS_CODE";
    
    private static final String _baseASPlusUrlDev = "https://dev-api.example";
    private static final String _doubleAuthUserCodeProd = "PROD_USER_CODE";
    private static final String _doubleAuthPassCodeProd = "PROD_PASS_CODE";
    
    private static final String _baseASPlusUrlProd = "https://api.example";
        
    /**
     * Inserted as /srv/ws/v<version> in each endpoint base below, so with this value the accounts
     * base ends in /srv/ws/v5/accounts.
     */
    private static final String _baseASPlusAPIVersion = "5";
    /**
     * The defaults select the production codes and base; setDevEnv switches all three together.
     */
    private String _doubleAuthUserCode = _doubleAuthUserCodeProd;
    private String _doubleAuthPassCode = _doubleAuthPassCodeProd;
    private String _baseASPlusUrl = _baseASPlusUrlProd;
    /**
     * These bases are built once from the field values when the object is constructed; setDevEnv
     * rebuilds the accounts, PSTN and device ones after it changes _baseASPlusUrl.
     */
    private String _baseASPlusUrlJobs = _baseASPlusUrl + "/srv/ws/v" + _baseASPlusAPIVersion + "/jobs";
    private String _baseASPlusUrlAccounts = _baseASPlusUrl + "/srv/ws/v" + _baseASPlusAPIVersion + "/accounts";
    private String _baseASPlusUrlPSTN = _baseASPlusUrl + "/srv/ws/v" + _baseASPlusAPIVersion + "/pstn";
	private String _baseASPlusUrlCentrexDevice = _baseASPlusUrl + "/srv/ws/v" + _baseASPlusAPIVersion+ "/sip/devices";
   
    
    /**
     * Cache file names in the app files directory for the company directory list and its two maps;
     * clearCachedElements deletes all three.
     */
    private final String TRIPLET_CONTACTS_SER = "tripletContacts.ser";
	private final String TRIPLET_CONTACTS_MAP_SER = "tripletContactsMap.ser";
    private final String TRIPLET_CONTACTS_EXT_MAP_SER = "tripletContactsExtMap.ser";
    
    /**
     * OPN cache files; unlike the contact and settings files, clearCachedElements leaves these in
     * place, and logout overwrites them with empty lists.
     */
    private final String OPNS_SER = "opns.ser";
    private final String OPNS_UNVALIDATED_SER = "opnsUnvalidated.ser";
    
    /**
     * Settings cache files written by serializeASPlusData; logASPlusWithCache checks for the raw
     * settings file to decide whether a cached login is possible.
     */
    private final String RAW_SETTINGS_SER = "rawSettings.ser";
    private final String DEVPROV_SETTINGS_SER = "devProvSettings.ser";
    private final String LOCS911_SER = "911Locations.ser";   
    /**
     * Set from the DEVPROV key account-no after login; it is the path segment of every accounts
     * URL, so it must be set before the directory, 911 and OPN calls build their URLs.
     */
    private String _accountPK;
    /**
     * Sent as the user part of the Authorization header: the PSTN number for residential logins,
     * or ext@company for Centrex logins.
     */
    private String _phoneNumber;
    private String _webPassword;
    
    /**
     * Location URL of the current OPN job, stored by createOPN; challengeOPN and verifyOPN append
     * /challenge and /verification to it.
     */
    private String mCurrentJobNumber = null;
    /**
     * mOPNList holds the confirmed OPN numbers returned by the server; mUnvalidatedOPNList holds
     * numbers added locally and deduplicated by addUnvalidatedOPNS. The two lists are public and
     * saved to separate files.
     */
    public ArrayList<OPNUser> mOPNList = new ArrayList<OPNUser>();
    public ArrayList<OPNUser> mUnvalidatedOPNList = new ArrayList<OPNUser>();
    
    
    /**
     * A non-null company number is what makes isCentrexLogin true; the residential init and logout
     * both set these two fields to null.
     */
    private String _centrexCompanyNumber;
    private String _centrexExtension;
    
    
    /**
     * Set by either init; the query methods that check it throw when it is still false.
     */
    public boolean _isInit = false;
    
    
    /**
     * Filled by parseInputStream for each view: RAW and _911 merge new keys into the map they
     * already hold, while DEVPROV is replaced wholesale. All three are null again after logout.
     */
    public HashMap<String, String> _rawSettings;
    public HashMap<String, String> _devprovSettings;
    public HashMap<String, String> _911List;
    
    /**
     * Company directory: mCentrexDirectoryMap is keyed by x<ext>, mCentrexExtensionMap by the bare
     * extension, and mCentrexDirectory keeps the parse order with a voicemail entry at the end.
     */
    ConcurrentHashMap<String, ContactEntry> mCentrexDirectoryMap;
	ConcurrentHashMap<String, ContactEntry> mCentrexExtensionMap;
    ArrayList<ContactEntry> mCentrexDirectory;
    /**
     * Re-entry guard for loadCentrexCompanyDirectory; each exit path of that method resets it to
     * false.
     */
    boolean _getInProgresscentrexDirectory=false;
    
    private String TAG = "RESTFulClient";
    
    /**
     * Searched by getASPlusLabel with ',' + label, so each word needs a comma before it; the work
     * list starts with one, and the home list gets its leading comma when it is searched.
     */
    final static private String  _ASPlusMappingWork = ",work,travail,business,assistant";
    final static private String  _ASPlusMappingHome = "home,maison,domicile,";
    
    /**
     * Keys that saveUserSettingsToAccount is allowed to send; any other key is rejected there
     * before a request is built.
     */
    ArrayList<String> _prefToRest = new ArrayList<String>();

    /**
     * Cached result of getDisplayName; parseInputStream resets it to null so the next call
     * recomputes it from the fresh settings.
     */
    private String _displayName=null;
    
    /**
     * Fills _prefToRest with sixteen keys: the fifteen that saveUserSettingsToPhone pushes, plus
     * _911List.
     */
    private RESTFulHelper() {
    	_prefToRest.add("telCallFwdNumber");
        _prefToRest.add("telRingCountFwd");
        _prefToRest.add("telCallFwdMode");
        _prefToRest.add("telDoNotDisturb");
        _prefToRest.add("telCallFwdOnFailureEnabled");
        _prefToRest.add("telCallFwdOnFailureNumber");
        _prefToRest.add("telDisableTelephoneAnswering");
        _prefToRest.add("forwardingEmailAddress");
        _prefToRest.add("forwardVmToEmail");
        _prefToRest.add("telRingCount");
        _prefToRest.add("telBlockLongDistance");
        _prefToRest.add("telBlockInternational");
        _prefToRest.add("telBlockDirectoryAssistance");
        _prefToRest.add("preferredLanguage");
        _prefToRest.add("timeZone");
        _prefToRest.add("_911List");
    }
    
    /**
     * Switches the code pair and base together, then rebuilds the accounts, PSTN and device URLs
     * from the chosen base; a call made before init affects the requests that follow.
     */
    public void setDevEnv(boolean bDev){
    	if(bDev){
    		_doubleAuthUserCode = _doubleAuthUserCodeDev;
    		_doubleAuthPassCode = _doubleAuthPassCodeDev;
    		_baseASPlusUrl = _baseASPlusUrlDev;
    	}else{
    		_doubleAuthUserCode = _doubleAuthUserCodeProd;
    		_doubleAuthPassCode = _doubleAuthPassCodeProd;
    		_baseASPlusUrl = _baseASPlusUrlProd;
    	}
    	 _baseASPlusUrlAccounts = _baseASPlusUrl + "/srv/ws/v" + _baseASPlusAPIVersion + "/accounts";
         _baseASPlusUrlPSTN = _baseASPlusUrl + "/srv/ws/v" + _baseASPlusAPIVersion + "/pstn";
     	_baseASPlusUrlCentrexDevice = _baseASPlusUrl + "/srv/ws/v" + _baseASPlusAPIVersion+ "/sip/devices";
    }
    /**
     * Compares against the stored mynumber preference and falls back to getMyPhoneNumber. For
     * ext@company only the company part is compared, and for company,ext only the extension: with
     * '5550100,201', only '201' matches. When neither matches, confirmed OPNs are searched; a null
     * own number returns false without that search.
     */
    public boolean isOneOfMyNumber(String _destinationNumber){
        String myNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
        
        if (myNumber == null)
			myNumber = getMyPhoneNumber();
        
        boolean bOneOfMyNum = false;
        if (myNumber != null) {
            if (myNumber.equals(_destinationNumber))
                bOneOfMyNum = true;
            else if (myNumber.contains("@")){ // extension@company: we only compare the company number
                if(myNumber.split("@")[1].equals(_destinationNumber))
                    bOneOfMyNum = true;
            }else if (myNumber.contains(",")){ // company,extension: we only compare the extension
                if(myNumber.split(",")[1].equals(_destinationNumber))
                    bOneOfMyNum = true;
            }
            
            // Only confirmed OPNs count here; mUnvalidatedOPNList is not consulted.
            if (!bOneOfMyNum)
	            for(OPNUser opn : mOPNList) {
	                if(opn.getOPNNumber().equals(_destinationNumber)) {
	                    bOneOfMyNum = true;
	                    break;
	                }
	            }
        }
        
        return bOneOfMyNum;
    }

    /**
     * Runs only for an initialized, logged-in Centrex session. Reads device contacts that have a
     * non-empty name and at least one phone number, sorted by name, loads each contact's numbers
     * through PhoneHelper, posts the list with syncUserContact and shows a done toast. An
     * exception that reaches the outer catch shows the failed toast with its message.
     */
    public void syncContact(Activity act){
    	if(!_isInit || !isLogedIn() || !isCentrexLogin())
    		return;
    	
    	PreferenceHelper.getInstance().getStringPreference("LASTSYNCCONTACTS", "");
    	
		try { 
        	Cursor cursor = null;
			CursorLoader cursorLoader;
			String[] projection = { ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME};
			String selection = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
					+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ) AND ("
					+ ContactsContract.Contacts.HAS_PHONE_NUMBER + " == 1))";
        	
        	// Without READ_CONTACTS the cursor stays null, so the method returns with no toast and
        	// no sync time stored.
        	if(LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED){

        		// The sync time is stored before the query runs, so it is set even when reading or
        		// posting fails later.
        		PreferenceHelper.getInstance().setPref("LASTSYNCCONTACTS", Long.toString(System.currentTimeMillis()));

		        cursorLoader = new CursorLoader(
		                act,
		                ContactsContract.Contacts.CONTENT_URI,
		                projection,
		                selection,
		                null,
		                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");    	    
				// loadInBackground runs the query synchronously on the calling thread.
				cursor =  cursorLoader.loadInBackground(); 
        	}  
	        if (cursor != null){
	        	ContactEntry cEntry;
	        	ArrayList<ContactEntry> listVal = new ArrayList<ContactEntry>();
	            cursor.moveToFirst();
	            while(!cursor.isAfterLast()){
	            	// An error on one contact skips only that contact; an error while loading its
	            	// numbers still keeps the contact, just without the numbers that call would
	            	// have set.
	            	try {
        				cEntry = new ContactEntry(getColumVal(cursor,ContactsContract.Contacts._ID));
        				cEntry.setDisplayName(getColumVal(cursor,ContactsContract.Contacts.DISPLAY_NAME));
	            	    
	            	    try {
	                        cEntry.setPhoneNumbers(PhoneHelper.getInstance().getContactsNumbers(cEntry.getId()));
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	            	    
        				listVal.add(cEntry);
        			} catch (Exception e1) {
        				e1.printStackTrace();
        			}
	        		cursor.moveToNext();
	            }
	            cursor.close();
                
                // An empty list sends nothing but still shows the done toast. Errors from the post
                // are printed, and a false result from syncUserContact also ends in the done
                // toast.
                if (listVal.size() > 0) {
                    try {
                        syncUserContact(listVal);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                
                NotificationHelper.getInstance().toastNotify(getString(act, "syncvoiceassistantsynceddone"));
	        }
        }catch(Exception e){
        	NotificationHelper.getInstance().toastNotify(getString(act, "syncvoiceassistantsyncedfailed") + ":" + e.getMessage());
        }
    }
    
    /**
     * Looks up a string resource by name at run time; a missing name gives id 0, which is logged
     * and returns the literal "Not found" instead of throwing.
     */
    public  String getString(Activity act, String name) { 
        int resourceId = act.getResources().getIdentifier(name, "string", act.getPackageName());
        if (resourceId == 0) {
            Log.e(TAG, "Cannot find resource String: " + name);
            return "Not found";
        } else {
            return act.getResources().getString(resourceId);
        }
    } 
    
    /**
     * The callers here only ask for columns that are in their query projection.
     */
    public String getColumVal(Cursor cursor,String sKey){
		int idx = cursor.getColumnIndex(sKey);
		return cursor.getString(idx);
	}
    
    /**
     * Creates the instance on the first call; every later call returns that same object and its
     * state.
     */
    public static RESTFulHelper getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new RESTFulHelper();
        }
        return INSTANCE;
    }
    
    /**
     * Clears the Centrex fields so that isCentrexLogin becomes false, and marks the client ready
     * for queries; nothing is sent to the server here.
     */
    public void init(String phoneNumber, String webPassword) {
        _phoneNumber = phoneNumber;
        _centrexCompanyNumber = null;
        _centrexExtension = null;
        _webPassword = webPassword;
        _isInit = true;
        
    }
    
    /**
     * _phoneNumber becomes ext@company: extension 201 at company 5550100 gives 201@5550100, which
     * is the user part the Authorization header then carries.
     */
    public void init(String centrexCompanyNumber, String extension, String webPassword) {
        _centrexCompanyNumber = centrexCompanyNumber;
        _centrexExtension = extension;
        _phoneNumber = extension+"@"+centrexCompanyNumber; 
        _webPassword = webPassword;
        _isInit = true;
    }
    
    /**
     * The Centrex form is company,ext (5550100,201), the reverse order of ext@company held in
     * _phoneNumber; isOneOfMyNumber handles both shapes.
     */
    public String getMyPhoneNumber(){
    	if(isCentrexLogin())
    		return _centrexCompanyNumber + "," + _centrexExtension;
    	else
    		return _phoneNumber;
    }
    
    public String getCentrexExtension(){
    	return _centrexExtension;
    }
    
    public String getCentrexCompanyNumber(){
    	return _centrexCompanyNumber;
    }
    
    public String getResidentialPhoneNumber(){
        return _phoneNumber;
    }
    
    /**
     * Depends only on the company number, so the residential init or logout makes it false.
     */
    public boolean isCentrexLogin(){
    	return _centrexCompanyNumber!=null;
    }
    
    
    /**
     * Computes the name once and caches it until parseInputStream clears it. Tries the DEVPROV
     * display-name, then the DEVPROV user-name, then the RAW given and family names, and moves to
     * the next source while the value is null or empty.
     */
    public String getDisplayName(){
    	if(_displayName==null){
	    	// Any exception, such as a settings map that is still null before login, is caught and
	    	// swallowed, leaving _displayName as it was.
	    	try{
		    	if(_displayName==null || _displayName.equals(""))
		    		_displayName = RESTFulHelper.getInstance()._devprovSettings.get("display-name"); 
		    	
		    	if(_displayName==null || _displayName.equals(""))
		    		_displayName = RESTFulHelper.getInstance()._devprovSettings.get("user-name"); 
		    	
		    	// Both names give "given family", a single name is used alone, and an empty family
		    	// name with no given name leaves the result null. If both are null, an earlier
		    	// empty value stays, and because it is not null it is returned from then on.
		    	if(_displayName==null || _displayName.equals("")){
		    		String firstName = RESTFulHelper.getInstance()._rawSettings.get("givenName"); 
		    		String lastName = RESTFulHelper.getInstance()._rawSettings.get("familyName"); 
		    		
		    		if(firstName!=null && lastName!=null)
		    			_displayName = firstName + " " + lastName;
		    		else if(firstName!= null && lastName== null)
		    			_displayName = firstName;
		    		else if (firstName== null && lastName!=null){
		    			_displayName = lastName;
		    			if(lastName!=null && lastName.equals(""))
		    				_displayName=null;
		    		}
		    	}
	    	}catch(Exception ex){}
    	}
    	
    	return _displayName;
    }
    
    /**
     * Keeps the public field and the isForceLoggedOut preference in step.
     */
    public void setIsForceLoggedOut(boolean b){
    	_isForceLoggedOut = b;
        PreferenceHelper.getInstance().setPref("isForceLoggedOut", b);
    }

    /**
     * HTTP verbs; each name is passed to setRequestMethod through toString.
     */
    enum ASPLUS_METHOD
    {
        GET,
        PUT,
        DELETE,
        POST
    }
    
    /**
     * Selects the map that parseInputStream fills and getPreference reads; SOCIAL has no map, so
     * getPreference returns null for it.
     */
    public enum SETTINGS_VIEW
    {
        RAW,
        DEVPROV,
        SOCIAL,
        _911
    }
    
    /**
     * True only after an init and a successful login, cached or online.
     */
    public boolean isReady(){
    	return _isInit && isLogedIn();
    }
   
    
    /**
     * Restores the confirmed OPNs, replacing the list, then merges the unvalidated file one entry
     * at a time through addUnvalidatedOPNS so entries already in memory are not duplicated. Both
     * reads share one try: a missing first file skips the second read and still returns true,
     * while any other error returns false, possibly after the first list has already been
     * replaced.
     */
    public boolean deserializeOPNs() 
    {       
        File filesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();

        try
        {
            FileInputStream fileIn = new FileInputStream(new File(filesDir + File.separator + OPNS_SER));
            ObjectInputStream in = new ObjectInputStream(fileIn);
            mOPNList = (ArrayList<OPNUser>) in.readObject();
            in.close();
            fileIn.close();
			
			Log.d(TAG, "OPNs deserialized");

			fileIn = new FileInputStream(new File(filesDir + File.separator + OPNS_UNVALIDATED_SER));
            in = new ObjectInputStream(fileIn);

            for(OPNUser user : (ArrayList<OPNUser>) in.readObject()) {
                addUnvalidatedOPNS(user);
            }

            in.close();
            fileIn.close();
			
			Log.d(TAG, "Unvalidated OPNs deserialized");
        }
        catch(FileNotFoundException ex)
        {
            Log.d(TAG, "deserializeOPNs: " + ex.getMessage());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Unlike the merge in deserializeOPNs, this replaces mUnvalidatedOPNList with the stored list
     * as it is. A missing file counts as success.
     */
    public boolean deserializeUnvalidatedOPNs(){
        File filesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();

        try
        {
            FileInputStream fileIn = new FileInputStream(new File(filesDir + File.separator + OPNS_UNVALIDATED_SER));
            ObjectInputStream in = new ObjectInputStream(fileIn);
            mUnvalidatedOPNList = (ArrayList<OPNUser>) in.readObject();
            in.close();
            fileIn.close();
            Log.d(TAG, "Unvalidated OPNs deserialized");
        }
        catch(FileNotFoundException ex)
        {
            Log.d(TAG, "Unvalidated OPNs deserialized: file not found");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Overwrites the file with the current list; errors are printed and not reported, so callers
     * cannot tell whether the write happened.
     */
    public void serializeUnvalidatedOPNs() 
    {
        File filesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();

        try
        {
            FileOutputStream fileOut = new FileOutputStream(new File(filesDir + File.separator + OPNS_UNVALIDATED_SER));
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(mUnvalidatedOPNList);
            out.close();
            fileOut.close();
            Log.d(TAG, "OPNs serialized");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
	/**
	 * Same pattern for the confirmed list; synchronizeOPNNumbers and logout call it after changing
	 * mOPNList.
	 */
	public void serializeOPNs() 
	{
		File filesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();

		try
		{
			FileOutputStream fileOut = new FileOutputStream(new File(filesDir + File.separator + OPNS_SER));
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(mOPNList);
			out.close();
			fileOut.close();
			Log.d(TAG, "OPNs serialized");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
    /**
     * Reads the RAW, DEVPROV and 911 maps in that order and returns false at the first failure,
     * which leaves the maps after it untouched. A missing file counts as failure here, unlike in
     * the OPN readers.
     */
    public boolean deserializeASPlusData() 
    {       
        File filesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();

        try
        {
        	FileInputStream fileIn = new FileInputStream(new File(filesDir + File.separator + RAW_SETTINGS_SER));
        	ObjectInputStream in = new ObjectInputStream(fileIn);
        	_rawSettings = (HashMap<String,String>) in.readObject();
        	in.close();
        	fileIn.close();
            Log.d(TAG, "Raw settings deserialized");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        
        try
        {
        	FileInputStream fileIn = new FileInputStream(new File(filesDir + File.separator + DEVPROV_SETTINGS_SER));
        	ObjectInputStream in = new ObjectInputStream(fileIn);
        	_devprovSettings = (HashMap<String,String>) in.readObject();
        	in.close();
        	fileIn.close();
            Log.d(TAG, "DevProv settings deserialized");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        
        try
        {
        	FileInputStream fileIn = new FileInputStream(new File(filesDir + File.separator + LOCS911_SER));
        	ObjectInputStream in = new ObjectInputStream(fileIn);
        	_911List = (HashMap<String,String>) in.readObject();
        	in.close();
        	fileIn.close();
            Log.d(TAG, "911 locations deserialized");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * Deletes each of the six contact and settings cache files inside its own try, so one failure
     * does not stop the others. The OPN files and the in-memory maps are left as they are.
     */
    public void clearCachedElements() {
        File filesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();

        try {
            File f = new File(filesDir + File.separator + TRIPLET_CONTACTS_SER);

            if (f.exists()) {
                f.delete();
            }    
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
        	File f = new File(filesDir + File.separator + TRIPLET_CONTACTS_MAP_SER);

        	if (f.exists()) {
        		f.delete();
        	} 
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        try {
        	File f = new File(filesDir + File.separator + TRIPLET_CONTACTS_EXT_MAP_SER);

        	if (f.exists()) {
        		f.delete();
        	} 
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        try {
        	File f = new File(filesDir + File.separator + RAW_SETTINGS_SER);

        	if (f.exists()) {
        		f.delete();
        	} 
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        try {
        	File f = new File(filesDir + File.separator + DEVPROV_SETTINGS_SER);

        	if (f.exists()) {
        		f.delete();
        	} 
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        try {
        	File f = new File(filesDir + File.separator + LOCS911_SER);

        	if (f.exists()) {
        		f.delete();
        	} 
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Writes the list, the directory map and the extension map in that order inside one try; an
     * error stops the remaining writes and leaves the earlier files already updated.
     */
    public void serializeTripletContacts() {
        File filesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();

        try {	        
            FileOutputStream fileOut =
                    new FileOutputStream(new File(filesDir + File.separator + TRIPLET_CONTACTS_SER));
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(mCentrexDirectory);
            out.close();
            fileOut.close();
			
			Log.d(TAG, "ContactsList serialized");
			
			fileOut = new FileOutputStream(new File(filesDir + File.separator + TRIPLET_CONTACTS_MAP_SER));
            out = new ObjectOutputStream(fileOut);
            out.writeObject(mCentrexDirectoryMap);
            out.close();
            fileOut.close();
			
			Log.d(TAG, "Raw settings serialized");
			
			fileOut = new FileOutputStream(new File(filesDir + File.separator + TRIPLET_CONTACTS_EXT_MAP_SER));
            out = new ObjectOutputStream(fileOut);
            out.writeObject(mCentrexExtensionMap);
            out.close();
            fileOut.close();
			
			Log.d(TAG, "Raw settings serialized");
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Loads only while the list is still null, so a directory already in memory is never
     * overwritten from disk. Each file is read in its own try, so one bad file leaves only its own
     * field unchanged.
     */
    public void deserializeTripletContacts() {
        if(mCentrexDirectory == null) {
            File filesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();

            try {
            	FileInputStream fileIn = new FileInputStream(new File(filesDir + File.separator + TRIPLET_CONTACTS_SER));
            	ObjectInputStream in = new ObjectInputStream(fileIn);
            	mCentrexDirectory = (ArrayList<ContactEntry>) in.readObject();
            	in.close();
            	fileIn.close();
                
                Log.d(TAG, "Triplet Contacts deserialized");
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            
            try {
            	FileInputStream fileIn = new FileInputStream(new File(filesDir + File.separator + TRIPLET_CONTACTS_MAP_SER));
            	ObjectInputStream in = new ObjectInputStream(fileIn);
            	mCentrexDirectoryMap = (ConcurrentHashMap<String,ContactEntry>) in.readObject();
            	in.close();
            	fileIn.close();
                
                Log.d(TAG, "Triplet Contacts Map deserialized");
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            
            try {
            	FileInputStream fileIn = new FileInputStream(new File(filesDir + File.separator + TRIPLET_CONTACTS_EXT_MAP_SER));
            	ObjectInputStream in = new ObjectInputStream(fileIn);
            	mCentrexExtensionMap = (ConcurrentHashMap<String,ContactEntry>) in.readObject();
            	in.close();
            	fileIn.close();
                
                Log.d(TAG, "Triplet Contacts Ext Map deserialized");
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Each map is written inside its own try, so one failing write does not block the others; a
     * null map is written as a serialized null.
     */
    public void serializeASPlusData() 
    {
        File filesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
        
        try 
        {	        
            FileOutputStream fileOut =
                    new FileOutputStream(new File(filesDir + File.separator + RAW_SETTINGS_SER));
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(_rawSettings);
            out.close();
            fileOut.close();
			
			Log.d(TAG, "Raw settings serialized");
        }
        catch(Exception ex) 
        {
            ex.printStackTrace();
        }
        
        try 
        {	        
            FileOutputStream fileOut =
                    new FileOutputStream(new File(filesDir + File.separator + DEVPROV_SETTINGS_SER));
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(_devprovSettings);
            out.close();
            fileOut.close();
			
			Log.d(TAG, "DevProv settings serialized");
        }
        catch(Exception ex) 
        {
            ex.printStackTrace();
        }
        
        try 
        {	        
            FileOutputStream fileOut =
                    new FileOutputStream(new File(filesDir + File.separator + LOCS911_SER));
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(_911List);
            out.close();
            fileOut.close();
			
			Log.d(TAG, "911 locations serialized");
        }
        catch(Exception ex) 
        {
            ex.printStackTrace();
        }
    }

	/**
	 * Login from cache: when the raw settings file exists, restores the settings and OPN lists and
	 * marks the session logged in if the cached DEVPROV data has both auth-name and sip-pw. No
	 * request is made, and without the file the result is false.
	 */
	public boolean logASPlusWithCache(){

        System.out.println("logASPlusWithCache");
		boolean bReturn = false;

        File filesDir = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
			
		File fTemp = new File(filesDir + File.separator + RAW_SETTINGS_SER);
		
		// Load local references //
		if (fTemp.exists()) {
            System.out.println("BEfore deserializeASPlusData");
            deserializeASPlusData();
            // deserializeUnvalidatedOPNs runs next, so its stored list replaces the merged list
            // that deserializeOPNs just built.
            deserializeOPNs();
            deserializeUnvalidatedOPNs();
            System.out.println("After deserializeASPlusData");

			// account-no is read before the credential check, so it is restored even when the
			// cached login fails.
			_accountPK = (String)getPreference(SETTINGS_VIEW.DEVPROV, "account-no");
			if (getPreference(SETTINGS_VIEW.DEVPROV, "auth-name") != null)
				if (getPreference(SETTINGS_VIEW.DEVPROV, "sip-pw") != null)
				{
					setLogedIn(true);
					bReturn = true;
				}
		}

		return bReturn;
    }
	
	/**
	 * Fetches the RAW settings again; parseInputStream merges them and pushes them to the local
	 * preferences.
	 */
	public void refreshAccountSettings() throws Exception{
	    queryServiceRAW();
	}
    
    /**
     * Online login. Centrex sessions fetch RAW first, then DEVPROV, account-no and the directory.
     * Residential sessions fetch DEVPROV first, then RAW, account-no and the 911 locations, and
     * succeed only when each step does. An error message containing name="unauthorized" is
     * rethrown as BadLoginException, BadLoginException itself is rethrown as it is, and other
     * failures return false.
     */
    public boolean tryLoginToASPlus() throws Exception 
    {     System.out.println("tryLoginToASPlus");
		boolean bReturn = false;

		if(isCentrexLogin()){
			try{
			    long pelps = System.currentTimeMillis();
			    queryServiceRAW();
			    System.out.println("Perfs queryServiceRAW " + (System.currentTimeMillis() - pelps));
			}catch(BadLoginException e){
				// Caught before the general Exception handler so that it reaches the caller
				// instead of being turned into false.
				throw e;
			}catch(Exception e){
				if(e.getMessage()!=null && e.getMessage().contains("name=\"unauthorized\""))
					throw new BadLoginException();
				e.printStackTrace();
				return false;
			}
			
			try{
			    long pelps = System.currentTimeMillis();
				bReturn = queryServiceDEVPROVstd();
				if(!bReturn)
					throw new Exception("Error DevProv");
				
				
				System.out.println("Perfs queryServiceDEVPROVstd " + (System.currentTimeMillis() - pelps));
				_accountPK = (String)getPreference(SETTINGS_VIEW.DEVPROV, "account-no");
				pelps = System.currentTimeMillis();
				getCentrexCompanyDirectory();
                System.out.println("Perfs getCentrexCompanyDirectory " + (System.currentTimeMillis() - pelps));
                return bReturn;
			}catch(Exception e){
				e.printStackTrace();
				
				// Is there a MobID on the company?, if not, create one
				try{
					// When DEVPROV fails, a PUT to the device URL starts on a background thread,
					// this thread waits two seconds, and DEVPROV is tried once more; a timeout in
					// the background thread is ignored and other errors are printed.
					new Thread(new Runnable() {
					    @Override
					    public void run() {
					        try {
					            createCentrexMobIDonASPlus();
                            } catch (SocketTimeoutException e) {
                                //do nothing
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
					    }
					}).start();
						
					// The retry is not joined to the background thread; it runs after the fixed
					// wait whether or not the PUT has finished.
					Thread.sleep(2000);
					if(queryServiceDEVPROVstd()){
						_accountPK = (String)getPreference(SETTINGS_VIEW.DEVPROV, "account-no");
						getCentrexCompanyDirectory();
						return true;
					}
					return false;
				}catch(Exception e2){
					e2.printStackTrace();
					return false;
				}
			}	
		}else{
			try {
				bReturn = queryServiceDEVPROVstd();
				
				if (bReturn) {
					queryServiceRAW();
					_accountPK = (String)getPreference(SETTINGS_VIEW.DEVPROV, "account-no");
					// A missing or empty account-no fails the login, because the 911 URL and every
					// accounts URL need it.
					if(_accountPK!=null && !_accountPK.equalsIgnoreCase("")){
						if(get911Locations())
							bReturn = true;
						else
							bReturn = false;
					}
					else
						bReturn = false;
				}
			} catch(BadLoginException e){
				throw e;	
			}catch (Exception e) {
				Log.d(TAG,String.valueOf(e.getMessage()));
				Log.d(TAG,e.toString());
				if(e.getMessage()!=null && e.getMessage().contains("name=\"unauthorized\""))
					throw new BadLoginException();
				
				bReturn = false;
			}
			return bReturn;
		}
    }
    
    /**
     * Centrex: <devices base>/<deviceId>/mobile?account=5550100&user=x201&view=devprov&fmt=xml;
     * residential: <pstn base>/<number>/account?view=devprov&fmt=xml. Values are inserted without
     * URL encoding.
     */
    private String getDevProvURL(){
    	String urlStr;
    	
    	if(isCentrexLogin()){
    		urlStr = _baseASPlusUrlCentrexDevice + "/"+PhoneHelper.getInstance().getDeviceId()+"/mobile?account=" + _centrexCompanyNumber+ "&user=x" + _centrexExtension + "&view=devprov&fmt=xml";
    	}else
    		urlStr = _baseASPlusUrlPSTN + "/" + _phoneNumber + "/account?view=devprov&fmt=xml";
    	
    	return urlStr;
    }
    
    /**
     * The loc parameter is fr-CA when the default language code contains fr, and en-CA otherwise.
     * Centrex reads the user resource <pstn base>/<company>/account/users/x<ext>, residential
     * reads the account with view=raw; saveUserSettingsToAccount PUTs to this same URL.
     */
    private String getServiceRAWURL(){
    	String urlStr;
    	String lang = "en-CA";
    	if(Locale.getDefault().getLanguage().toLowerCase().contains("fr"))
    		lang = "fr-CA";
    	if(isCentrexLogin())
    		urlStr = _baseASPlusUrlPSTN + "/" + _centrexCompanyNumber+ "/account/users/x"+_centrexExtension + "?fmt=xml&loc=" + lang;
    	else
    		urlStr = _baseASPlusUrlPSTN + "/" + _phoneNumber + "/account?view=raw&fmt=xml&loc=" + lang;
    	
    	return urlStr;
    }
    
    /**
     * Centrex posts to the user's contacts resource under the company account, residential to
     * <pstn base>/<number>/contacts; both ask for XML.
     */
    private String getContactSyncURL(){
    	String urlStr;
    	
    	if(isCentrexLogin())
    		urlStr = _baseASPlusUrlPSTN + "/" + _centrexCompanyNumber+ "/account/users/x"+_centrexExtension + "/contacts?fmt=xml";
    	else
    		urlStr = _baseASPlusUrlPSTN + "/" + _phoneNumber + "/contacts?fmt=xml";
    	
    	return urlStr;
    }
    
    /**
     * Needs _accountPK; requests all users with their OPNs included, as JSON, in the shape
     * loadCentrexCompanyDirectory parses.
     */
    private String getCentrexDirectoryURL(){
    	String urlStr;
    	
		urlStr = _baseASPlusUrlAccounts + "/" + _accountPK + "/users?include=opns&fmt=json";
    	
    	return urlStr;
    }
    
    /**
     * Same device resource as getDevProvURL but without view=devprov; createCentrexMobIDonASPlus
     * calls it with PUT.
     */
    private String getCentrexCreateMobIDURL(){
    	String urlStr = _baseASPlusUrlCentrexDevice + "/" + PhoneHelper.getInstance().getDeviceId() + "/mobile?account=" + _centrexCompanyNumber + "&user=x" + _centrexExtension + "&fmt=xml";
    	
    	return urlStr;
    }
    
    private String get911listURL(){
    	String urlStr = _baseASPlusUrlAccounts + "/" + _accountPK + "/alis?fmt=xml";
    	
    	return urlStr;
    }
    
    /**
     * The location id is URL-encoded into the current parameter: id A1 gives <accounts
     * base>/<accountPK>/alis?current=A1&fmt=xml.
     */
    private String getSave911listURL(String value) throws Exception{
    	String urlStr = _baseASPlusUrlAccounts + "/" + _accountPK + "/alis?current=" + URLEncoder.encode(value, "UTF-8") + "&fmt=xml";
    	
    	return urlStr;
    }
    
    // DevProv query, sets the logged in state when SIP credentials are received
    public boolean queryServiceDEVPROVstd() throws Exception {
        // Fetches DEVPROV, which parseInputStream replaces wholesale, then marks the session
        // logged in when both auth-name and sip-pw are present.
        if (!_isInit) {
            throw new Exception("REST client must be initiated before sending a query.");
        }
        
        String urlString = getDevProvURL();
        String content = queryASPlus(ASPLUS_METHOD.GET, urlString);
        parseInputStream(content, SETTINGS_VIEW.DEVPROV);
        
        boolean isOK = false;
        
        // A response without either key returns false but does not log the session out.
        if (getPreference(SETTINGS_VIEW.DEVPROV, "auth-name") != null) {
            if (getPreference(SETTINGS_VIEW.DEVPROV, "sip-pw") != null) {
                setLogedIn(true);
                isOK = true;
            }
        }
        
        return isOK;
    }
    
    // Raw account settings query
    public boolean queryServiceRAW() throws Exception {
    	if (!_isInit) {
    		throw new Exception("REST client must be initiated before sending a query.");
    	}
    	
    	String urlString = getServiceRAWURL();
    	String content = queryASPlus(ASPLUS_METHOD.GET, urlString);
    	parseInputStream(content, SETTINGS_VIEW.RAW);
    	
    	// Returns true whenever no exception is thrown, even when the response held no settings.
    	return true;
    }
    
    /**
     * A null id or a directory map that is not loaded yet gives null.
     */
    public ContactEntry getCentrexContactByID(String id){
    	if(mCentrexDirectoryMap==null)
			getCentrexCompanyDirectory();
    	
    	if(id!=null && mCentrexDirectoryMap!=null){
    		return mCentrexDirectoryMap.get(id);
    	}
    	
    	return null;
    }
    
 
    
    /**
     * Returns the cached list only; loadCentrexCompanyDirectory or deserializeTripletContacts must
     * fill it first, otherwise the result is null.
     */
    public ArrayList<ContactEntry> getCentrexCompanyDirectory()
     {
    	return mCentrexDirectory;
     }
    
    /**
     * Fetches the company users as JSON and rebuilds the directory list and both maps, then writes
     * them to the cache files. Returns at once when a load is already running or the session is
     * not Centrex; errors are printed and the old list and directory map stay in place.
     */
    public void loadCentrexCompanyDirectory()
    {
    	if(_getInProgresscentrexDirectory || !isCentrexLogin())
    		return;
    	
    	_getInProgresscentrexDirectory=true;
    	
    	try{
            final ConcurrentHashMap<String, ContactEntry> cmap = new ConcurrentHashMap<String, ContactEntry>();
			final ArrayList<ContactEntry> listVal = new ArrayList<ContactEntry>();
			// The extension map is replaced before the request and filled as users are parsed,
			// while the list and directory map are swapped in only after the whole response
			// parses; after a failure the extension map can be left partly filled.
			mCentrexExtensionMap = new ConcurrentHashMap<String, ContactEntry>(); 
			JSONObject jsonUsers;
			JSONObject jsonUser;
			String content;
			
			try {
				
				String urlString = getCentrexDirectoryURL();
				
				content = queryASPlus(ASPLUS_METHOD.GET, urlString);
                jsonUsers = new JSONObject(content);
                
                // The response is a JSON object whose values are user objects; the keys themselves
                // are not used.
                Iterator<?> it = jsonUsers.keys();
                while(it.hasNext()) {
                    jsonUser = jsonUsers.getJSONObject((String) it.next());
                    // optString returns an empty string for a missing field, so a user with no
                    // names gets a display name of a single space.
                    String ext = jsonUser.optString("ext");
                    String familyName = jsonUser.optString("familyName");
                    String givenName = jsonUser.optString("givenName");
                      			
                    // Each user becomes a contact with id x<ext> (ext 201 gives x201) whose first
                    // number is the extension itself, flagged true and labelled with the company
                    // description string.
                    ContactEntry contactEntry = new ContactEntry("x"+ext, givenName + " " +familyName,new PhoneEntry(ext, LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.label_company_desc), true));

                    contactEntry.setFamilyName(familyName);
                    contactEntry.setGivenName(givenName);
                    
                    // Each OPN adds another number with the server's label, flagged false.
                    JSONArray jOpns = jsonUser.optJSONArray("opns");
                    if(jOpns != null){
                        for(int nOpn = 0; nOpn < jOpns.length(); nOpn++){
                            JSONObject jOpn = jOpns.getJSONObject(nOpn);
                            String label = jOpn.optString("label");
                            String pn = jOpn.optString("pn");
                            contactEntry.getPhoneNumbers().add(new PhoneEntry(pn,label,false));
                        }
                    }
                    
                    listVal.add(contactEntry);
                    cmap.put("x"+ext, contactEntry);
        			mCentrexExtensionMap.put(ext, contactEntry);
				}
                
                // Add the voicemail entry
                ContactEntry contactEntry = new ContactEntry("x*98",LifeCycleHelper.getInstance().getAppContext().getString(R.string.voicemail),new PhoneEntry("*98",LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.label_company_desc), true));
                // The voicemail entry goes into the list and the x-keyed map but not into the
                // extension map.
                listVal.add(contactEntry);
				cmap.put("x*98", contactEntry);
                
	            mCentrexDirectoryMap = cmap;
				mCentrexDirectory = listVal;
                
                // Cleared before the cache write, and the catch blocks below clear it too, so a
                // failure never leaves later loads blocked.
                _getInProgresscentrexDirectory=false;
				
				serializeTripletContacts();
			} catch (Exception e1) {
				_getInProgresscentrexDirectory=false;
				e1.printStackTrace();
			}	
    	}catch(Exception e){
    		_getInProgresscentrexDirectory=false;
    		e.printStackTrace();
    	}
    }
    
    /**
     * PUT with no body to the device URL; the response text is discarded.
     */
    private void createCentrexMobIDonASPlus() throws Exception{
    	String urlString = getCentrexCreateMobIDURL();
        queryASPlus(ASPLUS_METHOD.PUT, urlString);
    }
    
    public boolean refresh911List() throws Exception{
    	return get911Locations();
    }
    
    /**
     * Residential only: a Centrex session returns false without a request. The response is merged
     * into _911List as caption-to-id pairs.
     */
    public boolean get911Locations() throws MalformedURLException, UnsupportedEncodingException, IOException, Exception{
    	if (!isCentrexLogin()) {
	        if (!_isInit) {
	            throw new Exception("REST client must be initiated before sending a query.");
	        }
	        
	        String urlString = get911listURL();
	        String content = queryASPlus(ASPLUS_METHOD.GET, urlString);
	        
	        parseInputStream(content, SETTINGS_VIEW._911);
	        
	        return true;
    	}else
    		return false;
    }
    
    /**
     * value is a location caption as stored in _911List; it is mapped to its id, sent as current,
     * and the returned list is parsed again so the current entry updates. Caption Home mapped to
     * A1 sends current=A1. An unknown caption or a null list throws before any request.
     */
    public boolean save911Location(String value) throws Exception {
        if (!_isInit) {
            throw new Exception("REST client must be initiated before sending a query.");
        }
        
        String nameVal = null;
        if(_911List != null && _911List.get(value)!=null)
        	nameVal = _911List.get(value);
        
        if(nameVal==null)
        	throw new Exception("Can't find 911list mapping to set:" + value);
        
        String urlString = getSave911listURL(nameVal);
        String content = queryASPlus(ASPLUS_METHOD.PUT, urlString);
        
        parseInputStream(content, SETTINGS_VIEW._911);
        
        return true;
    }
    
    
    /**
     * Extracts attribute pairs from the response text with regexes instead of an XML parser,
     * builds them into a new map, then merges that map into or replaces the map for the view.
     * Resets the cached display name first so it is recomputed from the new data.
     */
    private void parseInputStream(String content, SETTINGS_VIEW view) throws ParserConfigurationException, SAXException, IOException
    {
        System.out.println("settingsView:"+view);

        Pattern p;
        Matcher matches;
        
        String text = null;
    	
    	// reinitialise
    	_displayName=null;
        
        HashMap<String, String> tempSettings = new HashMap<String, String>();
        
        if (view == SETTINGS_VIEW._911)
        {
            // The pattern is greedy, so the first quoted value is taken from the split:
            // current="A1" gives A1.
            p = Pattern.compile("current=\"(.+)\"");
            matches = p.matcher(content);
        	if(matches.find()){
                text = matches.group().split("\"")[1];   
        	}
        	
            // Each id/caption pair is stored caption to id, the reverse of the RAW layout, and the
            // caption whose id equals current is also stored under the key current. id="A1"
            // caption="Home" puts Home->A1 and, when current is A1, current->Home.
            p = Pattern.compile("id=\"(.+)\" caption=\"(.+)\"");
            matches = p.matcher(content);
        	while(matches.find()){
	            String[] groupSplit = matches.group().split("\"");
	            tempSettings.put(replaceEscapedChars(groupSplit[3]), groupSplit[1]);
	            if(text!=null && text.equals(groupSplit[1]))
	            	 tempSettings.put("current", replaceEscapedChars(groupSplit[3]));
        	}
        }
        else
        {
            // Splitting a match on double quotes gives name=, key, value=, value, so index 1 is
            // the key and index 3 the value: name="telRingCount" value="4" stores telRingCount->4.
            // Only the value is unescaped, and because '.' stops at line breaks each pair has to
            // sit on one line.
            p = Pattern.compile("name=\"(.+)\" value=\"(.+)\"");
            
            matches = p.matcher(content);
            
            while(matches.find()){
	            String[] groupSplit = matches.group().split("\"");
	            tempSettings.put(groupSplit[1], replaceEscapedChars(groupSplit[3]));
            }     
            
        }
        
        switch (view) {
	        case RAW:
                // RAW merges, so keys missing from a new response keep their old values.
                if (_rawSettings != null)
	        		_rawSettings.putAll(tempSettings);
	        	else
	        		_rawSettings = tempSettings;
	        	
	        	if(_rawSettings.isEmpty()){
	        		Log.e(TAG, "No settings were retreived.");
	        	}else{
	        		// Update lang
		        	if(_rawSettings.containsKey("lang")){
		        		// The server name lang is renamed to preferredLanguage, the key that the
		        		// local preferences and _prefToRest use; saveUserSettingsToAccount maps it
		        		// back to lang for Centrex sends.
		        		_rawSettings.put("preferredLanguage", _rawSettings.get("lang"));
		        		_rawSettings.remove("lang");
		        	}
	        		
	        		// Local preferences are updated only when the merged map is not empty.
	        		saveUserSettingsToPhone(); // Update local config
	        	}
	        	break;
	        case DEVPROV:
	        	// DEVPROV is cleared before the copy, so keys absent from the new response are
	        	// dropped; an empty response leaves an empty map.
	        	if (_devprovSettings != null) {
	        		_devprovSettings.clear();
	        		_devprovSettings.putAll(tempSettings);
	        	} else {
	        		_devprovSettings = tempSettings;
	        	}
	        	
	        	if(_devprovSettings.isEmpty()){
	        		Log.e(TAG, "No settings were retreived.");
	        	}
	        	break;
	        case _911:
	        	// 911 merges like RAW, so the current key keeps its old value when the response
	        	// marks no location as current.
	        	if (_911List != null)
	        		_911List.putAll(tempSettings);
	        	else
	        		_911List = tempSettings;
	        	if(_911List.isEmpty()){
	        		Log.e(TAG, "No settings were retreived.");
	        	}
	        	break;
        }
    }
    
    /**
     * Calls the one-argument setPref of PreferenceHelper for each of the fifteen setting keys;
     * _911List is the one key from _prefToRest not included, and no values are passed from here.
     */
    public void saveUserSettingsToPhone()
    {
        Log.d(TAG,"saveUserSettingsToPhone called");
    	
    	Log.d(TAG, "Saving settings to phone");
        
        PreferenceHelper.getInstance().setPref("telCallFwdMode");
        PreferenceHelper.getInstance().setPref("telCallFwdNumber");
        PreferenceHelper.getInstance().setPref("telRingCountFwd");
        
        PreferenceHelper.getInstance().setPref("telDoNotDisturb");
        PreferenceHelper.getInstance().setPref("telCallFwdOnFailureEnabled");
        PreferenceHelper.getInstance().setPref("telCallFwdOnFailureNumber");
        PreferenceHelper.getInstance().setPref("telDisableTelephoneAnswering");
        PreferenceHelper.getInstance().setPref("forwardingEmailAddress");
        PreferenceHelper.getInstance().setPref("forwardVmToEmail");
        PreferenceHelper.getInstance().setPref("telRingCount");
        PreferenceHelper.getInstance().setPref("telBlockLongDistance");
        PreferenceHelper.getInstance().setPref("telBlockInternational");
        PreferenceHelper.getInstance().setPref("telBlockDirectoryAssistance");
        PreferenceHelper.getInstance().setPref("preferredLanguage");
        PreferenceHelper.getInstance().setPref("timeZone");
    }
    
    /**
     * Returns the live list, so changes made by the caller change this session's state.
     */
    public ArrayList<OPNUser> getMyOPNS() {
        return mOPNList;
    }

    /**
     * Adds u only when its number is non-empty, formats to a non-null value and matches no stored
     * entry after formatting; entries whose formatted numbers are equal count as one. Returns the
     * live list.
     */
    public ArrayList<OPNUser> addUnvalidatedOPNS(final OPNUser u) {
        boolean contains = false;

        for(OPNUser o : mUnvalidatedOPNList) {
            if(o.getOPNNumber() != null && RBBUtils.formatPhoneNumber(o.getOPNNumber()).equals(RBBUtils.formatPhoneNumber(u.getOPNNumber()))) {
                contains = true;
                break;
            }
        }

        if(!contains && u.getOPNNumber() != null && !u.getOPNNumber().isEmpty()) {
            if(RBBUtils.formatPhoneNumber(u.getOPNNumber())!=null) {
                mUnvalidatedOPNList.add(u);
            }
        }

        return mUnvalidatedOPNList;
    }
    
    public ArrayList<OPNUser> getUnvalidatedOPNS() {
        return mUnvalidatedOPNList;
    }
    
    /**
     * Clears the confirmed OPNs, fetches them as JSON {opns:[{pk,label,pn}]} and writes the result
     * to disk. pk and pn are required and label is optional; an error part-way keeps the entries
     * parsed so far, and a failed request saves an empty list.
     */
    public void synchronizeOPNNumbers() 
    {
    	String myNumbersUrlString;
    	
    	mOPNList.clear();
    	
    	if(isCentrexLogin())
    		myNumbersUrlString = _baseASPlusUrlAccounts + "/" + _accountPK + "/users/x"+_centrexExtension+"/opns";
    	else
    		myNumbersUrlString = _baseASPlusUrlAccounts + "/" + _accountPK + "/opns";

    	try 
    	{
    		String content = queryASPlus(ASPLUS_METHOD.GET, myNumbersUrlString);
    		JSONObject jsonRslt = new JSONObject(content);
    		JSONObject jOpn;
    		
    		JSONArray jOpns = jsonRslt.getJSONArray("opns");
    		for(int x = 0; x < jOpns.length(); x++){
    			jOpn = jOpns.getJSONObject(x);
    			
	    		String pk = jOpn.getString("pk");
	    		String label = jOpn.optString("label");
	    		String pn = jOpn.getString("pn");
	    		
	    		OPNUser opnUser = new OPNUser(pk, label, pn);
	            mOPNList.add(opnUser);
    		}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	serializeOPNs();
    	
    }
    
    /**
     * POSTs to <job>/action to confirm a verified job. Returns an empty string on every path;
     * errors are only printed.
     */
    public String commitOPN(String jobUrlString) {
        try {
        	
            HttpsURLConnection connection;
            URL url;

            url = new URL(jobUrlString+"/action");

        	connection = (HttpsURLConnection) url.openConnection();
        	connection.setReadTimeout(5000);
        	connection.setHostnameVerifier(DO_VERIFY);
            connection.setRequestMethod(ASPLUS_METHOD.POST.toString());
            connection.setUseCaches(false);

            // The user part is _phoneNumber;code and the password part is password;code.
            // Backslashes are doubled before semicolons are escaped so that the added escape
            // backslashes are not doubled again: password a;b\c becomes a\;b\\c. CR and LF are
            // removed from the encoded text so the header stays on one line.
            String encoding = Base64.encodeString(_phoneNumber
                    + ";"
                    + _doubleAuthUserCode
                    + ":"
                    + _webPassword.replaceAll("\\\\","\\\\\\\\").replaceAll(";", "\\\\;") + ";"
                    + _doubleAuthPassCode.replaceAll("\\\\","\\\\\\\\").replaceAll(";", "\\\\;"));
                
            connection.setRequestProperty("Authorization", "Basic " + encoding.replace("\r","").replace("\n", ""));
        	
            DataInputStream in = new DataInputStream(connection.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            
            int responseCode = connection.getResponseCode();
            
            connection.getHeaderField("Location");
            
            switch (responseCode) {
            case 200:
            case 201:
                break;
            default:
                String content = null;
                
                try 
                {
                    content = new String(out.toByteArray(), "UTF-8");
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
                
                Log.e(TAG, jobUrlString+" Error("+ String.valueOf(responseCode) +"): "
                        + connection.getResponseMessage()
                        + (content == null ? "" : content));
                throw new Exception("Error("+ String.valueOf(responseCode) +"): "
                        + connection.getResponseMessage()
                        + (content == null ? "" : content));
            }
            
            try
            {
            	byte[] buf = new byte[4096];
            	int read = 0;
            	while((read = in.read(buf)) != -1)
            	{
            		out.write(buf, 0, read);
            	}
            }
            catch(Exception ex)
            {
            	ex.printStackTrace();
            }
            
            out.close();
            in.close();
            
    		Log.d(TAG, "Encoding: " + connection.getHeaderFields().toString());
        }        
        catch (Exception e) 
        {
			e.printStackTrace();
		}
        
		return "";
    }

    /**
     * Sends DELETE for the OPN whose key pKey is given as the pk query parameter, under the user's
     * resource for Centrex. Returns false on every path, whatever the response.
     */
    public boolean deleteOPN(String pKey) {
        try {
        	
            HttpsURLConnection connection;
            URL url;
            String jobUrlString;
            
            if(isCentrexLogin())
        		jobUrlString = _baseASPlusUrlAccounts + "/" + _accountPK + "/users/x"+_centrexExtension+"/opns/?pk=" + pKey;
        	else
        		jobUrlString = _baseASPlusUrlAccounts + "/" + _accountPK + "/opns/?pk=" + pKey;

            url = new URL(jobUrlString);
        	
        	connection = (HttpsURLConnection) url.openConnection();
        	connection.setReadTimeout(5000);
        	connection.setHostnameVerifier(DO_VERIFY);
            connection.setRequestMethod(ASPLUS_METHOD.DELETE.toString());
            connection.setUseCaches(false);

            String encoding = Base64.encodeString(_phoneNumber
                    + ";"
                    + _doubleAuthUserCode
                    + ":"
                    + _webPassword.replaceAll("\\\\","\\\\\\\\").replaceAll(";", "\\\\;") + ";"
                    + _doubleAuthPassCode.replaceAll("\\\\","\\\\\\\\").replaceAll(";", "\\\\;"));
                
            connection.setRequestProperty("Authorization", "Basic " + encoding.replace("\r","").replace("\n", ""));
            
            
            // Reading the response code is what sends the request; no body is written.
            connection.getResponseCode();
            connection.getHeaderField("Location");
            
    		Log.d(TAG, "Encoding: " + connection.getHeaderFields().toString());
        }        
        catch (Exception e) 
        {
			e.printStackTrace();
		}
		return false;
    }
    
    /**
     * POSTs to <current job>/challenge and waits up to 50 seconds for the reply; true only when
     * the body is exactly the text true. createOPN must have set mCurrentJobNumber first.
     */
    public boolean challengeOPN() {
        try {
            HttpsURLConnection connection;
            URL url;

            url = new URL(mCurrentJobNumber+"/challenge");

        	connection = (HttpsURLConnection) url.openConnection();
        	connection.setReadTimeout(50000);
        	connection.setHostnameVerifier(DO_VERIFY);
            connection.setRequestMethod(ASPLUS_METHOD.POST.toString());
            connection.setUseCaches(false);

            String encoding = Base64.encodeString(_phoneNumber
                    + ";"
                    + _doubleAuthUserCode
                    + ":"
                    + _webPassword.replaceAll("\\\\","\\\\\\\\").replaceAll(";", "\\\\;") + ";"
                    + _doubleAuthPassCode.replaceAll("\\\\","\\\\\\\\").replaceAll(";", "\\\\;"));
                    
             connection.setRequestProperty("Authorization", "Basic " + encoding.replace("\r","").replace("\n", ""));

             DataInputStream in = new DataInputStream(connection.getInputStream());
             ByteArrayOutputStream out = new ByteArrayOutputStream();
             
             int responseCode = connection.getResponseCode();
             
             connection.getHeaderField("Location");
             
             switch (responseCode) {
             case 200:
             case 201:
                 break;
             default:
                 String content = null;
                 
                 try 
                 {
                     content = new String(out.toByteArray(), "UTF-8");
                 } 
                 catch (Exception e) 
                 {
                     e.printStackTrace();
                 }
                 out.close();
                 Log.e(TAG, mCurrentJobNumber+" Error("+ String.valueOf(responseCode) +"): "
                         + connection.getResponseMessage()
                         + (content == null ? "" : content));
                 throw new Exception("Error("+ String.valueOf(responseCode) +"): "
                         + connection.getResponseMessage()
                         + (content == null ? "" : content));
             }
             
             try
             {
             	byte[] buf = new byte[4096];
             	int read = 0;
             	while((read = in.read(buf)) != -1)
             	{
             		out.write(buf, 0, read);
             	}
             }
             catch(Exception ex)
             {
             	ex.printStackTrace();
             }
             
             in.close();
             
     		Log.d(TAG, "Encoding: " + connection.getHeaderFields().toString());
     		String result = new String(out.toByteArray(), "UTF-8");
     		out.close();
     		
     		System.out.println("OPN RESULT CHALLE");
     		if(result.equals("true"))
     		{
     			return true;
     		}
     		else
     		{
     			return false;
     		}
        }        
        catch (Exception e) 
        {
			e.printStackTrace();
		}
		return false;
    }

    /**
     * Removes the first unvalidated entry whose number equals phoneNumber exactly, with no
     * formatting, then rewrites the file even if nothing matched.
     */
    public void deleteTemporaryOPN(String phoneNumber) {
        for(Iterator<OPNUser> it = mUnvalidatedOPNList.iterator(); it.hasNext();) {
            OPNUser user = it.next();

            if(phoneNumber.equals(user.getOPNNumber())) {
                it.remove();
                break;
            }
        }

        serializeUnvalidatedOPNs();
    }

    /**
     * PUTs answer=<URL-encoded answer> to <current job>/verification. A 200 commits the job
     * through commitOPN and returns true; 406 and any other code return false.
     */
    public boolean verifyOPN(String answer) {
        try {
            HttpsURLConnection connection;
            URL url;

            url = new URL(mCurrentJobNumber+"/verification");

        	connection = (HttpsURLConnection) url.openConnection();
            connection.setReadTimeout(5000);
            connection.setHostnameVerifier(DO_VERIFY);
            connection.setRequestMethod(ASPLUS_METHOD.PUT.toString());
            connection.setUseCaches(false);

            String encoding = Base64.encodeString(_phoneNumber
                    + ";"
                    + _doubleAuthUserCode
                    + ":"
                    + _webPassword.replaceAll("\\\\","\\\\\\\\").replaceAll(";", "\\\\;") + ";"
                    + _doubleAuthPassCode.replaceAll("\\\\","\\\\\\\\").replaceAll(";", "\\\\;"));
                    
            connection.setRequestProperty("Authorization", "Basic " + encoding.replace("\r","").replace("\n", ""));

            connection.setDoOutput(true);
            OutputStream submitStream = connection.getOutputStream();
            
            submitStream.write(("answer="+URLEncoder.encode(answer, "UTF-8")).getBytes());
            submitStream.flush();
            submitStream.close();
            
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
            case 200:
            	// Confirm OPN
            	commitOPN(mCurrentJobNumber);
                return true;
            case 406:
                return false;
            default:
            	break;
            }
            
            Log.d(TAG, "Encoding: " + connection.getHeaderFields().toString());
            
            
    		return false;
        }        
        catch (Exception e) 
        {
			e.printStackTrace();
		}
		return false;
    }
    
    /**
     * Starts an OPN job with the form fields phoneNo and label and keeps the returned Location as
     * mCurrentJobNumber for challengeOPN and verifyOPN. On any error the result is an empty string
     * and the previous job URL stays.
     */
    public String createOPN(String phoneNumber, String label) {
    	String mobilesURLString;
    	
    	if(isCentrexLogin())
    	    mobilesURLString = _baseASPlusUrlAccounts + "/" + _accountPK + "/users/x"+_centrexExtension+"/opns/jobs";
    	else
	    	mobilesURLString = _baseASPlusUrlAccounts + "/" + _accountPK + "/opns/jobs";
    	
        String locHeader = "";
        try
        {
            String params = "phoneNo=" + URLEncoder.encode(phoneNumber, "UTF-8") + "&label=" + URLEncoder.encode(label, "UTF-8");
            locHeader = postOPNJob(mobilesURLString, params);
            mCurrentJobNumber = locHeader;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        return locHeader;
    }
    
    /**
     * POSTs the form data and returns the Location header on 200 or 201, throwing on any other
     * code; the response body is read and then dropped.
     */
    private String postOPNJob(String jobsURLString, String params) throws Exception
    {
    	HttpsURLConnection connection;
    	URL url;
        url = new URL(jobsURLString);

    	connection = (HttpsURLConnection) url.openConnection();
    	connection.setReadTimeout(5000);
    	connection.setHostnameVerifier(DO_VERIFY);
        connection.setRequestMethod(ASPLUS_METHOD.POST.toString());
        connection.setUseCaches(false);

        String encoding = Base64.encodeString(_phoneNumber
                + ";"
                + _doubleAuthUserCode
                + ":"
                + _webPassword.replaceAll("\\\\","\\\\\\\\").replaceAll(";", "\\\\;") + ";"
                + _doubleAuthPassCode.replaceAll("\\\\","\\\\\\\\").replaceAll(";", "\\\\;"));
            
        connection.setRequestProperty("Authorization", "Basic " + encoding.replace("\r","").replace("\n", ""));

        connection.setDoOutput(true);
        OutputStream submitStream = connection.getOutputStream();
        submitStream.write(params.getBytes());
        submitStream.flush();
        submitStream.close();
        
        DataInputStream in = new DataInputStream(connection.getInputStream());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        int responseCode = connection.getResponseCode();
        
        String locHeader = connection.getHeaderField("Location");
        
        switch (responseCode) {
        case 200:
        case 201:
            break;
        default:
            String content = null;
            
            try 
            {
                content = new String(out.toByteArray(), "UTF-8");
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            
            out.close();
            
            Log.e(TAG, jobsURLString+" Error("+ String.valueOf(responseCode) +"): "
                    + connection.getResponseMessage()
                    + (content == null ? "" : content));
            throw new Exception("Error("+ String.valueOf(responseCode) +"): "
                    + connection.getResponseMessage()
                    + (content == null ? "" : content));
        }
        
        try
        {
        	byte[] buf = new byte[4096];
        	int read = 0;
        	while((read = in.read(buf)) != -1)
        	{
        		out.write(buf, 0, read);
        	}
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        
        out.close();
        in.close();
        
		Log.d(TAG, "Encoding: " + connection.getHeaderFields().toString());
		
		return locHeader;
    }
    
    /**
     * Shared request path for the GET and PUT callers. A 200 returns the body decoded as UTF-8,
     * 401 and 404 throw BadLoginException, and any other code throws an Exception whose message
     * holds the code and the status message.
     */
    private String queryASPlus(ASPLUS_METHOD type, String urlString) throws Exception
    {
    	HttpsURLConnection connection;
        URL url;
    	
    	url = new URL(urlString);

    	connection = (HttpsURLConnection) url.openConnection();
    	// Five-second read timeout; no connect timeout is set.
    	connection.setReadTimeout(5000);
    	connection.setHostnameVerifier(DO_VERIFY);
        connection.setRequestMethod(type.toString());
        connection.setUseCaches(false);

        String encoding = Base64.encodeString(_phoneNumber
                + ";"
                + _doubleAuthUserCode
                + ":"
                + _webPassword.replaceAll("\\\\","\\\\\\\\").replaceAll(";", "\\\\;") + ";"
                + _doubleAuthPassCode.replaceAll("\\\\","\\\\\\\\").replaceAll(";", "\\\\;"));
	    	
	    connection.setRequestProperty("Authorization", "Basic " + encoding.replace("\r","").replace("\n", ""));
	    
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    
	    int responseCode = connection.getResponseCode();	    	    
	    switch (responseCode) {
	    case 200:
	        break;
	    case 401:
	        throw new BadLoginException();
	    case 404:
	        throw new BadLoginException();
	    default:
	    	
	        String content = null;
	        
	        try 
	        {
	            content = new String(out.toByteArray(), "UTF-8");
	        } 
	        catch (Exception e) 
	        {
	            e.printStackTrace();
	        }
	        
	        Log.e(TAG, urlString+" Error("+ String.valueOf(responseCode) +"): "
	                + connection.getResponseMessage()
	                + (content == null ? "" : content));
	        throw new Exception("Error("+ String.valueOf(responseCode) +"): "
	                + connection.getResponseMessage()
	                + (content == null ? "" : content));
	    }
	    
	    DataInputStream in = new DataInputStream(connection.getInputStream());
	        
	    try
	    {
	    	// The body is copied in 4 KB chunks; a read error part-way is printed and the bytes
	    	// read so far are returned.
	    	byte[] buf = new byte[4096];
	    	int read = 0;
	    	while((read = in.read(buf)) != -1)
	    	{
	    		out.write(buf, 0, read);
	    	}
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	    
	    in.close();
	    
		Log.d(TAG, "Encoding: " + connection.getHeaderFields().toString());
		
		String result = new String(out.toByteArray(), "UTF-8"); 
			
		out.close();
		
		return result;
    }
    
    /**
     * Posts the contact list as hand-built JSON to the user's contacts resource with a ten-second
     * read timeout. Returns true only for a 200; other codes log and return false, and I/O errors
     * are thrown to the caller.
     */
    public boolean syncUserContact(ArrayList<ContactEntry> contactsList) throws Exception {
        if (!_isInit) {
            throw new Exception("REST client must be initiated before sending a query.");
        }
        
        String urlString = getContactSyncURL();
        
        URL url = new URL(urlString);
        
        Log.v(TAG, "syncUserContact formedUrl: " + urlString + " NbrContact: " + contactsList.size()); 
        
        HttpsURLConnection connection;
        
        
        connection = (HttpsURLConnection) url.openConnection();
        
        connection.setReadTimeout(10000);
        connection.setHostnameVerifier(DO_VERIFY);
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        
        String encoding = Base64.encodeString(_phoneNumber
                + ";"
                + _doubleAuthUserCode
                + ":"
                + _webPassword.replaceAll("\\\\","\\\\\\\\").replaceAll(";", "\\\\;") + ";"
                + _doubleAuthPassCode.replaceAll("\\\\","\\\\\\\\").replaceAll(";", "\\\\;"));
        
        connection.setRequestProperty("Authorization", "Basic " + encoding.replace("\r","").replace("\n", ""));
        BufferedOutputStream serverStream = new BufferedOutputStream(connection.getOutputStream());
        
        try {

            // Body shape:
            // {"contacts":{"contact":[{"id":"12","displayname":"Ana","phonenumber":[{"label":"mobile","number":"5551234"}]}]}}.
            // Double quotes are removed from values instead of escaped.
            serverStream.write("{\n".getBytes("UTF-8"));	
            serverStream.write("\"contacts\": {\n".getBytes("UTF-8"));
            serverStream.write("\"contact\": [\n".getBytes("UTF-8"));
            String sjson;
                                
            boolean isFirst = true;
            ArrayList<PhoneEntry> numbers;
            
            for(ContactEntry a :contactsList) {
                    
                    // A comma comes before each contact after the first, so the array needs no
                    // trailing comma.
                    sjson = "\n"+ (isFirst?"":",") + "{\n";
                    serverStream.write(sjson.getBytes("UTF-8"));
                    
                    sjson = "\"id\": \""+a.getId().replace("\"","") + "\",\n";
                    serverStream.write(sjson.getBytes("UTF-8"));
                    
                    sjson = "\"displayname\": \""+a.getDisplayName().replace("\"","") + "\"";
                    serverStream.write(sjson.getBytes("UTF-8"));
                    numbers = a.getPhoneNumbers();
                    // The phonenumber array is left out for a contact whose number list is null or
                    // empty.
                    if(numbers!=null && numbers.size()>0){
                            sjson = ",\n\"phonenumber\": [\n";
                            serverStream.write(sjson.getBytes("UTF-8"));
                            boolean isFirstNumber = true;
                            for(PhoneEntry p : numbers){
                                    sjson = (isFirstNumber?" ":",") + "{\"label\": \"" + p.getPhoneNumberLabel().replace("\"","").trim() + "\", \"number\": \"" +
                                            p.getPhoneNumber().replace("\"","")+"\"}";
                                    isFirstNumber = false;
                                    serverStream.write(sjson.getBytes("UTF-8"));
                            }
                            sjson = "\n"+"]";
                            serverStream.write(sjson.getBytes("UTF-8"));
                    }
                    
                    sjson = "\n}\n";
                    serverStream.write(sjson.getBytes("UTF-8"));
                    
                    isFirst = false;
            } 
            
            serverStream.write("]\n".getBytes("UTF-8"));
            serverStream.write("}\n".getBytes("UTF-8"));
            serverStream.write("}\n".getBytes("UTF-8"));
            serverStream.flush();

            // Only 200 counts as success; other codes return false without reading the body.
            int responseCode = connection.getResponseCode();
            
            switch (responseCode) {
            case 200:
                break;
            case 400:
                Log.e(TAG, "Error: " + connection.getResponseMessage());
                return false;
            default:
                Log.e(TAG, "Error: " + connection.getResponseMessage());
                return false;
            }
            
            Log.v(TAG, "Sync...Done 200 OK");
            
            DataInputStream in = new DataInputStream(connection.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            
            try
            {
            	byte[] buf = new byte[4096];
            	int read = 0;
            	while((read = in.read(buf)) != -1)
            	{
            		out.write(buf, 0, read);
            	}
            }
            catch(Exception ex)
            {
            	ex.printStackTrace();
            }
            
            out.close();
            in.close();
            
            serverStream.close();
            connection.disconnect();
        } catch (IOException e) {
            throw e;
        } 
        
        return true;
    }
    
    /**
     * Trims and lowercases the label, then searches for ',' + label: " Travail " gives ",travail",
     * found in the work list, so Work; "maison" gives Home; anything else gives Mobile. The match
     * is by substring, so an empty label gives "," and maps to Work.
     */
    public String getASPlusLabel(String label){
    	
    	label = ","+label.trim().toLowerCase();
    	if(_ASPlusMappingWork.contains(label))
    		return "Work";
    	else if(("," + _ASPlusMappingHome).contains(label))
    		return "Home";
    	else
    		return "Mobile";
    	
    }
    
    /**
     * PUTs one setting, plus every entry of listAllForward, as a form body to the RAW URL. Returns
     * null when the key is not in _prefToRest or the server answers 200, and the server's error
     * body otherwise. When RAW settings were never loaded they are fetched first.
     */
    public String saveUserSettingsToAccount(PrefKeyValue prefKeyVal, ArrayList<PrefKeyValue> listAllForward) throws Exception {
    	boolean containsKey = false;
    	boolean isSameValue= false;
    	if(_rawSettings==null){
    		Log.v(TAG, "rawSettings == null");
    		refreshAccountSettings();
    	}else{
    		// containsKey and isSameValue only feed the log below; the request is sent even when
    		// the value has not changed.
    		containsKey= _rawSettings.containsKey(prefKeyVal.getKey());
    		if(containsKey)
                isSameValue = _rawSettings.get(prefKeyVal.getKey()).equals(prefKeyVal.getValue());
    	}
    	
    	Log.v(TAG, "saveUserSettingsToAccount containsKey:" + containsKey  + " isSameValue:" + isSameValue);
    	
        // Check if we have the correct mapping first
        if (!_prefToRest.contains(prefKeyVal.getKey()))
        {
        	
        	Log.e(TAG, "Value did not change... doing nothing");
            return null;
        }
        
        if (!_isInit) {
            throw new Exception("REST client must be initiated before sending a query.");
        }
        
        // An empty forwarding e-mail address is sent as "-"
        if(prefKeyVal.getKey().equals("forwardingEmailAddress") && prefKeyVal.getValue().equals(""))
        	prefKeyVal.setValue("-");
        
        URL url = new URL(getServiceRAWURL());
        String dataUrl;
        // For Centrex, preferredLanguage is sent as lang, the server name that parseInputStream
        // renamed on the way in.
        if(isCentrexLogin() && prefKeyVal.getKey().equals("preferredLanguage"))
        	dataUrl = URLEncoder.encode("lang", "UTF-8") + "=" + URLEncoder.encode(prefKeyVal.getValue(), "UTF-8");
        else
        	dataUrl = URLEncoder.encode(prefKeyVal.getKey(), "UTF-8") + "=" + URLEncoder.encode(prefKeyVal.getValue(), "UTF-8");
        
        // Each listAllForward entry is appended as &key=value with the same renaming:
        // telRingCount=4 plus a list holding telCallFwdMode=1 gives
        // telRingCount=4&telCallFwdMode=1.
        for(PrefKeyValue prefKeyValLoop:listAllForward){
        	if(isCentrexLogin() && prefKeyValLoop.getKey().equals("preferredLanguage"))
        		dataUrl += "&" + URLEncoder.encode("lang", "UTF-8") + "=" + URLEncoder.encode(prefKeyValLoop.getValue(), "UTF-8");
        	else
        		dataUrl += "&" + URLEncoder.encode(prefKeyValLoop.getKey(), "UTF-8") + "=" + URLEncoder.encode(prefKeyValLoop.getValue(), "UTF-8");
        }
        
        Log.v(TAG, "formedUrl: " + getServiceRAWURL() + " dataUrl: " + dataUrl);    
        
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setReadTimeout(5000);
        connection.setHostnameVerifier(DO_VERIFY);
        connection.setRequestMethod("PUT");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        
        String encoding = Base64.encodeString(_phoneNumber
                + ";"
                + _doubleAuthUserCode
                + ":"
                + _webPassword.replaceAll("\\\\","\\\\\\\\").replaceAll(";", "\\\\;") + ";"
                + _doubleAuthPassCode.replaceAll("\\\\","\\\\\\\\").replaceAll(";", "\\\\;"));
        
        connection.setRequestProperty("Authorization", "Basic " + encoding.replace("\r","").replace("\n", ""));
        
        BufferedOutputStream serverStream = new BufferedOutputStream(connection.getOutputStream());
        
        try {
            serverStream.write(dataUrl.getBytes("UTF-8"));
            serverStream.flush();
                            
            int responseCode = connection.getResponseCode();
            
            // A 200 merges the returned settings through parseInputStream and ends with null; any
            // other code returns the error body, so a non-null result means the change was
            // refused.
            switch (responseCode) {
                case 200:
                    break;
                case 400:
                    Log.e(TAG, "Error: " + connection.getResponseMessage());
                    String errorContent= convertStreamToString(connection.getErrorStream());
                    Log.e(TAG, "Error Content: "+ errorContent);
                    return errorContent;
                default:
                    Log.e(TAG, "Error: " + connection.getResponseMessage());
                    errorContent= convertStreamToString(connection.getErrorStream());
                    Log.e(TAG, "Error Content: "+ errorContent);
                    return errorContent;
            }
            
            DataInputStream in = new DataInputStream(connection.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            
            try
            {
            	byte[] buf = new byte[4096];
            	int read = 0;
            	while((read = in.read(buf)) != -1)
            	{
            		out.write(buf, 0, read);
            	}
            }
            catch(Exception ex)
            {
            	ex.printStackTrace();
            }
            
            in.close();
            
            // Decoded with the platform default charset, unlike the UTF-8 decoding used in
            // queryASPlus.
            parseInputStream(new String(out.toByteArray()), SETTINGS_VIEW.RAW);
            
            out.close();
            
            serverStream.close();
            connection.disconnect();
        } catch (IOException e) {
            throw e;
        } 
        
        return null;
    }
    
    /**
     * Reads the stream line by line and ends each line with '\n', so a final newline is added even
     * when the input had none; the stream is closed in every case.
     */
    private String convertStreamToString(InputStream is) {
        
        BufferedReader reader= new BufferedReader(new InputStreamReader(is));
        StringBuilder sb= new StringBuilder();
        String line= null;
        try {
             while ((line= reader.readLine()) != null) {
            sb.append(line).append('\n');
             }
        } catch (IOException e) {
             e.printStackTrace();
        } finally {
             try {
            is.close();
             } catch (Exception e) {
             }
        }
        return sb.toString();
   }

    
    /**
     * Only drops the logged-in state; setLogedIn(false) does the clearing.
     */
    public void logout()
    {
        setLogedIn(false);
    }
    
    /**
     * Reads one key from the map chosen by view; SOCIAL returns null. The chosen map must already
     * be loaded.
     */
    public Object getPreference(SETTINGS_VIEW view, String key)
    {
    	Object value = null;
    	
    	switch (view) {
    	case RAW:
    		value = _rawSettings.get(key);
    		break;
    	case DEVPROV:
    	    value = _devprovSettings.get(key);
            break;
    	case _911:
    		value = _911List.get(key);
    		break;
    	}
    	
        return value;
    }
    
    public boolean isLogedIn() {
        return _isLogedIn;
    }
    
    /**
     * false clears the identity, the settings, the directory and both OPN lists, writes the now
     * empty OPN lists to disk and resets two preferences; true only sets the flag.
     */
    private void setLogedIn(boolean isLoged) {
        
        _isLogedIn = isLoged;
        
        if(!isLoged){
        	_accountPK = null;
        	_centrexCompanyNumber = null;
            _centrexExtension = null;
        	_phoneNumber = null;
        	_webPassword = null;
        	_rawSettings = null;
        	_devprovSettings = null;
        	_911List = null;
        	mCentrexDirectory = null;
            mCentrexDirectoryMap = null;
            mCentrexExtensionMap = null;         
            mOPNList.clear();
            mUnvalidatedOPNList.clear();

            serializeUnvalidatedOPNs();
            serializeOPNs();
            
        	PreferenceHelper.getInstance().setPref("LAST_SHOW_OPN", "0");
        	PreferenceHelper.getInstance().setPref("SMS_VALUE", "");
        }
        
    }
    
    /**
     * Decodes the XML entities found in attribute values. "&amp;lt;" becomes "&lt;", not "<".
     */
    public final String replaceEscapedChars(String toTreat) {
        // replaceAll takes a regex, but none of these entity strings contain regex metacharacters,
        // so each one matches literally.
        toTreat = toTreat.replaceAll("&lt;", "<");
        toTreat = toTreat.replaceAll("&gt;", ">");
        // Should be done after > and < replace
        toTreat = toTreat.replaceAll("&amp;", "&");
        toTreat = toTreat.replaceAll("&quot;", "\"");
        toTreat = toTreat.replaceAll("&apos;", "'");
        return toTreat;
    }
    
    // Accepts the session only if its certificate matches the requested host
    static final HostnameVerifier DO_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Fetches the default verifier on each call, so it follows whatever
            // HttpsURLConnection.setDefaultHostnameVerifier last installed.
            HostnameVerifier base = HttpsURLConnection.getDefaultHostnameVerifier();
            return base.verify(hostname, session);
        }
    };
}
