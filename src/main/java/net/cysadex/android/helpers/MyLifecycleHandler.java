/*
 * Activity lifecycle callbacks that keep screens behind the login, lock every activity to portrait
 * and work out when the app goes to the foreground or background. On create, start and resume, any
 * activity other than Login, Onboarding, Welcome and Splash is finished and Splash is opened when
 * RESTFulHelper reports no login. Foreground and background come from counting every start and
 * stop: a start that leaves started above stopped means foreground, and a stop that lets stopped
 * catch up means background. The onResumeB4Stop flag switches one stop to a 5-second timer that a
 * later start cancels. The last resumed activity is kept for getCurrentActivity.
 */
package net.cysadex.android.helpers;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import net.cysadex.android.services.ConnectionWatcher;
import net.cysadex.android.softphone.LoginActivity;
import net.cysadex.android.softphone.SplashActivity;
import net.cysadex.android.softphone.WelcomeActivity;
import net.cysadex.android.softphone.onboarding.OnboardingActivity;

/**
 * Activity Lifecycle handler (to detect when app in bg or not)
 */
public class MyLifecycleHandler implements ActivityLifecycleCallbacks {
	
	private static String TAG = "MyLifecycleHandler";

		/**
		 * Set on each resume and never cleared, so it can refer to an activity that is already
		 * paused or finished.
		 */
		private Activity mCurrentActivity;

		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// new activity created; force its orientation to portrait

			try {

				// The four excluded screens are the ones that may show without a login. The same
				// check runs again in onActivityStarted and onActivityResumed.
				if(!(activity instanceof LoginActivity) && !(activity instanceof OnboardingActivity) && !(activity instanceof WelcomeActivity) && !(activity instanceof SplashActivity)){
					if(!RESTFulHelper.getInstance().isLogedIn())
					{
						// On doit se connecter
						// Finished current activity, not allowed if not logged in
						activity.finish();

						Log.d(TAG, "setSIPPreferences not logged in, sending back to Login Activity");
						Intent dialogIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), SplashActivity.class);
						dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LifeCycleHelper.getInstance().getAppContext().startActivity(dialogIntent);

					}
				}
				
				// Runs even for an activity that was just finished above.
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void onActivityDestroyed(Activity activity) {
			// nothing

		}

		public void onActivityPaused(Activity activity) {
			Log.d(TAG, "onActivityPaused: " + activity.getLocalClassName() + " " + started + " > " + stopped + " " + (started > stopped));

			paused++;
		}

		private int resumed;
		private int paused;
		/**
		 * Running totals since creation. Example: A starts (1,0); A opens B, so B starts (2,0) and
		 * A stops (2,1); pressing home stops B (2,2), which is background; returning starts B
		 * (3,2), which is foreground.
		 */
		private int started;
		private int stopped;

		public void onActivityResumed(Activity activity) {

			if(!(activity instanceof LoginActivity) && !(activity instanceof OnboardingActivity) && !(activity instanceof WelcomeActivity) && !(activity instanceof SplashActivity)){
				if(!RESTFulHelper.getInstance().isLogedIn())
				{
					// On doit se connecter
					// Finished current activity, not allowed if not logged in
					activity.finish();

					Log.d(TAG, "setSIPPreferences not logged in, sending back to Login Activity");
					Intent dialogIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), SplashActivity.class);
					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					LifeCycleHelper.getInstance().getAppContext().startActivity(dialogIntent);

				}
			}

			// The bad-quality popup is shown at most once for each flagged call, because the flag
			// is cleared right after. It can be turned off with the DISPLAY_BAD_CONNECTION
			// preference.
			if(PreferenceHelper.getInstance().getBooleanPreference("DISPLAY_BAD_CONNECTION", true)) {
				if (SIPHelper.getInstance().isExperiencedBadQuality()){
					UIHelper.displayBadCallQualityPopup(activity);
					SIPHelper.getInstance().setExperiencedBadQuality(false);
				}
			}

			resumed++;

			mCurrentActivity = activity;
		}

	public Activity getCurrentActivity(){
		  return mCurrentActivity;
	}

		private ConnectionWatcher mConnectionWatcher = new ConnectionWatcher();
		private long lastBG = 0;
		private long lastFG = 0;

		public void onActivityStarted(Activity activity) {

			started++;

			boolean isLoginActivity = (activity instanceof LoginActivity);

			if(!isLoginActivity && !(activity instanceof OnboardingActivity) && !(activity instanceof WelcomeActivity) && !(activity instanceof SplashActivity)){
				if(!RESTFulHelper.getInstance().isLogedIn())
				{
					// On doit se connecter
					// Finished current activity, not allowed if not logged in
					activity.finish();

					Log.d(TAG, "setSIPPreferences not logged in, sending back to Login Activity");
					Intent dialogIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), SplashActivity.class);
					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					LifeCycleHelper.getInstance().getAppContext().startActivity(dialogIntent);

				}
			}

			Log.w(TAG, "application is visible onActivityStarted: "
					+ activity.getLocalClassName() + " " + onResumeB4Stop +" " +  started + " > " + stopped
					+ " " + (started > stopped));

			// activity was started
			if (started > stopped) {
				// for 1 activity (not first) if we were in the background
				if(!isLoginActivity && !(activity instanceof WelcomeActivity) && !(activity instanceof SplashActivity)){
					// Onboarding is not excluded here, unlike the login check above, so it
					// registers the watcher.
					mConnectionWatcher.register(LifeCycleHelper.getInstance().getAppContext());
				}

				LifeCycleHelper.getInstance().setAppBackgroundState(false);
			}
			else{
				// A start that leaves started at or below stopped does not mark the foreground. It
				// makes the next stop wait on the timer instead.
				onResumeB4Stop = true;
			}

			// Any start cancels a pending background timer, so an activity that starts within the
			// timeout keeps the app in the foreground.
			stopTimerActivityFromInternal();
			
		}

		/**
		 * Time of the previous stop. A stop within 1000 ms of the previous one does not mark the
		 * background even when the counts match.
		 */
		long lastTimeOnStopInternalActivityCalled = 0;
		boolean onResumeB4Stop = false;
		/**
		 * Delay, in seconds, before the timer marks the app as in the background.
		 */
		private int timerStartInternalActivityTimeoutSec = 5;
		private Timer timerStartInternalActivity;

		public void onActivityStopped(Activity activity) {

			stopped++;

			Log.w(TAG, "application is visible onActivityStopped: " + activity.getLocalClassName() + " " + onResumeB4Stop + " " + started + " > " + stopped + " " + (started > stopped));

			if(!onResumeB4Stop)
			{
				// Sometime onResume called first apparently and not stop, should wait
				// here I check
				if(stopped >= started)
				{
					Log.d(TAG, "stopped >= started");

					// Example: two stops 400 ms apart leave the app in the foreground, even if the
					// second one brings stopped up to started.
					if(System.currentTimeMillis() - lastTimeOnStopInternalActivityCalled > 1000)
					{
						if(!(activity instanceof LoginActivity) && !(activity instanceof WelcomeActivity) && !(activity instanceof SplashActivity))
						{
							Log.d(TAG, "mConnectionWatcher unregister");
							mConnectionWatcher.unregister(LifeCycleHelper.getInstance().getAppContext());
						}
						LifeCycleHelper.getInstance().setAppBackgroundState(true);
					}
				}
			}
			else{
				Log.d(TAG, "startTimerActivityFromInternal");
				// On est dans une activity interne
				// Go to background state after the timeout unless another activity starts
				startTimerActivityFromInternal();
			}


			// The time is recorded and the flag cleared after every stop, so the flag affects only
			// the one stop that follows it.
			lastTimeOnStopInternalActivityCalled = System.currentTimeMillis();
			onResumeB4Stop = false;
			
		}
		
		private void startTimerActivityFromInternal() {
			Log.d(TAG, "startTimerActivityFromInternal");
			// Cancels any earlier timer first, so at most one is pending.
			stopTimerActivityFromInternal();

			timerStartInternalActivity = new Timer();
			timerStartInternalActivity.schedule(new TimerTask() {

				@Override
				public void run() {

					Log.d(TAG, "timeoutActivity go background");
					// Runs on the Timer's own background thread, not the main thread.
					LifeCycleHelper.getInstance().setAppBackgroundState(true);

					timerStartInternalActivity = null;
				}
			}, timerStartInternalActivityTimeoutSec*1000);
		}
		
		private void stopTimerActivityFromInternal() {
			if (timerStartInternalActivity != null)
			{
				Log.d(TAG, "stopTimerActivityFromInternal");
				timerStartInternalActivity.cancel();
				timerStartInternalActivity = null;
			}
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}
		
	}
