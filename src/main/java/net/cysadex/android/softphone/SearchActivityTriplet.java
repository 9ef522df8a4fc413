/*
 * Runs a search screen that shows one of two areas. With an empty query it shows three horizontal
 * lists: recent call participants fetched by a remote command, up to ten recent conversations and
 * the favorites. Once text is typed it shows a three-tab area with vertical lists of contacts,
 * non-direct conversations and favorites, each filtered by the query. onCreate builds the lists,
 * fills the shared fields mContacts, mConversations and mStarredConversations, and hands them to
 * the adapters. onCreateOptionsMenu wires the SearchView so that its text drives the three filters
 * and the tab titles, and updateFromCommands later fills the recent-calls list when the command
 * result arrives.
 */
package net.cysadex.android.softphone;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Filter;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.cysadex.android.helpers.ChatModelHelper;
import net.cysadex.android.helpers.ContactsHelper;
import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.chat.model.AUIConversation;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.FavoriteEntry;
import net.cysadex.android.softphone.contacts.PhoneEntry;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.network.CommandsCallback;
import net.cysadex.android.util.network.ExecuteCommandsFragment;

/**
 * Receives command results as string lists; only the key COMMAND_KEY_LAST10CALLS is acted on, the
 * other callbacks do nothing.
 */
public class SearchActivityTriplet extends AppCompatActivity implements CommandsCallback<ArrayList<String>> {

    protected SearchView mSearchView;

    protected RecyclerView mRVRecentCalls;
    protected LinearLayoutManager mRecentCallsLLMgr;
    protected RecentsCallsAdapter mRecentsCallsAdapter;
    protected RecyclerView mRVRecentConversations;
    protected LinearLayoutManager mRecentsConversationsLLMgr;

    protected RecyclerView mRVFavorites;
    protected LinearLayoutManager mFavoritesLLMgr;

    protected RecyclerView mSearchPeopleList;
    protected LinearLayoutManager mSearchPeopleLLMgr;
    protected RecyclerView mSearchConvList;
    protected LinearLayoutManager mSearchConvLLMgr;
    protected RecyclerView mSearchFavoritesList;
    protected LinearLayoutManager mSearchFavoritesLLMgr;

    protected SearchContactsAdapter mSearchContactsAdapter;
    protected SearchFavoritesContactsAdapter mFavoritesConversationsAdapter;
    protected SearchConversationsAdapter mSearchConversationsAdapter;

    protected TabHost mTabHost;
    protected TabHost.TabSpec mTabSpecFavorites;
    protected TabHost.TabSpec mTabSpecConversations;
    protected TabHost.TabSpec mTabSpecContacts;

    protected ScrollView mScrollViewEmptyState;
    protected ScrollView mScrollViewTabHost;


    /**
     * Starts empty, so the recent-calls list shows nothing until updateFromCommands supplies a
     * data set.
     */
    protected String[] callsTabs = new String[0];

    /**
     * These list instances are passed to the search adapters, so whatever the load methods add to
     * them later is what the adapters show and filter.
     */
    protected List<AUIConversation> mConversations = new ArrayList<>();

    protected List<ContactEntry> mStarredConversations = new ArrayList<>();

    protected List<ContactEntry> mContacts = new ArrayList<>();


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        // The SearchView is the action view of the search menu item; the query listener below
        // depends on the adapters and tab host that onCreate has already built.
        mSearchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Without this, the SearchView keeps its default maximum width instead of filling the
        // toolbar.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Return true to allow menu item to expand
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing the search field leaves the screen through the back handling instead
                // of showing a collapsed toolbar.
                onBackPressed();
                return true; // Return true to collapse action view
            }

        });

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // On submit, each of the three filters runs again and its adapter is refreshed
                // once that filter's results are published.
                mFavoritesConversationsAdapter.getFilter().filter(query, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int i) {
                        mFavoritesConversationsAdapter.notifyDataSetChanged();
                    }
                });
                mSearchConversationsAdapter.getFilter().filter(query, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int i) {
                        mSearchConversationsAdapter.notifyDataSetChanged();
                    }
                });
                mSearchContactsAdapter.getFilter().filter(query, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int i) {
                        mSearchContactsAdapter.notifyDataSetChanged();
                    }
                });
                return true;
            }

            @Override
            public boolean onQueryTextChange(String wantToSearch) {
                // An empty query brings back the recent and favorites overview; any text switches
                // to the tabbed results.
                if (wantToSearch.isEmpty()) {
                    mScrollViewEmptyState.setVisibility(View.VISIBLE);
                    mScrollViewTabHost.setVisibility(View.GONE);
                } else {
                    mScrollViewEmptyState.setVisibility(View.GONE);
                    mScrollViewTabHost.setVisibility(View.VISIBLE);
                }

                // Tab index 2 is favorites because of the order in which onCreate adds the tabs;
                // after filtering, its title becomes the label plus the match count, e.g. 3
                // matches gives the label followed by " (3)".
                mFavoritesConversationsAdapter.getFilter().filter(wantToSearch, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int i) {
                        ((TextView) mTabHost.getTabWidget().getChildTabViewAt(2).findViewById(android.R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                        ((TextView) mTabHost.getTabWidget().getChildTabViewAt(2).findViewById(android.R.id.title)).setText(getString(R.string.search_favorites_tab) + " (" + mFavoritesConversationsAdapter.getItemCount() + ")");
                    }
                });
                // Same as above for tab index 1, the conversations tab.
                mSearchConversationsAdapter.getFilter().filter(wantToSearch, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int i) {
                        ((TextView) mTabHost.getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                        ((TextView) mTabHost.getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.title)).setText(getString(R.string.search_conversation_tab) + " (" + mSearchConversationsAdapter.getItemCount() + ")");

                    }
                });
                // Same for tab index 0, the contacts tab.
                mSearchContactsAdapter.getFilter().filter(wantToSearch, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int i) {
                        ((TextView) mTabHost.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                        ((TextView) mTabHost.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title)).setText(getString(R.string.search_contacts_tab) + " (" + mSearchContactsAdapter.getItemCount() + ")");
                    }
                });
                return true;
            }

        });
        // Together with the next two calls, this keeps the field shown as an open text box instead
        // of a search icon.
        mSearchView.setFocusable(true);
        mSearchView.setIconified(false);
        mSearchView.setIconifiedByDefault(false);

        // search_src_text is the text field inside the appcompat SearchView; its text is set to
        // white.
        TextView txtSearch = ((TextView) mSearchView.findViewById(R.id.search_src_text));
        txtSearch.setTextColor(Color.WHITE);

        MenuItem myActionMenuItem = menu.findItem(R.id.search);
        // Expanding here opens the search field as soon as the menu is built, so the user can type
        // straight away.
        myActionMenuItem.expandActionView();

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A search intent delivered to the running activity places its query into the field
        // without submitting it; text listeners still react to the change.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String searchterms = intent.getStringExtra(SearchManager.QUERY);

            mSearchView.setQuery(searchterms, false);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is looked up by name through getID; getIdentifier yields 0 when no resource
        // of that name exists.
        setContentView(getID("layout", "searchtriplet"));

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // If the back-arrow drawable cannot be loaded, the error is printed and the toolbar keeps
        // its default up indicator.
        try {
            Drawable upArrow = getResources().getDrawable(R.drawable.ico_back_arrow_white);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch (Exception e) {
            e.printStackTrace();
        }


        mScrollViewEmptyState = ((ScrollView) findViewById(R.id.scrollViewEmptyState));
        mScrollViewTabHost = ((ScrollView) findViewById(R.id.scrollViewTabHost));

        ((TextView) findViewById(R.id.titleRecentCalls)).setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
        ((TextView) findViewById(R.id.titleRecentConversations)).setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
        ((TextView) findViewById(R.id.titleFavorites)).setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);


        // The three lists in the empty-query area scroll horizontally.
        mRVRecentCalls = (RecyclerView) findViewById(R.id.recentCallList);
        mRVRecentCalls.setHasFixedSize(true);
        mRecentCallsLLMgr = new LinearLayoutManager(SearchActivityTriplet.this, LinearLayoutManager.HORIZONTAL, false);
        mRVRecentCalls.setLayoutManager(mRecentCallsLLMgr);

        mRVRecentConversations = (RecyclerView) findViewById(R.id.recentConversationsList);
        mRVRecentConversations.setHasFixedSize(true);
        mRecentsConversationsLLMgr = new LinearLayoutManager(SearchActivityTriplet.this, LinearLayoutManager.HORIZONTAL, false);
        mRVRecentConversations.setLayoutManager(mRecentsConversationsLLMgr);

        mRVFavorites = (RecyclerView) findViewById(R.id.favoritesList);
        mRVFavorites.setHasFixedSize(true);
        mFavoritesLLMgr = new LinearLayoutManager(SearchActivityTriplet.this, LinearLayoutManager.HORIZONTAL, false);
        mRVFavorites.setLayoutManager(mFavoritesLLMgr);

        // Starts the remote command whose result comes back through updateFromCommands under the
        // same key. The command text carries the device id and the "vmid" preference; if that
        // preference is missing, Java string concatenation inserts the word null.
        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(),
                "COMMAND_KEY_LAST10CALLS",
                new String[]{"conversation get10LastEventCallParticipants "
                        + PhoneHelper.getInstance().getDeviceId() + " "
                        + PreferenceHelper.getInstance().getStringPreference("vmid", null)});

        // Starts with the empty callsTabs array; updateFromCommands replaces the data set later.
        mRecentsCallsAdapter = new RecentsCallsAdapter(SearchActivityTriplet.this, callsTabs);
        mRVRecentCalls.setAdapter(mRecentsCallsAdapter);

        // Fill the conversations
        List<AUIConversation> auiConversations = new ArrayList<>();
        // Walks the timeline in its own order and keeps only conversations present in the UI chat
        // map, stopping additions at 10; later entries are still visited but skipped.
        for (TimeLineEntity timeLineEntity : ConversationHelper.getInstance().getTimeLineEntities()) {
            if (auiConversations.size() < 10 && ChatModelHelper.getInstance().getMapUIChats().containsKey(timeLineEntity.getConversationID())) {
                auiConversations.add(ChatModelHelper.getInstance().getAUIConversation(timeLineEntity.getConversationID()));
            }
        }

        // Receives a snapshot array, so later changes to auiConversations do not reach this
        // adapter.
        EmptySearchConversationsAdapter emptySearchConversationsAdapter = new EmptySearchConversationsAdapter(SearchActivityTriplet.this, auiConversations.toArray(new AUIConversation[0]));
        mRVRecentConversations.setAdapter(emptySearchConversationsAdapter);

        // Fill the favorites
        FavSearchContactsAdapter favSearchContactsAdapter = new FavSearchContactsAdapter(SearchActivityTriplet.this, extractContactsFromFav());
        // Uses its own list from extractContactsFromFav, separate from mStarredConversations,
        // which loadFavorites fills by a second call.
        mRVFavorites.setAdapter(favSearchContactsAdapter);

        // The three lists inside the tabs scroll vertically.
        mSearchPeopleList = (RecyclerView) findViewById(R.id.searchPeopleList);
        mSearchPeopleList.setHasFixedSize(true);
        mSearchPeopleLLMgr = new LinearLayoutManager(SearchActivityTriplet.this, LinearLayoutManager.VERTICAL, false);
        mSearchPeopleList.setLayoutManager(mSearchPeopleLLMgr);

        mSearchConvList = (RecyclerView) findViewById(R.id.searchConvList);
        mSearchConvList.setHasFixedSize(true);
        mSearchConvLLMgr = new LinearLayoutManager(SearchActivityTriplet.this, LinearLayoutManager.VERTICAL, false);
        mSearchConvList.setLayoutManager(mSearchConvLLMgr);

        mSearchFavoritesList = (RecyclerView) findViewById(R.id.searchFavoritesList);
        mSearchFavoritesList.setHasFixedSize(true);
        mSearchFavoritesLLMgr = new LinearLayoutManager(SearchActivityTriplet.this, LinearLayoutManager.VERTICAL, false);
        mSearchFavoritesList.setLayoutManager(mSearchFavoritesLLMgr);

        // Both adapters wrap the shared field lists, which are still empty at this point.
        mSearchConversationsAdapter = new SearchConversationsAdapter(SearchActivityTriplet.this, mConversations);
        mSearchConvList.setAdapter(mSearchConversationsAdapter);

        mFavoritesConversationsAdapter = new SearchFavoritesContactsAdapter(SearchActivityTriplet.this, mStarredConversations);
        mSearchFavoritesList.setAdapter(mFavoritesConversationsAdapter);

        // mContacts is filled before its adapter is created, so the adapter starts with the full,
        // sorted list.
        loadContacts();
        mSearchContactsAdapter = new SearchContactsAdapter(SearchActivityTriplet.this, mContacts);
        mSearchPeopleList.setAdapter(mSearchContactsAdapter);

        // Both methods use adapters, so they must run after the adapters above exist:
        // loadFavorites also calls mSearchContactsAdapter.
        loadConversations();
        loadFavorites();

        // setup must be called before addTab on a TabHost taken from a layout; the order of the
        // three addTab calls fixes the indices 0, 1 and 2 used in the query listener.
        mTabHost = (TabHost) findViewById(R.id.tabHost);
        mTabHost.setup();

        mTabSpecContacts = mTabHost.newTabSpec("Tab One");
        mTabSpecContacts.setContent(R.id.tab1);
        mTabSpecContacts.setIndicator(getString(R.string.search_contacts_tab));
        mTabHost.addTab(mTabSpecContacts);

        mTabSpecConversations = mTabHost.newTabSpec("Tab Two");
        mTabSpecConversations.setContent(R.id.tab2);
        mTabSpecConversations.setIndicator(getString(R.string.search_conversation_tab));
        mTabHost.addTab(mTabSpecConversations);


        mTabSpecFavorites = mTabHost.newTabSpec("Tab Three");
        mTabSpecFavorites.setContent(R.id.tab3);
        mTabSpecFavorites.setIndicator(getString(R.string.search_favorites_tab));
        mTabHost.addTab(mTabSpecFavorites);

    }

    /**
     * Appends every conversation that is not a direct chat, without clearing first, so a second
     * call adds the same conversations again.
     */
    public void loadConversations() {

        for (AUIConversation auiConversation : ChatModelHelper.getInstance().getMapUIChats().values()) {
            if (!auiConversation.isChatDirect()) {
                mConversations.add(auiConversation);
            }
        }
        mSearchConversationsAdapter.notifyDataSetChanged();
        // Sorts by conversation name using String.compareTo, which is case-sensitive, so "Zeta"
        // comes before "alpha".
        Collections.sort(mConversations, new Comparator<AUIConversation>() {
            @Override
            public int compare(final AUIConversation object1, final AUIConversation object2) {
                return object1.getConversationName().compareTo(object2.getConversationName());
            }
        });
    }

    /**
     * Appends the resolved favorites to mStarredConversations, passes that list to the contacts
     * adapter, and sorts it by display name with case-sensitive compareTo.
     */
    public void loadFavorites() {

        mStarredConversations.addAll(extractContactsFromFav());
        mSearchContactsAdapter.updateContactsMap(mStarredConversations);
        mFavoritesConversationsAdapter.notifyDataSetChanged();
        Collections.sort(mStarredConversations, new Comparator<ContactEntry>() {
            @Override
            public int compare(final ContactEntry object1, final ContactEntry object2) {
                return object1.getDisplayName().compareTo(object2.getDisplayName());
            }
        });
    }


    /**
     * Turns each stored favorite into a ContactEntry, preferring a known contact and falling back
     * to a plain entry built from the label and number. Favorites with a null label or number are
     * skipped, so the result may be shorter than the favorites list.
     */
    private List<ContactEntry> extractContactsFromFav() {
        List<ContactEntry> favContacts = new ArrayList<>();

        for (FavoriteEntry entry : ConversationHelper.getInstance().getFavoriteContacts()) {

            String name = entry.getLabel();
            String phone = entry.getPhoneNumber();

            if (name != null && phone != null) {
                // With a Centrex login, a number that starts with the company number and contains
                // a comma is read as company plus extension. For example, company "5551234" and
                // phone "5551234,102" look up "x102". The -1 limit keeps a trailing empty part, so
                // "5551234," looks up "x".
                if (RESTFulHelper.getInstance().isCentrexLogin() &&
                        phone.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()) &&
                        phone.contains(",")) {

                    // Search centrex contact
                    String xId = "x" + phone.split(",", -1)[1];
                    // A missing Centrex contact still yields an entry, and continue skips the
                    // general lookup below.
                    ContactEntry centrexContact = RESTFulHelper.getInstance().getCentrexContactByID(xId);
                    if (centrexContact == null) {
                        centrexContact = new ContactEntry(phone, name, new PhoneEntry(phone, phone));
                    }

                    favContacts.add(centrexContact);
                    continue;
                }

                // A 10-digit number that is not found is tried again with a leading "1", e.g.
                // "5145550000" becomes "15145550000".
                String id = PhoneHelper.getInstance().searchIdByNumber(phone);
                if (id == null && phone.length() == 10) {
                    id = PhoneHelper.getInstance().searchIdByNumber("1" + phone);
                }

                // Check if phone number belong to centrex company
                if (id == null && RESTFulHelper.getInstance().isCentrexLogin()) {
                    // With a Centrex login, numbers of up to 5 characters are tried as extensions
                    // in the form company number, comma, number.
                    if (phone.length() <= 5) {
                        id = PhoneHelper.getInstance().searchIdByNumber(
                                RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + phone);
                    }
                }

                ContactEntry ce = null;
                if (id != null) {
                    ce = PhoneHelper.getInstance().getContactEntryFromId(id);
                }

                // Still unresolved: a number with a comma and text after it, such as
                // "5551234,2001", uses the part after the first comma as "2001". A part of 3 to 5
                // characters is first tried as a Centrex id "x2001".
                if (ce == null) {
                    if (phone != null && phone.contains(",") && !phone.endsWith(",")) {
                        String ext = phone.split(",")[1];

                        if (ext.length() >= 3 && ext.length() <= 5) {
                            ce = RESTFulHelper.getInstance().getCentrexContactByID(
                                    "x" + ext);
                        }

                        // If that fails, the part after the comma goes through the same three
                        // lookups as a whole number: direct, with a leading "1" when it has 10
                        // digits, and as a company extension when it has 5 characters or fewer.
                        if (ce == null) {
                            String phoneBis = ext;
                            id = PhoneHelper.getInstance().searchIdByNumber(phoneBis);
                            if (id == null && phoneBis.length() == 10)
                                id = PhoneHelper.getInstance().searchIdByNumber("1" + phoneBis);

                            if (id == null && RESTFulHelper.getInstance().isCentrexLogin()) {
                                if (phoneBis.length() <= 5)
                                    id = PhoneHelper.getInstance().searchIdByNumber(
                                            RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + phoneBis);
                            }

                            if (id != null)
                                ce = PhoneHelper.getInstance().getContactEntryFromId(id);
                        }
                    }
                }

                // Fallback entry whose single phone uses the raw number for both PhoneEntry
                // arguments.
                if (ce == null) {
                    ce = new ContactEntry(phone, name, new PhoneEntry(phone, phone));
                }
                favContacts.add(ce);
            }
        }

        return favContacts;
    }

    /**
     * Builds mContacts from the Centrex company directory, when one is returned, followed by the
     * personal contacts, then flags and sorts them; it appends without clearing.
     */
    private void loadContacts() {

        ArrayList<ContactEntry> centrexCompanyDirectory = RESTFulHelper.getInstance().getCentrexCompanyDirectory();
        if (centrexCompanyDirectory != null) {
            mContacts.addAll(centrexCompanyDirectory);
        }
        mContacts.addAll(ContactsHelper.getInstance().getPersonnalContacts(SearchActivityTriplet.this));

        // Update all registered contacts
        ArrayList<ContactEntry> ittContatcs = PushAppHelper.getInstance().getiTTContacts();

        // Flags are set before sorting, so the sort places the flagged contacts first. Matching
        // uses ContactEntry.equals through contains and indexOf.
        if (ittContatcs != null) {
            for (ContactEntry contactEntry : ittContatcs) {
                if (mContacts.contains(contactEntry))
                    mContacts.get(mContacts.indexOf(contactEntry)).setITT(true);
            }
        }

        // Orders contacts in three levels: flagged (isITT) contacts first, then within each group
        // those with a phone number, then by display name with case-sensitive compareTo. For
        // example, an unflagged "Bob" with a number sorts after a flagged "Zed" without one, and
        // two flagged contacts with numbers sort as "Ann" before "Bob".
        Collections.sort(mContacts, new Comparator<ContactEntry>() {
            @Override
            public int compare(final ContactEntry object1, final ContactEntry object2) {
                if (object1.isITT() == object2.isITT()) {
                    // check for number and push them to the bottom of the list if necessary
                    boolean hasNumber1 = object1.hasPhoneNumber();
                    boolean hasNumber2 = object2.hasPhoneNumber();

                    if (hasNumber1 == hasNumber2) {
                        String str1 = object1.getDisplayName();
                        String str2 = object2.getDisplayName();
                        return str1.compareTo(str2);
                    } else {
                        if (hasNumber1)
                            return -1;
                        else
                            return 1;
                    }
                } else {
                    if (object1.isITT())
                        return -1;
                    else
                        return 1;
                }
            }
        });
    }


    /**
     * A result for request code 1 that is RESULT_OK closes the search screen; any other result
     * leaves it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            this.finish();
        }
    }


    /**
     * Resolves a resource id from its type and name in this app's package, returning 0 when no
     * match exists.
     */
    public int getID(String typeString, String name) {
        return getResources().getIdentifier(name, typeString, getPackageName());
    }

    @Override
    public void updateFromCommands(String key, ArrayList<String> resultsSet) {
        // Acts only when exactly one result line is returned for the recent-calls key; any other
        // count is ignored.
        if (key.equals("COMMAND_KEY_LAST10CALLS") && resultsSet != null && resultsSet.size() == 1) {
            try {
                String result = resultsSet.get(0).trim();
                String[] resultsArray = new String[]{};
                // A result starting with "empty" gives an empty array and clears the list.
                // Otherwise the line is split on the literal pipe, which is escaped because split
                // takes a regex, so "a|b|c" gives three entries.
                if (!result.startsWith("empty")) {
                    resultsArray = result.split("\\|");
                }

                mRecentsCallsAdapter.setDataSet(resultsArray);

            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Progress is not shown on this screen.
     */
    @Override
    public void onProgressUpdate(int percent, int max) {
    }

    /**
     * No action is needed when the commands end, because updateFromCommands already applied the
     * result.
     */
    @Override
    public void finishCommands() {
    }

    /**
     * Provides the command runner with the current network; getActiveNetworkInfo returns null when
     * no network is active.
     */
    @Override
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo;
    }


}
