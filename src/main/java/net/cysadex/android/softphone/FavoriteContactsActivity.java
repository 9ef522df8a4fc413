/*
 * Shows the user's favorite contacts in a RecyclerView inside a fragment, with a button that opens
 * the dial pad and a banner shown while disconnected. Each favorite from ConversationHelper is
 * resolved into a ContactEntry, first through device-contact lookups in PhoneHelper and then
 * through directory lookups in RESTFulHelper, and falls back to an entry built from the raw
 * number. mFavoritesContacts is passed to the adapter once, and refreshActivity later refills that
 * same list in place and calls notifyDataSetChanged. As an Observer of the conversation and
 * connection helpers, it either rebuilds the list or toggles the banner. Observers are removed in
 * onPause and onStop and added again in onResume.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.cysadex.android.helpers.ConnectionHelper;
import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.FavoriteEntry;
import net.cysadex.android.softphone.contacts.FavoritesContactsAdapter;
import net.cysadex.android.softphone.contacts.PhoneEntry;
import net.cysadex.android.util.SimpleItemTouchHelperCallback;

public class FavoriteContactsActivity extends Fragment implements Observer{

	public static final String TAG = "TimeLineActivity";

	/**
	 * RecyclerView layout manager and adapter.
	 */
	protected LinearLayoutManager mGridLayoutManager;
	/**
	 * Created in onCreateView, so it stays null until then and refreshActivity does nothing before
	 * that point.
	 */
	protected FavoritesContactsAdapter mFavoritesContactsAdapter;

	protected RecyclerView mFavRecyclerView;

	/**
	 * The list the adapter holds.
	 */
	protected ArrayList<ContactEntry> mFavoritesContacts = new ArrayList<>();
	protected TextView mFilterName;
	private View thisView;
	protected ImageView mGoPhoneButton;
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
	 * With no parent container, no view is inflated and null is returned. The layout root must be
	 * a RelativeLayout, or the cast fails.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		thisView = (RelativeLayout) inflater.inflate(getID("layout","favorites_contacts"), container, false);

		mTimeLineLinearLayout = (RelativeLayout)thisView.findViewById(R.id.timeLineLayout);

		mEmptyLayout = (LinearLayout) thisView.findViewById(R.id.emptyLayout);
		mListLayout = (LinearLayout) thisView.findViewById(R.id.listLayout);
		mLayoutEvent = (RelativeLayout) thisView.findViewById(R.id.layoutEvent);

		mEmptyLayout = (LinearLayout) thisView.findViewById(R.id.emptyLayout);
		
		mGoDialPadButton = (ImageButton)thisView.findViewById(R.id.goDialPadButton);
		mGoDialPadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent myIntent = new Intent(getActivity(), PhoneActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(myIntent);	
			}
		});

		// The adapter is built over a list that is already filled. refreshActivity at the end
		// rebuilds it and also sets which of the empty and list layouts is visible.
		mFavoritesContacts.addAll(extractContactsFromFav());

		mFavoritesContactsAdapter = new FavoritesContactsAdapter(LifeCycleHelper.getInstance().getMainActivity(), mFavoritesContacts);

		mGridLayoutManager = new LinearLayoutManager (getContext());

		mFavRecyclerView = (RecyclerView) thisView.findViewById(R.id.favRV);

		mFavRecyclerView.setLayoutManager(mGridLayoutManager);
		mFavRecyclerView.setAdapter(mFavoritesContactsAdapter);

		// Row gestures come from SimpleItemTouchHelperCallback, which wraps the same adapter.
		ItemTouchHelper.Callback callback =
				new SimpleItemTouchHelperCallback(mFavoritesContactsAdapter);
		ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(mFavRecyclerView);

		refreshActivity();
		ConnectionHelper connexion = ConnectionHelper.getInstance ();
		connexion.updateConnection();

		return thisView;
	}

	/**
	 * Produces one ContactEntry for each favorite that has both a label and a phone number, in
	 * favorites order. Lookups go from most to least specific, and the result is never null.
	 */
	private List<ContactEntry> extractContactsFromFav() {

		List<ContactEntry> contacts = new ArrayList<>();

		for(FavoriteEntry favoriteEntry : ConversationHelper.getInstance().getFavoriteContacts()) {

			String sipNumber = favoriteEntry.getLabel();
			String phoneNumber = favoriteEntry.getPhoneNumber();

			// A favorite missing either field is dropped and gets no row.
			if (sipNumber == null || phoneNumber == null) {
				continue;
			}

			// In company-login mode, a number that starts with the company number and contains a
			// comma is looked up only in the directory, by extension with an "x" prefix. For
			// example, "100,245" becomes "x245". The continue skips the general lookup below.
			if (RESTFulHelper.getInstance().isCentrexLogin() && phoneNumber.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()) && phoneNumber.contains(",")) {

				String split[] = phoneNumber.split(",");

				// String.split drops trailing empty strings, so "100," yields one element and the
				// whole number is used as the extension.
				String extension = split.length > 1 ? split[1] : phoneNumber;

				ContactEntry searchContactEntry = RESTFulHelper.getInstance().getCentrexContactByID("x" + extension);
				if (searchContactEntry != null) {
					contacts.add(searchContactEntry);
				}else {
					ContactEntry unknownContactEntry = new ContactEntry(phoneNumber, sipNumber, new PhoneEntry(phoneNumber, phoneNumber));
					contacts.add(unknownContactEntry);
				}
				continue;
			}

			ContactEntry searchContactEntry = null;
			// Tries the number as stored, then with a leading "1" if it has 10 characters (e.g.
			// "1234567890" becomes "11234567890"). In company-login mode, a number of up to 5
			// characters is also tried as "<company number>,<number>".
			String searchRetourString = PhoneHelper.getInstance().searchIdByNumber(phoneNumber);

			if (searchRetourString == null && phoneNumber.length() == 10) {
				searchRetourString = PhoneHelper.getInstance().searchIdByNumber("1" + phoneNumber);
			}
			if (searchRetourString == null && RESTFulHelper.getInstance().isCentrexLogin() && phoneNumber.length() <= 5) {
				searchRetourString = PhoneHelper.getInstance().searchIdByNumber(RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + phoneNumber);
			}
			if (searchRetourString != null) {
				searchContactEntry = PhoneHelper.getInstance().getContactEntryFromId(searchRetourString);
			}

			// If nothing matched and the number has a comma, the part after the comma is tried as
			// an extension.
			if (searchContactEntry == null) {

				if (phoneNumber != null && phoneNumber.contains(",")) {

					String split[] = phoneNumber.split(",");
					String extension;

					if (split.length > 1)
						extension = split[1];
					else
						extension = phoneNumber;

					// Only 3 to 5 character extensions reach the directory. "45" or "123456" go
					// straight to the device lookups.
					if (extension.length() >= 3  && extension.length() <= 5) {

						ContactEntry searchEntry = RESTFulHelper.getInstance().getCentrexContactByID("x" + extension);
						if (searchEntry != null) {
							searchContactEntry = searchEntry;

						}
					}
					// The same three-step device lookup used above, now applied to the extension.
					if (searchContactEntry == null) {
						//se concentrer sur la ,
						searchRetourString = PhoneHelper.getInstance().searchIdByNumber(extension);

						if (searchRetourString == null && extension.length() == 10) {
							searchRetourString = PhoneHelper.getInstance().searchIdByNumber("1" + extension);
						}
						if (searchRetourString == null && RESTFulHelper.getInstance().isCentrexLogin() && extension.length() <= 5) {
							searchRetourString = PhoneHelper.getInstance().searchIdByNumber(RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + extension);
						}
						if (searchRetourString != null) {
							searchContactEntry = PhoneHelper.getInstance().getContactEntryFromId(searchRetourString);
						}
					}
				}
			}

			// The fallback is built from the raw number and label, so an unresolved favorite still
			// gets a row.
			if (searchContactEntry == null) {
				searchContactEntry = new ContactEntry(phoneNumber, sipNumber, new PhoneEntry(phoneNumber, phoneNumber));
			}
			contacts.add(searchContactEntry);
		}

		return contacts;
	}

	/**
	 * Rebuilds the list and chooses between the empty layout and the list layout. Any exception is
	 * printed and swallowed, so a failed refresh leaves the previous contents rather than crashing
	 * an observer callback.
	 */
	public void refreshActivity() {
		try {
			if (mFavoritesContacts != null && mFavoritesContactsAdapter !=  null) {
				mFavoritesContacts.clear();
				mFavoritesContacts.addAll(extractContactsFromFav());

				if(mFavoritesContacts.size () == 0)
				{

					mEmptyLayout.setVisibility(View.VISIBLE);
					mListLayout.setVisibility(View.GONE);
				}
				else {
					mEmptyLayout.setVisibility(View.GONE);
					mListLayout.setVisibility(View.VISIBLE);
				}
		        mFavoritesContactsAdapter.notifyDataSetChanged ();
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
		// The "set all read" item is hidden only while the main tab pager shows page 1.
		if(getActivity() instanceof NGMainTabActivity)
		{
			if( ((NGMainTabActivity) getActivity()).getViewPager().getCurrentItem() == 1 )
				menu.findItem(R.id.setAllRead).setVisible(false);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

	}

	/**
	 * Visibility changes are posted to the main activity's UI thread, since this can be reached
	 * from an observer callback on another thread. The banner is hidden when connected and shown
	 * otherwise. Without a main activity nothing changes.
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
	 * A non-null argument is treated as a connection event and only updates the banner, once the
	 * views exist. A null argument rebuilds the list on the UI thread.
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
        // Needed so the fragment receives the options-menu callbacks, including
        // onPrepareOptionsMenu.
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
		
		// Unregistered while paused, so list and banner changes are not delivered during that
		// time.
		ConversationHelper.getInstance().deleteObserver(this);
		ConnectionHelper.getInstance().deleteObserver(this);
	}
	
	@Override
    public void onResume() {
		Log.d(TAG, "CallLog onResume");
    	super.onResume();    
    	// Refreshing here picks up any favorites changes missed while the fragment was
    	// unregistered.
    	refreshActivity();
    	
		ConversationHelper.getInstance().addObserver(this);
		ConnectionHelper.getInstance().addObserver(this);
	    ConnectionHelper connection = ConnectionHelper.getInstance ();
	    connection.updateConnection();
	}
	
	/**
	 * Looks up a string resource by name. When getIdentifier finds none and returns 0, the name is
	 * logged and "Not found" is returned instead of throwing. It must run while attached, because
	 * it reads the package from getActivity().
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
	
	/**
	 * Resolves a resource id from its type and name, e.g. ("layout", "favorites_contacts"). It
	 * returns 0 when no such resource exists.
	 */
	public int getID(String t, String name) {
		return getResources().getIdentifier(name, t, getActivity().getPackageName());
	}
	
}
