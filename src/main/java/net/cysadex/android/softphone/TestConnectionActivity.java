/*
 * Runs a connection quality test and shows its outcome. bindUIComponents registers a listener with
 * the CtrlPingClient singleton and starts the test, and each result is drawn on the UI thread with
 * texts picked by the result's quality. The retry button restarts the same test. While this screen
 * is in front, LifeCycleHelper's test-connection timer is stopped in onResume and restarted in
 * onStop or onBackPressed. The listener is removed on back, stop and destroy, and added again in
 * onResume.
 */
package net.cysadex.android.softphone;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.cysadex.android.helpers.CtrlPingClient;
import net.cysadex.android.helpers.CtrlPingClientListener;
import net.cysadex.android.helpers.CtrlPingClientResult;
import net.cysadex.android.helpers.LifeCycleHelper;

public class TestConnectionActivity extends Activity{
	public static final String TAG = "TestConnectionActivity";
	
	private Button bRetry;
	private ProgressBar progresBar1 ;
	private TextView lTitle;
	private TextView lText1;
	private TextView lText2;
	/**
	 * Reference to this activity, used by the anonymous listener to post its UI work.
	 */
	TestConnectionActivity me = this;
	
	// listener
	CtrlPingClientListener resultListener;
	/**
	 * Latest result from the listener; the UI runnable reads this field, not its own parameter, so
	 * a newer result arriving first is the one shown.
	 */
	CtrlPingClientResult _result = null;
  	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    
    	// Phones are locked to portrait; tablets keep the system orientation.
    	if (!LifeCycleHelper.isTablet(this))
    			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	setContentView(getID("layout","testconnection"));  
    	bindUIComponents();
    	setEvents();
  	}
  	
  	@Override
	protected void onResume() {
  		super.onResume();
  		// Pauses the periodic test-connection timer while this screen runs its own test.
  		LifeCycleHelper.getInstance().stopTimerTestConnection();
  		CtrlPingClient.getInstance().addListContactsListener(resultListener);
  	}
  	
  	@Override
	public void onBackPressed(){
  		CtrlPingClient.getInstance().removeListContactsListener(resultListener);
  		// Only a back press forces the running test to stop; onStop just unregisters and restarts
  		// the timer.
  		CtrlPingClient.getInstance().forceStopQualityTest();
  		LifeCycleHelper.getInstance().startTimerTestConnection();
  		super.onBackPressed();
  	}
  	
  	@Override
	public void onStop(){
  		CtrlPingClient.getInstance().removeListContactsListener(resultListener);
  		LifeCycleHelper.getInstance().startTimerTestConnection();
  		Log.v(TAG, "onStop");
  		super.onStop();
  	}
  	@Override
	public void onDestroy(){
  		CtrlPingClient.getInstance().removeListContactsListener(resultListener);
  		super.onDestroy();
  	}
  	
  	public void bindUIComponents(){
  		progresBar1 = (ProgressBar) findViewById(getID("id","progressBar1"));
  		bRetry  = (Button) findViewById(getID("id","retry"));
  		lTitle  = (TextView) findViewById(getID("id","title"));
  		lText1  = (TextView) findViewById(getID("id","text1"));
  		lText2  = (TextView) findViewById(getID("id","text2"));
  		
  		resultListener = new CtrlPingClientListener(){
  			@Override
  			public void pingResult(final CtrlPingClientResult result){ 
  				// store result for later use
  				_result = result;
  	  			// Views are touched only inside runOnUiThread, so the listener may be called from
  	  			// any thread.
  	  			me.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CtrlPingClientResult trueResult = _result;
						String webText = "";
				    		// An error string replaces the statistics. Otherwise loss is
				    		// missing/packets as a truncated percent, e.g. 2 of 300 gives 0.67 and
				    		// shows 0%, and delays are divided by 1000.0, so 1250 shows as 1.25.
				    		if (trueResult.errorSTR != null){
				    			webText = getResources().getString(getID("string", "testconnectionviewconnfailed"))+": "+trueResult.errorSTR;
				    		}else{
				    			webText = getResources().getString(getID("string", "testconnectionviewpacketloss"))+": "+trueResult._missing+"/"+trueResult._nbrPacket+
				    					" ("+new Double(trueResult._missing/(trueResult._nbrPacket*1.0)*100.0).intValue()+"%)\n"+
				    					getResources().getString(getID("string", "testconnectionviewdelai"))+" (sec)\n   Min:       "+trueResult._minDelai/1000.0+
				    					"\n   Max:      "+trueResult._maxDelai/1000.0+"\n   "+
				    					getResources().getString(getID("string", "testconnectionviewmediane"))+
				    					":"+trueResult._meansDelai/1000.0;
				    		}
				    		// FAILED and ERROR share the no-connection texts; BAD and FAIR have
				    		// their own, and any other quality uses the good-connection texts.
				    		if (trueResult.getQuality() == CtrlPingClientResult.QUALITYRESULT.FAILED ||
				    				trueResult.getQuality() == CtrlPingClientResult.QUALITYRESULT.ERROR){
				    			lTitle.setText(getID("string", "testconnectiontitlenoconn"));
				    			lText1.setText(getID("string", "testconnectiontitlenoconn1")); 
				    			// setText(int) first loads the resource text, which is then read
				    			// back and extended with the details after a blank line.
				    			lText1.setText(lText1.getText()+"\n\n"+ webText);
				        		lText2.setText(getID("string", "testconnectiontitlenoconn2"));
				    		}else
				        	if (trueResult.getQuality() == CtrlPingClientResult.QUALITYRESULT.BAD){
				        		lTitle.setText(getID("string", "testconnectiontitlebadconn"));
				        		lText1.setText(getID("string", "testconnectiontitlebadconn1")); 
				        		lText1.setText(lText1.getText()+"\n\n"+ webText);
				        		lText2.setText(getID("string", "testconnectiontitlebadconn2")); 
				    		}else
				    		if (trueResult.getQuality() == CtrlPingClientResult.QUALITYRESULT.FAIR){
				        		lTitle.setText(getID("string", "testconnectiontitlefairconn"));
				        		lText1.setText(getID("string", "testconnectiontitlefairconn1")); 
				        		lText1.setText(lText1.getText()+"\n\n"+ webText);
				        		lText2.setText(getID("string", "testconnectiontitlefairconn2")); 
				    		}else{
				    			lTitle.setText(getID("string", "testconnectiontitlegoodconn"));
				        		lText1.setText(getID("string", "testconnectiontitlegoodconn1"));  
				        		lText1.setText(lText1.getText()+"\n\n"+ webText);
				        		lText2.setText(getID("string", "testconnectiontitlegoodconn2")); 
				    		}
				 
							// Undoes what startNewTest hid and disabled, so retry works only once
							// a result has arrived.
							progresBar1.setVisibility(View.GONE);
							lTitle.setVisibility(View.VISIBLE);
							bRetry.setEnabled(true);
					}
  	  			});
  			}
  		};

  		// Registered before the test starts, so the first result is not missed.
  		CtrlPingClient.getInstance().addListContactsListener(resultListener);
  		
  		// auto start
  		startNewTest();
  	}
  	
  	public void startNewTest(){
 			lTitle.setVisibility(View.GONE);
			lTitle.setText("");
			lText1.setText("");
			lText2.setText(""); 
			bRetry.setEnabled(false);
			progresBar1.setVisibility(View.VISIBLE);
			// Clears the previous result and disables retry until a result re-enables it.
			CtrlPingClient.getInstance().startQualityTest(300);
  	}
  	
  	public void setEvents(){
  		bRetry.setOnClickListener(new View.OnClickListener() {
  			
            @Override
            public void onClick(View v) {
            		startNewTest();
            }
		});
    }
    
  	
  	/**
  	 * Looks the name up among string resources; when getIdentifier returns 0 it logs and returns
  	 * "Not found".
  	 */
  	public String getString(String key) {
        int id = getResources().getIdentifier(key, "string", getPackageName());
        if (id == 0) {
            Log.e(TAG,"Cannot find resource String: " + key);
            return "Not found";
        } else {
            return getResources().getString(id);
        }
    }

    /**
     * Takes the resource type first and the name second; the result is 0 when no such resource
     * exists.
     */
    public int getID(String id,String key) {
        return getResources().getIdentifier(key, id, getPackageName());
    }
}
