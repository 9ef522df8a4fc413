/*
 * Shows a portrait welcome screen whose layout, views and strings are all found by resource name
 * at runtime through getID, fills in the app version text and reports a "viewwelcome" stat. The
 * continue button opens a terms dialog. Accepting the terms stores the first-launch and terms
 * preferences, schedules a one-off platform-info stat for one second later and opens
 * LoginActivity. Declining only closes the dialog. The back key is ignored, so this screen is left
 * through the dialog or the link text.
 */
package net.cysadex.android.softphone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.util.RBBConstants;

public class WelcomeActivity extends Activity
{
	private Button continueButton;
	private TextView tobecomeText;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// getID returns 0 for a name missing from the package, so a renamed layout or view id
		// fails here or at the findViewById calls at runtime, not at compile time.
		setContentView(getID("layout", "welcome"));
		continueButton = findViewById(getID("id", "welcome_continue"));
		continueButton.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
		tobecomeText = findViewById(getID("id", "welcome_text_tobecome"));
		
		setEvents();
		
		TextView bb_version = findViewById(getID("id", "welcome_babytelversion"));
		TextView existingBetaTesters =(TextView) findViewById(getID("id", "welcome_text_existingcustomers"));
		// The versionX and babytelisforexisting strings are format patterns; the app version name
		// from LifeCycleHelper is substituted into each one.
		String tempText = getResources().getString(WelcomeActivity.this.getID("string","versionX"));

		tempText = String.format(tempText, LifeCycleHelper.getInstance().getAppVersionName());
		bb_version.setText(tempText);
		tempText = getResources().getString(WelcomeActivity.this.getID("string","babytelisforexisting"));
		tempText = String.format(tempText, LifeCycleHelper.getInstance().getAppVersionName());
		existingBetaTesters.setText(tempText);
		
		TextView triplet_text = findViewById(getID("id", "welcome_triplet_text"));
		triplet_text.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
		PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "viewwelcome");
	}
	
	/**
	 * Must run after onCreate has assigned continueButton and tobecomeText, because the listeners
	 * are set on those fields.
	 */
	private void setEvents()
	{
		continueButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				showTerms();
				
			}});
		tobecomeText.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) 
			{
				// The int from getID selects the platform getString(int), not the name-based
				// overload below; the resolved text is opened as a URL by whatever app handles
				// ACTION_VIEW.
				String url = getString(getID("string", "http_www_cysadex_net"));
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});		
		
	}
	
	/*****************************************************************************
	 * Event Trigger : OnClick - Bouton 'Continue', affiche les conditions       *
	 *****************************************************************************/
	private void showTerms()
	{
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(getID("layout", "tc_priv"));
		WebView wv = (WebView) dialog.findViewById(getID("id", "tc_priv"));
		
		// Language is checked before country, so fr_CA and fr_FR load the French page, en_US loads
		// the US English page, and any other locale such as en_GB loads the generic English page.
		if (Locale.getDefault().getLanguage().toLowerCase().contains("fr"))
			wv.loadUrl("file:///android_asset/tcpriv_fr.html");
		else if (Locale.getDefault().getCountry().toLowerCase().contains("us"))
			wv.loadUrl("file:///android_asset/tcpriv_en_us.html");
		else
			wv.loadUrl("file:///android_asset/tcpriv_en.html");
				
		Button acceptBtn = (Button) dialog.findViewById(getID("id", "accept"));
		acceptBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PreferenceHelper.getInstance().setPref("isFirstTimeAppLaunch", false);
				PreferenceHelper.getInstance().setPref("isTermsAccepted", true);
				dialog.cancel();
				// The Timer runs the task once, on its own background thread, after 1000 ms;
				// cancelling it inside run() lets that thread end instead of staying idle.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() 
				{
				 public void run() 
				 {
				   timer.cancel();
				   PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "device "+getPlatformInfos());
				   PreferenceHelper.getInstance().setPref("HAS_SEND_PLATFORM_INFOS", true);
				 }
				}, 1000);
				
				// LoginActivity is started at once, without waiting for the one-second timer task.
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
								
			}
		});
		
		Button cancel = (Button) dialog.findViewById(getID("id", "donotaccept"));
		cancel.setOnClickListener(new OnClickListener()
			{
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});
		dialog.show();	
		
		PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "viewtermsofuse");
		
		// The dialog is sized to 90% of each screen dimension, truncated to int, after show(): a
		// 1080 x 1920 display gives 972 x 1728.
		int width = (int)(getResources().getDisplayMetrics().widthPixels*0.90);
		int height = (int)(getResources().getDisplayMetrics().heightPixels*0.90);
		dialog.getWindow().setLayout(width, height);
	}	

	/**
	 * Looks up a string by resource name; getIdentifier yields 0 when no such string exists, and
	 * the literal "Not found" is returned instead of throwing.
	 */
	public String getString(String strID)
	{
		int newID = this.getResources().getIdentifier(strID, "string", this.getPackageName());
		if(newID != 0)
		{
			return this.getResources().getString(newID);
		}else
		{
			return "Not found";
		}
	}
	
	/**
	 * Resolves an id from a resource type such as "layout", "id" or "string" and an entry name
	 * within this app's package; 0 means not found.
	 */
	public int getID(String section, String value)
	{
		return this.getResources().getIdentifier(value, section, this.getPackageName());
	}
	/**
	 * Back presses are consumed without calling super, so the back key does not finish this
	 * activity.
	 */
	@Override
	public void onBackPressed()
	{
		
	}
	
    /**
     * Builds "SDK MODEL BRAND MANUFACTURER", with each whitespace run in the three names turned
     * into one underscore, so SDK 30 with model "Model X" starts "30 Model_X". If anything throws,
     * the result falls back to "unknown".
     */
    private String getPlatformInfos()
    {
    	String result = "";
    	try 
    	{
    		result += 	Build.VERSION.SDK_INT + " "+
    				Build.MODEL.replaceAll("\\s+","_") + " " + 
    				Build.BRAND.replaceAll("\\s+","_") + " " + 
    				Build.MANUFACTURER.replaceAll("\\s+","_");
    	} catch(Exception e) 
    	{
    		e.printStackTrace();
    		result = "";
    	}
    	if(result.equals(""))
    		return "unknown";
    	else
    		return result;
    }


}
