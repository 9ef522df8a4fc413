/*
 * Lets the user pick participants either for a new conversation or to add to an existing channel,
 * using a token text field plus a contact list. onCreate reads the intent extra first, because it
 * sets the filter type and the numbers to exclude before populateAutoCompleteList builds the
 * candidates. Picks arrive through typed text (validateNewDest, then addNewDest) or through token
 * callbacks (onTokenAdded), and all of them collect in mListAutoCompleteInfos. refreshListView
 * passes that selection to the list adapter and refreshes the menu. The add_members menu action
 * sends a server command through ExecuteCommandsFragment or opens ConversationInfosActivity, and
 * updateFromCommands handles the command reply.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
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
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.ConversationInfosActivity;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.chat.model.UIChannel;
import net.cysadex.android.softphone.chat.model.UIChatContact;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.ContactsPhoneChooserDialogActivity;
import net.cysadex.android.softphone.contacts.PhoneEntry;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.RBBUtils;
import net.cysadex.android.util.network.CommandsCallback;
import net.cysadex.android.util.network.ExecuteCommandsFragment;

/**
 * TokenListener supplies the onTokenAdded and onTokenRemoved callbacks from the token field.
 * CommandsCallback receives the replies to the commands sent from the menu action, matched by
 * their key strings.
 */
public class ChatGroupActivity extends AppCompatActivity implements TokenCompleteTextView.TokenListener<net.cysadex.android.softphone.chat.AutoCompleteInfos>, CommandsCallback<ArrayList<String>> {

    private static final String TAG = "ChatActivity";

    /**
     * Holds INTENT_CREATE, a channel id containing "@", or something else. In the last case the
     * menu action only validates the typed word and sends nothing.
     */
    private String intentParameter;

    public final static int REQUEST_EDIT_CONV = 1;

    /**
     * A RESULT_OK for this request falls to the last branch of onActivityResult, which finishes
     * this activity.
     */
    public final static int REQUEST_CREATE_CONV = 2;

    /**
     * NONE offers contacts from getiTTContacts, plus personal contacts when SMS is enabled.
     * CENTREX offers only the getiTTContacts list. PERSO is set by addNewDest when the first
     * pick's id does not start with "x".
     */
    enum EFilterType {
        NONE,
        CENTREX,
        PERSO
    }

    /**
     * Starts at NONE and is forced to CENTREX for channels. addNewDest sets it from the first
     * pick, and removeDest resets it to NONE once the selection becomes empty.
     */
    private EFilterType mCurrenFilterType = EFilterType.NONE;

    /**
     * True only when the intent value contains "@". The menu action then sends a channel
     * addParticipant command.
     */
    private boolean mChannel = false;

    /**
     * Extra key whose value is either INTENT_CREATE or a channel id.
     */
    public static final String INTENT_CONVERSATION = "currMembers";

    public static final String INTENT_CREATE = "CREATE";

    /**
     * Key for the member number list read when a REQUEST_EDIT_CONV result returns RESULT_OK.
     */
    public static final String DATA_MEMBERS = "DATA_MEMBERS";

    public static final String DATA_NAME = "DATA_NAME";

    public String destNumber = "";

    /**
     * Built by the menu action as each cleaned number followed by "&", e.g. "101&102&". The
     * command strings drop the final "&" with substring. If no number cleans to non-null, the
     * string stays "", substring(0, -1) throws, and the surrounding catch only prints the stack
     * trace.
     */
    protected String pplToAdd;

    protected ExecuteCommandsFragment mExecuteCommandsFragment;

    /**
     * Current selection, in the order the picks were made. It drives menu visibility and the set
     * of list entries shown as selected.
     */
    protected List<AutoCompleteInfos> mListAutoCompleteInfos = new ArrayList<AutoCompleteInfos>();

    private ArrayList<String> mListContactName = new ArrayList<>();

    /**
     * Character-by-character accent table used by removeAccents. Each entry maps one char to one
     * char, so the text keeps its length.
     */
    private static Map<Character, Character> MAP_NORM = new HashMap<Character, Character>();

    /**
     * Cleared and refilled by every populateAutoCompleteList call, and sorted before it is handed
     * to the list adapter.
     */
    protected List<ContactEntry> mAvailableListContactEntry = new ArrayList<>();

    protected List<ContactEntry> mFilteredListContactEntry = new ArrayList<>();

    /**
     * Id-to-contact lookup, filled in populateAutoCompleteList and never cleared. Entries from
     * earlier filter states therefore stay available when selected ids are mapped back to
     * contacts.
     */
    protected Map<String, ContactEntry> mMapContactEntryByID = new HashMap<>();

    /**
     * Numbers that may not be picked again. For a new conversation it holds the user's own number,
     * for a channel its current members, and after an edit result the returned members.
     */
    protected List<String> mPreExistantsNumberList = new ArrayList<>();

    private ContactsCompletionView mAutoCompleteSearch;

    protected ListView mListViewContacts;

    /**
     * Candidate list backing the token field's dropdown adapter, rebuilt on each
     * populateAutoCompleteList call.
     */
    ArrayList<AutoCompleteInfos> _autoCompleteList = null;

    /**
     * Replaced in onActivityResult. Listeners read this field at call time, so they always use the
     * current adapter.
     */
    protected ChatGroupContactAdapter mChatGroupContactAdapter;

    static {
        // Lower- and upper-case letters map to the unaccented letter of the same case, so "Été"
        // becomes "Ete" and "Ça" becomes "Ca".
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.conversation_add, menu);
        final MenuItem msgItem = menu.findItem(R.id.add_members);
        // Shown only when at least one participant is selected. refreshListView calls
        // invalidateOptionsMenu, so this check runs again after each change.
        msgItem.setVisible(mListAutoCompleteInfos.size() > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.add_members) {
            // A word still being typed after the last token is validated first, so a number typed
            // without pressing Next is still included. Empty text splits to [""], whose empty last
            // word is skipped, and a word starting with U+00A7 is also skipped.
            String content = mAutoCompleteSearch.getText().toString().trim();
            String [] s = content.split("\\s+");
            String last_word = s[s.length-1];
            if (!last_word.trim().isEmpty() && last_word.codePointAt(0) != 0x00A7) {
                validateNewDest(last_word);
            }
            destNumber = "";
            ArrayList<String> numbers = new ArrayList<>();
            pplToAdd = "";
            for(AutoCompleteInfos infos : mListAutoCompleteInfos) {
                String cleanNumber = PhoneHelper.getInstance().getCleanNumber(infos.mPhoneNumber);
                if (cleanNumber != null) {
                    // With a Centrex login, a number of at most 5 characters with no comma is
                    // prefixed with the company number and a comma. With company number N, "204"
                    // becomes "N,204", while a 10-digit number stays unchanged.
                    // populateAutoCompleteList matches extensions in the same "N,ext" form.
                    if (RESTFulHelper.getInstance().isCentrexLogin() && RESTFulHelper.getInstance().getCentrexCompanyNumber() != null && cleanNumber.length() <= 5 && !cleanNumber.contains(",")) {
                        cleanNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + cleanNumber;
                    }
                    numbers.add(cleanNumber);
                    pplToAdd += (cleanNumber + "&");
                }
            }
            if (intentParameter != null && intentParameter.equals(INTENT_CREATE)) {
                // A single participant sends "conversation opendirectmessage <deviceId> <vmid>
                // <number>". updateFromCommands handles the reply under COMMAND_KEY_OPEN. The
                // check counts selections rather than cleaned numbers.
                if (mListAutoCompleteInfos.size() == 1) {
                        try {
                            final List<String> csyncTaskList = new ArrayList<>();
                            String conversation = "conversation opendirectmessage "
                                    + PhoneHelper.getInstance().getDeviceId()
                                    + " "
                                    + PreferenceHelper.getInstance().getStringPreference("vmid", null)
                                    + " "
                                    + pplToAdd.substring(0, pplToAdd.length() - 1);
                            csyncTaskList.add(conversation);
                            ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_OPEN", csyncTaskList.toArray(new String[0]));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                } else {
                    // For several participants the cleaned number list goes to
                    // ConversationInfosActivity. Its RESULT_OK finishes this activity through
                    // onActivityResult.
                    Intent addConversationIntent = new Intent(this, ConversationInfosActivity.class);
                    addConversationIntent.putStringArrayListExtra("TAG_INTENT_CONTACTS", numbers);
                    startActivityForResult(addConversationIntent, REQUEST_CREATE_CONV);
                }
            } else if (mChannel) {
                try {
                    final List<String> csyncTaskList = new ArrayList<>();
                    // Sends "channel addParticipant <deviceId> <vmid> <channelId> <n1&n2...>". The
                    // reply comes back under COMMAND_KEY_ADD_PEOPLE.
                    String conversation = "channel addParticipant "
                            + PhoneHelper.getInstance().getDeviceId() + " "
                            + PreferenceHelper.getInstance().getStringPreference("vmid", null)
                            + " "
                            + intentParameter
                            + " "
                            + pplToAdd.substring(0, pplToAdd.length() - 1);
                    csyncTaskList.add(conversation);
                    ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_ADD_PEOPLE", csyncTaskList.toArray(new String[0]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so each selection counts as handled here.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The enabled state follows the selection, using the same rule as visibility in
        // onCreateOptionsMenu.
        menu.findItem(R.id.add_members).setEnabled(mListAutoCompleteInfos.size() > 0);

        final Context context = this;
        final Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        ChatGroupActivity.setMenuTextColor(context, toolbar, R.id.add_members, R.color.white);

        return true;
    }

    private static void setMenuTextColor(final Context context, final Toolbar toolbar, final int menuItemId, final int colorRes) {
        // The posted runnable runs later on the UI thread, after the current menu preparation pass
        // returns. If the item's view is a TextView, it is coloured directly. Otherwise the menu
        // title is replaced by a span covering the whole title in the colour.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                View settingsMenuItem = toolbar.findViewById(menuItemId);
                if (settingsMenuItem instanceof TextView) {
                    final TextView tv = (TextView) settingsMenuItem;
                    tv.setTextColor(ContextCompat.getColor(context, colorRes));
                } else {
                    final MenuItem menuItem = toolbar.getMenu().findItem(menuItemId);
                    final SpannableString s = new SpannableString(menuItem.getTitle());
                    s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), 0, s.length(), 0);
                    menuItem.setTitle(s);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        intentParameter = getIntent().getStringExtra(INTENT_CONVERSATION);

        // Parsing the intent here, before populateAutoCompleteList runs, decides which contacts
        // are offered and which numbers are excluded. Creating a conversation excludes the user's
        // own number.
        if (intentParameter != null && intentParameter.equals(INTENT_CREATE)) {
            mPreExistantsNumberList.add(RESTFulHelper.getInstance().getMyPhoneNumber());
        } else if (intentParameter != null && intentParameter.contains("@")) {
            mChannel = true;
            mCurrenFilterType = EFilterType.CENTREX;
            // A channel id's current members are excluded. The cast assumes the conversation found
            // under an "@" id is a UIChannel.
            if (ChatModelHelper.getInstance().getAUIConversation(intentParameter) != null) {
                UIChannel conversation = (UIChannel)ChatModelHelper.getInstance().getAUIConversation(intentParameter);
                if (conversation.getUiChatContactList() != null)
                    for(UIChatContact contact : conversation.getUiChatContactList()) {
                        mPreExistantsNumberList.add(contact.getContactNumber());
                    }
            }
        }
        // getID resolves the layout by name at runtime. getIdentifier returns 0 when the name is
        // not found.
        setContentView(getID("layout", "chat_add_contacts_group"));

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Toolbar setup failures are only printed, and the screen continues without that styling.
        try {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
            toolbar.setTitleTextAppearance(this, R.style.RobotoMediumTextAppearance);
            toolbar.setTitle(getString(R.string.title_add_participants));
            // setTitleMarginStart takes a value in pixels.
            toolbar.setTitleMarginStart(80);
            setSupportActionBar(toolbar);
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Drawable upArrow = getResources().getDrawable(R.drawable.ico_back_arrow_white);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mAutoCompleteSearch = (ContactsCompletionView) findViewById(getID("id", "contact_autocomplete"));

        mAutoCompleteSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Next and Done validate the trailing typed word and consume the action. Other IME
                // actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    String content = textView.getText().toString().trim();
                    String [] s = content.split("\\s+");
                    String last_word = s[s.length-1];
                    if (!last_word.trim().isEmpty() && last_word.codePointAt(0) != 0x00A7)
                        validateNewDest(last_word);
                    return true;
                }
                return false;
            }
        });

        mAutoCompleteSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change filters the contact list by the word after the last space. A
                // blank word or one starting with U+00A7 passes "", which resets the list to its
                // unfiltered state.
                String content = mAutoCompleteSearch.getText().toString().trim();
                String [] s_ = content.split("\\s+");
                String last_word = s_[s_.length-1];
                if (!last_word.trim().isEmpty() && last_word.codePointAt(0) != 0x00A7)
                    mChatGroupContactAdapter.getFilter().filter(last_word);
                else
                    mChatGroupContactAdapter.getFilter().filter("");
            }
        });

        mAutoCompleteSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Returning true consumes the DEL key event when the trailing word is empty or
                // starts with U+00A7, so that press is not passed on to the view. A DEL while a
                // plain word is being typed returns false and edits normally.
                if (i == KeyEvent.KEYCODE_DEL) {
                    String content = mAutoCompleteSearch.getText().toString().trim();
                    String[] s_ = content.split("\\s+");
                    String last_word = s_[s_.length - 1];
                    return last_word.trim().isEmpty() || last_word.codePointAt(0) == 0x00A7;
                }
                return false;
            }
        });

        // The dropdown appears only after 25 typed characters, so in practice the list view is the
        // main way to pick contacts.
        mAutoCompleteSearch.setThreshold(25);
        // Tokens are separated by a space, which matches the "\\s+" splitting used in the
        // listeners.
        mAutoCompleteSearch.setSplitChar(' ');

        // Best-guess conversion is off, so unmatched typed text is not turned into the nearest
        // adapter item. Free text goes through validateNewDest instead.
        mAutoCompleteSearch.performBestGuess(false);

        mAutoCompleteSearch.setHint(getID("string", "search_contacts"));

        mAutoCompleteSearch.setVisibility(View.VISIBLE);
        // Clicking a token deletes it, which leads to onTokenRemoved.
        mAutoCompleteSearch.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        mAutoCompleteSearch.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.Clear);
        mAutoCompleteSearch.requestFocus();

        mAutoCompleteSearch.setTokenListener(this);

        mAutoCompleteSearch.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

        // Must run before the adapter is built, because it fills mAvailableListContactEntry and
        // mMapContactEntryByID.
        populateAutoCompleteList();

        mListViewContacts = (ListView) findViewById(getID("id", "contactGroupListView"));
        mListViewContacts.setFastScrollEnabled(true);

        List<ContactEntry> filterListContactEntry = new ArrayList<ContactEntry>();

        // Only picks whose id is in the contact map are marked as selected. Free-typed numbers use
        // the clean number as their id, so they usually do not appear here.
        for (AutoCompleteInfos autoCompleteInfos : mListAutoCompleteInfos) {
            if (mMapContactEntryByID.containsKey(autoCompleteInfos._id)) {
                ContactEntry contactEntry = mMapContactEntryByID.get(autoCompleteInfos._id);
                filterListContactEntry.add(contactEntry);
            }
        }

        // Orders ITT contacts first, then contacts that have a phone number, then by display name.
        // String.compareTo is case-sensitive, so "Bob" sorts before "alice" because 'B' (66) is
        // less than 'a' (97).
        Collections.sort(mAvailableListContactEntry, new Comparator<ContactEntry>() {
            public int compare(ContactEntry contactEntry1, ContactEntry contactEntry2) {

                if (contactEntry1.isITT() && !contactEntry2.isITT()) {
                    return -1;
                }

                if (!contactEntry1.isITT() && contactEntry2.isITT()) {
                    return 1;
                }

                boolean hasNumber1 = contactEntry1.hasPhoneNumber();

                boolean hasNumber2 = contactEntry2.hasPhoneNumber();

                if (hasNumber1 && !hasNumber2) {
                    return -1;
                }

                if (!hasNumber1 && hasNumber2) {
                    return 1;
                }

                return contactEntry1.getDisplayName().compareTo(contactEntry2.getDisplayName());
            }
        });

        // The raw ArrayList casts fit the adapter constructor, because both lists are created as
        // ArrayList instances.
        mChatGroupContactAdapter = new ChatGroupContactAdapter(this, (ArrayList) mAvailableListContactEntry, (ArrayList) filterListContactEntry);

        mListViewContacts.setAdapter(mChatGroupContactAdapter);

        mListViewContacts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Rebuilds the menu so the add item follows the current selection.
                invalidateOptionsMenu();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // do nothing
            }
        });

        mListViewContacts.requestFocus();
    }

    /**
     * Maps the selection back to contact entries, re-sorts the candidates with the same ordering
     * as onCreate, and passes the selected set to the existing adapter. It then refreshes the
     * menu.
     */
    private void refreshListView() {
        List<ContactEntry> filterListContactEntry = new ArrayList<ContactEntry>();
        for (AutoCompleteInfos autoCompleteInfos : mListAutoCompleteInfos) {
            if (mMapContactEntryByID.containsKey(autoCompleteInfos._id)) {
                ContactEntry contactEntry = mMapContactEntryByID.get(autoCompleteInfos._id);
                filterListContactEntry.add(contactEntry);
            }
        }

        Collections.sort(mAvailableListContactEntry, new Comparator<ContactEntry>() {
            public int compare(ContactEntry contactEntry1, ContactEntry contactEntry2) {

                if (contactEntry1.isITT() && !contactEntry2.isITT()) {
                    return -1;
                }

                if (!contactEntry1.isITT() && contactEntry2.isITT()) {
                    return 1;
                }

                boolean hasNumber1 = contactEntry1.hasPhoneNumber();

                boolean hasNumber2 = contactEntry2.hasPhoneNumber();

                if (hasNumber1 && !hasNumber2) {
                    return -1;
                }

                if (!hasNumber1 && hasNumber2) {
                    return 1;
                }

                return contactEntry1.getDisplayName().compareTo(contactEntry2.getDisplayName());
            }
        });

        mChatGroupContactAdapter.updateSelectedValues((ArrayList) filterListContactEntry);

        invalidateOptionsMenu();
    }

    public void removeDest(AutoCompleteInfos autoCompleteInfos) {
        // The contains guard makes a second call for the same token leave the list and the view
        // untouched.
        if (mListAutoCompleteInfos.contains(autoCompleteInfos)) {
            mListAutoCompleteInfos.remove(autoCompleteInfos);
            mAutoCompleteSearch.removeObject(autoCompleteInfos);
        }
        // Once the last pick is removed, the filter returns to NONE and the candidates are
        // rebuilt, so contacts hidden by the first pick's filter type come back.
        if (mListAutoCompleteInfos.isEmpty()) {
            mCurrenFilterType = EFilterType.NONE;
            populateAutoCompleteList();
            refreshListView();
        }
    }

    public void addNewDest(AutoCompleteInfos autoCompleteInfos) {

        if (!mListAutoCompleteInfos.contains(autoCompleteInfos)) {
            mListAutoCompleteInfos.add(autoCompleteInfos);
            mAutoCompleteSearch.addObject(autoCompleteInfos);

            int nbDigits = 0;

            // Example: trimmed text "abc 0612" gives nbDigits 4, and the last 4 characters of the
            // editable are deleted. The count runs on the trimmed copy, but the deletion runs on
            // the untrimmed editable.
            String notSearched = mAutoCompleteSearch.getEditableText().toString().trim();

            // count the trailing characters typed after the last token
            for (int c = notSearched.length() - 1; c >= 0; c--) {
                if (notSearched.codePointAt(c) != 0x20 && notSearched.codePointAt(c) != 0x00A7) {
                    nbDigits++;
                } else {
                    break;
                }
            }

            if (mAutoCompleteSearch.getEditableText().length() > 0 && nbDigits > 0) {
                mAutoCompleteSearch.getEditableText().delete(mAutoCompleteSearch.getEditableText().length() - nbDigits, mAutoCompleteSearch.getEditableText().length());
            }
        }

        // Only the first pick sets the filter type, and only when it is made through this method.
        // An id starting with "x" gives CENTREX, any other id gives PERSO. The candidate list is
        // then rebuilt for that type.
        if (mListAutoCompleteInfos.size() == 1) {
            if (autoCompleteInfos._id.startsWith("x")) {
                mCurrenFilterType = EFilterType.CENTREX;
            } else {
                mCurrenFilterType = EFilterType.PERSO;
            }
            populateAutoCompleteList();
            refreshListView();
        }
    }

    /**
     * Resolves a typed word into a pick. A number with a known contact keeps its display name, id
     * and the number as typed. Otherwise, with SMS enabled and a phonable number, the clean number
     * fills all four fields. A rejected word is deleted from the end of the editable. The result
     * is returned even when rejected.
     */
    private AutoCompleteInfos validateNewDest(String dest) {

        int nbDigits = dest.length();

        String displayName = PhoneHelper.lookUpDisplayNameByNumber(dest);
        String id = PhoneHelper.lookUpIDByNumber(dest);

        AutoCompleteInfos infos = null;

        if (displayName != null && id != null) {
            infos = new AutoCompleteInfos(displayName, displayName, id, dest);
        } else if (SIPHelper.getInstance().isSMSEnabled() && PhoneHelper.getInstance().isPhonableNumber(dest)) {
            String cleanNumber = PhoneHelper.getInstance().getCleanNumber(dest);
            infos = new AutoCompleteInfos(cleanNumber, cleanNumber, cleanNumber, cleanNumber);
        }

        boolean valid = false;

        // Under CENTREX, only a number whose contact id starts with "x" is accepted. Under PERSO
        // nothing typed is accepted, because only NONE and CENTREX pass here.
        if (mCurrenFilterType.equals(EFilterType.NONE) || (mCurrenFilterType == EFilterType.CENTREX && id != null && id.startsWith("x"))) {
            valid = true;
        }

        // Rejects unresolved words, numbers already in the conversation, and numbers that fail the
        // filter. For example, a bare SMS number typed under CENTREX has a null id and is removed
        // from the field.
        if (infos != null && !mPreExistantsNumberList.contains(infos.mPhoneNumber) && valid) {
            addNewDest(infos);
        } else {
            mAutoCompleteSearch.getEditableText().delete(mAutoCompleteSearch.getEditableText().length() - nbDigits, mAutoCompleteSearch.getEditableText().length());
        }

        return infos;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled edit that still returns data clears the excluded numbers, so former members
        // become selectable again. The candidates are rebuilt and a new adapter is attached.
        if (requestCode == REQUEST_EDIT_CONV
                && resultCode == RESULT_CANCELED) {
            if (data != null) {
                data.getStringExtra(DATA_NAME);
                mPreExistantsNumberList.clear();
                populateAutoCompleteList();

                List<ContactEntry> filterListContactEntry = new ArrayList<ContactEntry>();

                for (AutoCompleteInfos autoCompleteInfos : mListAutoCompleteInfos) {
                    if (mMapContactEntryByID.containsKey(autoCompleteInfos._id)) {
                        ContactEntry contactEntry = mMapContactEntryByID.get(autoCompleteInfos._id);
                        filterListContactEntry.add(contactEntry);
                    }
                }

                Collections.sort(mAvailableListContactEntry, new Comparator<ContactEntry>() {
                    public int compare(ContactEntry contactEntry1, ContactEntry contactEntry2) {

                        if (contactEntry1.isITT() && !contactEntry2.isITT()) {
                            return -1;
                        }

                        if (!contactEntry1.isITT() && contactEntry2.isITT()) {
                            return 1;
                        }

                        boolean hasNumber1 = contactEntry1.hasPhoneNumber();

                        boolean hasNumber2 = contactEntry2.hasPhoneNumber();

                        if (hasNumber1 && !hasNumber2) {
                            return -1;
                        }

                        if (!hasNumber1 && hasNumber2) {
                            return 1;
                        }

                        return contactEntry1.getDisplayName().compareTo(contactEntry2.getDisplayName());
                    }
                });

                mChatGroupContactAdapter = new ChatGroupContactAdapter(this, (ArrayList) mAvailableListContactEntry, (ArrayList) filterListContactEntry);

                mListViewContacts.setAdapter(mChatGroupContactAdapter);
            }
        } else if (requestCode == REQUEST_EDIT_CONV
                && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The returned member list replaces the excluded numbers before the candidates are
                // rebuilt.
                ArrayList<String> result = data.getStringArrayListExtra(DATA_MEMBERS);
                data.getStringExtra(DATA_NAME);
                mPreExistantsNumberList.clear();
                for (String contact : result) {
                    mPreExistantsNumberList.add(contact);
                }

                populateAutoCompleteList();

                List<ContactEntry> filterListContactEntry = new ArrayList<ContactEntry>();

                for (AutoCompleteInfos autoCompleteInfos : mListAutoCompleteInfos) {
                    if (mMapContactEntryByID.containsKey(autoCompleteInfos._id)) {
                        ContactEntry contactEntry = mMapContactEntryByID.get(autoCompleteInfos._id);
                        filterListContactEntry.add(contactEntry);
                    }
                }

                // Same ordering as in onCreate.
                Collections.sort(mAvailableListContactEntry, new Comparator<ContactEntry>() {
                    public int compare(ContactEntry contactEntry1, ContactEntry contactEntry2) {

                        if (contactEntry1.isITT() && !contactEntry2.isITT()) {
                            return -1;
                        }

                        if (!contactEntry1.isITT() && contactEntry2.isITT()) {
                            return 1;
                        }

                        boolean hasNumber1 = contactEntry1.hasPhoneNumber();

                        boolean hasNumber2 = contactEntry2.hasPhoneNumber();

                        if (hasNumber1 && !hasNumber2) {
                            return -1;
                        }

                        if (!hasNumber1 && hasNumber2) {
                            return 1;
                        }

                        return contactEntry1.getDisplayName().compareTo(contactEntry2.getDisplayName());
                    }
                });

                mChatGroupContactAdapter = new ChatGroupContactAdapter(this, (ArrayList) mAvailableListContactEntry, (ArrayList) filterListContactEntry);

                mListViewContacts.setAdapter(mChatGroupContactAdapter);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Rebuilds the candidates for the current filter type, drops excluded numbers, and installs a
     * fresh dropdown adapter. mAvailableListContactEntry is refilled last, from the same filtered
     * list.
     */
    private void populateAutoCompleteList() {

        mAvailableListContactEntry.clear();

        List<ContactEntry> listResultContactEntry = new ArrayList<ContactEntry>();

        _autoCompleteList = new ArrayList<>();

        if (mCurrenFilterType == EFilterType.NONE || mCurrenFilterType == EFilterType.CENTREX) {

            ArrayList<ContactEntry> iTTContacts = PushAppHelper.getInstance().getiTTContacts();
            // A null contact list from the helper is treated as empty.
            if (iTTContacts == null) iTTContacts = new ArrayList<>();
            for (ContactEntry contactEntry : iTTContacts) {
                listResultContactEntry.add(contactEntry);
            }
        }

        // Personal contacts are added only under NONE, and only when SMS is enabled.
        if (mCurrenFilterType.equals(EFilterType.NONE) && SIPHelper.getInstance().isSMSEnabled()) {
            listResultContactEntry.addAll(ContactsHelper.getInstance().getPersonnalContacts(this));
        }

        Iterator iterator =  listResultContactEntry.iterator();

        // drop contacts already in the conversation and the special service extensions
        while(iterator.hasNext()) {
            ContactEntry contactEntry = (ContactEntry)iterator.next();
            for(PhoneEntry phoneEntry : contactEntry.getPhoneNumbers()) {
                if (phoneEntry.isCentrexExtension()) {
                    // Extensions are matched in "companyNumber,extension" form, the same form the
                    // menu action builds for short numbers.
                    if (mPreExistantsNumberList.contains(RESTFulHelper.getInstance().getCentrexCompanyNumber()+","+phoneEntry.getPhoneNumber())) {
                        iterator.remove();
                        break;
                    } else if (phoneEntry.getPhoneNumber().equals("*99")) {
                        iterator.remove();
                        break;
                    } else if (phoneEntry.getPhoneNumber().equals("*98")) {
                        iterator.remove();
                        break;
                    }
                } else {
                    // Other numbers are matched by exact string equality with the stored member
                    // numbers.
                    if (mPreExistantsNumberList.contains(phoneEntry.getPhoneNumber())) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        for (ContactEntry contactEntry : listResultContactEntry) {
            // The first field is the lower-cased, accent-free name, e.g. "Été Café" becomes "ete
            // cafe". The number starts empty, and onTokenAdded fills it in.
            _autoCompleteList.add(new AutoCompleteInfos(removeAccents(contactEntry.getDisplayName().toLowerCase()), contactEntry.getDisplayName(), contactEntry.getId(), ""));
            mMapContactEntryByID.put(contactEntry.getId(), contactEntry);

            mListContactName.add(contactEntry.getDisplayName().toUpperCase());
        }

        @SuppressWarnings("unchecked")
        FilteredArrayAdapter<AutoCompleteInfos> autoCompleteAdapter = new FilteredArrayAdapter<AutoCompleteInfos>(this, R.layout.contact_token, _autoCompleteList) {
            @Override
            protected boolean keepObject(AutoCompleteInfos autoCompleteInfos, String mask) {
                // Current picks and excluded numbers are never offered in the dropdown.
                if (mListAutoCompleteInfos.contains(autoCompleteInfos)) {
                    return false;
                }

                if (mPreExistantsNumberList.contains(autoCompleteInfos.mPhoneNumber)) {
                    return false;
                }

                // Prefix match ignoring case, e.g. mask "ma" keeps a name starting with "Ma".
                return autoCompleteInfos._displayName.toUpperCase().startsWith(mask.toUpperCase());
            }
        };

        mAutoCompleteSearch.setAdapter(autoCompleteAdapter);

        mAvailableListContactEntry.addAll(listResultContactEntry);
    }

    @Override
    public void onTokenAdded(final AutoCompleteInfos autoCompleteInfos) {

        if (autoCompleteInfos != null) {

            try {
                // Fills in the pick's number from its contact. ITT contacts use their ITT number
                // and are skipped if they have none. A contact with several numbers opens a
                // chooser and is added when the chooser is dismissed. A contact with one number
                // uses it, and one with none is added without a number. Picks made here leave
                // mCurrenFilterType unchanged.
                final ContactEntry contactEntry = PhoneHelper.getInstance().getContactEntryFromId(autoCompleteInfos._id);

                if (contactEntry.isITT()) {
                    PhoneEntry phoneEntry = contactEntry.getITTPhoneNumber();

                    if (phoneEntry != null) {

                        autoCompleteInfos.mPhoneNumber = phoneEntry.getPhoneNumber();

                        if (!mListAutoCompleteInfos.contains(autoCompleteInfos)) {
                            mListAutoCompleteInfos.add(autoCompleteInfos);
                        }
                    }
                } else {
                    if (contactEntry.getPhoneNumbers().size() != 0) {
                        if (contactEntry.getPhoneNumbers().size() > 1) {
                            // The finally block refreshes before the dialog is dismissed, so the
                            // list refreshes again once the chosen number has been stored.
                            final ContactsPhoneChooserDialogActivity phoneChooserDialog = new ContactsPhoneChooserDialogActivity(this, contactEntry);
                            phoneChooserDialog.show();
                            phoneChooserDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    ContactsPhoneChooserDialogActivity dialog = (ContactsPhoneChooserDialogActivity)dialogInterface;
                                    autoCompleteInfos.mPhoneNumber = dialog.getSelectedNumber();
                                    if (!mListAutoCompleteInfos.contains(autoCompleteInfos)) {
                                        mListAutoCompleteInfos.add(autoCompleteInfos);
                                    }
                                    refreshListView();
                                }
                            });
                        } else {
                            PhoneEntry phoneEntry = contactEntry.getPhoneNumbers().get(0);
                            autoCompleteInfos.mPhoneNumber = phoneEntry.getPhoneNumber();
                            if (!mListAutoCompleteInfos.contains(autoCompleteInfos)) {
                                mListAutoCompleteInfos.add(autoCompleteInfos);
                            }
                        }
                    } else {
                        if (!mListAutoCompleteInfos.contains(autoCompleteInfos)) {
                            mListAutoCompleteInfos.add(autoCompleteInfos);
                        }
                    }
                }
            }
            catch (Exception exc) {
                // When the contact lookup or any later step throws, the pick is still kept, with
                // whatever number it already had.
                exc.printStackTrace();
                if (!mListAutoCompleteInfos.contains(autoCompleteInfos)) {
                    mListAutoCompleteInfos.add(autoCompleteInfos);
                }
            }
            finally {
                refreshListView();
            }
        }
    }

    @Override
    public void onTokenRemoved(AutoCompleteInfos token) {
        removeDest(token);
        // Refreshes even when removeDest has already refreshed after emptying the selection.
        refreshListView();
    }

    /**
     * Looks up a string resource by name. When the name is unknown it logs the key and returns
     * "Not found" instead of throwing.
     */
    public String getString(final String pKey) {
        int id = getResources().getIdentifier(pKey, "string", getPackageName());
        if (id == 0) {
            Log.e(TAG, "Cannot find resource String: " + pKey);
            return "Not found";
        }
        return getResources().getString(id);
    }

    public int getID(final String pPrefixKey, final String pKey) {
        return getResources().getIdentifier(pKey, pPrefixKey, getPackageName());
    }

    /**
     * Returns null for null input. Otherwise it replaces each character found in MAP_NORM and
     * leaves every other character, e.g. "ñ", unchanged.
     */
    public static String removeAccents(String str) {

        if (str == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(str);

        for (int i = 0; i < str.length(); i++) {
            Character c = MAP_NORM.get(sb.charAt(i));
            if (c != null) {
                sb.setCharAt(i, c);
            }
        }

        return sb.toString();
    }

    @Override
    public void updateFromCommands(String key, ArrayList<String> result) {

        // The first reply line, trimmed, is the new conversation id unless it starts with "error".
        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK. A failure to open
        // the conversation is only printed, and the chat screen still starts before this one
        // finishes.
        if (key.equals("COMMAND_KEY_OPEN")) {

            if (result != null && result.size() != 0) {
                String conversationId = result.get(0).trim();
                if (!conversationId.startsWith("error")) {
                    Intent i = new Intent(LifeCycleHelper.getInstance().getAppContext(), ChatDialogActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("ConversationID", conversationId);
                    try {
                        ConversationHelper.getInstance().openConversation(conversationId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startActivity(i);
                    this.finish();
                } else {
                    RBBUtils.manageServerError(conversationId);
                }
            } else {
                // A null or empty reply only shows a toast, and this screen stays open.
                NotificationHelper.getInstance().toastNotify(getID("string", "cannotexecutechatcommand"));
            }
        } else if (key.equals("COMMAND_KEY_ADD_PEOPLE")) {
            // A reply whose first line starts with "error" goes to the server error handling.
            // Otherwise the caller receives RESULT_OK with the original intent.
            if (result != null && result.size() != 0 && result.get(0).trim().startsWith("error")) {
                RBBUtils.manageServerError(result.get(0).trim());
            } else {
                // A null or empty reply also reaches this branch, so it is reported to the caller
                // as success.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }
    }

    @Override
    public void onProgressUpdate(int progress, int max) {

    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        // Returns the currently active network, or null when there is none.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void finishCommands() {

    }
}
