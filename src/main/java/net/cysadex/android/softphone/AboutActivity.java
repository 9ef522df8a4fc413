package net.cysadex.android.softphone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.util.RBBConstants;

public class AboutActivity extends Activity
{
	public static final String TAG = "AboutActivity";

	final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	public Button termofuse;
	public ImageView www_cysadex;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// getID yields 0 for an unknown name, so each lookup in onCreate depends on the named
		// layout or view existing in this package.
		setContentView(getID("layout", "about"));
		termofuse = (Button)(findViewById(getID("id","about_termofuse")));
		termofuse.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				showTerms();
			}
		});

		termofuse.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);

		// The versionX string is a format pattern for the version name, with the version code
		// appended; e.g. pattern "Version %s", name 1.2 and code 7 give "Version 1.2 - 7".
		String versionText = String.format(getString("versionX"), LifeCycleHelper.getInstance().getAppVersionName()) + " - " + LifeCycleHelper.getInstance().getAppVersionCode();
		TextView tv = (TextView)findViewById(getID("id","about_babytelversion"));
		tv.setText(versionText);
		TextView tv_cprt = (TextView)findViewById(getID("id","about_copyright"));
		tv_cprt.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
		TextView tv_welcome_triplet = (TextView)findViewById(getID("id","welcome_triplet_text"));
		tv_welcome_triplet.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);

		Calendar c = Calendar.getInstance();
		int intYear = c.get(Calendar.YEAR);
		String cprt = getResources().getString(getID("string","copyrightbabytel")) + intYear + " " + getResources().getString(getID("string","copyrightbabytel2")); 
		tv_cprt.setText(cprt);
		TextView tv_detcp = (TextView)findViewById(getID("id","about_copyrightdetails"));
		tv_detcp.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
	}

	/**
	 * Overload of Activity.getString that takes a resource name; an unknown name is logged and
	 * yields the literal text Not found instead of throwing.
	 */
	public String getString(String param)
	{
		int id = getResources().getIdentifier(param, "string", getPackageName() );
		if(id == 0)
		{
			Log.e(TAG, "Cannot find resource String: " + param);
			return "Not found";
		}
		else
		{
			return getResources().getString(id);
		}
	}

	public int getID(String cls, String param)
	{
		return getResources().getIdentifier(param, cls, getPackageName() );
	}
	

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onStop()
	{
		Log.v(TAG, "onStop");
		super.onStop();
	}

	private void showTerms(){
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(getID("layout", "tc_priv"));
		WebView wv = (WebView)dialog.findViewById(getID("id","tc_priv"));
		// Any language code containing fr picks the French page; otherwise a country containing us
		// picks the US English page, and every other locale gets the generic English page.
		if(Locale.getDefault().getLanguage().toLowerCase().contains("fr"))
			wv.loadUrl("file:///android_asset/tcpriv_fr.html");
		else if(Locale.getDefault().getCountry().toLowerCase().contains("us"))
			wv.loadUrl("file:///android_asset/tcpriv_en_us.html");
		else
			wv.loadUrl("file:///android_asset/tcpriv_en.html");
		Button accept = (Button) dialog.findViewById(getID("id","accept"));
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();            	
			}
		});
		// The decline button is hidden, leaving accept as the visible button; both listeners just
		// cancel the dialog.
		Button donotaccept = (Button) dialog.findViewById(getID("id","donotaccept"));
		// Hide the donotaccept button
		donotaccept.setVisibility(View.GONE);
		donotaccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();            	
			}
		});

		dialog.show();

		// Adjust the dialog size to 90% of the screen width and height
		int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
		// The cast truncates, so a 1080 by 2400 pixel display gives a 972 by 2160 dialog.
		int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.9);
		dialog.getWindow().setLayout(width, height);
	}

	//Open the website
	public void openWWW(){
		// The address comes from a string resource looked up by name through the getString
		// overload above.
		String url = getString("http_www_cysadex_net");
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
}
