/*
 * Shows a title-less list of preset replies for declining a call, loading each one from string
 * resources by name, with the custom entry last. A tap stores the chosen text and closes the list.
 * Picking the custom entry instead opens DeclineTextCustomDialog on the parent activity and clears
 * the selection. A caller reading getSelectedAnswer after dismissal therefore gets a preset text,
 * or null for the custom path.
 */
package net.cysadex.android.softphone;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class DeclineTextDialog extends Dialog {

	private AppCompatActivity mParentActivity;
	private ArrayList<String> mPresetAnswers;
	private ListView mDeclineTextListView;
	protected DeclineTextAdapter mDeclineTextAdapter;
	protected String mSelectedAnswer;
	public DeclineTextDialog(Context context) {
		super(context);
		// The context must be an AppCompatActivity, because its fragment manager is needed later
		// to show the custom dialog.
		mParentActivity = (AppCompatActivity)context;
		mPresetAnswers = new ArrayList<String>();		
		mPresetAnswers.add(getString("decline_whatsup"));
		mPresetAnswers.add(getString("decline_callrightback"));
		mPresetAnswers.add(getString("decline_calllater"));
		mPresetAnswers.add(getString("decline_callmelater"));
		// The custom entry is recognised by its text in onItemClick, so it must resolve to the
		// same string here and there.
		mPresetAnswers.add(getString("decline_custom"));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getID("layout", "decline_text"));
		
		mDeclineTextListView = (ListView)findViewById(getID("id", "decline_text_list"));
		mDeclineTextListView.setOnItemClickListener
		(
			new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	mSelectedAnswer = (String)(mDeclineTextListView.getAdapter().getItem(position));
	            	if( mSelectedAnswer.equals(getString("decline_custom")) ) {
	            			// Popup edit dialog
	            			DeclineTextCustomDialog customDialog = new DeclineTextCustomDialog();
	            			customDialog.setParentActivity(mParentActivity);            			
	            			customDialog.show( mParentActivity.getSupportFragmentManager(), "DECLINECALL");   
	            			// Cleared because the typed text is sent by the custom dialog itself,
	            			// not through getSelectedAnswer.
	            			mSelectedAnswer = null;
	            	}
	            	// Every tap closes this list, whether or not the custom dialog was opened.
	            	dismiss();
	            }
	        }
		);
		
		mDeclineTextAdapter = new DeclineTextAdapter(getContext(), mPresetAnswers);
		mDeclineTextListView.setAdapter(mDeclineTextAdapter);		
	}
	
	public String getSelectedAnswer() { return this.mSelectedAnswer; }
	
	public String getString(String stringName) {
		// getIdentifier resolves the name at runtime and gives 0 when no such string exists in the
		// app package. In that case the entry reads "Not found" rather than throwing.
		int stringId = getContext().getResources().getIdentifier(stringName, "string", getContext().getPackageName());  
		if( stringId == 0 ) {
			return "Not found";
		}
		return getContext().getResources().getString(stringId);
	}
	public int getID(String type, String name) {
		// Yields 0 when no resource of this type and name exists.
		int id = getContext().getResources().getIdentifier(name, type, getContext().getPackageName());
		return id;
	}
}
