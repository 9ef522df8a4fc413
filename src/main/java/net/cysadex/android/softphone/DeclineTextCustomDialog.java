/*
 * Builds the pop-up where the user types their own text to decline an incoming call. On Send, a
 * non-empty text goes to the peer of the ringing line through ConversationHelper. The call's stats
 * event is then tagged as a custom text decline from the call view, and the in-call activity
 * declines the call. Cancel only dismisses, and blank text sends nothing and leaves the call
 * ringing.
 */
package net.cysadex.android.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.services.stats.ACallEvent;
import net.cysadex.android.services.stats.IncallStatsEvent;
import net.cysadex.android.util.RBBConstants;

public class DeclineTextCustomDialog extends AppCompatDialogFragment{
	
    private String mCustomAnswer = "";
    private AppCompatActivity mParentActivity = null;
	/**
	 * Sets the activity onCreateDialog inflates its layout from; when unset, as after recreation,
	 * the host activity is used.
	 */
	public void setParentActivity(AppCompatActivity parentActivity) { this.mParentActivity = parentActivity; }
    public String getCustomAnswer() { return this.mCustomAnswer; }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
  
        LayoutInflater li = LayoutInflater.from(null != mParentActivity ? mParentActivity : getActivity());
        // Inflated without a parent because the view is attached to the dialog later through
        // AlertDialog.Builder.setView.
        View declineCustomDialog = li.inflate(R.layout.declinecustom, null);
        TextView title = (TextView)declineCustomDialog.findViewById(R.id.declineCustomTitle);
    	title.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);

        final EditText editTextCustom = (EditText)declineCustomDialog.findViewById(R.id.declineEditText);        
        editTextCustom.addTextChangedListener( new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				s.length();
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
       
        // The builder always uses the host activity with the device-default light alert theme,
        // even when a parent activity was set for inflation.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder ( getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        alertDialogBuilder.setView(declineCustomDialog)
          .setPositiveButton(R.string.decline_custom_send,
         new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog,int id) {
        	   	String msg = editTextCustom.getText().toString();
        	   	// With blank text nothing is sent or declined, but the standard AlertDialog still
        	   	// closes on the button tap, so the call keeps ringing.
        	   	if( null != msg && !msg.isEmpty() ) {
        	   		// The peer is read from the line that is currently ringing, so this only finds
        	   		// the right number while the incoming call is still present.
        	   		int lineNo = SIPHelper.getInstance().getIncomingLineNo();
        	   		String peer = SIPHelper.getInstance().getPeerNumber(lineNo);
        	   		// A failure to send is only printed, and the code goes on to decline the call
        	   		// anyway.
        	   		try {
        	   			ConversationHelper.getInstance().uploadAndDeleteMessage(peer, msg);
        	   		}
        	   		catch(Exception e) {
        	   			e.printStackTrace();
        	   		}
        	   		// The stats event is tagged before declinePhoneCall runs, so the decline is
        	   		// recorded as a custom text one from the call view.
        	   		ACallEvent event = SIPHelper.getInstance().getCallEventByLine(SIPHelper.getInstance().getIncomingLineNo());
        		 	if(null != event) {
        			 	IncallStatsEvent inEvent = (IncallStatsEvent)event;
        			 	inEvent.setActionFrom(IncallStatsEvent.EActionFrom.CALLVIEW);
        			 	inEvent.setTextDeclined(IncallStatsEvent.ETextDeclined.CUSTOM);
        		 	}
        		 	// The call is declined only if the in-call activity still exists; otherwise
        		 	// the text has gone out but this code ends no call.
        		 	if( null != LifeCycleHelper.getInstance().getInCallActivity() ) {
        		 	LifeCycleHelper.getInstance().getInCallActivity().declinePhoneCall();
        		 	} 
        	   	}
           }
         }).setNegativeButton( R.string.opn_delete_cancel,
        	new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog,int id) {
        			dismiss();
        		}
        	}
           );

        // create alert dialog
        editTextCustom.requestFocus();
        AlertDialog alertDialog = alertDialogBuilder.create();
        return alertDialog;
    }
}
