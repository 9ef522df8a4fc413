/*
 * Lets the user choose where call audio plays: the phone earpiece, the speaker, or a connected
 * Bluetooth device. The constructor adds Phone and Speaker at once and requests Headset and A2DP
 * proxies. Each proxy callback arrives later, appends its connected devices and refreshes the
 * list. A tap maps the entry's type to one PhoneHelper call and closes the dialog.
 */
package net.cysadex.android.softphone;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PhoneHelper.EAudioOuput;

public class IncallOutputChooserDialog extends Dialog{
	
	private ListView mAudioOuputListView;
	protected AudioOutputAdapter mAudioOutputAdapter;
	/**
	 * Shared by the constructor, both proxy callbacks and the adapter built in onCreate; Bluetooth
	 * entries arrive asynchronously, so where they sit relative to Phone and Speaker depends on
	 * when the callbacks run.
	 */
	private ArrayList<AudioOutputEntity> mSetAudioOutputs = new ArrayList<AudioOutputEntity>();
	
	// Audio
	private AudioManager mAudioManager;

	private BluetoothAdapter mBluetoothAdapter;

	private BluetoothManager mBluetoothManager;
	
	
	public IncallOutputChooserDialog(Context context) {
    	super(context);
    	mAudioManager = (AudioManager) LifeCycleHelper.getInstance().getAppSystemService(Context.AUDIO_SERVICE);
    	
    	// If either Bluetooth lookup throws, the error is printed and mBluetoothManager may stay
    	// null, in which case only Phone and Speaker are listed.
    	try {
    		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        	mBluetoothManager = (BluetoothManager) LifeCycleHelper.getInstance().getAppSystemService(Context.BLUETOOTH_SERVICE);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	if(mBluetoothManager != null) {
    		if (mBluetoothManager.getAdapter() != null) {
				mBluetoothManager.getAdapter().getProfileProxy(LifeCycleHelper.getInstance().getAppContext(), new BluetoothProfile.ServiceListener() {
					public void onServiceDisconnected(int profile) { }

					public void onServiceConnected(int profile, BluetoothProfile proxy) {
						// HEADSET BT
						List<BluetoothDevice> devices = proxy.getConnectedDevices();
						// The proxy is closed as soon as its device list is read, so the dialog
						// shows only a snapshot of the devices connected at that moment.
						mBluetoothManager.getAdapter().closeProfileProxy(profile, proxy);
						for (BluetoothDevice device : devices) {
							AudioOutputEntity tOutPutEntity = new AudioOutputEntity(EAudioOuput.BLUETOOTH,(device.getName()));
							// A device reported by both the Headset and A2DP proxies is listed
							// once when the two entities compare equal.
							if(!mSetAudioOutputs.contains(tOutPutEntity)) {
								mSetAudioOutputs.add(tOutPutEntity);
							}
						}

						// Refreshes the list view with the devices just added.
						mAudioOutputAdapter.notifyDataSetChanged();
					}
				}, BluetoothProfile.HEADSET);
	    		
	    		mBluetoothManager.getAdapter().getProfileProxy(LifeCycleHelper.getInstance().getAppContext(), new BluetoothProfile.ServiceListener() {
					public void onServiceDisconnected(int profile) { }

					public void onServiceConnected(int profile, BluetoothProfile proxy) {
						// AD2P
						List<BluetoothDevice> devices = proxy.getConnectedDevices();
						mBluetoothManager.getAdapter().closeProfileProxy(profile, proxy);
						for (BluetoothDevice device : devices) {
							AudioOutputEntity tOutPutEntity = new AudioOutputEntity(EAudioOuput.BLUETOOTH,(device.getName()));
							if(!mSetAudioOutputs.contains(tOutPutEntity)) {
								mSetAudioOutputs.add(tOutPutEntity);
							}
						}

						mAudioOutputAdapter.notifyDataSetChanged();
	    			}
	    		}, BluetoothProfile.A2DP);
	    	} 
    	}
    	
    	// Phone and Speaker are always listed, whatever the Bluetooth state.
    	mSetAudioOutputs.add(new AudioOutputEntity(EAudioOuput.PHONE,"Phone"));
    	mSetAudioOutputs.add(new AudioOutputEntity(EAudioOuput.SPEAKER,"Speaker"));
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(getID("layout", "audio_output"));
	    mAudioOuputListView = (ListView)findViewById(getID("id", "audio_output_list"));
	    
	    mAudioOuputListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	          
			  AudioOutputEntity tOutputEntity =  (AudioOutputEntity) mAudioOuputListView.getAdapter().getItem(position);
	          if(tOutputEntity!=null) {
	        	  // Flags the route change as made from this dialog before the switch happens.
	        	  PhoneHelper.getInstance().setLastBTActionFromMe(true);
	        	  
	        	  // Which Bluetooth device was tapped is not passed on, so every Bluetooth entry
	        	  // leads to the same setActivateBluetooth call, and Phone turns Bluetooth audio
	        	  // off.
	        	  if(tOutputEntity.getOutputType()==EAudioOuput.PHONE) {
					  PhoneHelper.getInstance().setDesactivateBluetooth();
	        	  } else if(tOutputEntity.getOutputType()==EAudioOuput.SPEAKER) {
					  PhoneHelper.getInstance().setActiveSpeaker();
	        	  } else if(tOutputEntity.getOutputType()==EAudioOuput.BLUETOOTH) {
					  PhoneHelper.getInstance().setActivateBluetooth();
	        	  }
	          }
	          dismiss();
	        }
	    });
	    
	    	// The adapter wraps the same list the proxy callbacks append to, so their later
	    	// additions appear after notifyDataSetChanged.
	    	mAudioOutputAdapter = new AudioOutputAdapter(this.getContext(), mSetAudioOutputs);
	    	mAudioOuputListView.setAdapter(mAudioOutputAdapter);
	}
	
	public String getString(String resourceName) {
		// Looks the name up as a string in the app package; returns "Not found" when getIdentifier
		// gives 0.
		int nameResourceID = getContext().getResources().getIdentifier(resourceName, "string", getContext().getPackageName());
	    if (nameResourceID == 0) {
	        return "Not found";
	    }
	    else {
	         return getContext().getResources().getString(nameResourceID);
	    }
	}
	
	public int getID(String type, String resourceName) {
		int nameResourceID = getContext().getResources().getIdentifier(resourceName, type, getContext().getPackageName());
	    return nameResourceID;
	}
}
