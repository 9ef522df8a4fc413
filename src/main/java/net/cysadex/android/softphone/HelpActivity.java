/*
 * Shows a fixed-portrait help screen with the app version and support contact details in Roboto
 * typefaces. Tapping the support email opens a chooser for a plain-text email, and tapping the
 * support number starts a phone call. Layouts, ids and strings are all resolved by name at runtime
 * through getID.
 */
package net.cysadex.android.softphone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.util.RBBConstants;

public class HelpActivity extends Activity  {
	
	public static final String TAG = "HelpActivity";
	
	public TextView help_supportemail;
	public TextView help_supportnumber;
	
	/**
	 * One intent is kept and reused on every email tap. Its type and recipient are set again on
	 * each click.
	 */
	final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(getID("layout","help"));
		
		// bindUIComponents must run before setEvents, which attaches listeners to the views it
		// finds.
		bindUIComponents();
		setEvents();

		// set version name
		String versionStub = getResources().getString(getID("string","versionX"));
        String version = LifeCycleHelper.getInstance().getAppVersionName();

        // The "versionX" string is a format pattern, and the app version name is substituted into
        // it.
        versionStub = String.format(versionStub, version);

        // update text view 
        TextView appname = (TextView)findViewById(getID("id", "help_babytelversion"));
        appname.setText(versionStub);
		        
		// Roboto typefaces
		((TextView)findViewById(getID("id", "help_help"))).setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
		((TextView)findViewById(getID("id", "welcome_triplet_text"))).setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
		
		TextView callus = (TextView) findViewById (getID("id", "help_callus"));
		TextView supportnumber = (TextView) findViewById(getID("id", "help_supportnumber"));
		callus.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
		supportnumber.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
		
		TextView emailus = (TextView) findViewById (getID("id", "help_emailus"));
		TextView supportemail = (TextView) findViewById(getID("id", "help_supportemail"));
		emailus.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
		supportemail.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
		
		TextView supporthours = (TextView) findViewById (getID("id", "help_supporthours"));
		TextView supporthoursval1 = (TextView) findViewById(getID("id", "help_supporthoursval1"));
		TextView supporthoursval2 = (TextView) findViewById (getID("id", "help_supporthoursval2"));
		supporthours.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
		supporthoursval1.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
		supporthoursval2.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	public void onBackPressed() {		
		super.onBackPressed();		
	}
	
	@Override
	public void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
	}
	
	private void bindUIComponents() {
		
		this.help_supportemail	= (TextView) this.findViewById(getID("id","help_supportemail"));
		this.help_supportnumber = (TextView) this.findViewById(getID("id","help_supportnumber"));

	}
	
	private void setEvents() {
		this.help_supportemail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "service@support.example"});
                		
                // A chooser lets the user pick which app sends the email, titled by the
                // "send_email" string.
                startActivity(Intent.createChooser(emailIntent, HelpActivity.this.getString(getID("string", "send_email"))));
			}
		});
	
		this.help_supportnumber.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					// ACTION_CALL dials directly and needs the call permission. Without it,
					// SecurityException is caught and printed, and the tap does nothing.
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:18005550100"));
					startActivity(callIntent);

				} catch (SecurityException e) {

					e.printStackTrace();
				}

			}
		});
	}
	
	
	/**
	 * Returns the named string, or logs and returns "Not found" when getIdentifier yields 0.
	 */
	public String getString(String name) {
		int mID = getResources().getIdentifier(name, "string", getPackageName());
		  
		if (mID == 0) {
			Log.e(TAG, "Cannot find resource String: " + name);
			return "Not found";
		}
		else
			return getResources().getString(mID);
			
	}
	
	/**
	 * Resolves an id from a resource type and name, such as ("id", "help_supportemail"). It
	 * returns 0 when absent.
	 */
	public int getID(String t, String name) {
		
		return getResources().getIdentifier(name, t, getPackageName());
	}
}
