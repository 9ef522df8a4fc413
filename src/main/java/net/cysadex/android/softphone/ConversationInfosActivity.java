/*
 * Shows and edits a chat conversation's name and member list. It works in one of two modes:
 * editing an existing conversation looked up by ID, or building a new channel from member numbers
 * passed in the intent. onCreate merges app, company-directory and personal contacts into maps
 * keyed by ID and by number, resolves each member number to a ContactEntry (creating placeholder
 * entries for unknown numbers), and lists them sorted by display name. Name changes, participant
 * removal and channel creation are sent as text commands through ExecuteCommandsFragment, and
 * their replies return to updateFromCommands by command key. Conversation property reloads come
 * back through the properties callbacks into refreshUI, which rebuilds the member list.
 */
package net.cysadex.android.softphone;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cysadex.android.helpers.ChatModelHelper;
import net.cysadex.android.helpers.ContactsHelper;
import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.NotificationHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.chat.ChatGroupDialogActivity;
import net.cysadex.android.softphone.chat.NewChatGroupActivity;
import net.cysadex.android.softphone.chat.model.AUIConversation;
import net.cysadex.android.softphone.chat.model.UIChannel;
import net.cysadex.android.softphone.chat.model.UIChatContact;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.PhoneEntry;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.RBBUtils;
import net.cysadex.android.util.network.CommandsCallback;
import net.cysadex.android.util.network.ExecuteCommandsFragment;
import net.cysadex.android.util.network.LoadConvPropertiesCallback;
import net.cysadex.android.util.network.LoadConvPropertiesFragment;
import net.cysadex.android.util.network.LoadUserPropertiesCallback;

/**
 * Both property callbacks only call refreshUI, so any properties reply rebuilds the screen from
 * the current model.
 */
public class ConversationInfosActivity extends AppCompatActivity implements CommandsCallback< ArrayList<String> >, LoadUserPropertiesCallback, LoadConvPropertiesCallback{
	public static final String TAG = "ConversationInfos";
	protected ProgressBar mLoadingProgressBar;
	/**
	 * When this extra names a conversation that ChatModelHelper knows, the screen runs in edit
	 * mode; otherwise mConversation stays null and the screen runs in new-channel mode.
	 */
	public static final String TAG_INTENT_CONVID = "TAG_INTENT_CONVID";
	/**
	 * Member numbers for a new channel; onCreate appends the user's own number to this list before
	 * resolving it.
	 */
	public static final String TAG_INTENT_CONTACTS = "TAG_INTENT_CONTACTS";
	/**
	 * Passed when starting NewChatGroupActivity, but onActivityResult checks only the result code,
	 * not this value.
	 */
	public static final int REQUEST_CODE_ADD_CHANNEL = 2;
	private String conversationID = null;
	private TextView mTextViewGroupMembers;
	private TextView mErrorText;
	/**
	 * Set from the tag of the row whose context menu was opened, and read when the delete item is
	 * chosen.
	 */
	private String mCurrentSelectedID = null;
	private EditText mTextViewConvName;
	private TextView mSaveNameTextView;
	private ImageView mAddContactImageView;
	private List<String> mContactsIDList;
	private String mConversationName;
	private ListView mContactsGroupListView;
	/**
	 * Null means new-channel mode; this decides whether the create menu is inflated, whether the
	 * save button can appear, and which ADD_PEOPLE branch handles a reply.
	 */
	private AUIConversation mConversation;
	/**
	 * Members shown in the list, kept sorted by display name; refreshUI clears and refills it.
	 */
	protected ArrayList<ContactEntry> mInitUIChatContacts = new ArrayList<ContactEntry>();
	protected ArrayList<UIChatContact> mFilteredUIChatContacts = new ArrayList<UIChatContact>();
	/**
	 * Later puts replace earlier ones, so on a shared ID or number, personal contacts win over the
	 * company directory, which wins over app contacts.
	 */
	protected Map<String, ContactEntry> mMapContactsByID = new HashMap<String, ContactEntry>();
	/**
	 * App and directory contacts are keyed by cleaned number, with short extensions turned into
	 * company-number-comma-extension form; personal contacts are keyed by their raw numbers.
	 * Placeholder entries for unknown numbers are stored here too, so refreshUI reuses them.
	 */
	protected Map<String, ContactEntry> mMapContactsByNumber = new HashMap<String, ContactEntry>();
	private ContactEntry entry;
	/**
	 * Held only so getActiveNetworkInfo can reach the connectivity service.
	 */
	private Context context=this;


	/**
	 * Posted to the toolbar so the lookup runs on a later pass of the UI thread, after the current
	 * menu preparation returns. When the item is drawn as a TextView its colour is set directly;
	 * otherwise the item title is wrapped in a ForegroundColorSpan that covers the whole title.
	 */
	private static void setMenuTextColor(Context context, final Toolbar toolbar, final int menuItemId, final int colorRes) {
		toolbar.post(new Runnable() {
			@Override
			public void run() {
				View settingsMenuItem = toolbar.findViewById(menuItemId);
				if (settingsMenuItem instanceof TextView) {
					((TextView) settingsMenuItem).setTextColor(ContextCompat.getColor(context, colorRes));
				}else {
					MenuItem item = toolbar.getMenu().findItem(menuItemId);
					SpannableString s = new SpannableString(item.getTitle());
					s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), 0, s.length(), 0);
					item.setTitle(s); }
			}
		});
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Must run before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LifeCycleHelper.getInstance().setConversationInfosActivity(this);
		// Layouts and views are resolved by name through getID, which yields 0 when no resource
		// has that name.
		setContentView(getID("layout","conversation_infos"));
		mTextViewConvName = (EditText) findViewById(getID("id", "text_convName"));
		mContactsGroupListView = (ListView) findViewById(getID("id", "contactGroupListView"));
		mAddContactImageView = (ImageView) findViewById(getID("id", "add_contact"));
		mLoadingProgressBar = (ProgressBar) findViewById(getID("id", "progressBar_loading"));
		TextView mTitleConvName = (TextView) findViewById(getID("id", "title_convName"));
		mTitleConvName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
		mTitleConvName.setText(getString("conversation_name"));
		mTextViewGroupMembers = (TextView) findViewById(getID("id", "titleGroup_members"));
		mTextViewGroupMembers.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
		mErrorText = (TextView) findViewById(getID("id", "errorText"));
		mErrorText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
		mSaveNameTextView = (TextView) findViewById(getID("id", "title_saveName"));
		mSaveNameTextView.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
		// Stays hidden until the name is edited while an existing conversation is loaded.
		mSaveNameTextView.setVisibility(View.GONE);
		mSaveNameTextView.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					List<String> cmds = new ArrayList<String>();					
					// Sends the device ID, the vmid preference, the conversation ID and then the
					// field text as the new name. It uses the ADD_PEOPLE key, so with a loaded
					// conversation the reply lands in the last branch of updateFromCommands, which
					// hides this button on success.
					String command ="channel "+"setname"+"  "
							+ PhoneHelper.getInstance().getDeviceId() + " "
							+ PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "+mConversation.getConversationID()+" "+mTextViewConvName.getText().toString();
					cmds.add(command);
					ExecuteCommandsFragment.getInstance(getSupportFragmentManager(),
							"COMMAND_KEY_ADD_PEOPLE", cmds.toArray(new String[0]));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		// mConversation is not loaded yet at this point, so the add button starts hidden; it is
		// shown again below only when the conversation is found.
		if (mConversation==null)
			mAddContactImageView.setVisibility(View.GONE);
		try {
			// Toolbar setup sits inside try blocks so that a failure there is only logged and the
			// rest of onCreate still runs.
			Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
			toolbar.setTitleTextAppearance(this, R.style.RobotoMediumTextAppearance);
			toolbar.setTitle(getString(R.string.title_conversation_info));
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			try{
				Drawable upArrow=getResources().getDrawable(R.drawable.ico_back_arrow_white);
				getSupportActionBar().setHomeAsUpIndicator(upArrow);
			}catch(Exception e){
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Intent intent = getIntent();
		conversationID = intent.getStringExtra(TAG_INTENT_CONVID);
		mContactsIDList = intent.getStringArrayListExtra(TAG_INTENT_CONTACTS);
		

		// For each app contact with a first number, the cleaned number becomes the key. For
		// example, under a Centrex login with company number 5550100, extension 204 (five
		// characters or fewer, no comma) is keyed as 5550100,204.
		ArrayList<ContactEntry> appContact = PushAppHelper.getInstance().getiTTContacts();
		String cleanTheNumber;
		if (appContact!=null){
			for (ContactEntry contact: appContact){
				mMapContactsByID.put(contact.getId(), contact);
				if (contact.getPhoneNumber(0)!=null){
					cleanTheNumber = PhoneHelper.getInstance().getCleanNumber(contact.getPhoneNumber(0).getPhoneNumber());
					if (RESTFulHelper.getInstance().isCentrexLogin()) {
						if (RESTFulHelper.getInstance().getCentrexCompanyNumber() != null) {
							if (cleanTheNumber.length() <= 5 && !cleanTheNumber.contains(",")) {
								cleanTheNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + cleanTheNumber;
							}
						}
					}
					mMapContactsByNumber.put(cleanTheNumber
							, contact);
				}
			}
		}

		// The company directory is merged with the same keying rule and overwrites app contacts
		// that share a key.
		if (RESTFulHelper.getInstance().isCentrexLogin()) {
			ArrayList<ContactEntry> appcontact = RESTFulHelper.getInstance().getCentrexCompanyDirectory();
			if (appcontact != null) {
				for (ContactEntry contact : appcontact) {
					mMapContactsByID.put(contact.getId(), contact);
					if (contact.getPhoneNumber(0) != null){
						cleanTheNumber = PhoneHelper.getInstance().getCleanNumber(contact.getPhoneNumber(0).getPhoneNumber());
						if (RESTFulHelper.getInstance().isCentrexLogin()) {
							if (RESTFulHelper.getInstance().getCentrexCompanyNumber() != null) {
								if (cleanTheNumber.length() <= 5 && !cleanTheNumber.contains(",")) {
									cleanTheNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + cleanTheNumber;
								}
							}
						}
						mMapContactsByNumber.put(cleanTheNumber, contact);
					}
				}
			}
		}
		List<ContactEntry> perso = new ArrayList<ContactEntry>();
		List<ContactEntry> persoContact  = ContactsHelper.getInstance().getPersonnalContacts(this);
		// Personal contacts are keyed by every one of their numbers, uncleaned, and replace any
		// earlier entry with the same key.
		for (ContactEntry contact : persoContact) {
			perso.add(contact);
			mMapContactsByID.put(contact.getId(), contact);
			for(PhoneEntry phone : contact.getPhoneNumbers())
			mMapContactsByNumber.put(phone.getPhoneNumber(), contact);
		}
		
		
		if (conversationID != null) {
			mConversation = ChatModelHelper.getInstance().getAUIConversation(conversationID);
			if (mConversation != null) {
				mConversationName = mConversation.getConversationName();
				// For a non-channel chat, the chat number is joined with the user's own number and
				// split on '&', so the user appears as a member. An unknown number gets a
				// placeholder entry whose ID, name and only phone are the number itself.
				if (!mConversation.isChannel()) {
					String chatNumber = mConversation.getChatNumber() + "&" +	RESTFulHelper.getInstance().getMyPhoneNumber();
					String[] numberStrings = chatNumber.split("&");
					for (String number: numberStrings){
						if (mMapContactsByNumber.containsKey(number)){
							// The UIChatContact is built only to read the number back, so the
							// lookup key is the same number.
							UIChatContact tmp = new UIChatContact(null, number);
							mInitUIChatContacts
									.add(mMapContactsByNumber.get(tmp.getContactNumber()));
						} else {
							ContactEntry newContact = new ContactEntry(number, number);
							PhoneEntry newPhone = new PhoneEntry(number, number, false);
							newContact.getPhoneNumbers().add(newPhone);
							mMapContactsByNumber.put(number, newContact);
							mInitUIChatContacts
									.add(newContact);
						}
					}

				} else {
					// Channel members come from the UIChannel's contact list; a null list leaves
					// the member list empty.
					ArrayList<UIChatContact> contactList = ((UIChannel) mConversation)
							.getUiChatContactList(); 
					if (contactList != null) {
						for (UIChatContact tmp : contactList) {
							if (mMapContactsByNumber.containsKey(tmp.getContactNumber()))
								mInitUIChatContacts
										.add(mMapContactsByNumber.get(tmp.getContactNumber()));
							else {
								ContactEntry newContact = new ContactEntry(tmp.getContactNumber(), tmp.getContactNumber());
								PhoneEntry newPhone = new PhoneEntry(tmp.getContactNumber(), tmp.getContactNumber(), false);
								newContact.getPhoneNumbers().add(newPhone);
								mMapContactsByNumber.put(tmp.getContactNumber(), newContact);
								mInitUIChatContacts
										.add(newContact);
							}
						}
					}
				}
				// Shown only once a conversation is found. For a channel, its ID is passed as
				// "currMembers"; an OK result reloads the conversation in onActivityResult.
				mAddContactImageView.setVisibility(View.VISIBLE);
				mAddContactImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ConversationInfosActivity.this,
								NewChatGroupActivity.class);
						if (mConversation.isChannel()) {
							intent.putExtra("currMembers", conversationID);
						}
						ConversationInfosActivity.this.startActivityForResult(intent, REQUEST_CODE_ADD_CHANNEL);
					}
				});
			}
		}

		// New-channel mode: this changes the list taken from the intent and builds a default name
		// from the members' display names, each followed by ", ".
		if (mContactsIDList != null) {
			mContactsIDList.add(RESTFulHelper.getInstance().getMyPhoneNumber());
			String mNameChannel ="";
			for (String id : mContactsIDList) {
				if (mMapContactsByNumber.containsKey(id)) {
					mInitUIChatContacts.add(mMapContactsByNumber.get(id));
					mNameChannel=mNameChannel+(mMapContactsByNumber.get(id).getDisplayName())+", ";
				}else{
					ContactEntry newContact = new ContactEntry(id, id);
					PhoneEntry newPhone = new PhoneEntry(id, id, false);
					newContact.getPhoneNumbers().add(newPhone);
					mMapContactsByNumber.put(id, newContact);
					mInitUIChatContacts
							.add(newContact);
					mNameChannel=mNameChannel+(mMapContactsByNumber.get(id).getDisplayName())+", ";
				}
			}
			// A name longer than 255 characters is cut to its first 255; a shorter one loses only
			// the trailing ", ", so "Ann, Bob, " (10 characters) becomes "Ann, Bob".
			if(!mNameChannel.isEmpty()){
				if(mNameChannel.length()>255){
					mConversationName = mNameChannel.substring(0, 255);
				}else{
					mConversationName = mNameChannel.substring(0, mNameChannel.length()-2);
				}
					
			}
		}
		
		mTextViewConvName.setText(mConversationName);
		mTextViewConvName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {

				// The "|" character is not allowed in a conversation name
				if (!mConversationName.equals(s.toString())) {
					// Restoring the previous name fires afterTextChanged again, but that time the
					// text equals mConversationName, so only the error text is hidden.
					if (s.toString().contains("|")) {
						mTextViewConvName.setText(mConversationName);
						if (mTextViewConvName.getText().length() > 0)
							mTextViewConvName.setSelection(mTextViewConvName.getText().length());
					} else {
						// The accepted text becomes the name at once; it is what the create
						// command and the DATA_NAME result use.
						mConversationName = s.toString();
						if (mConversation != null)
							mSaveNameTextView.setVisibility(View.VISIBLE);
					}
				}
				// Any edit hides the error message, whether or not it was accepted.
				mErrorText.setVisibility(View.GONE);
			}
		});

		mTextViewConvName.setSelection(mTextViewConvName.getText().length());

		

		// String.compareTo is case-sensitive, so "Zed" sorts before "adam".
		Collections.sort(mInitUIChatContacts, new Comparator<ContactEntry>() {

			@Override
			public int compare(ContactEntry lhs, ContactEntry rhs) {
				return lhs.getDisplayName().compareTo(rhs.getDisplayName());
			}
		});
		// The count includes the user's own entry, which both modes add to the list.
		mTextViewGroupMembers.setText(getString("group_members") + " (" + mInitUIChatContacts.size() + ")");
		// In new-channel mode the adapter receives a null conversation.
		mContactsGroupListView.setAdapter(new ConversationInfosContactAdapter(this,
				mInitUIChatContacts,  mConversation));
		mContactsGroupListView.requestFocus();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// onStop clears the registration, so it is set again each time the activity returns to the
		// foreground.
		LifeCycleHelper.getInstance().setConversationInfosActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LifeCycleHelper.getInstance().setConversationInfosActivity(null);
	}
	@Override
	protected void onStop() {
		super.onStop();
		LifeCycleHelper.getInstance().setConversationInfosActivity(null);
	}

	/**
	 * Can be called from network callbacks, so the work is posted to the main activity's UI
	 * thread. It reloads the conversation from ChatModelHelper and rebuilds the members through
	 * the same maps, reusing the placeholder entries. Unlike onCreate, the user's own number is
	 * not added for a non-channel chat. A fresh adapter replaces the old one each time.
	 */
	public void refreshUI() {
		LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (conversationID != null) {
					mInitUIChatContacts.clear();
					mConversation = ChatModelHelper.getInstance().getAUIConversation(conversationID);
					mConversationName = mConversation.getConversationName();
					if (!mConversation.isChannel()) {
						String chatNumber = mConversation.getChatNumber();
						String[] numberStrings = chatNumber.split("&");
						for (String number: numberStrings){
							if (mMapContactsByNumber.containsKey(number)){
								UIChatContact tmp = new UIChatContact(null, number);
								mInitUIChatContacts
										.add(mMapContactsByNumber.get(tmp.getContactNumber()));
							} else {
								ContactEntry newContact = new ContactEntry(number, number);
								PhoneEntry newPhone = new PhoneEntry(number, number, false);
								newContact.getPhoneNumbers().add(newPhone);
								mMapContactsByNumber.put(number, newContact);
								mInitUIChatContacts
										.add(newContact);
							}
						}

					} else {
						ArrayList<UIChatContact> contactList = ((UIChannel) mConversation)
								.getUiChatContactList(); 
						if (contactList != null)
						for (UIChatContact tmp : contactList) {
							if (mMapContactsByNumber.containsKey(tmp.getContactNumber()))
								mInitUIChatContacts
										.add(mMapContactsByNumber.get(tmp.getContactNumber()));
							else {
								ContactEntry newContact = new ContactEntry(tmp.getContactNumber(), tmp.getContactNumber());
								PhoneEntry newPhone = new PhoneEntry(tmp.getContactNumber(), tmp.getContactNumber(), false);
								newContact.getPhoneNumbers().add(newPhone);
								mMapContactsByNumber.put(tmp.getContactNumber(), newContact);
								mInitUIChatContacts
										.add(newContact);
							}
						}
					}
					mAddContactImageView.setVisibility(View.VISIBLE);
					mAddContactImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ConversationInfosActivity.this,
									NewChatGroupActivity.class);
							if (mConversation.isChannel()) {
								intent.putExtra("currMembers", conversationID);
							}
							ConversationInfosActivity.this.startActivityForResult(intent, REQUEST_CODE_ADD_CHANNEL);
						}
					});
				}
				
				// mConversationName is assigned before this setText, so the text watcher sees
				// equal text and only hides the error message.
				mTextViewConvName.setText(mConversationName);
				Collections.sort(mInitUIChatContacts, new Comparator<ContactEntry>() {
					@Override
					public int compare(ContactEntry lhs, ContactEntry rhs) {
						return lhs.getDisplayName().compareTo(rhs.getDisplayName());
					}
				});
				mTextViewGroupMembers.setText(getString("group_members") + " (" + mInitUIChatContacts.size() + ")");
				mContactsGroupListView.setAdapter(new ConversationInfosContactAdapter(
						ConversationInfosActivity.this, mInitUIChatContacts, mConversation));
			}
		});
	}

	@Override 
	public boolean onContextItemSelected(MenuItem item) {
		// The entry comes from PhoneHelper by the tag ID, not from this screen's maps, and only
		// its first number is used.
		ContactEntry entry = PhoneHelper.getInstance().getContactEntryFromId(mCurrentSelectedID);
		PhoneEntry phoneNumber = entry.getPhoneNumber(0);

		if (phoneNumber != null){
			String contactNumber = phoneNumber.getPhoneNumber();
			contactNumber = PhoneHelper.getInstance().getCleanNumber(contactNumber);
			String participantId = contactNumber;
			// Short extensions are prefixed with the company number
			if(contactNumber.length()<6 && RESTFulHelper.getInstance().isCentrexLogin() && RESTFulHelper.getInstance().getCentrexCompanyNumber() != null) {
				participantId = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + participantId;
			}
				try {
					List<String> cmds = new ArrayList<String>();
					// Sent under the ADD_PEOPLE key, so with a loaded conversation the reply goes
					// to the branch that hides the save button and refocuses the list.
					String command ="channel "+"removeParticipant"+" "
							+ PhoneHelper.getInstance().getDeviceId() + " "
							+ PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
							+ mConversation.getConversationID() + " "
							+ participantId;
					cmds.add(command);
					ExecuteCommandsFragment.getInstance(getSupportFragmentManager(),
							"COMMAND_KEY_ADD_PEOPLE", cmds.toArray(new String[0]));
				} catch (Exception e) {
					e.printStackTrace();
				}

		}
		// The single menu item is not inspected, so any context item choice leads to a removal
		// request.
		return super.onContextItemSelected(item);
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The row's tag is expected to hold the contact ID as a String.
        mCurrentSelectedID = (String)v.getTag();
        // Adds one item only, using the row view's ID as the item ID.
        menu.add(Menu.NONE, v.getId(), Menu.NONE, getString("delete_participant"));
    }
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The create menu exists only in new-channel mode.
		if (mConversation==null)getMenuInflater().inflate(R.menu.conversation_infos, menu);
        return true;
    }
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Recolours the create item white through the posted runnable in setMenuTextColor.
		if (mConversation==null) {
			final Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
			setMenuTextColor(this, toolbar, R.id.create_conversation, R.color.white);
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any OK result, whatever the request code, reloads conversation properties; the reply
		// arrives in updateFromConvProperties and then refreshUI.
		if (resultCode == RESULT_OK) {
			LoadConvPropertiesFragment.getInstance(this.getSupportFragmentManager(), mConversation.getConversationID());
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// In new-channel mode, going up returns each member's first number (including the
			// user's own) and the current name on the original intent, with RESULT_CANCELED,
			// before the activity closes.
			if (mConversation==null){
				Intent intent = getIntent();
				ArrayList<String> dataMembers = new ArrayList<String>();
				for (ContactEntry tmp : mInitUIChatContacts) {
					dataMembers.add(tmp.getPhoneNumber(0).getPhoneNumber());
				}
				intent.putStringArrayListExtra("DATA_MEMBERS", dataMembers);
				intent.putExtra("DATA_NAME", mConversationName);
				setResult(RESULT_CANCELED, intent);
			}
			onBackPressed();
			return true;
		// Shows the spinner and sends a create command with "PUBLIC", an empty field and then the
		// name. The reply arrives under COMMAND_KEY_CREATE_CHANNEL, which then adds the members.
		case R.id.create_conversation:
			try {
				startLoading();
				List<String> cmds = new ArrayList<String>();
				String command ="channel "+"create"+" "+ PhoneHelper.getInstance().getDeviceId() + " "
						+ PreferenceHelper.getInstance().getStringPreference("vmid", null)
						+ " "+ "PUBLIC" +" "
						+"" +" "
						+mConversationName;
				cmds.add(command);
				ExecuteCommandsFragment.getInstance(getSupportFragmentManager(),
						"COMMAND_KEY_CREATE_CHANNEL", cmds.toArray(new String[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		// The home case returns early, while the create case and others fall through to the
		// superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Progress and completion signals are ignored; all handling happens when updateFromCommands
	 * delivers the reply.
	 */
	@Override
	public void onProgressUpdate(int progress, int max) {
	}

	@Override
	public void finishCommands() {

	}
	
	public void startLoading() {
		mLoadingProgressBar.setVisibility(View.VISIBLE);
	}

	public void stopLoading() {
		mLoadingProgressBar.setVisibility(View.GONE);
	}
	/**
	 * Looks up a string resource by name; a missing name is logged and yields the literal "Not
	 * found" instead of throwing.
	 */
	public String getString(String name) {
		int id = getResources().getIdentifier(name, "string", getPackageName());
		if (id == 0) {
			Log.e(TAG, "Cannot find resource String: " + name);
			return "Not found";
		} else {
			return getResources().getString(id);
		}
	}
	
	/**
	 * Returns 0 when no resource of that type and name exists.
	 */
	public int getID(String type,String name) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	/**
	 * A null or empty reply only shows a toast. Otherwise the key picks one of three branches,
	 * checked in order: create, add in new-channel mode, and add in edit mode. A first line
	 * starting with "error" is passed to RBBUtils.manageServerError.
	 */
	@Override
	public void updateFromCommands(String key, ArrayList<String> result) {
		if (result != null && result.size() != 0) {
			if (key.equals("COMMAND_KEY_CREATE_CHANNEL")) {
					// The first reply line, trimmed, is the ID of the new channel.
					String idConversationChanes = result.get(0).trim();
					if (!idConversationChanes.startsWith("error")) {
						try {
							String cleanTheNumber;
							String AUG = "";
							// Joins each member's cleaned number with '&', prefixing short
							// extensions and skipping the user's own number. For example, members
							// 204 and 5551234 give "company,204&5551234&", and the trailing '&' is
							// dropped below.
							for (ContactEntry cont : mInitUIChatContacts) {
								cleanTheNumber = PhoneHelper.getInstance().getCleanNumber(cont.getPhoneNumber(0).getPhoneNumber());
								if (cleanTheNumber.length() <= 5 && RESTFulHelper.getInstance().isCentrexLogin() && RESTFulHelper.getInstance().getCentrexCompanyNumber() != null)
									cleanTheNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + cleanTheNumber;
								if (!cleanTheNumber.equals(RESTFulHelper.getInstance().getMyPhoneNumber())) {
									AUG = AUG + cleanTheNumber + "&";
								}
							}
								List<String> cmds = new ArrayList<String>();
								// Sent under the ADD_PEOPLE key while mConversation is still null,
								// so its reply goes to the next branch, which opens the new
								// conversation.
								String command ="channel "+"addParticipant"+" "
										+ PhoneHelper.getInstance().getDeviceId() + " "
										+ PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
										+ idConversationChanes + " "
										+ AUG.substring(0, AUG.length() - 1);
								cmds.add(command);
								ExecuteCommandsFragment.getInstance(getSupportFragmentManager(),
										"COMMAND_KEY_ADD_PEOPLE", cmds.toArray(new String[0]));

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						RBBUtils.manageServerError(idConversationChanes);
					}
				// Runs as soon as the create reply is handled, whether or not the addParticipant
				// command was sent.
				stopLoading();
			} else if (key.equals("COMMAND_KEY_ADD_PEOPLE") && mConversation == null) {
				String idConversationChanes = result.get(0).trim();
				if (!idConversationChanes.startsWith("error")) {
					// The pipe is escaped because split takes a regular expression; the first
					// field is the conversation ID.
					String[] convDetails = idConversationChanes.split("\\|");
					String idConvChanes = convDetails[0];

					// Open the ChatGroupDialogActivity
					setResult(RESULT_OK, getIntent());
					Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(),
							ChatGroupDialogActivity.class);
					// The intent is started with the application context, which needs
					// FLAG_ACTIVITY_NEW_TASK to launch an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("JUSTCREATED", true);
					intent.putExtra("ConversationID",
							idConvChanes);
					try {
						// A failure to open the conversation is only logged; the chat screen still
						// starts and this one finishes.
						ConversationHelper.getInstance().openConversation(idConvChanes);
					} catch (Exception e) {
						e.printStackTrace();
					}
					startActivity(intent);
					finish();
				} else {
					RBBUtils.manageServerError(idConversationChanes);
				}
				this.stopLoading();
			}else if (key.equals("COMMAND_KEY_ADD_PEOPLE")) {
				// Handles the replies to setname and removeParticipant in edit mode; on success
				// the save button is hidden again.
				String idConversationChanes = result.get(0).trim();
				if (!idConversationChanes.startsWith("error")) {
					mSaveNameTextView.setVisibility(View.GONE);
					mContactsGroupListView.requestFocus();

				} else {
					RBBUtils.manageServerError(idConversationChanes);
				}
				this.stopLoading();
			}
			
			
			
		}else {
			// Shown for any key when the reply is missing or empty.
			NotificationHelper.getInstance().toastNotify(getID("string","cannotexecutechatcommand"));
		} 
	}
	@Override
	public NetworkInfo getActiveNetworkInfo() {
		// Uses the stored context, which is this activity, to reach ConnectivityManager.
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connMgr.getActiveNetworkInfo();
	}

	@Override
	public void updateFromUserProperties(Boolean success, String response) {
		// The success flag and response are ignored; the screen is always rebuilt.
		refreshUI();
	}

	@Override
	public void updateFromConvProperties(Boolean success, String response) {
		// The reply to the reload started in onActivityResult lands here and rebuilds the member
		// list, whatever the outcome.
		refreshUI();
	}
}
