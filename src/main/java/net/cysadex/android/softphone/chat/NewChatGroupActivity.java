/*
 * Builds the list of recipients for a new chat conversation, or for people being added to an
 * existing channel, and sends the matching server command. onCreate reads the intent parameter,
 * records numbers that must be excluded, and loads contacts and favourites into two RecyclerView
 * adapters. Those adapters share mSelectedContacts. Recipients chosen as tokens in the search
 * field or from the lists are kept in mListAutoCompleteInfos. The first recipient fixes
 * mCurrenFilterType, which limits later additions. The toolbar action either runs a command
 * through ExecuteCommandsFragment, whose reply comes back in updateFromCommands, or starts
 * ConversationInfosActivity, whose result comes back in onActivityResult.
 */
package net.cysadex.android.softphone.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.cysadex.android.helpers.ChatModelHelper;
import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.NotificationHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.ConversationInfosActivity;
import net.cysadex.android.softphone.FavNewChatGroupContactsAdapter;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.SearchContactNewGroupAdapter;
import net.cysadex.android.softphone.TimeLineEntity;
import net.cysadex.android.softphone.chat.model.UIChannel;
import net.cysadex.android.softphone.chat.model.UIChatContact;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.ContactsPhoneChooserDialogActivity;
import net.cysadex.android.softphone.contacts.FavoriteEntry;
import net.cysadex.android.softphone.contacts.PhoneEntry;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.RBBUtils;
import net.cysadex.android.util.network.CommandsCallback;
import net.cysadex.android.util.network.ExecuteCommandsFragment;

/**
 * Acts as the token listener of the search field and as the callback for commands run by
 * ExecuteCommandsFragment, so token changes and server replies both arrive here.
 */
public class NewChatGroupActivity extends AppCompatActivity implements TokenCompleteTextView.TokenListener<AutoCompleteInfos>, CommandsCallback<ArrayList<String>> {

    /**
     * Token field holding chosen recipients followed by the text still being typed; several
     * handlers treat the last space-separated word as that pending text.
     */
    private ContactsCompletionView mAutoCompleteSearch;
    protected ImageView mImageViewKeyboad;


    public static final String INTENT_CREATE = "CREATE";
    public static final String DATA_MEMBERS = "DATA_MEMBERS";
    public static final String DATA_NAME = "DATA_NAME";

    /**
     * Set in onCreate when the intent parameter contains "@"; then the action adds participants to
     * that channel instead of creating a conversation.
     */
    private boolean mChannel = false;
    public String destNumber = "";

    private TextWatcher mTextWatcher;
    /**
     * Debounce timer for the search filter; each text change cancels the previous one before a new
     * one is scheduled.
     */
    private Timer mTimer;

    /**
     * Either INTENT_CREATE for a new conversation or a channel id containing "@"; any other value
     * makes the toolbar action send nothing.
     */
    private String intentParameter;
    protected RecyclerView mListViewContacts;
    protected RecyclerView mListViewFavs;
    protected TextView mTextViewFavorites;
    protected TextView mTextViewContacts;

    /**
     * Recipient numbers joined with "&", for example "a&b&", with the trailing "&" cut off when
     * the command is built.
     */
    protected String pplToAdd;
    protected ExecuteCommandsFragment mExecuteCommandsFragment;

    private static final String TAG = "ChatActivity";

    public static final String INTENT_CONVERSATION = "currMembers";
    protected TextView mTextFavorites;
    protected TextView mTextContacts;

    protected SearchContactNewGroupAdapter mChatGroupContactAdapter;
    protected FavNewChatGroupContactsAdapter mNewConvFavorites;
    /**
     * NONE until the first recipient is added; then CENTREX if that recipient's id starts with
     * "x", otherwise PERSO. It is reset to NONE when the last recipient is removed.
     */
    private EFilterType mCurrenFilterType = EFilterType.NONE;

    public static final int REQUEST_EDIT_CONV = 0x01;
    public static final int REQUEST_CREATE_CONV = 0x02;
    /**
     * Lookup table used by removeAccents; characters not present as keys are left unchanged.
     */
    private static Map<Character, Character> MAP_NORM = new HashMap<>();
    static {
        MAP_NORM.put('é', 'e');
        MAP_NORM.put('è', 'e');
        MAP_NORM.put('ë', 'e');
        MAP_NORM.put('ê', 'e');
        MAP_NORM.put('É', 'E');
        MAP_NORM.put('È', 'E');
        MAP_NORM.put('Ê', 'E');
        MAP_NORM.put('Ë', 'E');
        MAP_NORM.put('à', 'a');
        MAP_NORM.put('á', 'a');
        MAP_NORM.put('â', 'a');
        MAP_NORM.put('ä', 'a');
        MAP_NORM.put('À', 'A');
        MAP_NORM.put('Á', 'A');
        MAP_NORM.put('Â', 'A');
        MAP_NORM.put('Ä', 'A');
        MAP_NORM.put('ù', 'u');
        MAP_NORM.put('ú', 'u');
        MAP_NORM.put('û', 'u');
        MAP_NORM.put('ü', 'u');
        MAP_NORM.put('Ù', 'U');
        MAP_NORM.put('Ú', 'U');
        MAP_NORM.put('Û', 'U');
        MAP_NORM.put('Ü', 'U');
        MAP_NORM.put('î', 'i');
        MAP_NORM.put('ï', 'i');
        MAP_NORM.put('Î', 'I');
        MAP_NORM.put('Ï', 'I');
        MAP_NORM.put('ç', 'c');
        MAP_NORM.put('Ç', 'C');
    }

    enum EFilterType {
        NONE,
        CENTREX,
        PERSO
    }

    /**
     * Chosen recipients; its size decides whether the add action is shown and enabled, and
     * equality through contains keeps entries from being added twice.
     */
    protected List<AutoCompleteInfos> mListAutoCompleteInfos = new ArrayList<>();
    private ArrayList<String> mListContactName = new ArrayList<>();

    protected List<ContactEntry> mStarredConversations = new ArrayList<>();
    /**
     * Contacts offered for matching; populateAutoCompleteList rebuilds it after the filter type
     * changes.
     */
    protected List<ContactEntry> mAvailableListContactEntry = new ArrayList<>();
    protected List<ContactEntry> mFilteredListContactEntry = new ArrayList<>();
    /**
     * Filled by populateAutoCompleteList from contact ids, so refreshListView can map recipients
     * back to ContactEntry objects; recipients whose id is not here are not marked as selected.
     */
    protected Map<String, ContactEntry> mMapContactEntryByID = new HashMap<>();

    // List of numbers already present in a conversation
    protected List<String> mPreExistantsNumberList = new ArrayList<>();

    /**
     * Merged directory shown in the search list; onCreate fills it through loadContacts after the
     * excluded numbers are known.
     */
    protected List<ContactEntry> mContacts = new ArrayList<>();
    /**
     * Passed to both the search and favourites adapters, so each adapter works on this same list
     * instance.
     */
    protected List<ContactEntry> mSelectedContacts = new ArrayList<>();


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.conversation_add, menu);

        // invalidateOptionsMenu in refreshListView recreates the menu, so the action appears as
        // soon as the first recipient is added and disappears when the list empties.
        menu.findItem(R.id.add_members).setVisible(
                mListAutoCompleteInfos.size() > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_members) {
            // Trim, then split on whitespace, then take the last word, which is the text typed
            // after the tokens; for "Bob 0611" this is "0611". An empty field splits to a single
            // "" and is skipped by the check below.
            String str = mAutoCompleteSearch.getText().toString().trim();
            String[] str_arr = str.split("\\s+");
            String leftString = str_arr[str_arr.length - 1];
            // Pending text is validated only if it is non-empty and does not start with code point
            // 167, so a number typed but not yet confirmed is still included.
            if (!(leftString.trim().isEmpty() || leftString.codePointAt(0) == 167)) {
                validateNewDest(leftString);
            }
            destNumber = "";
            ArrayList<String> listContact = new ArrayList<>();
            pplToAdd = "";
            // Each recipient's cleaned number goes into listContact and pplToAdd; recipients whose
            // number cleans to null are dropped.
            for (AutoCompleteInfos aci : mListAutoCompleteInfos) {
                String number = PhoneHelper.getInstance().getCleanNumber(aci.mPhoneNumber);
                if (number != null) {
                    // When logged in to Centrex, a short extension gets the company prefix: "2045"
                    // (at most 5 characters, no comma) becomes "<company>,2045", while a full
                    // number or one already holding a comma is kept as is.
                    if (RESTFulHelper.getInstance().isCentrexLogin()
                            && RESTFulHelper.getInstance().getCentrexCompanyNumber() != null
                            && number.length() <= 5
                            && !number.contains(",")) {
                        number = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + number;
                    }
                    listContact.add(number);
                    pplToAdd += number + "&";
                }
            }
            // Create mode: one recipient opens a direct message at once, while two or more go to
            // ConversationInfosActivity to set up the group first.
            if (intentParameter != null && intentParameter.equals(INTENT_CREATE)) {
                if (mListAutoCompleteInfos.size() == 1) {
                    try {
                        List<String> listCommands = new ArrayList<>();
                        String deviceId = PhoneHelper.getInstance().getDeviceId();
                        String vmid = PreferenceHelper.getInstance().getStringPreference("vmid",
                                null);
                        // substring drops the trailing "&", so two numbers give "...a&b"; the
                        // reply returns under the key COMMAND_KEY_OPEN in updateFromCommands.
                        listCommands.add(
                                "conversation opendirectmessage " + deviceId + " " + vmid + " "
                                        + pplToAdd.substring(0, pplToAdd.length() - 1));

                        ExecuteCommandsFragment
                        .getInstance(getSupportFragmentManager(), "COMMAND_KEY_OPEN",
                                listCommands.toArray(new String[0]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The group is created in ConversationInfosActivity; its RESULT_OK comes back
                    // through onActivityResult, which closes this screen.
                    Intent intent = new Intent(this, ConversationInfosActivity.class);
                    intent.putStringArrayListExtra("TAG_INTENT_CONTACTS", listContact);
                    startActivityForResult(intent, REQUEST_CREATE_CONV);
                }

            } else {
                if (mChannel) {
                    try {
                        List<String> listCommands = new ArrayList<>();
                        String deviceId = PhoneHelper.getInstance().getDeviceId();
                        String vmid = PreferenceHelper.getInstance().getStringPreference("vmid",
                                null);
                        // In channel mode the intent parameter is the channel id itself, and the
                        // reply arrives under COMMAND_KEY_ADD_PEOPLE.
                        String channelId = intentParameter;
                        listCommands.add(
                                "channel addParticipant " + deviceId + " " + vmid + " " + channelId
                                        + " " + pplToAdd.substring(0, pplToAdd.length() - 1));

                        ExecuteCommandsFragment.getInstance(
                                getSupportFragmentManager(), "COMMAND_KEY_ADD_PEOPLE",
                                listCommands.toArray(new String[0]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow behaves like the back key.
            onBackPressed();
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after every invalidateOptionsMenu, so enabling follows the current recipient
        // count.
        menu.findItem(R.id.add_members).setEnabled(
                mListAutoCompleteInfos.size() > 0);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        // Applied after each preparation because the menu may be rebuilt, and a rebuilt menu needs
        // its title colour set again.
        setMenuTextColor(this, toolbar, R.id.add_members, R.color.white);
        return true;
    }


    /**
     * Merges the Centrex directory with the contacts returned by PushAppHelper, sorts the result
     * and removes contacts that must not be offered. It depends on mPreExistantsNumberList being
     * filled first, which onCreate does before calling it.
     */
    private void loadContacts() {
        // A null directory, such as when the helper has none, is skipped, and mContacts then holds
        // no directory entries.
        ArrayList<ContactEntry> contactEntries = RESTFulHelper.getInstance().getCentrexCompanyDirectory();
        if (contactEntries != null) {
            mContacts.addAll(contactEntries);
        }

        ArrayList<ContactEntry> contactEntryList = PushAppHelper.getInstance().getiTTContacts();
        if (contactEntryList != null) {
            for (ContactEntry entry : contactEntryList) {
                // contains and indexOf depend on ContactEntry.equals. The flag is set on the
                // instance held in mContacts, not on the one from PushAppHelper. The list is
                // sorted after this pass, so an entry flagged here is placed first.
                if (mContacts.contains(entry)) {
                    int index = mContacts.indexOf(entry);
                    ContactEntry actualEntry = mContacts.get(index);
                    actualEntry.setITT(true);
                }
            }
        }

        // Order: ITT contacts first, then contacts with a phone number, then by display name. For
        // example, a non-ITT contact with a number sorts after any ITT contact but before a
        // non-ITT contact without one.
        Collections.sort(mContacts, new Comparator<ContactEntry>() {
            @Override
            public int compare(final ContactEntry object1,
                               final ContactEntry object2) {
                if (object1.isITT() && !object2.isITT()) {
                    return -1;
                } else if (!object1.isITT() && object2.isITT()) {
                    return 1;
                }

                boolean number1 = object1.hasPhoneNumber();
                boolean number2 = object2.hasPhoneNumber();

                if (number1 && !number2) {
                    return -1;
                } else if (!number1 && number2) {
                    return 1;
                } else {
                    return object1.getDisplayName().compareTo(object2.getDisplayName());
                }
            }
        });

        // Uses an Iterator so entries can be removed while looping. A contact is dropped as soon
        // as one of its phones matches, and the break stops checking that contact's other phones.
        Iterator<ContactEntry> iter = mContacts.iterator();
        while (iter.hasNext()) {
            ContactEntry current = iter.next();
            List<PhoneEntry> phones = current.getPhoneNumbers();
            // A Centrex extension is compared in the "<company>,<extension>" form stored for
            // existing members, and extensions "*99" and "*98" always remove the contact; other
            // numbers are compared as they are.
            for (PhoneEntry entry : phones) {
                if (entry.isCentrexExtension()) {
                    if (mPreExistantsNumberList.contains(
                            RESTFulHelper.getInstance().getCentrexCompanyNumber() + ","
                                    + entry.getPhoneNumber())) { // centrex
                        iter.remove();
                        break;
                    } else if (entry.getPhoneNumber().equals("*99")) {
                        iter.remove();
                        break;
                    }else if (entry.getPhoneNumber().equals("*98")) {
                        iter.remove();
                        break;
                    }
                } else {
                    if (mPreExistantsNumberList.contains(entry.getPhoneNumber())) { // perso
                        iter.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Colours one toolbar menu entry. If the entry is shown as a TextView its text colour is set;
     * otherwise its title is replaced by a coloured span.
     */
    private static void setMenuTextColor(final Context context,
                                         final Toolbar toolbar,
                                         final int menuResId,
                                         final int colorResId) {

        // The lookup is posted to the toolbar's queue, so it runs after the current menu work
        // instead of during onPrepareOptionsMenu.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                View v = toolbar.findViewById(menuResId);
                if (v instanceof TextView) {
                    ((TextView) v).setTextColor(ContextCompat
                            .getColor(context, colorResId));
                } else {
                    // The span covers the whole title, from 0 to its length, so the title text
                    // gets the colour when the entry is not shown as a TextView.
                    MenuItem item = toolbar.getMenu().findItem(menuResId);
                    SpannableString s = new SpannableString(item.getTitle());
                    s.setSpan(new ForegroundColorSpan(ContextCompat
                            .getColor(context, colorResId)), 0, s.length(), 0
                    );
                    item.setTitle(s);
                }
            }
        });
    }

    /**
     * The order matters: the excluded numbers are gathered before loadContacts filters with them,
     * adapters are created before loadFavorites notifies one of them, and the text watcher is
     * attached last.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        intentParameter = getIntent().getStringExtra(INTENT_CONVERSATION);

        // In create mode your own number is excluded so you cannot pick yourself.
        if (intentParameter != null && intentParameter.equals(INTENT_CREATE)) { // create new conversation
            mPreExistantsNumberList.add(RESTFulHelper.getInstance().getMyPhoneNumber());
        } else if (intentParameter != null && intentParameter.contains("@")) {
            mChannel = true;

            if (ChatModelHelper.getInstance()
                    .getAUIConversation(intentParameter) != null) {
                UIChannel uiChannel = (UIChannel) ChatModelHelper.getInstance()
                        .getAUIConversation(intentParameter);
                if (uiChannel.getUiChatContactList() != null) {
                    for (UIChatContact cont : uiChannel.getUiChatContactList()) {
                        mPreExistantsNumberList.add(cont.getContactNumber());
                    }
                }
            }
        }

        // Layout and most view ids are resolved by name through getID, which returns 0 when no
        // resource has that name.
        setContentView(getID("layout", "chat_newgroupconversation"));


        // The screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        try {
            Toolbar toolbar = findViewById(R.id.my_toolbar);
            toolbar.setTitleTextAppearance(this, R.style.RobotoMediumTextAppearance);
            // The title follows the same "@" test as channel mode; any exception in toolbar setup
            // is printed and the screen continues without it.
            if (intentParameter.contains("@")) {
                toolbar.setTitle(getString(R.string.chat_add_ppl));
            } else {
                toolbar.setTitle(getString(R.string.new_group_conversation));
            }

            toolbar.setTitleMarginStart(80);
            setSupportActionBar(toolbar);
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // actionbar
        try {Drawable upArrow = getResources().getDrawable(R.drawable.ico_back_arrow_white);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch (Exception e) {e.printStackTrace();}

        mAutoCompleteSearch = findViewById(getID("id", "contact_autocomplete"));

        // The keyboard's Done or Next action confirms the pending last word as a recipient and
        // consumes the event; other actions fall through to the default handling.
        mAutoCompleteSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    String str = view.getText().toString().trim();
                    String[] str_arr = str.split("\\s+");
                    String leftString = str_arr[str_arr.length - 1];
                    if (!(leftString.trim().isEmpty() || leftString.codePointAt(0) == 167)) {
                        validateNewDest(leftString);
                    }
                    return true;
                }
                return false;
            }
        });

        // Debounced search: onTextChanged cancels the pending timer, then afterTextChanged
        // schedules a new one 600 ms out. Typing "a" then "b" quickly cancels the first timer, so
        // only the second one filters.
        mTextWatcher = new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mTimer != null) {
                    mTimer.cancel();
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // View visibility is changed and the filter is started on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                // Runs on the UI thread because Timer tasks run on a background
                                // thread, and views and adapters are touched here.
                                String str = mAutoCompleteSearch.getText().toString().trim();
                                String[] str_arr = str.split("\\s+");
                                String leftString = str_arr[str_arr.length - 1];
                                // While a search word is being typed, the favourites grid and both
                                // headers are hidden; once the pending word is empty or starts
                                // with code point 167 they are shown again.
                                if (!leftString.isEmpty() && leftString.codePointAt(0) != 167) {
                                    mListViewFavs.setVisibility(View.GONE);
                                    mTextViewFavorites.setVisibility(View.GONE);
                                    mTextViewContacts.setVisibility(View.GONE);
                                } else {
                                    mListViewFavs.setVisibility(View.VISIBLE);
                                    mTextViewFavorites.setVisibility(View.VISIBLE);
                                    mTextViewContacts.setVisibility(View.VISIBLE);
                                }
                                // An empty filter string is passed to reset the search list to its
                                // full content.
                                if (!leftString.trim().isEmpty() && leftString.codePointAt(0) != 167) {
                                    mChatGroupContactAdapter.getFilter().filter(leftString);
                                } else {
                                    mChatGroupContactAdapter.getFilter().filter("");
                                }
                            }
                        });
                    }
                }, 600);
            }
        };

        // Returning false lets the delete key go on to the token view's own handling, which does
        // the actual deletion.
        mAutoCompleteSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    //backspace
                    String str = mAutoCompleteSearch.getText().toString().trim();
                    String[] str_arr = str.split("\\s+");
                    String leftString = str_arr[str_arr.length - 1];
                    if (!(leftString.trim().isEmpty() || leftString.codePointAt(0) == 167)) {
                    }
                }
                return false;
            }
        });

        // Raises the view's own dropdown threshold to 25 typed characters, so filtering is done
        // through the search list adapter.
        mAutoCompleteSearch.setThreshold(25);
        // Tokens are separated by spaces, which is why the pending text is always taken as the
        // last space-separated word.
        mAutoCompleteSearch.setSplitChar(' ');
        mAutoCompleteSearch.performBestGuess(false);
        mAutoCompleteSearch.setHint(getID("string", "search_contacts"));
        mAutoCompleteSearch.setVisibility(View.VISIBLE);
        // Tapping a token deletes it; removal reaches onTokenRemoved through the listener set just
        // below.
        mAutoCompleteSearch.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        mAutoCompleteSearch.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.Clear);

        mAutoCompleteSearch.requestFocus();
        mAutoCompleteSearch.setTokenListener(this);

        List<ContactEntry> currentlySelectedEntry = new ArrayList<>();
        for (AutoCompleteInfos inf : mListAutoCompleteInfos) {
            if (mMapContactEntryByID.containsKey(inf._id)) {
                currentlySelectedEntry.add(mMapContactEntryByID.get(inf._id));

            }
        }

        // Same ordering as in loadContacts: ITT first, then contacts with numbers, then by name.
        Collections.sort(mAvailableListContactEntry, new Comparator<ContactEntry>() {
            @Override
            public int compare(final ContactEntry object1,
                               final ContactEntry object2) {

                if (object1.isITT() && !object2.isITT()) {
                    return -1;
                } else if (!object1.isITT() && object2.isITT()) {
                    return 1;
                }

                boolean number1 = object1.hasPhoneNumber();
                boolean number2 = object2.hasPhoneNumber();

                if (number1 && !number2) {
                    return -1;
                } else if (!number1 && number2) {
                    return 1;
                } else {
                    return object1.getDisplayName().compareTo(object2.getDisplayName());
                }
            }
        });

        // Called after the excluded numbers were set above, so existing members and your own
        // number are already left out.
        loadContacts();

        mListViewContacts = findViewById(getID("id", "searchListNewChatgroup"));
        mListViewContacts.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        mListViewContacts.setLayoutManager(linearLayoutManager);

        // Both adapters get mSelectedContacts, so selection marks stay consistent between the
        // search list and the favourites grid.
        mChatGroupContactAdapter = new SearchContactNewGroupAdapter(this,
                (ArrayList) mContacts,
                mSelectedContacts);
        mListViewContacts.setAdapter(mChatGroupContactAdapter);

        mListViewFavs = findViewById(getID("id", "favListNewConv"));

        // Favourites are shown four per row; nested scrolling is turned off, so the grid does not
        // scroll separately from the screen.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        mListViewFavs.setLayoutManager(gridLayoutManager);
        mListViewFavs.setNestedScrollingEnabled(false);

        mNewConvFavorites = new FavNewChatGroupContactsAdapter(
                this,
                (ArrayList) mStarredConversations, mSelectedContacts);

        mListViewFavs.setAdapter(mNewConvFavorites);
        // Needs mNewConvFavorites assigned first because it notifies that adapter.
        loadFavorites();


        mTextViewFavorites = findViewById(getID("id", "textFavorites"));
        mTextViewContacts = findViewById(getID("id", "textContacts"));

        mTextViewFavorites.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
        mTextViewContacts.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);

        // Attached last because the watcher's task touches the favourites grid, the headers and
        // the search adapter, which are all assigned above.
        mAutoCompleteSearch.addTextChangedListener(mTextWatcher);
    }

    /**
     * Appends up to eight favourite contacts and sorts them by display name; the sort runs after
     * the adapter has been notified.
     */
    public void loadFavorites() {
        mStarredConversations.addAll(extractContactsFromFav());
        mNewConvFavorites.notifyDataSetChanged();

        Collections.sort(mStarredConversations, new Comparator<ContactEntry>() {
            @Override
            public int compare(final ContactEntry object1,
                               final ContactEntry object2) {
                return object1.getDisplayName().compareTo(object2.getDisplayName());
            }
        });
    }

    /**
     * Collects contacts from recent conversations first and then from favourites, through a
     * HashSet so equal entries count once. The size check before each item stops at 8 entries,
     * then the set's order is lost when it is copied to a list.
     */
    private List<ContactEntry> extractContactsFromFav() {
        Set<ContactEntry> contacts = new HashSet<>();

        for (TimeLineEntity tl : ConversationHelper.getInstance().getTimeLineEntities()) {
            if (contacts.size() > 7) {
                return new ArrayList<>(contacts);
            }
            String contactID = tl.getConversationNumber();
            // Only Centrex conversations of the form "<company>,<extension>" are used, resolved as
            // contact id "x" plus the extension; "<company>,204" is looked up as "x204".
            // Unresolved ids are skipped.
            if (RESTFulHelper.getInstance().isCentrexLogin() &&
                    contactID.startsWith(
                            RESTFulHelper.getInstance().getCentrexCompanyNumber()) &&
                    contactID.contains(",")) {
                String[] info = contactID.split(",");
                ContactEntry contact = RESTFulHelper
                        .getInstance().getCentrexContactByID("x" + info[1]);
                if (contact != null) {
                    contacts.add(contact);
                }
            }
        }
        for (FavoriteEntry fav : ConversationHelper.getInstance().getFavoriteContacts()) {
            if (contacts.size() > 7) {
                return new ArrayList<>(contacts);
            }
            String contactID = fav.getLabel();
            String contactNumber = fav.getPhoneNumber();
            // Favourites use the same Centrex test on the phone number, but an unresolved one
            // still becomes a new ContactEntry built from the number and the label.
            if (contactID != null && contactNumber != null &&
                    RESTFulHelper.getInstance().isCentrexLogin() &&
                    contactNumber.startsWith(
                            RESTFulHelper.getInstance().getCentrexCompanyNumber()) &&
                    contactNumber.contains(",")) {
                String[] info = contactNumber.split(",");
                ContactEntry contact = RESTFulHelper.getInstance()
                        .getCentrexContactByID("x" + info[1]);
                if (contact == null) {
                    ContactEntry entry = new ContactEntry(contactNumber, contactID,
                            new PhoneEntry(contactNumber, contactNumber));
                    contact = entry;
                }
                contacts.add(contact);
            }
        }
        return new ArrayList<>(contacts);
    }

    /**
     * Clears the field and rebuilds it from mListAutoCompleteInfos, adding each token followed by
     * a space. Text typed after the last token is not put back.
     */
    private void refreshEditText() {
        String str = mAutoCompleteSearch.getEditableText().toString().trim();
        int newEdit_len = 0;
        // The loop has no body: it counts characters back from the end of the trimmed text until
        // code point 32 or 167, so "tokA 0612" gives 4.
        for (int i = str.length() - 1;
             i >= 0 && str.codePointAt(i) != 32 && str.codePointAt(i) != 167;
            newEdit_len++, i--) {
        }
        String newEdit = "";
        if (mAutoCompleteSearch.getEditableText().length() > 0 && newEdit_len > 0) {
            newEdit = mAutoCompleteSearch.getEditableText()
                    .subSequence(mAutoCompleteSearch.getEditableText().length() - newEdit_len,
                            mAutoCompleteSearch.getEditableText().length()).toString();
        }
        mAutoCompleteSearch.setText("");
        for (AutoCompleteInfos t : mListAutoCompleteInfos) {
            mAutoCompleteSearch.addObject(t);
            mAutoCompleteSearch.setText(mAutoCompleteSearch.getText() + " ");
        }
    }

    /**
     * Maps the current recipients to their ContactEntry objects and pushes that selection to both
     * adapters. Recipients whose id is not in mMapContactEntryByID are not marked.
     */
    private void refreshListView() {
        ArrayList<ContactEntry> currentlySelectedEntry = new ArrayList<>();
        for (AutoCompleteInfos inf : mListAutoCompleteInfos) {
            if (mMapContactEntryByID.containsKey(inf._id)) {
                currentlySelectedEntry.add(mMapContactEntryByID.get(inf._id));

            }
        }

        // Same ITT-first, number-first, name order as in loadContacts.
        Collections.sort(mAvailableListContactEntry, new Comparator<ContactEntry>() {
            @Override
            public int compare(final ContactEntry object1,
                               final ContactEntry object2) {

                if (object1.isITT() && !object2.isITT()) {
                    return -1;
                } else if (!object1.isITT() && object2.isITT()) {
                    return 1;
                }

                boolean number1 = object1.hasPhoneNumber();
                boolean number2 = object2.hasPhoneNumber();

                if (number1 && !number2) {
                    return -1;
                } else if (!number1 && number2) {
                    return 1;
                } else {
                    return object1.getDisplayName().compareTo(object2.getDisplayName());
                }
            }
        });

        mChatGroupContactAdapter.updateSelectedValues(currentlySelectedEntry);
        mNewConvFavorites.updateSelectedValues(currentlySelectedEntry);

        // Rebuilds the menu so the add action follows the new recipient count.
        invalidateOptionsMenu();
    }

    /**
     * Removes a recipient from both the list and the token view. When none are left, the filter
     * type returns to NONE and the contact choices are rebuilt.
     */
    public void removeDest(AutoCompleteInfos leftString) {
        if (mListAutoCompleteInfos.contains(leftString)) {
            mListAutoCompleteInfos.remove(leftString);
            mAutoCompleteSearch.removeObject(leftString);
        }

        if (mListAutoCompleteInfos.isEmpty()) {
            mCurrenFilterType = EFilterType.NONE;
            populateAutoCompleteList();
            refreshListView();
        }

    }

    /**
     * Toggles a number picked from a list: a recipient equal to the one rebuilt from this number
     * is removed, and otherwise the number goes through validateNewDest. When no recipient can be
     * built, info is null and validation is tried.
     */
    public void destinationSelected(String text) {
        AutoCompleteInfos info = null;
        // A known contact gives a named recipient; otherwise, with SMS enabled and a number that
        // can be dialled, the cleaned number is used as name, id and number.
        String id = PhoneHelper.lookUpIDByNumber(text);
        String name = PhoneHelper.lookUpDisplayNameByNumber(text);
        if (name != null && id != null) {
            info = new AutoCompleteInfos(name, name, id, text);
        } else {
            if (SIPHelper.getInstance().isSMSEnabled() &&
                    PhoneHelper.getInstance().isPhonableNumber(text)) {
                text = PhoneHelper.getInstance().getCleanNumber(text);
                info = new AutoCompleteInfos(text, text, text, text);
            }
        }

        if (mListAutoCompleteInfos.contains(info)) {
            removeDest(info);
        } else {
            validateNewDest(text);
        }

        mAutoCompleteSearch.requestFocus();
    }

    /**
     * Adds a recipient once, as both a list entry and a token, then deletes the typed fragment the
     * token replaces. For "tokA 0612" the last 4 characters are removed from the editable text.
     */
    public void addNewDest(AutoCompleteInfos info) {
        if (!mListAutoCompleteInfos.contains(info)) {
            mListAutoCompleteInfos.add(info);
            mAutoCompleteSearch.addObject(info);

            String str = mAutoCompleteSearch.getEditableText().toString().trim();
            int newEdit_len = 0;
            for (int i = str.length() - 1;
                 i >= 0 && str.codePointAt(i) != 32 && str.codePointAt(i) != 167;
                 newEdit_len++, i--) {
            }
            if (mAutoCompleteSearch.getEditableText().length() > 0 && newEdit_len > 0) {
                mAutoCompleteSearch.getEditableText().delete(
                        mAutoCompleteSearch.getEditableText().length() - newEdit_len,
                        mAutoCompleteSearch.getEditableText().length());
            }
        }

        // The first recipient fixes the filter: an id starting with "x" gives CENTREX, otherwise
        // PERSO, and the choices and selection marks are then rebuilt.
        if (mListAutoCompleteInfos.size() == 1) {
            if (info._id.startsWith("x")) {
                mCurrenFilterType = EFilterType.CENTREX;

            } else {
                mCurrenFilterType = EFilterType.PERSO;
            }
            populateAutoCompleteList();
            refreshListView();
        }
    }


    /**
     * Turns typed text into a recipient and adds it if allowed; if not, the typed text is erased
     * from the field. Returns the built recipient, or null when the text neither matches a contact
     * nor is usable as an SMS number.
     */
    public AutoCompleteInfos validateNewDest(String number) {
        // delete from the autoCompleteSearch field
        int str_len = number.length();
        String name = PhoneHelper.lookUpDisplayNameByNumber(number);
        String id = PhoneHelper.lookUpIDByNumber(number);
        AutoCompleteInfos info = null;

        if (name != null && id != null) {
            info = new AutoCompleteInfos(name, name, id, number);
        } else {
            if (SIPHelper.getInstance().isSMSEnabled() &&
                    PhoneHelper.getInstance().isPhonableNumber(number)) {
                number = PhoneHelper.getInstance().getCleanNumber(number);
                info = new AutoCompleteInfos(number, number, number, number);
            }
        }

        // Under NONE anything may be added; under CENTREX only ids starting with "x"; under PERSO
        // neither test holds, so typed entries are not added.
        boolean canAdd = mCurrenFilterType.equals(EFilterType.NONE)
                || (mCurrenFilterType == EFilterType.CENTREX && id != null && id.startsWith("x"));
        // Numbers already in the conversation, or your own in create mode, are refused even when
        // they resolve to a contact.
        if (info != null && !mPreExistantsNumberList.contains(info.mPhoneNumber) && canAdd) {
            addNewDest(info);
        } else {
            mAutoCompleteSearch.getEditableText().delete(
                    mAutoCompleteSearch.getEditableText().length() - str_len,
                    mAutoCompleteSearch.getEditableText().length());
        }
        return info;
    }

    /**
     * Progress reports from the command fragment are ignored.
     */
    @Override
    public void onProgressUpdate(int percent, int id) {
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Reached when the group screen returns; on RESULT_OK this screen passes RESULT_OK to its
     * caller with its own launch intent and closes. The request code is not checked.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK, this.getIntent());
            finish();
        }
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds mAvailableListContactEntry and mMapContactEntryByID for the current filter type.
     * Under NONE or CENTREX it uses the contacts from PushAppHelper, a null list counting as
     * empty; under PERSO the list stays empty.
     */
    private void populateAutoCompleteList() {
        mAvailableListContactEntry.clear();
        List<ContactEntry> pushAppContacts = new ArrayList<>();

        if (mCurrenFilterType == EFilterType.NONE ||
                mCurrenFilterType == EFilterType.CENTREX) {
            ArrayList<ContactEntry> iTTEntryArrayList =
                    PushAppHelper.getInstance().getiTTContacts();
            if (iTTEntryArrayList == null) {
                iTTEntryArrayList = new ArrayList<>();
            }
            for (ContactEntry t : iTTEntryArrayList) {
                pushAppContacts.add(t);
            }
        }

        // Same exclusion rules as in loadContacts: existing Centrex members in
        // "<company>,<extension>" form, extensions "*99" and "*98", and existing plain numbers.
        Iterator<ContactEntry> iter = pushAppContacts.iterator();
        while (iter.hasNext()) {
            ContactEntry current = iter.next();
            List<PhoneEntry> phones = current.getPhoneNumbers();
            for (PhoneEntry entry : phones) {
                if (entry.isCentrexExtension()) {
                    if (mPreExistantsNumberList.contains(
                            RESTFulHelper.getInstance().getCentrexCompanyNumber() + ","
                                    + entry.getPhoneNumber())) { // centrex
                        iter.remove();
                        break;
                    } else if (entry.getPhoneNumber().equals("*99")) {
                        iter.remove();
                        break;
                    } else if (entry.getPhoneNumber().equals("*98")) {
                        iter.remove();
                        break;
                    }
                } else {
                    if (mPreExistantsNumberList.contains(entry.getPhoneNumber())) { // perso
                        iter.remove();
                        break;
                    }
                }
            }
        }

        // Display names are stored in upper case; ids already present in the map are overwritten
        // by later contacts.
        for (ContactEntry contact : pushAppContacts) {
            mMapContactEntryByID.put(contact.getId(), contact);
            mListContactName.add(contact.getDisplayName().toUpperCase());

        }
        mAvailableListContactEntry.addAll(pushAppContacts);
    }


    /**
     * Gives a new token its phone number before storing it: ITT contacts use their ITT number,
     * contacts without numbers are kept as they are, and contacts with one number use it. Those
     * with several open a chooser and are stored when it is dismissed.
     */
    @Override
    public void onTokenAdded(final AutoCompleteInfos autoCompleteInfos) {
        if (autoCompleteInfos != null) {

            try {
                ContactEntry entry = PhoneHelper.getInstance()
                        .getContactEntryFromId(autoCompleteInfos._id);
                // A null entry or any other exception lands in the catch below, which still stores
                // the token without setting a number.
                if (entry.isITT()) {
                    PhoneEntry phone = entry.getITTPhoneNumber();
                    if (phone != null) {
                        autoCompleteInfos.mPhoneNumber = phone.getPhoneNumber();
                        if (!mListAutoCompleteInfos.contains(autoCompleteInfos)) {
                            mListAutoCompleteInfos.add(autoCompleteInfos);
                        }
                    }
                } else {
                    if (entry.getPhoneNumbers().size() == 0) {
                        if (!mListAutoCompleteInfos.contains(autoCompleteInfos)) {
                            mListAutoCompleteInfos.add(autoCompleteInfos);
                        }
                    } else if (entry.getPhoneNumbers().size() > 1) {
                        // The chooser is not modal to this code: the finally block refreshes at
                        // once, and the dismiss listener stores the chosen number and refreshes
                        // again.
                        ContactsPhoneChooserDialogActivity chooser =
                                new ContactsPhoneChooserDialogActivity(this, entry);
                        chooser.show();
                        chooser.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ContactsPhoneChooserDialogActivity popUp =
                                        (ContactsPhoneChooserDialogActivity) dialog;
                                autoCompleteInfos.mPhoneNumber = popUp.getSelectedNumber();
                                if (!mListAutoCompleteInfos.contains(autoCompleteInfos)) {
                                    mListAutoCompleteInfos.add(autoCompleteInfos);
                                }
                                refreshListView();
                            }
                        });
                    } else {
                        // Exactly one number: it is used directly, with no chooser.
                        autoCompleteInfos.mPhoneNumber =
                                entry.getPhoneNumbers().get(0).getPhoneNumber();
                        if (!mListAutoCompleteInfos.contains(autoCompleteInfos)) {
                            mListAutoCompleteInfos.add(autoCompleteInfos);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!mListAutoCompleteInfos.contains(autoCompleteInfos)) {
                    mListAutoCompleteInfos.add(autoCompleteInfos);
                }
            } finally {
                // Runs on every path, so selection marks and the menu follow each added token.
                refreshListView();
            }
        }
    }

    /**
     * removeDest already refreshes when the last recipient goes; this call refreshes in every
     * other case too.
     */
    @Override
    public void onTokenRemoved(AutoCompleteInfos c) {
        removeDest(c);
        refreshListView();
    }

    /**
     * Looks up a string resource by name; a missing name is logged and returns "Not found" rather
     * than throwing.
     */
    public String getString(final String key) {
        int id = getResources().getIdentifier(key, "string", getPackageName());
        if (id == 0) {
            Log.e(TAG, "Cannot find resource String: " + key);
            return "Not found";
        }
        return getResources().getString(id);
    }

    /**
     * Resolves a resource id by type and name in this package; Resources.getIdentifier returns 0
     * when nothing matches.
     */
    public int getID(final String typeOfResource, final String key) {
        return getResources().getIdentifier(key, typeOfResource, getPackageName());
    }

    // Replaces accented characters with their unaccented counterparts
    public static String removeAccents(String text) {
        if (text == null) {
            return null;
        }
        // Edits a copy in place, so the length never changes; "café" becomes "cafe", while a
        // character not in MAP_NORM is kept.
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < text.length(); i++) {
            Character c = MAP_NORM.get(sb.charAt(i));
            if (c != null) {
                sb.setCharAt(i, c);
            }
        }
        return sb.toString();
    }

    /**
     * Receives command replies under the keys passed to ExecuteCommandsFragment in
     * onOptionsItemSelected. Other keys are ignored.
     */
    public void updateFromCommands(final String model, ArrayList<String> data) {
        if (model.equals("COMMAND_KEY_OPEN")) {
            // An empty or null reply shows a toast; otherwise the first line is the new
            // conversation id, or an error text starting with "error".
            if (data == null || data.size() == 0) {
                NotificationHelper.getInstance().toastNotify(getID("string",
                        "cannotexecutechatcommand"));
            } else {
                String conversationId = data.get(0).trim();
                if (!conversationId.startsWith("error")) {
                    // NEW_TASK is added because the intent is built from the application context;
                    // the conversation is opened before the chat screen starts, and a failure
                    // there is only printed.
                    Intent intent = new Intent(LifeCycleHelper.getInstance()
                            .getAppContext(), ChatDialogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("ConversationID", conversationId);
                    try {
                        ConversationHelper.getInstance().openConversation(conversationId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                    setResult(Activity.RESULT_OK, this.getIntent());
                    finish();

                } else {
                    RBBUtils.manageServerError(conversationId);
                }
            }
        } else if (model.equals("COMMAND_KEY_ADD_PEOPLE")) {
            // Only a reply starting with "error" counts as a failure here, so a null or empty
            // reply is treated as success and closes the screen with RESULT_OK.
            if (data != null && data.size() != 0 && data.get(0).trim().startsWith("error")) {
                RBBUtils.manageServerError(data.get(0).trim());
            } else {
                setResult(Activity.RESULT_OK, this.getIntent());
                finish();
            }
        }
    }

    /**
     * Returns the current network from ConnectivityManager, or null when none is active.
     */
    public NetworkInfo getActiveNetworkInfo() {
        return ((ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /**
     * Nothing needs doing when the command fragment reports that its commands are done.
     */
    public void finishCommands() {
    }
}
