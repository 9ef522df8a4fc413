/*
 * Search screen listing personal contacts, directory contacts and chat conversations in one
 * filterable list. onCreate builds the combined list and SearchEntryAdapter and runs an
 * empty-query filter. onCreateOptionsMenu then wires the toolbar SearchView so each typed or
 * submitted query refilters the adapter, and registers an observer that switches between the list
 * and empty layouts by result count. onCreateOptionsMenu reads mSearchEntryAdapter and both
 * layouts, so it relies on onCreate having set them first. Collapsing the search field acts as
 * Back, and a search intent delivered to the running activity fills in the query.
 */
package net.cysadex.android.softphone;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.List;

import net.cysadex.android.helpers.ChatModelHelper;
import net.cysadex.android.helpers.ContactsHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.chat.model.AUIConversation;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.search.ASearchEntryModelData;
import net.cysadex.android.softphone.search.ChatEntryModelData;
import net.cysadex.android.softphone.search.ContactEntryModelData;
import net.cysadex.android.softphone.search.SearchEntryAdapter;

public class SearchActivity extends AppCompatActivity {

    private LinearLayout mEmptyLayout;
    private LinearLayout mListLayout;
    protected TextView mEmptyText1;
    protected TextView mEmptyText2;
    protected ListView mSearchEntryListView;
    protected SearchView mSearchView;
    protected SearchEntryAdapter mSearchEntryAdapter;

    /**
     * Loaded when the instance is created, before onCreate, so LifeCycleHelper must already hold
     * an application context and the font asset must exist.
     */
    private Typeface typeFaceRobotoMedium = Typeface.createFromAsset(LifeCycleHelper.getInstance().getAppContext().getAssets(), "Roboto-Medium.ttf");

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem item;

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.search_menu, menu);

        item = menu.findItem(R.id.search);
        mSearchView = (SearchView) (menu.findItem(R.id.search)).getActionView();
        // Integer.MAX_VALUE as the maximum lets the expanded field use the full toolbar width.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);

        MenuItemCompat.OnActionExpandListener listener = new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the field leaves the screen through the normal Back handling;
                // returning true lets the collapse happen.
                onBackPressed();
                return true;
            }
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        };

        MenuItemCompat.setOnActionExpandListener(item, listener);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Ties the field to the searchable configuration found for this activity's own component.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The adapter is notified only in the completion callback, after filtering is
                // done, which in turn fires the observer registered below.
                mSearchEntryAdapter.getFilter().filter(query, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        mSearchEntryAdapter.notifyDataSetChanged();
                    }
                });
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change reruns the filter; e.g. typing "ab" filters on "a", then on
                // "ab".
                mSearchEntryAdapter.getFilter().filter(newText, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        mSearchEntryAdapter.notifyDataSetChanged();
                    }
                });
                return true;
            }
        });

        // Zero results show the empty layout and hide the list; any other count does the reverse.
        mSearchEntryAdapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                if (SearchActivity.this.mSearchEntryAdapter.getCount() == 0) {
                    SearchActivity.this.mEmptyLayout.setVisibility(View.VISIBLE);
                    SearchActivity.this.mListLayout.setVisibility(View.GONE);
                }
                else {
                    SearchActivity.this.mEmptyLayout.setVisibility(View.GONE);
                    SearchActivity.this.mListLayout.setVisibility(View.VISIBLE);
                }

            };
        });

        mSearchView.setFocusable(true);
        // Not iconified, so the field opens expanded and ready for input instead of as an icon.
        mSearchView.setIconified(false);
        mSearchView.setIconifiedByDefault(false);

        TextView textView = mSearchView.findViewById(R.id.search_src_text);
        // Typed query text is drawn in white.
        textView.setTextColor(Color.WHITE);

        // Expands the search field as soon as the menu is built, so the screen opens straight into
        // search.
        menu.findItem(R.id.search).expandActionView();

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only search intents are handled; the query is set without submitting, and the
        // text-change listener then refilters.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            mSearchView.setQuery(query, false);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout id is resolved by name at run time through getID.
        setContentView(getID("layout", "search"));

        Toolbar toolBar = (Toolbar)findViewById(R.id.my_toolbar);
        setSupportActionBar(toolBar);
        // A failure to load the white back arrow is printed and the default up indicator stays.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            Drawable drawable = getResources().getDrawable(R.drawable.ico_back_arrow_white);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        mSearchEntryListView = findViewById(R.id.searchListView);

        // Populate the list with all entries contact, conversation
        ArrayList<ASearchEntryModelData<?>> listContactEntry = new ArrayList<>();
        // Contacts come first, then conversations, in the order the adapter receives them.
        listContactEntry.addAll(populateContactList());
        listContactEntry.addAll(refreshChatLog());

        mSearchEntryAdapter = new SearchEntryAdapter(this, listContactEntry);

        mSearchEntryListView.setAdapter(mSearchEntryAdapter);
        mSearchEntryAdapter.getFilter().filter("");

        // These layouts are found after the adapter is set; the observer in onCreateOptionsMenu
        // reads them.
        mListLayout = (LinearLayout) findViewById(R.id.listLayout);
        mEmptyLayout = (LinearLayout) findViewById(R.id.emptyLayout);
        mEmptyText2 = (TextView) findViewById(R.id.textView_noresults2);
        mEmptyText2.setTypeface(typeFaceRobotoMedium);
    }


    /**
     * Wraps each conversation from ChatModelHelper's map values in a ChatEntryModelData, in the
     * map's value iteration order.
     */
    public List<ASearchEntryModelData<AUIConversation>> refreshChatLog(){

        List<ASearchEntryModelData<AUIConversation>> listAUIConversation = new ArrayList<>();

        ArrayList<AUIConversation> array1to1 = new ArrayList<AUIConversation>(ChatModelHelper.getInstance().getMapUIChats().values());

        for (AUIConversation item : array1to1) {
            listAUIConversation.add(new ChatEntryModelData(item));
        }
        return listAUIConversation;
    }

    /**
     * Personal contacts come first; those also in getiTTContacts are flagged in place with
     * setITT(true), matched through ContactEntry.equals. Directory contacts are appended after the
     * flagging, so they are not checked against the iTT list.
     */
    private List<ASearchEntryModelData<ContactEntry>> populateContactList() {
        ArrayList<ASearchEntryModelData<ContactEntry>> listContact = new ArrayList<>();
        List<ContactEntry> contacts = new ArrayList<>();

        contacts.addAll(ContactsHelper.getInstance().getPersonnalContacts(this));

        ArrayList<ContactEntry> iTTContacts = PushAppHelper.getInstance().getiTTContacts();
        if (iTTContacts != null) {
            for (ContactEntry contactEntry : iTTContacts) {
                // indexOf returns the first equal entry, so only that one is flagged when equal
                // entries repeat.
                if (contacts.contains(contactEntry)) {
                    ((ContactEntry) contacts.get(contacts.indexOf(contactEntry))).setITT(true);
                }
            }
        }

        ArrayList<ContactEntry> centrexCompanyDirectory = RESTFulHelper.getInstance().getCentrexCompanyDirectory();
        if (centrexCompanyDirectory != null) {
            contacts.addAll(centrexCompanyDirectory);
        }
        for (ContactEntry contactEntry : contacts) {
            listContact.add(new ContactEntryModelData(contactEntry));
        }
        return listContact;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 with RESULT_OK closes this screen as well; any other result leaves it
        // open.
        if(requestCode == 1) {
            if (resultCode == RESULT_OK) {
                super.finish();
            }
        }
    }

    /**
     * Reads a string column by name; the column must exist in the cursor for getString to succeed.
     */
    public String getColumVal(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        String retour = cursor.getString(index);

        return retour;
    }

    public int getID(String strType, String strName) {
        // Returns 0 when this package has no resource of that type and name.
        return this.getResources().getIdentifier(strName, strType, getPackageName());
    }
}
