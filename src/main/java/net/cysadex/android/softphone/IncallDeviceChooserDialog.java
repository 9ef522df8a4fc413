/*
 * Builds a list of numbers that the current call can be moved to, and hands the call over to the
 * number the user taps. The constructor gathers the device's own line number, the numbers from
 * getMyOPNS, and then either a Centrex extension or a home number. onCreate binds that list to a
 * ListView. A tap sends a stats event, gives SIPHelper the line to transfer, and then starts a
 * call to the chosen number, so the list must be filled before the dialog is shown.
 */
package net.cysadex.android.softphone;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.services.stats.TransferDeviceEvent;
import net.cysadex.android.softphone.call.TransferDeviceAdapter;
import net.cysadex.android.softphone.call.TransferDeviceEntity;
import net.cysadex.android.softphone.user.OPNUser;
import net.cysadex.android.softphone.user.OPNUtils;

public class IncallDeviceChooserDialog extends Dialog{
	
	private ListView devicesList;
	/**
	 * Filled once in the constructor and passed to the adapter in onCreate; the order is the cell
	 * line, then each getMyOPNS entry, then the extension or home entry.
	 */
	private ArrayList<TransferDeviceEntity> transferDeviceEntities = new ArrayList<TransferDeviceEntity>();
	
	public IncallDeviceChooserDialog(Context context) {
    	super(context);
    	
    	try {
			// getLine1Number may throw SecurityException without phone permission, or return null
			// or empty; in each case the cell entry is left out and the rest of the list is still
			// built.
			TelephonyManager tMgr =(TelephonyManager)LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			String mPhoneNumber = tMgr.getLine1Number();
			if(mPhoneNumber!=null && !mPhoneNumber.isEmpty()) {
				transferDeviceEntities.add(new TransferDeviceEntity(getString("transfer_cell"), mPhoneNumber));
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
		ArrayList<OPNUser> arrOPNUsers = RESTFulHelper.getInstance().getMyOPNS();
		
		for(OPNUser user: arrOPNUsers) {
			TransferDeviceEntity newTransferEntity = new TransferDeviceEntity(OPNUtils.convertIDToString(user.getOPNLabel()),user.getOPNNumber());
			// Entries already in the list, as judged by TransferDeviceEntity equality, are skipped
			// so the same entry is not shown twice.
			if(!transferDeviceEntities. contains(newTransferEntity)) {
				transferDeviceEntities.add(newTransferEntity);
			}
		} 
		
		// The last entry is added without the duplicate check used above.
		if(RESTFulHelper.getInstance().isCentrexLogin()) {
			transferDeviceEntities.add(new TransferDeviceEntity(getString("transfer_ext"), RESTFulHelper.getInstance().getCentrexExtension()));
		} else {
			transferDeviceEntities.add(new TransferDeviceEntity(getString("transfer_home"), RESTFulHelper.getInstance().getMyPhoneNumber()));
		}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must run before setContentView, because Android rejects window features requested after
	    // content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(getID("layout", "popup_transfer_devices"));
	    devicesList = (ListView)findViewById(getID("id", "transfer_devices_list"));
	    TransferDeviceAdapter tAdapter = new TransferDeviceAdapter(this.getContext(), transferDeviceEntities);
	    devicesList.setAdapter(tAdapter);
	    setCanceledOnTouchOutside(true);
	    
	    devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	          TransferDeviceEntity selectedDeviceEntity =  (TransferDeviceEntity) devicesList.getAdapter().getItem(position);
	          if(selectedDeviceEntity!=null) {
	        	  //SEND TRANSFER DEVICE EVENT
				  PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(),"devicetransfer button "+selectedDeviceEntity.getDeviceLabel());
				  
				  TransferDeviceEvent tEvent = new TransferDeviceEvent();
	    		  SIPHelper.getInstance().setTransferDeviceEvent(tEvent);
	    		  
	    		  // Falls back to the line on hold when no line is active (-1), so a held call can
	    		  // still be transferred.
	    		  int activeLineId = SIPHelper.getInstance().getLineActivated();
	    		  if(activeLineId==-1) {
	    			  activeLineId = SIPHelper.getInstance().getLineOnHold();
	    		  }
	              	
	              // The line is handed to SIPHelper before the new call is placed, so it is
	              // already set when preCallIntent dials.
	              SIPHelper.getInstance().setAutoTransfer(activeLineId);
	              
	              PhoneHelper.getInstance().preCallIntent(selectedDeviceEntity.getDeviceNumber(),getContext());
	              }
	              // Runs whether or not an entry was found, so any tap closes the dialog.
	              dismiss();
	            }
	        });
	}
	
	public String getString(String resourceName) {
		// Looks the name up in the app package; getIdentifier returns 0 when no such string
		// exists, and "Not found" is returned in its place.
		int nameResourceID = getContext().getResources().getIdentifier(resourceName, "string", getContext().getPackageName());
	    if (nameResourceID == 0) {
	        return "Not found";
	    }
	    else {
	         return getContext().getResources().getString(nameResourceID);
	    }
	}
	
	public int getID(String type, String resourceName) {
		// Returns 0 when no resource of that type and name exists.
		int nameResourceID = getContext().getResources().getIdentifier(resourceName, type, getContext().getPackageName());
	    return nameResourceID;
	}
}
