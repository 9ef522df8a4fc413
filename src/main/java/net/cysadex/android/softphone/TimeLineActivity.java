/*
 * Shows the app's timeline as a list. Conversation entries come from ConversationHelper, and the
 * list can also hold a rating card and an onboarding card. refreshActivity rebuilds the list that
 * onCreateView hands to the adapter, sorts it newest first, and switches between the empty layout
 * and the list layout. The fragment observes ConversationHelper and ConnectionHelper. It registers
 * in onCreate and onResume and unregisters in onPause and onStop. A notification with non-null
 * data updates the connection banner, and one with null data rebuilds the list on the UI thread.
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.cysadex.android.helpers.ConnectionHelper;
import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.util.RBBConstants;

public class TimeLineActivity extends ListFragment implements Observer {
	public static final String TAG = "TimeLineActivity";
	protected RelativeLayout mTimeLineLinearLayout;
	protected RelativeLayout mLayoutEvent;
	protected ImageButton mGoDialPadButton;
	private View thisView;
	protected TextView mFilterName;
	private LinearLayout mEmptyLayout;
	private LinearLayout mListLayout;
	protected TextView mEmptyText1;
	protected TextView mEmptyText2;
	protected TimeLineAdapter mTimeLineAdapter;
	/**
	 * Stays null until onCreateView runs, and is then cleared and refilled in place, never
	 * reassigned, because the adapter was built around this list object.
	 */
	protected List<TimeLineEntity> mTimeLinesEntities;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public void refreshActivity() {
		try {
			// Before onCreateView this is still null, so early observer calls or the call from
			// onResume do nothing.
			if (mTimeLinesEntities != null) {
				mTimeLinesEntities.clear();

				// The rating card appears only when ConversationHelper holds at least 4 entries
				// and the rating preference has not been set.
				if (ConversationHelper.getInstance().getTimeLineEntities().size() >= 4
					&& !PreferenceHelper.getInstance().getBooleanPreference("CLICK_ON_RATE", false)) {
					// A stored value of 0 means the card was never shown. A non-numeric value
					// throws here and is caught below, which leaves the list cleared.
					Long mlastShowRate = Long.parseLong(PreferenceHelper.getInstance().getStringPreference("LAST_SHOW_RATE", "0"));
					if (mlastShowRate == 0) {
						PreferenceHelper.getInstance().setPref("LAST_SHOW_RATE", String.valueOf(System.currentTimeMillis()));
						TimeLineEntity mTimeLineEntity = new TimeLineEntity();
						mTimeLineEntity.setLastEventTimeStamp(System.currentTimeMillis());
						mTimeLineEntity.setEEntityType(TimeLineEntity.EEntityType.RATING);
						mTimeLinesEntities.add(mTimeLineEntity);
					}
					else {
						// Go back to the most recent Wednesday at midnight
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis((long) System.currentTimeMillis());
						// Calendar.WEDNESDAY is 4. On a Friday the loop steps back 2 days. On a
						// Wednesday it does not move, so the card is due at that day's midnight.
						while (c.get(Calendar.DAY_OF_WEEK) != 4) {
							c.add(Calendar.DAY_OF_WEEK, -1);
						}
						c.set(Calendar.HOUR_OF_DAY, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.SECOND, 0);
						c.set(Calendar.MILLISECOND, 0);
						// A new week has begun since the last showing. The card is re-dated to
						// that Wednesday, and the "later" choice is reset so the card shows again.
						if (mlastShowRate < c.getTimeInMillis()) {
							PreferenceHelper.getInstance().setPref("LAST_SHOW_RATE", String.valueOf(c.getTimeInMillis()));
							PreferenceHelper.getInstance().setPref("CLICK_ON_LATER", false);
							TimeLineEntity mTimeLineEntity = new TimeLineEntity();
							mTimeLineEntity.setLastEventTimeStamp(c.getTimeInMillis());
							mTimeLineEntity.setEEntityType(TimeLineEntity.EEntityType.RATING);
							mTimeLinesEntities.add(mTimeLineEntity);
						}
						else if (!PreferenceHelper.getInstance().getBooleanPreference("CLICK_ON_LATER", false)) {
							// It is the same week and "later" has not been chosen, so the card
							// keeps its stored timestamp and its place in the sort.
							TimeLineEntity mTimeLineEntity = new TimeLineEntity();
							mTimeLineEntity.setLastEventTimeStamp(mlastShowRate);
							mTimeLineEntity.setEEntityType(TimeLineEntity.EEntityType.RATING);
							mTimeLinesEntities.add(mTimeLineEntity);
						}
					}
				}

				// The first showing stores the current time. Later refreshes reuse that stored
				// time, so the card does not keep jumping to the top.
				if (PreferenceHelper.getInstance().getBooleanPreference("ADD_ONBOARDING_CARD", false)) {
					Long mlastShowOnBoarding = Long.parseLong(PreferenceHelper.getInstance().getStringPreference("LAST_SHOW_ONBOARDING", "0"));
					if (mlastShowOnBoarding == 0) {
						TimeLineEntity mTimeLineEntity = new TimeLineEntity();
						mTimeLineEntity.setLastEventTimeStamp(System.currentTimeMillis());
						mTimeLineEntity.setEEntityType(TimeLineEntity.EEntityType.ONBOARDING);
						mTimeLinesEntities.add(mTimeLineEntity);
						PreferenceHelper.getInstance().setPref("LAST_SHOW_ONBOARDING", String.valueOf(System.currentTimeMillis()));
					}
					else {
						TimeLineEntity mTimeLineEntity = new TimeLineEntity();
						mTimeLineEntity.setLastEventTimeStamp(mlastShowOnBoarding);
						mTimeLineEntity.setEEntityType(TimeLineEntity.EEntityType.ONBOARDING);
						mTimeLinesEntities.add(mTimeLineEntity);
					}
				}

				// Conversation entries are added after the synthetic cards, and the sort below
				// then sets the final order.
				mTimeLinesEntities.addAll(ConversationHelper.getInstance().getTimeLineEntities());
				// This counts synthetic cards too, so a rating or onboarding card alone is enough
				// to show the list layout.
				if (mTimeLinesEntities.size() == 0) {
					mEmptyLayout.setVisibility(View.VISIBLE);
					mListLayout.setVisibility(View.GONE);
				}
				else {
					Collections.sort(mTimeLinesEntities, new Comparator<TimeLineEntity>() {
						@Override
						public int compare(TimeLineEntity lhs, TimeLineEntity rhs) {
							// Compares rhs to lhs for a descending order, newest timestamp first.
							return Long.valueOf(rhs.getLastEventTimeStamp()).compareTo(Long.valueOf(lhs.getLastEventTimeStamp()));
						}
					});
					mEmptyLayout.setVisibility(View.GONE);
					mListLayout.setVisibility(View.VISIBLE);
					// Runs only in the non-empty branch. With an empty list, the list layout is
					// simply hidden.
					mTimeLineAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			// Any failure here is only printed, never reported to the caller.
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    Log.d(TAG, "Timeline onCreateView");
  		// Returns no view when there is no parent container.
  		if (container == null) {
			return null;
		}

		// Resolves the layout by name through getID. If the name is missing, the id is 0 and
		// inflation fails.
		thisView = (RelativeLayout)inflater.inflate(getID("layout", "timeline"), container, false);
		mTimeLineLinearLayout = (RelativeLayout)thisView.findViewById(R.id.timeLineLayout);

		mLayoutEvent = (RelativeLayout)thisView.findViewById(R.id.layoutEvent);
		mEmptyLayout = (LinearLayout)thisView.findViewById(R.id.emptyLayout);
		mListLayout = (LinearLayout)thisView.findViewById(R.id.listLayout);
		mGoDialPadButton = (ImageButton)thisView.findViewById(R.id.goDialPadButton);

		mEmptyText1 = (TextView)thisView.findViewById(R.id.textView_noresults1);
		mEmptyText1.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
		mEmptyText1.setText(getString("notimeline_1"));

		mEmptyText2 = (TextView)thisView.findViewById(R.id.textView_noresults2);
		mEmptyText2.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
		mEmptyText2.setText(getString("notimeline_2"));

		mGoDialPadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ends onboarding before the dial pad activity starts, and that activity is
				// launched in a new task.
				LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);
				Intent intent = new Intent(getActivity(), PhoneActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(intent);
			}
		});

		mTimeLinesEntities = new ArrayList<TimeLineEntity>();

		mTimeLineAdapter = new TimeLineAdapter(LifeCycleHelper.getInstance().getMainActivity(), mTimeLinesEntities);
		setListAdapter(mTimeLineAdapter);

		// The list has to exist and be attached to the adapter before this first refresh,
		// otherwise refreshActivity skips its work.
		refreshActivity();

		// Asks for the current connection state, which reaches this fragment through update and
		// shows or hides the banner.
		ConnectionHelper.getInstance().updateConnection();

		return thisView;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Non-null data is treated as a connection change. manageConnectionStatus moves to the UI
		// thread on its own.
		if (data != null) {
			manageConnectionStatus();
		} else {
			// Observers may fire off the main thread, so the list rebuild is posted to the main
			// activity. It is skipped if that activity is gone.
			if (LifeCycleHelper.getInstance().getMainActivity() != null) {
				LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshActivity();
				   	}
				});
			}
		}
	}

	public void manageConnectionStatus() {
		if (ConnectionHelper.getInstance().isConnected()) {
			if (LifeCycleHelper.getInstance().getMainActivity() != null) {
				LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Guarded because a notification can arrive before onCreateView has set
						// the banner layout.
						if (mLayoutEvent != null) {
							mLayoutEvent.setVisibility(View.GONE);
						}
				   	}
				});
			}
		}
		else {
			if (LifeCycleHelper.getInstance().getMainActivity() != null) {
				LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mLayoutEvent != null) {
							mLayoutEvent.setVisibility(View.VISIBLE);
						}
				   	}
				});
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
   		return super.onOptionsItemSelected(item);
	}

   @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Timeline onCreate");
        super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
    	// Registering here and again in onResume is allowed, because java.util.Observable ignores
    	// an observer that is already registered.
    	ConversationHelper.getInstance().addObserver(this);
		ConnectionHelper.getInstance().addObserver(this);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
    	ConversationHelper.getInstance().deleteObserver(this);
		ConnectionHelper.getInstance().deleteObserver(this);
	}

	@Override
	public void onPause() {
		super.onPause();
    	// Stops updates while the fragment is in the background. Removing an observer twice, here
    	// and in onStop, is harmless.
    	ConversationHelper.getInstance().deleteObserver(this);
		ConnectionHelper.getInstance().deleteObserver(this);
	}

	@Override
	public void onResume() {
	  	Log.d(TAG, "Timeline onResume");
		super.onResume();
		// Rebuilds the list before observation resumes, so changes made while paused are picked
		// up.
		refreshActivity();
    	ConversationHelper.getInstance().addObserver(this);
		ConnectionHelper.getInstance().addObserver(this);
		ConnectionHelper.getInstance().updateConnection();
	}

    public String getString(String stringName) {
        int resId = getResources().getIdentifier(stringName, "string", getActivity().getPackageName());
        // getIdentifier returns 0 for an unknown name. In that case this returns "Not found"
        // instead of throwing.
        if (resId == 0) {
        	Log.e(TAG, "Cannot find resource String: " + stringName);
        	return "Not found";
    	}
        return getResources().getString(resId);
    }

    public int getID(String resourceType, String resourceName) {
        // Returns 0 when no resource of that type and name exists in the activity's package.
        return getResources().getIdentifier(resourceName, resourceType, getActivity().getPackageName());
    }
}
