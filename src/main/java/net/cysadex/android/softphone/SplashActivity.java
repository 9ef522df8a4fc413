package net.cysadex.android.softphone;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.cysadex.android.helpers.BadLoginException;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.LoginHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.onboarding.OnboardingActivity;
import net.cysadex.android.softphone.onboarding.OnboardingMain;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.network.LoginSplashCallback;

/**
 * SplashActivity represents the branding screen shown when
 * starting the soft phone; it routes to the next screen after the login attempt
 */
public class SplashActivity extends AppCompatActivity implements LoginSplashCallback<LoginHelper.ELoginState> {

	/**
	 * Log tag used by every log call in this activity.
	 */
	private static String TAG = "SplashActivity";

	/**
	 * Stored user name reordered for display, set by updateFromLogin; an address "user@host"
	 * becomes "host,user".
	 */
	protected String mFormattedUserName;

	/**
	 * onCreate is called on creation of activity initialises UI and instantiates GUI
	 * member variables
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
		boolean byNotif = false;
		// The extra is removed right after reading, so a later read of the same intent does not
		// count as a notification launch again.
		byNotif = getIntent().getBooleanExtra("NOTIF", false);
		getIntent().removeExtra("NOTIF");

		if (byNotif){
			PhoneHelper.getInstance().setAddPhoneCall(false);
		} else {
			// Clear the launched-for-call flag when not started from a notification
			LifeCycleHelper.getInstance().setLaunchedForCall(false);
		}
        
        // Lets the splash screen come up over a keyguard that needs no credentials, as when the
        // app is opened for a call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);   

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(getID("layout","splash"));

		TextView lWelcomeTRiplet = (TextView) findViewById(getID("id","welcome_triplet_text"));
		lWelcomeTRiplet.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);

        PushAppHelper.getInstance().sendDeviceStatsToProd(PhoneHelper.getInstance().getDeviceId(), "launched Android " + LifeCycleHelper.getInstance().getAppVersionName());
    }
    
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
		// Without this, getIntent() in onResume would still return the first intent, and a new
		// call number or TAKECALL extra would be ignored.
		setIntent(intent);
    	
    }


	/**
	 * if activity launched from intent enabled by incall screen check flag and decide what to do
	 */
	private void setUpPhoneNumberFlag(){

		// extract the phone number flag if it exists (if it exists the flag is the phone number excluding format)
		Intent intent = getIntent();
		Uri data = intent.getData();

		if (data !=null){

			// don't do action again on resume, check launch flag
			if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {

				String temp = data.getSchemeSpecificPart();
				Log.v(TAG, "flag: " + temp);
				// "nil" is treated the same as no number.
				if (temp != null && !temp.equals("nil")){
					// a number flag was passed
					if (temp.startsWith("gotoChatNumber")){
						try {
							// 14 is the length of "gotoChatNumber", so "gotoChatNumber5551234"
							// stores "5551234"; the prefix alone stores "".
							LifeCycleHelper.getInstance().setIntentGotoChatNumber(temp.substring(14));
						} catch (Exception e) { // IndexOutOfBoundsException
							e.printStackTrace();
						}
					} else { // call intent handling
						// strip leading ** dial prefix
						if (temp.startsWith("**")){
							// "**5551234" becomes "5551234".
							temp = temp.substring(2);
						}
						// Separators are stripped after prepareForCall, so "555-123 4" is stored
						// as "5551234".
						String temp2Number = PhoneNumberUtils.stripSeparators(PhoneHelper.getInstance().prepareForCall(temp));
						Log.v(TAG, "Detected number in intent: " + temp);
						LifeCycleHelper.getInstance().setIntentCallNumber(temp2Number);
					}
				} else {
					// No number was detected
					LifeCycleHelper.getInstance().setIntentCallNumber(null);
					Log.v(TAG, "No number Detected in intent: " + temp);
				}
			} else {
				// intent marked as previously launched, ignore and remove
				LifeCycleHelper.getInstance().setIntentCallNumber(null);
			}
		} else {
				// not a number flag was passed
			LifeCycleHelper.getInstance().setIntentCallNumber(null);
		}

		// remove all data from intent
		intent.setData(null);
	}


	/**
	 * OnResume is called to show activity and start the login in background
	 * once onboarding and terms have been handled.
	 */
    @Override
    protected void onResume() {
    	super.onResume();
    	Log.d(TAG, "onResume");

		// Missing key means first launch; ONBOARDING_SHOWN is reset so OnboardingMain follows the
		// first successful login.
		boolean isFirstLaunch = PreferenceHelper.getInstance().getBooleanPreference("isFirstTimeAppLaunch", true);
		if (isFirstLaunch) {
			PreferenceHelper.getInstance().setPref("ONBOARDING_SHOWN", false);
			Intent welcomeIntent = new Intent(getApplicationContext(), OnboardingActivity.class);
			welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(welcomeIntent);
			// Finishing keeps the splash screen out of the back stack.
			finish();
		} else {
			boolean isTermsAccepted = PreferenceHelper.getInstance().getBooleanPreference("isTermsAccepted", false);
			if(!isTermsAccepted){
				Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
				startActivity(intent);
				finish();
			} else {
				// Runs on the UI thread before the login starts, so the stored call or chat number
				// is set before any next screen opens.
				setUpPhoneNumberFlag();

				// call rest login on background thread, fire login results back to UI thread
				Runnable worker = new Runnable() {
					@Override
					public void run() {
						try {

								// updateFromLogin runs on this background thread, not the UI
								// thread.
								LoginHelper.ELoginState loginResult = LoginHelper.getInstance().loginSplash();
								updateFromLogin(loginResult);

						} catch (MalformedURLException e) {
							// The two subclasses of IOException must be caught before IOException;
							// these only set the forced-logout flag and start no screen.
							Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, e);
							RESTFulHelper.getInstance().setIsForceLoggedOut(true);
						} catch (UnsupportedEncodingException e) {
							Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, e);
							RESTFulHelper.getInstance().setIsForceLoggedOut(true);
						} catch (IOException e) {
							Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, e);
							RESTFulHelper.getInstance().setIsForceLoggedOut(true);
							// send back to login screen
							Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
							// NEW_TASK is needed because the activity is started from the
							// application context, not from an Activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
						} catch (BadLoginException e) {
							LoginHelper.getInstance().logoutUser();
							// send back to login screen
							Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, e);
							RESTFulHelper.getInstance().setIsForceLoggedOut(true);
							// send back to login screen
							Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
						}


					}
				};

				// execute on background executor
				AsyncTask.execute(worker);

            }
        }
    }

	/**
	 * Back is ignored so the user cannot leave while the login is in progress.
	 */
	@Override
	public void onBackPressed(){
		 
	}


	/**
	 * get localised string
	 *
	 * @param key key to string within lang file
	 * @return string for current locale
	 */
	public String getString(String key) {
        int id = getResources().getIdentifier(key, "string", getPackageName());
        // getIdentifier returns 0 for a missing resource.
        if (id == 0) {
            return "Not found";
        } else {
            return getResources().getString(id);
        }
    }

	/**
	 * get ui id string
	 *
	 * @param id resource type
	 * @param key resource name
	 * @return int of resource
	 */
	public int getID(String id,String key) {
        // Returns 0 when no resource matches the type and name.
        return getResources().getIdentifier(key, id, getPackageName());
    }

	/**
	 * Handle the login result and start the next activity based on it
	 *
	 * @param result result of the login action
	 */
	@Override
	public void updateFromLogin(LoginHelper.ELoginState result){
		System.out.println("updateFromLogin " + result.name());

		String formattedUserName = PreferenceHelper.getInstance().getStringPreference("username", null);
		// strip leading and trailing @ markers from the stored user name
		if(formattedUserName != null && formattedUserName.startsWith("@") && formattedUserName.length() > 1){
			formattedUserName = formattedUserName.substring(1);
		}
		// Only the longest matching run of trailing "@" is removed, so "a@@@@" keeps one "@".
		if(formattedUserName != null && formattedUserName.endsWith("@@@") && formattedUserName.length() > 1){
			formattedUserName = formattedUserName.substring(0, (formattedUserName.length() -3 ));
		}else
		if(formattedUserName != null && formattedUserName.endsWith("@@") && formattedUserName.length() > 1){
			formattedUserName = formattedUserName.substring(0, (formattedUserName.length() -2 ));
		}else
		if(formattedUserName != null && formattedUserName.endsWith("@") && formattedUserName.length() > 1){
			formattedUserName = formattedUserName.substring(0, (formattedUserName.length() -1));
		}
		if(formattedUserName != null && formattedUserName.contains("@")){
			// A limit of 2 splits at the first "@" only: "a@b@c" gives "b@c,a".
			String[] temp = formattedUserName.split("@", 2);
			mFormattedUserName = temp[1] + "," + temp[0];
		}
		else {
			mFormattedUserName = formattedUserName;
		}

		// Defaults to true, so onboarding is skipped when the flag was never written.
		boolean onBoardingShown = PreferenceHelper.getInstance().getBooleanPreference("ONBOARDING_SHOWN", true);

		System.out.println("updateFromLogin ELoginState:"+result.toString());

		// LOGGED_IN and LOGGED_IN_CACHE route the same way; only the onboarding route clears
		// isForceLoggedOut and sends the "loggedin" stat.
		if (result == LoginHelper.ELoginState.LOGGED_IN) {
			if(!onBoardingShown) {
				PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
				PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "loggedin");

				Intent intent = new Intent(getApplicationContext(), OnboardingMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				SplashActivity.this.startActivity(intent);
			}else if (SIPHelper.getInstance().isStateInCall() && !PhoneHelper.getInstance().isAddPhoneCall() ){
				// check for TAKECALL flag from notification and take call if exists
				boolean bTakeCall = false;
				bTakeCall = getIntent().getBooleanExtra("TAKECALL", false);
				// Removed so a later pass over this intent does not answer the call a second time.
				getIntent().removeExtra("TAKECALL");
				if (bTakeCall) {
					SIPHelper.getInstance().takeCall();
				}
				Intent intent = new Intent(SplashActivity.this, IncallActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				LifeCycleHelper.getInstance().getAppContext().startActivity(intent);

			} else {
				final Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), NGMainTabActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
			}
		} else if (result == LoginHelper.ELoginState.LOGGED_IN_CACHE) {
			// logged in best guess using settings cache data
			if(!onBoardingShown) {
				PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
				PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "loggedin");

				Intent intent = new Intent(getApplicationContext(), OnboardingMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				SplashActivity.this.startActivity(intent);
			}else if (SIPHelper.getInstance().isStateInCall() && !PhoneHelper.getInstance().isAddPhoneCall() ){
				// check for TAKECALL flag from notification and take call if exists
				boolean bTakeCall = false;
				bTakeCall = getIntent().getBooleanExtra("TAKECALL", false);
				getIntent().removeExtra("TAKECALL");
				if (bTakeCall) {
					SIPHelper.getInstance().takeCall();
				}
				Intent intent = new Intent(SplashActivity.this, IncallActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
			} else {
				System.out.println("updateFromLogin NGMainTabActivity launch");
				final Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), NGMainTabActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
			}
		} else {

			// not logged in
			LoginHelper.getInstance().logoutUser();
			// send back to login screen
			Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			LifeCycleHelper.getInstance().getAppContext().startActivity(intent);

		}

		System.out.println("updateFromLogin end") ;

    }

	@Override
	public void onProgressUpdate(int stage, int percentage){
		// no progress display on the splash screen
	}

	@Override
	public void finishLogin(){
	}

	@Override
    public NetworkInfo getActiveNetworkInfo(){
    	// getActiveNetworkInfo returns null when no network is active.
    	ConnectivityManager connMgr =(ConnectivityManager)getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo;
    }

}
