/*
 * Keeps one shared login state and runs the login flow at splash time, when the network comes
 * back, and on logout. loginSplash reads the stored credentials and strips the environment markers
 * from the username before it initialises RESTFulHelper. It then tries a cached login first. If
 * that works, it returns LOGGED_IN_CACHE at once and runs the full login on a background AsyncTask
 * while _cacheBackgroundLoginPending is set. If not, it runs the full login on the caller's
 * thread. loginOnConnected reads _resultLogin and the pending flag to decide whether to retry
 * through forceLoginFromConnection. Every BadLoginException path calls logoutUser, which resets
 * the result to NOT_LOGGED_IN, and then opens LoginActivity.
 */
package net.cysadex.android.helpers;

import android.content.Intent;
import android.os.AsyncTask;

import net.cysadex.android.softphone.LoginActivity;

public class LoginHelper {

	/**
	 * Created on the first getInstance call and reused after that, so every caller shares
	 * _resultLogin and the pending flag.
	 */
	private static LoginHelper mInstance;

	private LoginHelper() {

	}

	public static LoginHelper getInstance() {
		if (mInstance == null) {
			mInstance = new LoginHelper();
		}

		return mInstance;
	}

	/**
	 * Stays null until a login outcome is known. Once it is set, loginSplash returns it without
	 * trying again, so later attempts come only from the connection methods.
	 */
	ELoginState _resultLogin = null;
	/**
	 * Volatile because the background task clears it while loginOnConnected reads it from other
	 * threads.
	 */
	private volatile boolean _cacheBackgroundLoginPending = false;
	public static final String LOGIN_WITH_CACHED_KEY = "LOGIN_WITH_CACHED";

	public enum ELoginState {
		LOGGED_IN, LOGGED_IN_CACHE, NOT_LOGGED_IN
	}

	/**
	 * Retries only when there is no result yet or the last attempt failed. LOGGED_IN_CACHE triggers
	 * a retry only once the background login started by loginSplash has ended without success.
	 */
	public void loginOnConnected(){
		// A LOGGED_IN result never retries here. Only loginOnConnectedAfter1HourDisconnected
		// forces a login regardless of state.
		if(_resultLogin == null || _resultLogin == LoginHelper.ELoginState.NOT_LOGGED_IN
				|| (_resultLogin == LoginHelper.ELoginState.LOGGED_IN_CACHE && !_cacheBackgroundLoginPending)){
			forceLoginFromConnection();
		}
	}

	public void loginOnConnectedAfter1HourDisconnected(){
		forceLoginFromConnection();
	}


	/**
	 * Queues the work on AsyncTask's shared executor and returns at once. If tryLoginToASPlus
	 * returns false, nothing runs and _resultLogin keeps its previous value.
	 */
	private void forceLoginFromConnection(){
		AsyncTask.execute(new Runnable() {
		    @Override
		    public void run() {
		        try{

		        	if (RESTFulHelper.getInstance().tryLoginToASPlus()) {
					    // The state is marked LOGGED_IN before the directory load and the
					    // serialisation, so a failure in those later steps still leaves the user
					    // logged in.
					    getInstance().setResultLoginLOGGED_IN();

		                RESTFulHelper.getInstance().loadCentrexCompanyDirectory();

		                RESTFulHelper.getInstance().serializeASPlusData();

		                // Unforce logged out
		                PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);

		                SIPHelper.getInstance().setSIPPreferences();
		                SIPHelper.getInstance().registerPushApp();

		                LifeCycleHelper.getInstance().startTimerTestConnection();
		                // Force refresh
		                if(LifeCycleHelper.getInstance().getMainActivity() != null){
		                    LifeCycleHelper.getInstance().getMainActivity().reloadApp();
		                }

		                ChatHelper.getInstance().refreshTL();
		            }
		        }
		        catch(BadLoginException e){
		        	// logoutUser clears the password and sets NOT_LOGGED_IN. The login screen is
		        	// then started from the application context, which needs
		        	// FLAG_ACTIVITY_NEW_TASK because there is no calling activity.
		        	logoutUser();

		            Intent dialogIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
		            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            LifeCycleHelper.getInstance().getAppContext().startActivity(dialogIntent);
		        }
		        catch(Exception e){
		        	// Any other failure is only printed, and the state stays as it was.
		        	e.printStackTrace();
		        }
		    }
		});
	}

	public void setResultLoginLOGGED_IN(){
		_resultLogin = ELoginState.LOGGED_IN;
	}

	public ELoginState getResultLogin() {
		return _resultLogin;
	}

	/**
	 * Synchronized so that concurrent callers wait for the first attempt and then get its result
	 * through the early return.
	 */
	public synchronized ELoginState loginSplash() throws Exception {

		if(_resultLogin != null)
			return _resultLogin;

		String username, password;
		password = PreferenceHelper.getInstance().getStringPreference("password", null);
		// Username and password must both be non-null and non-empty. Otherwise no login is tried
		// and the method returns NOT_LOGGED_IN.
		if ((username = PreferenceHelper.getInstance().getStringPreference("username", null)) != null && !username.equals("") &&
				password != null && !password.equals("")) {
			boolean devEnv = false;

			// Use DevEnv if username is preceded by @
			if (username.startsWith("@") && username.length() > 1) {
				username = username.substring(1);
				devEnv = true;
			}

			// @param username : Usual format is login@system
			PushAppHelper.getInstance().setDevEnv(username);
			SIPHelper.getInstance().setDevEnv(username);

			// Checks the longest suffix first, so "bob@sys@@@" loses three characters, not one.
			// "bob@sys@@" becomes "bob@sys".
			if(username.endsWith("@@@") && username.length() > 1)
			{
				username = username.substring(0, username.length() - 3);
			}else if(username.endsWith("@@") && username.length() > 1)
			{
				username = username.substring(0, username.length() - 2);
			}
			else if(username.endsWith("@") && username.length() > 1)
			{
				username = username.substring(0, username.length() - 1);
			}
			RESTFulHelper.getInstance().setDevEnv(devEnv);


			if (username.contains("@")) {
				// The limit of 2 splits only at the first "@": "bob@sys@x" gives ["bob", "sys@x"].
				// The part after the "@" is passed to init first and the part before it second.
				String[] splitByArobas = username.split("@", 2);

				RESTFulHelper.getInstance().init(splitByArobas[1], splitByArobas[0], password);
			} else {
				RESTFulHelper.getInstance().init(username, password);

			}

			long start = System.currentTimeMillis();
			if (RESTFulHelper.getInstance().logASPlusWithCache()) {


				System.out.println("Perfs logASPlusWithCache in " + (System.currentTimeMillis() - start) + "ms");
				PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);

				SIPHelper.getInstance().setSIPPreferences();

				System.out.println("Perfs setSIPPreferences in " + (System.currentTimeMillis() - start) + "ms");


				LifeCycleHelper.getInstance().startTimerTestConnection();

				System.out.println("Perfs startTimerTestConnection in " + (System.currentTimeMillis() - start) + "ms");
				RESTFulHelper.getInstance().deserializeTripletContacts();

				System.out.println("Perfs deserializeTripletContacts in " + (System.currentTimeMillis() - start) + "ms");
				ConversationHelper.getInstance().loadCachedMainActivity();

				// Set before the background task starts, so loginOnConnected sees LOGGED_IN_CACHE
				// together with the pending flag and does not start a second login.
				_resultLogin = ELoginState.LOGGED_IN_CACHE;
				System.out.println("Perfs LOGGED_IN_CACHE in " + (System.currentTimeMillis() - start) + "ms");


				/* Full login in background */
				_cacheBackgroundLoginPending = true;
				AsyncTask.execute(new Runnable() {
				    @Override
				    public void run() {
				        try{

				        	System.out.println("AsyncTask registerPushApp");
				        	SIPHelper.getInstance().registerPushApp();
				        	if (RESTFulHelper.getInstance().tryLoginToASPlus()) {
							    getInstance().setResultLoginLOGGED_IN();
                                RESTFulHelper.getInstance().serializeASPlusData();
                                RESTFulHelper.getInstance().loadCentrexCompanyDirectory();
                            }
				        }
				        catch(BadLoginException e){
				        	logoutUser();

				            Intent dialogIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
				            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            LifeCycleHelper.getInstance().getAppContext().startActivity(dialogIntent);
				        }
				        catch(Exception e){
				        	e.printStackTrace();
				        }
				        finally{
				        	// Cleared on success, on failure and on any exception. After a failed
				        	// background login, a later loginOnConnected call retries while the
				        	// state is still LOGGED_IN_CACHE.
				        	_cacheBackgroundLoginPending = false;
				        }
				    }
				});

			}
			else
			{
				try{
					// This branch blocks the caller until the remote login returns.
					if (RESTFulHelper.getInstance().tryLoginToASPlus()) {

						LoginHelper.getInstance().setResultLoginLOGGED_IN();

			                RESTFulHelper.getInstance().loadCentrexCompanyDirectory();

			                RESTFulHelper.getInstance().serializeASPlusData();
						System.out.println("Perfs in " + (System.currentTimeMillis() - start) + "ms");


						// Unforce logged out
						PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
						SIPHelper.getInstance().setSIPPreferences();
						SIPHelper.getInstance().registerPushApp();

						LifeCycleHelper.getInstance().startTimerTestConnection();
					}
				}
				catch(BadLoginException e){
					logoutUser();

					Intent dialogIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					LifeCycleHelper.getInstance().getAppContext().startActivity(dialogIntent);
				}
				catch(Exception e){
					e.printStackTrace();
				}

			}

		}

		// Covers missing credentials, a false login result and a caught exception. The
		// BadLoginException path has already set NOT_LOGGED_IN through logoutUser.
		if (_resultLogin == null)
			_resultLogin = ELoginState.NOT_LOGGED_IN;

		return _resultLogin;
	}

	public void logoutUser(){
		// All steps share one try, so an exception skips every later step, including the reset of
		// _resultLogin.
		try {

            SIPHelper.getInstance().unregisterPushApp();

            RESTFulHelper.getInstance().logout();
            RESTFulHelper.getInstance().setIsForceLoggedOut(true);

			PushAppHelper.getInstance().logout();

			NotificationHelper.getInstance().clearAllNotifs();

			SIPHelper.getInstance().desactivate();
            SIPHelper.getInstance()._isconfigured = false;

            // The username is read before the preferences change and written back afterwards, so
            // it survives the logout while the password and PUSH_APP_HOSTNAME are cleared.
            String username = PreferenceHelper.getInstance().getStringPreference("username", null);

			// Set up we were forced logged out
			PreferenceHelper.getInstance().setPref("isForceLoggedOut", true);

			// Put back username
			if (username != null) {
				PreferenceHelper.getInstance().setPref("username", username);
			}

			// Destroy sensitive data
			PreferenceHelper.getInstance().clearPref("password");
			PreferenceHelper.getInstance().clearPref("PUSH_APP_HOSTNAME");
			// loginSplash must not return the old result (Splash would open the main screen, which sends back to Splash)
			_resultLogin = ELoginState.NOT_LOGGED_IN;

		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

}
