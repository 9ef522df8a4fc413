/*
 * Shows the softphone's contacts tab as a fragment. The list holds either the device address book,
 * read through a CursorLoader with an optional starred-only condition, or a company directory from
 * RESTFulHelper, depending on the filter kept in the CONTACTS_FILTER preference. onCreate restores
 * that filter, onCreateView builds the views and starts whichever load the filter needs, and
 * populateContactList reloads after a menu choice. Whichever source loads last refills
 * mListContactName; recreateSideIndex builds a letter bar from it, and touches on that bar scroll
 * the list through displayListItem. As a ConnectionHelper observer it shows or hides the
 * mLayoutEvent banner, registering in onCreate and onResume and unregistering in onPause and
 * onStop.
 */
package net.cysadex.android.softphone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import net.cysadex.android.helpers.ConnectionHelper;
import net.cysadex.android.helpers.ContactsHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.ContactNameComparator;
import net.cysadex.android.softphone.contacts.ContactsCieAdapter;
import net.cysadex.android.softphone.contacts.ContactsiTTAdapter;
import net.cysadex.android.softphone.contacts.OptimizedCursorContactAdapter;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.network.LoadContactsFragment;

/**
 * Acts as the item click listener for address-book rows, as the callbacks for loader id 0 and as
 * the observer notified of connection changes.
 */
public class ContactsActivity extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, Observer {
    public static final String TAG = "Contacts";

    /**
     * Company directory entries last copied in by loadCompanyContacts; the company adapter is
     * built over this list, and the list is sorted in place before display.
     */
    protected ArrayList<ContactEntry> mContactsCie = new ArrayList<>();
    /**
     * Entries from PushAppHelper filled by loadRBBContacts; populateContactList empties it when
     * the address book cannot be read.
     */
    protected ArrayList<ContactEntry> mContactsITT = new ArrayList<>();
    protected ImageView mGoPhoneButton;
    SimpleCursorAdapter mListAdapt;
    private ListView mContactList;
    protected ContactsCieAdapter mContactsCieAdapter;
    protected ContactsiTTAdapter mContactsiTTAdapter;

    private EFilterType mCurrentFilterType = EFilterType.NONE; // By default we choose all personal contacts

    protected RelativeLayout mLayoutEvent;
    private LinearLayout mMainLayout;
    private LinearLayout mLinearLayoutContactFilter;
    private TextView mTextViewFilterName;

    private Context context = getActivity();

    private View thisView;

    /**
     * Last touch coordinates on the side index, in pixels relative to that bar; static, so every
     * instance reads and writes the same pair. displayListItem uses only the Y value.
     */
    private static float sideIndexX;
    private static float sideIndexY;
    /**
     * Pixel height of the side index at the last rebuild; displayListItem divides it together with
     * indexListSize, so both must come from the same rebuild.
     */
    private int sideIndexHeight;
    private int indexListSize;
    /**
     * Each entry is {first letter, position of the first name with that letter, position of the
     * last one} over the sorted name list, as built by createIndex; null until the first rebuild.
     */
    private CopyOnWriteArrayList<Object[]> indexList = null;

    /**
     * Upper-cased display names from whichever source filled the list last, used to build the side
     * index. A copy-on-write list, so iterating it sees a snapshot even if another caller clears
     * and refills it.
     */
    private CopyOnWriteArrayList<String> mListContactName = new CopyOnWriteArrayList<>();
    /**
     * Filter choices for the list; each carries the name of a string resource, looked up at
     * runtime by getString(String), that labels the filter in the header. onOptionsItemSelected
     * switches only between NONE and COMPANY; FAVORITES comes only from a stored preference.
     */
    private enum EFilterType
    {
        NONE("menu_all_contact"),
        COMPANY("menu_company_contact"),
        FAVORITES("menu_favorites_contact");

        private String mFilterName;

        EFilterType(String filterName)
        {
            mFilterName = filterName;
        }
        public String getFilterName()
        {
            return mFilterName;
        }
    }

    /**
     * Builds the query for loader id 0 from the current filter. Only _ID, PHOTO_URI and
     * DISPLAY_NAME are read, in that column order, which onLoadFinished relies on when it reads
     * columns by index. Rows are sorted by display name with localized collation, ascending.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;

        // Querying the table ContactsContract.Contacts to retrieve all the contacts
        String selection = "";
        String[] projection = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.PHOTO_URI,
                ContactsContract.Contacts.DISPLAY_NAME };

        // NONE keeps every contact whose display name is neither null nor empty; FAVORITES also
        // requires STARRED = 1. COMPANY adds no condition, and onLoadFinished ignores its cursor.
        if(mCurrentFilterType == EFilterType.NONE)
            selection = "(("+ ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
        else if(mCurrentFilterType == EFilterType.FAVORITES)
            selection = "(("+ ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("+ ContactsContract.Contacts.DISPLAY_NAME + " != '' )) AND ("+ ContactsContract.Contacts.STARRED+ " == '1')";

        return new CursorLoader(getActivity(), contactsUri, projection, selection, null, ContactsContract.Contacts.DISPLAY_NAME+" COLLATE LOCALIZED ASC");
    }

    /**
     * Runs when the address-book query finishes. For NONE and FAVORITES it puts a fresh adapter
     * over the cursor and rebuilds the side-index names; for COMPANY it does nothing, so the
     * company adapter set by loadCompanyContacts stays on screen.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {

        if(mCurrentFilterType == EFilterType.NONE || mCurrentFilterType == EFilterType.FAVORITES)
        {
            // Pairs by position with toViews: the photo URI goes to contact_photo, the name to
            // contact_name, and _ID to contact_uri, contact_photo and iTTtag. onItemClick later
            // reads the _ID back from the contact_uri view.
            String[] fromColumns = new String[] {ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID, ContactsContract.Contacts._ID, ContactsContract.Contacts._ID };
            int[] toViews = new int[] { getID("id", "contact_photo"), getID("id", "contact_name"), getID("id", "contact_uri"), getID("id", "contact_photo"), getID("id", "iTTtag") };

            // The row layout and view ids are found by name through getID; the final 1 is the
            // CursorAdapter flags argument.
            OptimizedCursorContactAdapter adapter = new OptimizedCursorContactAdapter(getActivity(), getID("layout", "contact_entry"),
                    cursor, fromColumns, toViews, 1);
            // Runs when the list is filtered with typed text. It queries again with DISPLAY_NAME
            // LIKE the text wrapped in percent signs and, unlike the initial load, also requires
            // HAS_PHONE_NUMBER = 1. For COMPANY no condition is set.
            adapter.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
                    String selection = "";
                    String[] selectionArgs = null;
                    String[] projection = new String[] {
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.PHOTO_URI,
                            ContactsContract.Contacts.DISPLAY_NAME };
                    // Query the filtered URI
                    if(mCurrentFilterType == EFilterType.NONE) {
                        // Example: the text an gives the argument %an%, which is passed as a bound
                        // selection argument rather than written into the SQL.
                        selection = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
                                + ContactsContract.Contacts.DISPLAY_NAME + " != '' ) AND ("
                                + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?) AND ("+ ContactsContract.Contacts.HAS_PHONE_NUMBER+ " == 1))";
                        selectionArgs = new String[] { "%" + constraint + "%" };
                    }
                    else if(mCurrentFilterType == EFilterType.FAVORITES) {
                        selection = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
                                + ContactsContract.Contacts.DISPLAY_NAME + " != '' ) AND ("+ ContactsContract.Contacts.HAS_PHONE_NUMBER+ " == 1) AND ("
                                + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?) AND ("+ ContactsContract.Contacts.STARRED+ " == '1'))";
                        selectionArgs = new String[] { "%" + constraint + "%" };
                    }

                    // loadInBackground runs the query synchronously in this call, so the cursor
                    // can be returned directly, as runQuery requires.
                    android.content.CursorLoader loader = new android.content.CursorLoader(ContactsActivity.this.getActivity(), contactsUri, projection, selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME+" COLLATE LOCALIZED ASC");
                    Cursor c = loader.loadInBackground();
                    return c;
                }
            });
            // Replaces any adapter already on the list, including a company or iTT adapter. It
            // also restores this fragment's own click handling, which loadCompanyContacts and
            // loadRBBContacts replace with their own.
            mContactList.setAdapter(adapter);
            mContactList.setOnItemClickListener(this);

            // Names are gathered after the adapter is set, from the same cursor.
            mListContactName.clear();
            // Set the List Contact Name


            cursor.moveToPosition(-1);

            // Rewinding to position -1 above lets this loop visit every row from the first. Column
            // 2 is DISPLAY_NAME by the projection order, and both branches add the same
            // upper-cased name, so each row gives one entry whatever column 1 holds.
            while (cursor.moveToNext()) {
                if(cursor.getString(1) != null)
                    mListContactName.add(cursor.getString(2).toUpperCase());
                else
                    mListContactName.add(cursor.getString(2).toUpperCase());
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    /**
     * Listener for network connection state changes.
     *
     * @param o   Object that sent the update.
     * @param arg Additional arguments if any.
     */
    @Override
    public void update(Observable o, Object arg) {
        // Skips updates that arrive before onCreateView has found the banner layout.
        if (mLayoutEvent != null) {
            manageConnectionStatus();
        }
    }

    /**
     * Hides the mLayoutEvent banner while ConnectionHelper reports a connection and shows it
     * otherwise. The change is posted through the main activity's runOnUiThread; when
     * LifeCycleHelper has no main activity, the banner is left as it is.
     */
    public void manageConnectionStatus() {
        if (ConnectionHelper.getInstance().isConnected()) {
            if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLayoutEvent.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLayoutEvent.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Changes the menu only when the host is NGMainTabActivity showing pager page 2: it hides
        // setAllRead and shows the all-contacts item.
        if (getActivity() instanceof NGMainTabActivity && ((NGMainTabActivity)getActivity()).getViewPager().getCurrentItem() == 2) {
            MenuItem menuItemSeeAll = menu.findItem(R.id.setAllRead);
            menuItemSeeAll.setVisible(false);

            MenuItem allContact = menu.findItem(R.id.menu_all_contact);
            allContact.setVisible(true);

            // The company item is made visible only for centrex logins; otherwise its visibility
            // is left as the menu defines it.
            if (RESTFulHelper.getInstance().isCentrexLogin()) {
                MenuItem companyContact = menu.findItem(R.id.menu_company_contact);
                companyContact.setVisible(true);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Same page check as onPrepareOptionsMenu; on other pages every item falls through to the
        // default handling.
        if (getActivity() instanceof NGMainTabActivity && ((NGMainTabActivity)getActivity()).getViewPager().getCurrentItem() == 2) {
            // Every item except search toggles its checked state and is treated as a filter
            // choice. An item other than the two filter items keeps the current filter but still
            // saves it and reloads the list.
            if (item.getItemId() !=  R.id.search) {
                item.setChecked(!item.isChecked());

                if (item.getItemId() == R.id.menu_all_contact) {
                    mCurrentFilterType = EFilterType.NONE;
                    // Choosing all contacts without READ_CONTACTS asks for it through the main
                    // activity with request code 1. The reload below still runs at once and, while
                    // the permission is missing, shows an empty list.
                    if (this.getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                            ActivityCompat.requestPermissions(LifeCycleHelper.getInstance().getMainActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 1);
                        }
                    }
                } else if (item.getItemId() == R.id.menu_company_contact) {
                    mCurrentFilterType = EFilterType.COMPANY;
                }

                // Save the new user's choice as a preference
                PreferenceHelper.getInstance().setPref("CONTACTS_FILTER", mCurrentFilterType.name());

                // Applies the filter: restarts the address-book loader or loads the company
                // directory, and updates the header label.
                populateContactList();

                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Request code 1 is the READ_CONTACTS request; the outcome is true only when the
                // first result is granted, and it is reported along with the device id. The list
                // is not reloaded here.
                boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "permissioncontact " + permissionGranted);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Restores the saved filter. When nothing is stored, centrex logins default to COMPANY and
        // others to NONE.
        if(RESTFulHelper.getInstance().isCentrexLogin())
        {
            // If user is logged with centrex, then we require to display company/CPBX contact list
            String filterStorage = PreferenceHelper.getInstance().getStringPreference("CONTACTS_FILTER", EFilterType.COMPANY.name());
            // A stored name that matches no EFilterType makes valueOf throw
            // IllegalArgumentException; the default is then used and written back, so the next
            // start reads a valid value.
            try {
                mCurrentFilterType = EFilterType.valueOf(filterStorage);
            } catch (IllegalArgumentException e) {

                mCurrentFilterType = EFilterType.COMPANY;
                PreferenceHelper.getInstance().setPref("CONTACTS_FILTER", mCurrentFilterType.name());
            }
        }
        else {
            String filterStorage = PreferenceHelper.getInstance().getStringPreference("CONTACTS_FILTER", EFilterType.NONE.name());
            // Check if the filter stored is still valid.
            try {
                mCurrentFilterType = EFilterType.valueOf(filterStorage);
            }
            catch(IllegalArgumentException e) {
                mCurrentFilterType = EFilterType.NONE;
                PreferenceHelper.getInstance().setPref("CONTACTS_FILTER", mCurrentFilterType.name());
            }

        }

        // Add this as an observer of connection events.
        ConnectionHelper.getInstance().addObserver(this);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Checks the menu item of the restored filter; FAVORITES has no item here, so nothing is
        // checked for it.
        if(mCurrentFilterType == EFilterType.NONE)
        {
            MenuItem item = menu.findItem(R.id.menu_all_contact);
            item.setChecked(true);
        }
        else if(mCurrentFilterType == EFilterType.COMPANY)
        {
            MenuItem item = menu.findItem(R.id.menu_company_contact);
            item.setChecked(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First attempt at the side index. It draws nothing until the bar has a height and names
        // exist; the layout listener from bindUIComponents redraws it later.
        recreateSideIndex();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreateView");

        if(container == null) {
            // No container to attach the view hierarchy to.
            return null;
        }

        // Every view field set below comes from this hierarchy, so it must exist before
        // bindUIComponents and any load runs.
        thisView = inflater.inflate(getID("layout", "contacts"), container, false);

        mMainLayout = (LinearLayout) thisView.findViewById(R.id.mainLayout);
        mLayoutEvent = (RelativeLayout) thisView.findViewById(R.id.layoutEvent);

        bindUIComponents();

        Log.v(TAG, "populateContactList");

        // check if we have the necessary permission to view the Android phone contact list
        if(LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Without READ_CONTACTS no loader starts here, so the address-book list stays empty
            // until populateContactList runs with the permission.
            getLoaderManager().initLoader(0, null, this);
        }

        // User has chosen to display company contacts from centrex
        if(mCurrentFilterType == EFilterType.COMPANY)
        {
            // The company directory is read from RESTFulHelper in this call. If READ_CONTACTS is
            // granted the loader above still runs, but onLoadFinished leaves a COMPANY list alone.
            loadCompanyContacts();
        }

        mGoPhoneButton = (ImageView) thisView.findViewById(R.id.goPhoneButton);

        // Link the button action to the go to phone activity
        mGoPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent phoneIntent = new Intent(getActivity(), PhoneActivity.class);
                phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(phoneIntent);
            }
        });

        // Find out what's the state of the network and update the display accordingly.
        ConnectionHelper.getInstance().updateConnection();

        return thisView;
    }

    /**
     * Wraps the rebuild so that any exception from it, for instance when no view has been inflated
     * yet, is printed rather than thrown out of onViewCreated or the layout listener.
     */
    public void recreateSideIndex(){
        try {
            recreateSideIndex(mListContactName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public void recreateSideIndex(CopyOnWriteArrayList<String> listContactName)
    {
        // Rebuilds the letter bar only when there are names and the bar already has a height;
        // before its first layout the height is 0, so nothing is drawn.
        final LinearLayout sideIndex = (LinearLayout) thisView.findViewById(getID("id", "sideIndex"));
        //if the list length > 0 and the sideIndex exists on the contactlist
        if(listContactName.size() > 0 && sideIndex.getHeight() > 0){
            sideIndexHeight = sideIndex.getHeight();
            //Remove the previous index bar
            sideIndex.removeAllViews();
            final float scale = getActivity().getResources().getDisplayMetrics().density;
            final float size = getActivity().getResources().getDisplayMetrics().scaledDensity;
            // The index is built from a copy, because createIndex sorts the list it receives.
            indexList = createIndex(new ArrayList<String>(listContactName));
            indexListSize = indexList.size();
            //Maximum number of index rows that fit in the side index height (12sp per row)
            int indexMax = (int) Math.floor(sideIndexHeight / (size*12));
            // The number of rows currently shown on SideIndex
            int indexDisplayNum = indexListSize;
            //If the rows of alphabetical list is over the gide's height, the rows to be shown are recursively divided by 2.
            while(indexDisplayNum > indexMax){
                // Halving stops at or below indexMax. Example: a 960 px bar with scaledDensity 3
                // fits floor(960 / 36) = 26 rows, and 30 letter groups halve once to 15. If not
                // even one row fits, the count reaches 0, the division below throws, and the
                // no-argument recreateSideIndex catches the exception.
                indexDisplayNum = indexDisplayNum/2;
            }
            //the index zone is divided according to the number of characters to be displayed
            double delta = (indexListSize) / indexDisplayNum;
            // delta comes from integer division before widening, so it is whole. In the example 30
            // / 15 = 2, and i takes 1, 3, ..., 29, drawing every second letter as 15 labels. With
            // 27 groups and 13 rows, delta is also 2 and 14 labels are drawn.
            for(double i = ((double)1); i <= indexListSize; i += delta){
                String indexItemName = indexList.get((int)i - 1)[0].toString();
                TextView indexItem = new TextView(sideIndex.getContext());
                indexItem.setText(indexItemName);
                indexItem.setTextColor(getContext().getColor(R.color.black));
                indexItem.setGravity(Gravity.CENTER);
                indexItem.setTextSize(12f);
                indexItem.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
                // Weight 1 on every label makes the labels split the bar's height equally.
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                 LinearLayout.LayoutParams.WRAP_CONTENT,
                                1.0f);
                indexItem.setLayoutParams(lp);
                sideIndex.addView(indexItem);
            }

            // A touch stores its position and scrolls the list to the matching name; returning
            // false leaves the event unconsumed.
            sideIndex.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    sideIndexX = event.getX();
                    sideIndexY = event.getY();

                    displayListItem();
                    return false;

                }
            });
        }
    }

    public void getiTTContacts() {
        // While the app is in the background, the call is retried after 5 seconds on the UI
        // thread, which the loads below need. In the foreground but not visible, it returns
        // without retrying.
        if (!LifeCycleHelper.getInstance().isAppBackgroundState()) {
            if (isVisible()) {
                // The current activity must be an AppCompatActivity, because its support fragment
                // manager is needed below.
                if (LifeCycleHelper.getInstance().getAppContext() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() instanceof AppCompatActivity) {
                    AppCompatActivity appCompatActivity = (AppCompatActivity) LifeCycleHelper.getInstance().getAppContext().getCurrentActivity();
                    // Loads the phone's contacts here, on the UI thread, for the discovery's background task.
                    ContactsHelper.getInstance().getPersonnalContacts(appCompatActivity);
                    FragmentManager manager = appCompatActivity.getSupportFragmentManager();
                    LoadContactsFragment.getInstance(manager, "COMMAND_KEY_CONTACTS");
                }
            }
        } else {
            // Retry later while the app is in background
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
                @Override
                public void run(){
                    // Each retry checks every condition again, so retries repeat every 5 seconds
                    // for as long as the app stays in the background.
                    getiTTContacts();
                }
            }, 5000);
        }
    }

    /**
     * Looks up a string resource by name at runtime; an unknown name logs an error and returns the
     * text Not found instead of throwing. Overloads Fragment's getString(int).
     */
    public String getString(String name) {
        int resId = getResources().getIdentifier(name, "string", getActivity().getPackageName());
        if (resId == 0) {
            Log.e(TAG, "Cannot find resource String: " + name);
            return "Not found";
        } else {
            return getResources().getString(resId);
        }
    }

    /**
     * Resolves a resource id by type and name in the host activity's package, so the fragment must
     * be attached. getIdentifier returns 0 when nothing matches.
     */
    public int getID(String type, String name) {
        Resources res = getResources();
        return res.getIdentifier(name, type, getActivity().getPackageName());
    }
    // Displays all UI elements.
    public void bindUIComponents() {

        // Needs thisView to be inflated first. Fast scroll gives the list its own scroll thumb
        // next to the side index.
        mContactList = (ListView) thisView.findViewById(getID("id", "contact_list"));
        mContactList.setFastScrollEnabled(true);

        mLinearLayoutContactFilter =  (LinearLayout) thisView.findViewById(getID("id", "layout_contact_filter"));
        mTextViewFilterName = (TextView) thisView.findViewById(getID("id", "filterName"));

        mTextViewFilterName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

        // The header starts as the filter_selection text followed by the filter's label;
        // populateContactList later sets the label alone.
        mTextViewFilterName.setText(getString("filter_selection") + " " + getString(mCurrentFilterType.getFilterName()));
        // Redraw the side index whenever the list layout changes
       mContactList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
           @Override
           public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
               recreateSideIndex();
           }
       });

        mLinearLayoutContactFilter.setVisibility(View.VISIBLE);

    }

    /**
     * Refills mContactsCie and the side-index names from RESTFulHelper's directory, then shows
     * them through one ContactsCieAdapter that is kept across calls.
     */
    private void loadCompanyContacts()
    {
        if(mContactsCie == null) {
            mContactsCie = new ArrayList<ContactEntry>();
        }
        else {
            mContactsCie.clear();
        }

        ArrayList<ContactEntry> companyContactEntryList = RESTFulHelper.getInstance().getCentrexCompanyDirectory();

        if(companyContactEntryList == null) {
            // Initialize list to avoid null reference error and still display the list when no directory is available
            companyContactEntryList = new ArrayList<ContactEntry>();
        }

        // Add and gather collection of contact required
        mContactsCie.addAll(companyContactEntryList);

        // Names are taken before sorting; createIndex sorts its own copy, so their order here does
        // not matter.
        mListContactName.clear();
        for (ContactEntry contactEntry : mContactsCie) {
            mListContactName.add(contactEntry.getDisplayName().toUpperCase());
        }

        // Display result to user in a list view
        if(mContactsCieAdapter == null) {
            // The first call sorts and then builds the adapter over mContactsCie. Later calls
            // reuse that adapter, put it back on the list if the loader or iTT adapter replaced
            // it, sort the same list in place and notify.
            Collections.sort(mContactsCie, new ContactNameComparator());
            mContactsCieAdapter = new ContactsCieAdapter(getActivity().getBaseContext(), mContactsCie);
            mContactList.setAdapter(mContactsCieAdapter);
        }
        else {
            ListAdapter currentAdapter = mContactList.getAdapter();
            if (currentAdapter != mContactsCieAdapter) {
                mContactList.setAdapter(mContactsCieAdapter);
            }

            // Sort the list to display contacts ordered alphabetically to user
            if (mContactsCie != null && mContactsCie.size() > 0) {
                Collections.sort(mContactsCie, new ContactNameComparator());
            }

            mContactsCieAdapter.notifyDataSetChanged();
        }

        // manage when user clicks on one contact.
        mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The cast needs the list's adapter to return ContactEntry items, which holds for
                // the company adapter set above.
                ContactEntry contact = (ContactEntry) mContactList.getAdapter().getItem(pos);
                showContactInfos(contact);
            }
        });
    }

    /**
     * Groups sorted names by first character into {letter, first position, last position} entries.
     * Example: for ALICE, ANNA, BOB it first adds a placeholder, then {A, 0, 1} when B starts,
     * then {B, 2, 2} after the loop. The placeholder is removed, leaving [{A, 0, 1}, {B, 2, 2}].
     */
    private CopyOnWriteArrayList<Object[]> createIndex(List<String> alphabeticalList) {
        CopyOnWriteArrayList<Object[]> tmpIndexList = new CopyOnWriteArrayList<Object[]>();
        String lastAlphebet = "";
        //Get the position of each item in list
        int j = 0;
        // Sorts the argument in place by String natural order, so callers pass a copy. Every name
        // needs at least one character for substring(0, 1).
        Collections.sort(alphabeticalList);
        for (int i = 0; i < alphabeticalList.size(); i++) {
            String firstAlphebetOfCurrentItem = alphabeticalList.get(i).substring(0, 1);
            if (!firstAlphebetOfCurrentItem.equals(lastAlphebet)) {
                tmpIndexList.add(new Object[]{lastAlphebet, j - 1, i - 1});
                lastAlphebet = firstAlphebetOfCurrentItem;
                // j records where the new letter starts, one past i, because the next entry stores
                // j - 1 as its first position.
                j = i + 1;
            }
        }
        //Close the last letter group and drop the leading empty entry
        tmpIndexList.add(new Object[]{lastAlphebet, (j - 1), (alphabeticalList.size() - 1)});
        // An empty input leaves only the placeholder, so the result is empty.
        if (tmpIndexList.size() > 0)
            tmpIndexList.remove(0);
        return tmpIndexList;
    }

    /**
     * Same flow as loadCompanyContacts, but for the iTT contacts from PushAppHelper. The first
     * call shows the list unsorted; only later calls sort it in place before notifying.
     */
    private void loadRBBContacts()
    {
        if(mContactsITT == null) {
            mContactsITT = new ArrayList<ContactEntry>();
        }
        else {
            mContactsITT.clear();
        }

        ArrayList<ContactEntry> iTTContactEntryList = PushAppHelper.getInstance().getiTTContacts();
        if(iTTContactEntryList == null) {
            // Initialize list to avoid null reference error and still display the list when no contacts are available
            iTTContactEntryList = new ArrayList<ContactEntry>();
        }

        // Add and gather collection of contact required
        mContactsITT.addAll(iTTContactEntryList);

        mListContactName.clear();
        for (ContactEntry contactEntry : mContactsITT) {
            mListContactName.add(contactEntry.getDisplayName().toUpperCase());
        }


        // Display result to user in a list view
        if(mContactsiTTAdapter == null) {
            mContactsiTTAdapter = new ContactsiTTAdapter(getActivity().getBaseContext(), mContactsITT);
            mContactList.setAdapter(mContactsiTTAdapter);
            mContactsiTTAdapter.notifyDataSetChanged();
        }
        else {
            ListAdapter currentAdapter = mContactList.getAdapter();
            if (currentAdapter != mContactsiTTAdapter) {
                mContactList.setAdapter(mContactsiTTAdapter);
            }

            // Sort the list to display contacts ordered alphabetically to user
            if (mContactsITT != null && mContactsITT.size() > 0) {
                Collections.sort(mContactsITT, new ContactNameComparator());
            }

            mContactsiTTAdapter.notifyDataSetChanged();
        }

        // manage when user clicks on one contact.
        mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                ContactEntry contact = (ContactEntry) mContactList.getAdapter().getItem(pos);
                showContactInfos(contact);
            }
        });
    }

    /**
     * Set by populateContactList when it is called while the fragment has no context; onResume
     * then runs the reload that was skipped.
     */
    boolean mayRefresh = false;

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();

        // Catches up on a filter change made while the fragment was detached.
        if (mayRefresh) {
            populateContactList();
        }

        // Add this as an observer of connection events.
        ConnectionHelper.getInstance().addObserver(this);

        // Find out what's the state of the network and update the display
        ConnectionHelper.getInstance().updateConnection();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Remove the observer of connection events.
        ConnectionHelper.getInstance().deleteObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove the observer of connection events.
        ConnectionHelper.getInstance().deleteObserver(this);
    }


    // Reloads the list for the current filter; deferred to onResume when the fragment is not attached.
    public void populateContactList() {
        // Without a context, the reload is only flagged for onResume.
        if (getContext() == null) {
            mayRefresh = true;
        } else {
            mayRefresh = false;
            Log.v(TAG, "populateContactList");

            if (mCurrentFilterType == EFilterType.NONE || mCurrentFilterType == EFilterType.FAVORITES) {
                // check if we have the necessary permission to view the Android phone contact list

                if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    // Restarting makes onCreateLoader run again with the current filter, so the
                    // query reflects a filter change; onLoadFinished then installs the new
                    // adapter.
                    getLoaderManager().restartLoader(0, null, this);
                } else {
                    // Without READ_CONTACTS the list shows an empty iTT adapter, and the side
                    // index has no names to draw.
                    mListContactName.clear();

                    if (mContactsITT == null) {
                        mContactsITT = new ArrayList<ContactEntry>();
                    } else {
                        mContactsITT.clear();
                    }



                    if (mContactsiTTAdapter == null) {
                        mContactsiTTAdapter = new ContactsiTTAdapter(getActivity().getBaseContext(), mContactsITT);
                        mContactList.setAdapter(mContactsiTTAdapter);
                    } else {
                        ListAdapter currentAdapter = mContactList.getAdapter();
                        if (currentAdapter != mContactsiTTAdapter) {
                            mContactList.setAdapter(mContactsiTTAdapter);
                        }

                        mContactsiTTAdapter.notifyDataSetChanged();
                    }
                }
            } else if (mCurrentFilterType == EFilterType.COMPANY) {
                loadCompanyContacts();
            }

            // Unlike bindUIComponents, this sets the label without the filter_selection prefix.
            mTextViewFilterName.setText(getString(mCurrentFilterType.getFilterName()));
        }
    }

    /**
     * Opens ContactInfosActivity with the contact's id under the extra contactid; a null contact
     * opens nothing.
     */
    private void showContactInfos(ContactEntry contact) {
        if (contact != null) {
            Context ctx = getActivity();
            Intent intent = new Intent(ctx, ContactInfosActivity.class);
            intent.putExtra("contactid", contact.getId());
            ctx.startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        Log.v(TAG, "Starting contact info intent.");
        Log.v(TAG, "getID:" + v.getId());
        // contact_uri holds the row's _ID, bound by the adapter from onLoadFinished. PhoneHelper
        // turns it back into a ContactEntry, and a null result opens nothing.
        TextView contacturi = (TextView) v.findViewById(getID("id", "contact_uri"));

        ContactEntry contact = PhoneHelper.getInstance().getContactEntryFromId(contacturi.getText().toString());

        showContactInfos(contact);

    }

    /**
     * Moves the stored touch point by each scroll step and scrolls the list only while both
     * coordinates stay non-negative.
     */
    class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The distances are the previous position minus the current one, so subtracting them
            // makes the stored point follow the finger.
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;

            if (sideIndexX >= 0 && sideIndexY >= 0) {
                displayListItem();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }


    /**
     * Maps the stored Y touch to a list position in two steps: first which letter group's row was
     * touched, then how far down that row.
     */
    public void displayListItem(){
        final float scale = getActivity().getResources().getDisplayMetrics().scaledDensity;
        double indexHeight = sideIndexHeight / scale;
        double rowHeight = indexHeight / indexListSize;
        // Both heights are divided by scaledDensity, so this reduces to Y * indexListSize /
        // sideIndexHeight. Example: a 900 px bar, 10 groups and scale 3 give rowHeight 30, and Y =
        // 495 gives 165 / 30 = 5, the sixth group.
        int sideIndexA = (int)(sideIndexY / scale / rowHeight);
        Object[] sameListtmp = indexList.get(sideIndexA);
        //Get the item index on allContactList corresponding to the clicked index
        int listPositionAlphebets = Integer.parseInt(sameListtmp[1].toString());
        // lengthList is the last position minus the first; it is raised to at least 1 below, so
        // the per-item zone never divides by zero.
        int lengthList = Integer.parseInt(sameListtmp[2].toString()) - Integer.parseInt(sameListtmp[1].toString());
        //Offset within the touched index row, mapped onto the items of that letter.
        double positionY = sideIndexY / scale;
        double positionYA = positionY - (int)(sideIndexA*rowHeight);
        lengthList = Math.max(1, lengthList);
        double indexZonePerItem = rowHeight / lengthList;
        // Continuing the example with group {F, 20, 29}: lengthList is 9, the offset is 165 - 150
        // = 15, the zone is 30 / 9 ≈ 3.33 per item, and 15 / 3.33 = 4.5, so the position is 20 + 4
        // = 24.
        listPositionAlphebets = (int)(listPositionAlphebets + positionYA / indexZonePerItem);
        //Set position on the listview
        ListView lv = (ListView) thisView.findViewById(R.id.contact_list);
        lv.setSelection(listPositionAlphebets);
    }



    public void filter(String str) {
    }

    public void checkSize() {
    }
}
