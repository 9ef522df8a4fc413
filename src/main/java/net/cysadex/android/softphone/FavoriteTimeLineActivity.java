/*
 * Lists the user's starred timeline entries in a ListFragment, shows "no favorites" text when
 * there are none, and shows a banner while disconnected. refreshActivity clears the adapter's list
 * and refills it from ConversationHelper. Observer callbacks from the conversation and connection
 * helpers either repeat that refresh or toggle the banner. Observers are registered in onCreate
 * and onResume and removed in onPause and onStop.
 */
package net.cysadex.android.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.cysadex.android.helpers.ConnectionHelper;
import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.util.RBBConstants;

public class FavoriteTimeLineActivity extends ListFragment implements Observer{

	public static final String TAG = "TimeLineActivity";

	/**
	 * ListView adapter.
	 */
	protected TimeLineAdapter mTimeLineAdapter;
	
	/**
	 * The list the adapter holds.
	 */
	protected List<TimeLineEntity> mTimeLinesEntities ;
	protected TextView mFilterName;
	private View thisView;
	protected ImageButton mGoDialPadButton;
	protected RelativeLayout mTimeLineLinearLayout;
	protected TextView mEmptyText1;
	protected TextView mEmptyText2;
	protected RelativeLayout mLayoutEvent;
	private LinearLayout mListLayout;
	private LinearLayout mEmptyLayout;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Returns null when there is no parent container. The inflated "timeline" root must be a
	 * RelativeLayout.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		thisView = (RelativeLayout) inflater.inflate(getID("layout","timeline"), container, false);

		mTimeLineLinearLayout = (RelativeLayout)thisView.findViewById(R.id.timeLineLayout);

		mEmptyLayout = (LinearLayout) thisView.findViewById(R.id.emptyLayout);
		mListLayout = (LinearLayout) thisView.findViewById(R.id.listLayout);
		mLayoutEvent = (RelativeLayout) thisView.findViewById(R.id.layoutEvent);

		mEmptyText1 = (TextView)thisView.findViewById(R.id.textView_noresults1);
		mEmptyText1.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
		// Both empty-state texts are looked up by resource name. A missing resource shows "Not
		// found".
		mEmptyText1.setText(getString("nofavorite_1"));
		
		mEmptyText2 = (TextView)thisView.findViewById(R.id.textView_noresults2);
		mEmptyText2.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
		mEmptyText2.setText(getString("nofavorite_2"));
		
		mGoDialPadButton = (ImageButton)thisView.findViewById(R.id.goDialPadButton);
		mGoDialPadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent myIntent = new Intent(getActivity(), PhoneActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(myIntent);	
			}
		});
		
		mTimeLinesEntities = new ArrayList<TimeLineEntity>();

		// Associate the adapter to the list
		mTimeLineAdapter = new TimeLineAdapter(LifeCycleHelper.getInstance().getMainActivity(), mTimeLinesEntities);
		// ListFragment binds this adapter to its own list view.
		setListAdapter(mTimeLineAdapter);
	

		// The first fill happens here, after the list and adapter exist; calling it earlier would
		// do nothing.
		refreshActivity();
	
		ConnectionHelper connexion = ConnectionHelper.getInstance ();
		connexion.updateConnection();
		
		return thisView;
	}
		
	
	
	/**
	 * Replaces the list contents with the current starred entries. It shows the empty layout when
	 * there are zero entries and the list layout otherwise, then notifies the adapter. Exceptions
	 * are printed and swallowed.
	 */
	public void refreshActivity() {
		try {
			if(mTimeLinesEntities != null)
			{
				mTimeLinesEntities.clear();
				mTimeLinesEntities.addAll(ConversationHelper.getInstance().getStarredTimeLineEntities());
				
				if(mTimeLinesEntities.size () == 0)
				{
					mEmptyLayout.setVisibility(View.VISIBLE);
					mListLayout.setVisibility(View.GONE);
				}
				else
				{
					mEmptyLayout.setVisibility(View.GONE);
					mListLayout.setVisibility(View.VISIBLE);
				}
					
				mTimeLineAdapter.notifyDataSetChanged ();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if(getActivity() instanceof NGMainTabActivity)
		{
			// Hides "set all read" only while the main tab pager is on page 1.
			if( ((NGMainTabActivity) getActivity()).getViewPager().getCurrentItem() == 1 )
				menu.findItem(R.id.setAllRead).setVisible(false);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

	}

	/**
	 * Posts the banner change to the main activity's UI thread: it is hidden when connected and
	 * shown otherwise. Nothing happens if there is no main activity.
	 */
	public void manageConnectionStatus ()
	{
		if (ConnectionHelper.getInstance().isConnected())
		{			
			if(LifeCycleHelper.getInstance().getMainActivity() != null)
			{
				// update display
				LifeCycleHelper.getInstance ().getMainActivity ().runOnUiThread (new Runnable ()
				{
					
					@Override
					public void run ()
					{
						mLayoutEvent.setVisibility (View.GONE );					
					}
				});
			}
		}
		else
		{
			if(LifeCycleHelper.getInstance().getMainActivity() != null)
			{
				// show the disconnected indicator
				LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mLayoutEvent.setVisibility (View.VISIBLE  );					
						
					}
				});
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);	
	}
	
	/**
	 * A non-null argument is handled as a connection change. A null argument triggers a list
	 * refresh on the UI thread.
	 */
	@Override
	public void update(Observable observable, Object data) {		
		if(data!=null)
		{
			if(mLayoutEvent != null)
				manageConnectionStatus ();		
		}else
		{
			if(LifeCycleHelper.getInstance().getMainActivity() != null)
				LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {						
					@Override
					public void run() {
						refreshActivity();
					
				}
			});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

		ConversationHelper.getInstance().addObserver(this);
		ConnectionHelper.getInstance().addObserver(this);
	}
		
	@Override
	public void onStop() {
		super.onStop();
		ConversationHelper.getInstance().deleteObserver(this);
		ConnectionHelper.getInstance().deleteObserver(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Removed while paused, so starred changes in that time are only seen through the refresh
		// in onResume.
		ConversationHelper.getInstance().deleteObserver(this);
		ConnectionHelper.getInstance().deleteObserver(this);
	}
	
	@Override
    public void onResume() {
		Log.d(TAG, "CallLog onResume");
    	super.onResume();    
    	// Reloads before registering again, to catch updates missed while paused.
    	refreshActivity();
    	
		ConversationHelper.getInstance().addObserver(this);
		ConnectionHelper.getInstance().addObserver(this);
	    ConnectionHelper connection = ConnectionHelper.getInstance ();
	    connection.updateConnection();
	}
	
	/**
	 * Returns the named string, or logs and returns "Not found" when no resource matches. It needs
	 * an attached activity for the package name.
	 */
	public String getString(String name) {
		int mID = getResources().getIdentifier(name, "string", getActivity().getPackageName());
		  
		if (mID == 0) {
			Log.e(TAG, "Cannot find resource String: " + name);
			return "Not found";
		}
		else
			return getResources().getString(mID);
	}
	
	public int getID(String t, String name) {
		return getResources().getIdentifier(name, t, getActivity().getPackageName());
	}
	
}
