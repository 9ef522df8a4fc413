/*
 * Lets the user choose whom to start a conversation with. It fills one shared contact list from
 * the company directory, and from device or personal contacts when those arrive. Entries that also
 * appear in the push contact list are flagged, and the list is sorted. The list is shown under a
 * grid of up to eight frequent contacts drawn from conversations and favorites. Search input is
 * debounced by 600 ms, then filters the list and, for a phone number, offers a row that asks the
 * server through ExecuteCommandsFragment to open a direct conversation; updateFromCommands
 * receives the answer, opens it and closes this screen.
 */
package net.cysadex.android.softphone.chat;

import android.Manifest;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.cysadex.android.helpers.ContactsHelper;
import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.NotificationHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.FavNewChatContactsAdapter;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.SearchContactNewConvAdapter;
import net.cysadex.android.softphone.TimeLineEntity;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.FavoriteEntry;
import net.cysadex.android.softphone.contacts.PhoneEntry;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.RBBUtils;
import net.cysadex.android.util.network.CommandsCallback;
import net.cysadex.android.util.network.ExecuteCommandsFragment;
import net.cysadex.android.util.network.LoadPersonnalContactsCallback;

/**
 * This activity is displayed to create a new conversation
 * the user is receiving an updated contact list and can create the conversation by tapping on one or more contacts.
 */
public class StartNewChatActivity extends AppCompatActivity implements LoadPersonnalContactsCallback, CommandsCallback<ArrayList<String>>, LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Intent extra key read by NewChatGroupActivity; this screen sends it with the value
	 * INTENT_CREATE when the group row is tapped.
	 */
	public static final String INTENT_CONVERSATION = "currMembers";
	public static final String INTENT_CREATE = "CREATE";
	public static final int REQUEST_CREATE_CONV = 2;
	/**
	 * Request code used when starting NewChatGroupActivity; onActivityResult does not check it and
	 * closes on any OK result.
	 */
	public static final int REQUEST_EDIT_CONV = 1;
	public static final String DATA_NAME = "DATA_NAME";
	public static final String DATA_MEMBERS = "DATA_MEMBERS";
	private static final String TAG = "ChatActivity";
	/**
	 * Lookup table from accented characters to their unaccented base letters, filled once in the
	 * static block and read only by removeAccents.
	 */
	private static Map<Character, Character> MAP_NORM = new HashMap<>();

	static {
		// Boxed locals so the many put calls below share the same target values.
		Character e = 'e', E = 'E',
				a = 'a', A = 'A',
				u = 'u', U = 'U',
				i = 'i';

		MAP_NORM.put('\u00e9', e); //e
		MAP_NORM.put('\u00e8', e);
		MAP_NORM.put('\u00eb', e);
		MAP_NORM.put('\u00ea', e);
		MAP_NORM.put('\u00c9', E);
		MAP_NORM.put('\u00c8', E);
		MAP_NORM.put('\u00ca', E);
		MAP_NORM.put('\u00cb', E);
		MAP_NORM.put('\u00e0', a); //a
		MAP_NORM.put('\u00e1', a);
		MAP_NORM.put('\u00e2', a);
		MAP_NORM.put('\u00e4', a);
		MAP_NORM.put('\u00c0', A);
		MAP_NORM.put('\u00c1', A);
		MAP_NORM.put('\u00c2', A);
		MAP_NORM.put('\u00c4', A);
		MAP_NORM.put('\u00f9', u); //u
		MAP_NORM.put('\u00fa', u);
		MAP_NORM.put('\u00fb', u);
		MAP_NORM.put('\u00fc', u);
		MAP_NORM.put('\u00d9', U);
		MAP_NORM.put('\u00da', U);
		MAP_NORM.put('\u00db', U);
		MAP_NORM.put('\u00dc', U);
		MAP_NORM.put('\u00ee', i); //i
		MAP_NORM.put('\u00ef', i);
		MAP_NORM.put('\u00ce', 'I');
		MAP_NORM.put('\u00cf', 'I');
		MAP_NORM.put('\u00e7', 'c'); //c
		MAP_NORM.put('\u00c7', 'C');
	}

	/**
	 * Declared but never assigned in this class; the commands fragment is reached through
	 * ExecuteCommandsFragment.getInstance instead.
	 */
	protected ExecuteCommandsFragment mExecuteCommandsFragment;
	protected String pplToAdd;
	protected RecyclerView mListViewContacts;
	protected RecyclerView mListViewFavs;
	protected SearchContactNewConvAdapter mChatGroupContactAdapter;
	protected FavNewChatContactsAdapter mNewConvFavorites;
	protected LinearLayout mLayoutStartGroup;
	protected LinearLayout mLayoutSendTo;
	protected TextView mTextViewSendTo;
	protected TextView mTextViewGroup;
	protected TextView mTextViewFavorites;
	protected TextView mTextViewContacts;
	protected ProgressBar mLoadingProgressBar;
	protected ImageView mImageViewKeyboad;
	private TextWatcher mTextWatcher;
	private EditText mAutoCompleteSearch;
	/**
	 * Debounce timer for the search field; replaced on every text change, and the previous one is
	 * cancelled so only the last keystroke's task runs.
	 */
	private Timer mTimer;
	private boolean mChannel = false;
	public String destNumber = ""; 
	/**
	 * Passed to the contacts adapter, so the list must be changed in place rather than replaced
	 * for the adapter to see new entries.
	 */
	protected List<AutoCompleteInfos> mListAutoCompleteInfos = new ArrayList<>();
	private ArrayList<String> mListContactName = new ArrayList<>();
	protected List<ContactEntry> mContacts = new ArrayList<>();
	protected List<ContactEntry> mStarredConversations = new ArrayList<>();

	@Override
	public void finishCommands() {

	}

	@Override
	public void finishPersonnalContacts() {

	}

	/**
	 * Called back once personal contacts have loaded. Adds them to whatever mContacts already
	 * holds without clearing it, then flags and sorts as the other loaders do and finally asks the
	 * adapter to rebuild its view of the list.
	 */
	@Override
	public void updateFromPersonnalContacts(Object result) {

		//add the personal contacts
		mContacts.addAll(ContactsHelper.getInstance().getPersonnalContacts(this));

		//we get the ITT Contacts
		ArrayList<ContactEntry> listITT = PushAppHelper.getInstance().getiTTContacts();
		// Reused for each match found in the loop below.
		ContactEntry currentContact;
		//we will loop through the contacts and compare the name & number(if existing) to set isITT to true
		if(listITT != null) {
			// Flags are matched through contains and indexOf, which rely on ContactEntry equality,
			// and only the first equal entry is flagged. The sort below places the flagged
			// entries first.
			for (ContactEntry iTTContact : listITT) {
				//if contact exist in the list
				if (mContacts.contains(iTTContact)) {
					currentContact = mContacts.get(mContacts.indexOf(iTTContact));
					//find the right contact
					currentContact.setITT(true);
				}
			}
		}

		//order contact base on ITT / phone numbers / non ITT
		Collections.sort(mContacts, new Comparator<ContactEntry>() {

			// Orders flagged contacts before unflagged ones, then contacts with a phone number
			// before those without, then by display name using String.compareTo, which is
			// case-sensitive. For example, a flagged "Zoe" sorts before an unflagged "Adam", and
			// "Bob" sorts before "adam" because uppercase letters come first.
			public int compare(ContactEntry contactEntry1, ContactEntry contactEntry2) {
				//ITT first
				if(contactEntry1.isITT() && !contactEntry2.isITT()) {
					return -1;
				} else if(!contactEntry1.isITT() && contactEntry2.isITT()) {
					return 1;
				}
				//after the phone numbers
				boolean hasTel1 = contactEntry1.hasPhoneNumber();
				boolean hasTel2 = contactEntry2.hasPhoneNumber();
				if(hasTel1 && !hasTel2) {
					return -1;
				} else if(!hasTel1 && hasTel2) {
					return 1;
				} else {
					//alphabetical sort if not equals
					int isGreater = contactEntry1.getDisplayName().compareTo(contactEntry2.getDisplayName());
					return isGreater;
				}
			}
		});

		//and finally update view
		mChatGroupContactAdapter.updateContactsList();
	}

	/**
	 * Receives the server's reply to a command started by ExecuteCommandsFragment.getInstance; the
	 * command key chosen at launch selects the branch below. Any other key is ignored.
	 */
	@Override
	public void updateFromCommands(String command, ArrayList<String> result) {

		//we want to open conv with the retrieved id
		if(command.equals("COMMAND_KEY_OPEN")) {

			// Hiding the bar also ends the loading state, because isLoading reads this visibility.
			mLoadingProgressBar.setVisibility(View.INVISIBLE);

			if(result != null && result.size() != 0) {
				
				// Only the first line of the reply is used, trimmed of surrounding whitespace, as
				// either an error message or the conversation id.
				String conversationID = result.get(0).trim();
				// Replies beginning with "error" are passed to RBBUtils.manageServerError and the
				// screen stays open.
				if(conversationID.startsWith("error")) {
					
					RBBUtils.manageServerError(conversationID);
					
				} else {
					
					//we open the conversation
					Intent i = new Intent(LifeCycleHelper.getInstance().getAppContext(), ChatDialogActivity.class);
					// Required because the intent is built from the application context rather
					// than this activity.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("ConversationID", conversationID);
					// A failure to mark the conversation open is only logged; the chat screen is
					// still started.
					try {
						ConversationHelper.getInstance().openConversation(conversationID);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					startActivity(i);
					// Closes this picker so that going back from the chat does not return here.
					finish();
				}
				
			} else {
				// A null or empty reply means the server gave no conversation id.
				NotificationHelper.getInstance().toastNotify(getID("string","cannotexecutechatcommand"))  ;
			}	

		} else if(command.equals("COMMAND_KEY_ADD_PEOPLE")) {
			
			// Hands the launching intent back as the result data, so the caller receives its own
			// extras with RESULT_OK.
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}

	@Override
	public NetworkInfo getActiveNetworkInfo() {
		// Returns null when the device has no active network.
		return ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		
		//super call
		super.onCreate(savedInstanceState);
		
		//set layout
		this.setContentView(getID("layout","chat_newconversation"));

		// Locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		//aDDING THE TOOLBAR
		try {
			// Toolbar setup is wrapped so that a missing toolbar view or action bar only logs the
			// error instead of stopping onCreate.
			Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
			myToolbar.setTitleTextAppearance(this, R.style.RobotoMediumTextAppearance);
			myToolbar.setTitle(getString(R.string.new_conversation));
			myToolbar.setTitleMarginStart(80);
			setSupportActionBar(myToolbar);
			myToolbar.setTitleTextColor(getResources().getColor(R.color.white));
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Set the "back" icon
			Drawable backIcon = getResources().getDrawable(R.drawable.ico_back_arrow_white);
			getSupportActionBar().setHomeAsUpIndicator(backIcon);
		} catch (Exception e) {
			e.printStackTrace();
		}

		//get and set search entryText
		mAutoCompleteSearch = (EditText)findViewById(getID("id","contact_autocomplete"));

		//AutoCompletes textWatcher
		mTextWatcher = new TextWatcher() {
			// Each keystroke cancels the pending filter task, so filtering happens only after
			// typing pauses.
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				if (mTimer != null) {
					mTimer.cancel();
				}
			}

			// Starts a fresh 600 ms timer after every change; a cancelled Timer cannot be reused,
			// so a new one is created each time.
			@Override
			public void afterTextChanged(final Editable s) {

				//wait for the user to stop typing before filtering
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// TimerTask runs on the timer's background thread, and the view changes
						// below must run on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Reads the field's current text when the timer fires rather than
								// the Editable captured at the change.
								String inhi = mAutoCompleteSearch.getText().toString();
								if(!inhi.isEmpty()){
									// A dialable number shows the "send to" row, whose click
									// starts a direct conversation with that number; non-empty
									// text always hides the favorites, the section headers and the
									// group row so that only results show.
									if(PhoneHelper.getInstance().isPhonableNumber(inhi)){
										mLayoutSendTo.setVisibility(View.VISIBLE);
										mTextViewSendTo.setText(getString(R.string.new_group_conversation_sendto)+" "+inhi);
									}else{
										mLayoutSendTo.setVisibility(View.GONE);
									}
									mListViewFavs.setVisibility(View.GONE);
									mTextViewFavorites.setVisibility(View.GONE);
									mTextViewContacts.setVisibility(View.GONE);
									mLayoutStartGroup.setVisibility(View.GONE);
								}else{
									mListViewFavs.setVisibility(View.VISIBLE);
									mTextViewFavorites.setVisibility(View.VISIBLE);
									mTextViewContacts.setVisibility(View.VISIBLE);
									mLayoutSendTo.setVisibility(View.GONE);
									mLayoutStartGroup.setVisibility(View.VISIBLE);
								}
								// Both branches run the adapter's filter; an empty query passes
								// "", which, going by the else branch above, stands for the
								// unfiltered list.
								if(!inhi.isEmpty()){
									mChatGroupContactAdapter.getFilter().filter(inhi, new Filter.FilterListener(){
										@Override
										public void onFilterComplete(int count) {
										}
									});
								}else{
									mChatGroupContactAdapter.getFilter().filter("", new Filter.FilterListener(){
										@Override
										public void onFilterComplete(int count) {
										}
									});
								}
							}
						});
					}
				}, 600);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		};

		// setHint is given a resource id obtained by name; getID returns 0 if the name does not
		// exist.
		mAutoCompleteSearch.setHint(getID("string", "search_contacts"));
		mAutoCompleteSearch.setVisibility(View.VISIBLE);
		mAutoCompleteSearch.requestFocus();
		mAutoCompleteSearch.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

		mLoadingProgressBar = (ProgressBar)findViewById(getID("id","progressBar_loading"));
		
		/* Set the contact list and their relative contactentry */
		//if there are contacts, we set the contact table for autocomplete search
		if(SIPHelper.getInstance().isSMSEnabled() && LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			getLoaderManager().initLoader(0, null, this);
		} else {
			// Runs before the adapter exists; that is fine because the adapter is built later
			// around this same mContacts list.
			loadContacts();
		}

		mImageViewKeyboad = (ImageView)findViewById(getID("id", "switchkeyboard"));
		mImageViewKeyboad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The watcher is removed while the input type changes so that switching keyboards
				// does not trigger a filter pass, and the cursor position is kept across the
				// change.
				mAutoCompleteSearch.removeTextChangedListener(mTextWatcher);
				int cursorPos = mAutoCompleteSearch.getSelectionStart();

				// Toggles between phone and text input, and the icon shows the keyboard the user
				// will switch to next.
				if(mAutoCompleteSearch.getInputType()==InputType.TYPE_CLASS_PHONE){
					mAutoCompleteSearch.setInputType(InputType.TYPE_CLASS_TEXT);
					mImageViewKeyboad.setImageDrawable(getDrawable(R.drawable.dialpad_mini));
				}else{
					mAutoCompleteSearch.setInputType(InputType.TYPE_CLASS_PHONE);
					mImageViewKeyboad.setImageDrawable(getDrawable(R.drawable.keyboard_mini));
				}
				mAutoCompleteSearch.setSelection(cursorPos);
				mAutoCompleteSearch.addTextChangedListener(mTextWatcher);
			}
		});

		mListViewContacts = (RecyclerView)findViewById(getID("id", "searchListNewConv"));
		mListViewContacts.setHasFixedSize(true);
		mListViewContacts.setNestedScrollingEnabled(false);
		LinearLayoutManager layoutManager2 = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
		mListViewContacts.setLayoutManager(layoutManager2);
		//new adapter
		mChatGroupContactAdapter = new SearchContactNewConvAdapter(this, (ArrayList<ContactEntry>)mContacts);
		mListViewContacts.setAdapter(mChatGroupContactAdapter);


		mListViewFavs = (RecyclerView)findViewById(getID("id", "favListNewConv"));
		// Favorites are shown in a four-column grid, so the eight-entry cap fills two rows.
		GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
		mListViewFavs.setLayoutManager(layoutManager);
		mListViewFavs.setNestedScrollingEnabled(false);
		// The adapter receives the same mStarredConversations list that loadFavorites fills.
		mNewConvFavorites = new FavNewChatContactsAdapter(this, (ArrayList<ContactEntry>) mStarredConversations);
		mListViewFavs.setAdapter(mNewConvFavorites);
		// Called after the adapter exists because loadFavorites notifies it.
		loadFavorites();

		mLayoutSendTo = (LinearLayout)findViewById(getID("id", "layoutSendTo"));
		mLayoutStartGroup = (LinearLayout)findViewById(getID("id", "layoutStartGroup"));
		mTextViewSendTo = (TextView)findViewById(getID("id", "textSendTo"));
		mTextViewGroup = (TextView)findViewById(getID("id", "textSendTo"));
		mTextViewFavorites = (TextView)findViewById(getID("id", "textFavorites"));
		mTextViewContacts = (TextView)findViewById(getID("id", "textContacts"));
		mTextViewSendTo.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
		mTextViewGroup.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
		mTextViewFavorites.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
		mTextViewContacts.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
		mLayoutStartGroup.setVisibility(View.VISIBLE);
		mLayoutSendTo.setVisibility(View.GONE);
		mLayoutSendTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {

					//command asking the server to open a direct conversation with the typed number
					List<String> arrayContactName = new ArrayList<String>();
					// Builds one space-separated server command: the direct-message verb, the
					// device id, the stored "vmid" preference and the raw typed text. None of the
					// parts is escaped, so a space inside any part adds an extra argument.
					arrayContactName.add("conversation opendirectmessage"+" "+PhoneHelper.getInstance().getDeviceId()+" "+PreferenceHelper.getInstance().getStringPreference("vmid", null)+" "+mAutoCompleteSearch.getText().toString());
					String[] argCommands = arrayContactName.toArray(new String[0]);

					//then we get the rightConversationId by asking it to the server
					ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_OPEN", argCommands);
					mLoadingProgressBar.setVisibility(View.VISIBLE);

				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		});

		// start group
		mLayoutStartGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent startGroup = new Intent(StartNewChatActivity.this, NewChatGroupActivity.class);
				startGroup.putExtra(INTENT_CONVERSATION, INTENT_CREATE);
				// If the group screen returns RESULT_OK, onActivityResult closes this screen too.
				startActivityForResult(startGroup, REQUEST_EDIT_CONV);
			}
		});
		mAutoCompleteSearch.addTextChangedListener(mTextWatcher);
	}

	/**
	 * Shows the progress bar and disables and unfocuses the lists, the action rows and the search
	 * field so no second action can start. Nothing in this class turns these views back on.
	 */
	public void setLoading() {
		mLoadingProgressBar.setVisibility(View.VISIBLE);
		mListViewFavs.setFocusable(false);
		mListViewFavs.setEnabled(false);
		mListViewContacts.setEnabled(false);
		mListViewContacts.setFocusable(false);
		mLayoutStartGroup.setFocusable(false);
		mLayoutStartGroup.setEnabled(false);
		mLayoutSendTo.setEnabled(false);
		mLayoutSendTo.setFocusable(false);
		mAutoCompleteSearch.setEnabled(false);
		mAutoCompleteSearch.setFocusable(false);
	}

	public boolean isLoading() {
		// Loading is derived from the progress bar's visibility rather than stored in a separate
		// flag.
		return mLoadingProgressBar.getVisibility() == View.VISIBLE;
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result closes this screen, whatever request it answers.
		if(resultCode == RESULT_OK){
			//new conv
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The inflater is fetched but no menu resource is inflated, so the toolbar shows no menu
		// items.
		getMenuInflater();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow behaves like the back button; every item is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}


	/**
	 * Appends the extracted frequent contacts to the list shared with the grid adapter and then
	 * sorts them by display name. Because the adapter is notified before the sort, its display can
	 * lag the sorted order until the next refresh.
	 */
	public void loadFavorites() {
		mStarredConversations.addAll(extractContactsFromFav());
		mNewConvFavorites.notifyDataSetChanged();
		Collections.sort(mStarredConversations, new Comparator<ContactEntry>() {
			@Override
			public int compare(ContactEntry entry1, ContactEntry entry2) {
				return entry1.getDisplayName().compareTo(entry2.getDisplayName());
			}
		});
	}

	/**
	 * Used to extract up to 8 contacts from favorites and conversations to populate the favorite section
	 * @return the extracted contacts
	 */
	private List<ContactEntry> extractContactsFromFav() {
		// Using a HashSet drops entries that ContactEntry equality treats as duplicates; its
		// iteration order is arbitrary, which is why loadFavorites sorts afterwards.
		Set<ContactEntry> temp = new HashSet<ContactEntry>();

		// Add up to 8 conversation contacts
		for (TimeLineEntity entity : ConversationHelper.getInstance().getTimeLineEntities()) {
			// Stops once eight contacts are collected; conversations fill the set first, and
			// favorites only fill what is left.
			if (temp.size() > 7) {
				break;
			}
			String nb = entity.getConversationNumber();
			// Skips numbers that already match a collected contact under PhoneNumberUtils' loose
			// comparison.
			if(!listContainsPhoneNumber(nb, temp)) {
				// A company-prefixed number with a comma is looked up in the company directory as
				// "x" plus the part after the comma; for example, the company number followed by
				// ",204" is looked up as "x204". An unknown extension is simply skipped.
				if(RESTFulHelper.getInstance().isCentrexLogin() && nb.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()) && nb.contains(",")) {
					String extension = nb.split(",")[1];
					ContactEntry contact = RESTFulHelper.getInstance().getCentrexContactByID("x" + extension);
					if(contact != null) {
						temp.add(contact);
					}
					continue;
				} else {
					try {
						String id = PhoneHelper.getInstance().searchIdByNumber(nb);
						// Retries a 10-digit number with a leading "1"; for example, 5551234567 is
						// retried as 15551234567.
						if(id == null && nb.length() == 10) {
							id = PhoneHelper.getInstance().searchIdByNumber("1" + nb);
						}
						//try to retrieve centrex id
						if(id == null && RESTFulHelper.getInstance().isCentrexLogin() && nb.length() <= 5) {
							String centrexFormattedNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber()+","+nb;
							id = PhoneHelper.getInstance().searchIdByNumber(centrexFormattedNumber);
						}
						ContactEntry contact = (id != null) ? PhoneHelper.getInstance().getContactEntryFromId(id) : null;
						//try to find centrex formatted number
						if(contact == null && nb != null && nb.contains(",")){
							String number = nb.split(",")[1];
							//if the end of the string its a extension, we search the db
							if(number.length() >= 3 && number.length() <= 5) {
								//we look for the centrex contact name
								contact = RESTFulHelper.getInstance().getCentrexContactByID("x" + number);
							}
							if(contact == null){
								id = PhoneHelper.getInstance().searchIdByNumber(number);
								if(id == null && number.length() == 10) {
									id = PhoneHelper.getInstance().searchIdByNumber("1" + number);
								}
								//try to retrieve centrex id
								if(id == null && RESTFulHelper.getInstance().isCentrexLogin() && number.length() <= 5) {
									String centrexFormattedNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber()+","+number;
									id = PhoneHelper.getInstance().searchIdByNumber(centrexFormattedNumber);
								}
								if(id != null){
									contact = PhoneHelper.getInstance().getContactEntryFromId(id);
								}
							}
						}
						// Conversations whose number resolves to no contact are left out of the
						// grid.
						if(contact != null) {
							temp.add(contact);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
			}
		}

		// Add up to 8 favorites
		for (FavoriteEntry item : ConversationHelper.getInstance().getFavoriteContacts()) {
			if (temp.size() > 7) {
				break;
			}
			String type = item.getLabel();
			String nb = item.getPhoneNumber();
			if (type != null && nb != null && !listContainsPhoneNumber(nb, temp)) {
				if(RESTFulHelper.getInstance().isCentrexLogin() && nb.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()) && nb.contains(",")) {
					String extension = nb.split(",")[1];
					ContactEntry contactEntry = RESTFulHelper.getInstance().getCentrexContactByID("x" + extension);
					// An extension not in the directory becomes a placeholder whose name and phone
					// are both the raw number.
					if(contactEntry == null) {
						contactEntry = new ContactEntry(nb, type, new PhoneEntry(nb, nb));
					}
					temp.add(contactEntry);
					continue;
				} else {
					String id;
					id = PhoneHelper.getInstance().searchIdByNumber(nb);
					if(id == null && nb.length() == 10) {
						id = PhoneHelper.getInstance().searchIdByNumber("1" + nb);
					}
					//try to retrieve centrex id
					if(id == null && RESTFulHelper.getInstance().isCentrexLogin() && nb.length() <= 5) {
						String centrexFormattedNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber()+","+nb;
						id = PhoneHelper.getInstance().searchIdByNumber(centrexFormattedNumber);
					}
					ContactEntry contact = (id != null) ?  PhoneHelper.getInstance().getContactEntryFromId(id) : null;
					//try to find centrex formatted number
					if(contact == null && nb != null && nb.contains(",")){
						String number = nb.split(",")[1];
						//if the end of the string its a extension, we search the db
						if(number.length() >= 3 && number.length() <= 5) {
							//we look for the centrex contact name
							contact = RESTFulHelper.getInstance().getCentrexContactByID("x" + number);
						}
						if(contact == null){
							id = PhoneHelper.getInstance().searchIdByNumber(number);
							if(id == null && number.length() == 10) {
								id = PhoneHelper.getInstance().searchIdByNumber("1" + number);
							}
							//try to retrieve centrex id
							if(id == null && RESTFulHelper.getInstance().isCentrexLogin() && number.length() <= 5) {
								String centrexFormattedNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber()+","+number;
								id = PhoneHelper.getInstance().searchIdByNumber(centrexFormattedNumber);
							}
							if(id != null){
								contact = PhoneHelper.getInstance().getContactEntryFromId(id);
							}
						}
					}
					if(contact == null) {
						contact = new ContactEntry(nb, type, new PhoneEntry(nb, nb));
					}
					temp.add(contact);
				}
			}
		}

		// Returns a copy of the set as a list, holding at most eight entries.
		return new ArrayList<ContactEntry>(temp);
	}

	/**
	 * Returns true as soon as any phone of any contact matches under PhoneNumberUtils.compare,
	 * which ignores formatting differences; an empty collection gives false.
	 */
	private boolean listContainsPhoneNumber(String phoneNumber, Collection<ContactEntry> contacts) {
		for (ContactEntry contact : contacts) {
			List<PhoneEntry> phoneEntrys = contact.getPhoneNumbers();
			for (PhoneEntry tel : phoneEntrys) {
				if (PhoneNumberUtils.compare(phoneNumber, tel.getPhoneNumber())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Appends the company directory to mContacts when one is available, then flags entries found
	 * in the push contact list and sorts with the same comparator as the other loaders. It does
	 * not refresh the adapter; callers that need that do it themselves.
	 */
	private void loadContacts() {

		//loading contacts from centrex pbx if its enabled
		//get the centrex list
		ArrayList<ContactEntry> listCentrex = RESTFulHelper.getInstance().getCentrexCompanyDirectory();
		//if not null
		if(listCentrex != null){
			mContacts.addAll(listCentrex);
		}

		//we get the ITT Contacts
		ArrayList<ContactEntry> listITT = PushAppHelper.getInstance().getiTTContacts();
		ContactEntry currentContact;
		//we will loop through the contacts and compare the name & number(if existing) to set isITT to true
		if(listITT != null) {
			for (ContactEntry iTTContact : listITT) {
				//if contact exist in the list
				if (mContacts.contains(iTTContact)) {
					// indexOf returns the first equal entry, so if mContacts holds duplicates only
					// one of them is flagged.
					currentContact = mContacts.get(mContacts.indexOf(iTTContact));
					//find the right contact
					currentContact.setITT(true);
				}
			}
		}

		//order contact base on ITT / phone numbers / non ITT
		Collections.sort(mContacts, new Comparator<ContactEntry>() {

			// Same three-level order: flagged first, then contacts with a phone number, then by
			// case-sensitive display name.
			public int compare(ContactEntry contactEntry1, ContactEntry contactEntry2) {
				//ITT first
				if(contactEntry1.isITT() && !contactEntry2.isITT()) {
					return -1;
				} else if(!contactEntry1.isITT() && contactEntry2.isITT()) {
					return 1;
				}
				//after the phone numbers
				boolean hasTel1 = contactEntry1.hasPhoneNumber();
				boolean hasTel2 = contactEntry2.hasPhoneNumber();
				if(hasTel1 && !hasTel2) {
					return -1;
				} else if(!hasTel1 && hasTel2) {
					return 1;
				} else {
					//alphabetical sort if not equals
					int isGreater = contactEntry1.getDisplayName().compareTo(contactEntry2.getDisplayName());
					return isGreater;
				}
			}
		});
	}

	/**
	 * Resolves a string resource by name at runtime; a missing name is logged and the literal "Not
	 * found" is returned instead of throwing.
	 */
	public String getString(String id) {
		int identifier = getResources().getIdentifier(id, "string", getPackageName());
		
		if(identifier == 0) {
			Log.e(TAG, "Cannot find resource String: " + id);
			return "Not found";
		}
		
		return getResources().getString(identifier);
	}
	
	/**
	 * Looks up a resource id by type and name in this package, returning 0 when none exists;
	 * callers pass the result straight to findViewById or setContentView.
	 */
	public int getID(String type, String name) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	/**
	 * Returns a copy of s in which each character that is a key in MAP_NORM is replaced by its
	 * mapped letter; all other characters are kept, so the length never changes. For example, a
	 * name whose only accent is on one letter comes back with just that letter replaced. A null
	 * input returns null.
	 */
	public static String removeAccents(String s){
		// replaces accented characters in place using MAP_NORM
		if (s==null){
			return null;
		}
		StringBuilder sb = new StringBuilder(s);

		for (int i=0;i<s.length();i++){
			Character c = MAP_NORM.get(sb.charAt(i));
			if (c!=null){
				sb.setCharAt(i, c);
			}
		}
		return sb.toString();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		// Queries device contacts that have a non-empty display name and at least one phone
		// number, sorted by name in the device locale. The column order in PROJECTION fixes the
		// cursor indexes read in onLoadFinished.
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] PROJECTION = {
				ContactsContract.Contacts._ID,
				ContactsContract.CommonDataKinds.Organization.PHOTO_URI,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.HAS_PHONE_NUMBER
		};
		String selection = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
				+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ))" +
				" AND (" + ContactsContract.Contacts.HAS_PHONE_NUMBER + " == 1)";

		String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME  + " COLLATE LOCALIZED ASC";
		return new CursorLoader(this, uri, PROJECTION, selection, null, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// Builds device contact entries from the cursor's id, photo URI and name columns; every
		// row is marked as having a phone number because the selection only returns such contacts.
		ArrayList<ContactEntry> chatContacts = new ArrayList<>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String contactId = cursor.getString(0);
				String imageUrl = cursor.getString(1);
				String name = cursor.getString(2);
				ContactEntry contact = new ContactEntry(contactId, name);
				contact.setPhotoURI(imageUrl);
				contact.setHasPhoneNumber(true);
				chatContacts.add(contact);
			} while (cursor.moveToNext());
		}

		// Clearing first and then reloading the directory keeps repeated loader deliveries from
		// adding the same contacts twice.
		mContacts.clear();
		// loadContacts already flags and sorts the directory entries, but the device contacts are
		// added afterwards, so the flagging and sorting below must run again over the merged list.
		loadContacts();

		mContacts.addAll(chatContacts);
		//we get the ITT Contacts
		ArrayList<ContactEntry> listITT = PushAppHelper.getInstance().getiTTContacts();
		ContactEntry currentContact;
		//we will loop through the contacts and compare the name & number(if existing) to set isITT to true
		if(listITT != null) {
			for (ContactEntry iTTContact : listITT) {
				//if contact exist in the list
				if (mContacts.contains(iTTContact)) {
					currentContact = mContacts.get(mContacts.indexOf(iTTContact));
					//find the right contact
					currentContact.setITT(true);
				}
			}
		}

		//order contact base on ITT / phone numbers / non ITT
		Collections.sort(mContacts, new Comparator<ContactEntry>() {

			public int compare(ContactEntry contactEntry1, ContactEntry contactEntry2) {
				//ITT first
				if(contactEntry1.isITT() && !contactEntry2.isITT()) {
					return -1;
				} else if(!contactEntry1.isITT() && contactEntry2.isITT()) {
					return 1;
				}
				//after the phone numbers
				boolean hasTel1 = contactEntry1.hasPhoneNumber();
				boolean hasTel2 = contactEntry2.hasPhoneNumber();
				if(hasTel1 && !hasTel2) {
					return -1;
				} else if(!hasTel1 && hasTel2) {
					return 1;
				} else {
					//alphabetical sort if not equals
					int isGreater = contactEntry1.getDisplayName().compareTo(contactEntry2.getDisplayName());
					return isGreater;
				}
			}
		});

		//and finally update view
		mChatGroupContactAdapter.updateContactsList();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {

	}
	enum EFilterType {
		NONE,
		CENTREX,
		PERSO
	}

	@Override
	public void onProgressUpdate(int progress, int max) {

	}
}
