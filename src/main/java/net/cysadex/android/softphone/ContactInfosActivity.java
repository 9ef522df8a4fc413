/*
 * Shows the details of one contact and lets the user star its first number as a favorite. onCreate
 * works out a contact entry from the launching intent. It tries the id first, then a
 * 3-to-5-character extension through RESTFulHelper, then device searches of the number and its
 * "1"-prefixed and company-number forms, then the same steps on the part after a comma. If none of
 * these finds a contact it builds a placeholder from the raw number. The star action sends a
 * setfavorite or removefavorite command through ExecuteCommandsFragment; the result returns to
 * updateFromCommands, which synchronizes favorites and invalidates the menu so
 * onPrepareOptionsMenu redraws the star. The field entry, set in onCreate, is read by the context
 * and options menu callbacks.
 */
package net.cysadex.android.softphone;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.NotificationHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.chat.ChatDialogActivity;
import net.cysadex.android.softphone.contactinfos.ContactInfosEmailAdapter;
import net.cysadex.android.softphone.contactinfos.ContactInfosNumbersAdapter;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.EmailEntry;
import net.cysadex.android.softphone.contacts.PhoneEntry;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.RBBUtils;
import net.cysadex.android.util.network.CommandsCallback;
import net.cysadex.android.util.network.ExecuteCommandsFragment;

/**
 * Implements CommandsCallback so that ExecuteCommandsFragment can hand back each command's output
 * as a list of strings. Only the first element of that list is ever read.
 */
public class ContactInfosActivity extends AppCompatActivity implements CommandsCallback<ArrayList<String>> {

    protected ListView mListnumber;
    protected ListView mListEmail;
    /**
     * The contact on screen, resolved once in onCreate. The menu callbacks dereference it without
     * a null check.
     */
    private ContactEntry entry;

    public static final String TAG = "ContactInfos";
    /**
     * Intent extra naming the contact id; onCreate looks it up before the number.
     */
    public static final String TAG_INTENT_CONTACTID = "contactid";
    /**
     * Intent extra with a raw number, used when the id is absent or resolves to nothing.
     */
    public static final String TAG_INTENT_CONTACTNUMBER = "contactNumber";

    protected ProgressBar mLoadingProgressBar;
    protected Menu mMenu;


    /**
     * Starts as the id extra and is replaced in onCreate with the id of whichever lookup produced
     * the entry.
     */
    private String contactId = null;
    private String contactNumber = null;
    private Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Android requires requestWindowFeature before setContentView and throws if it comes
        // after.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The layout is looked up by name at run time; getID returns 0 when no such resource
        // exists.
        setContentView(getID("layout", "contact_infos"));

        // A missing toolbar or action bar only prints a stack trace, so the screen still opens.
        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
            toolbar.setBackgroundColor(getResources().getColor(R.color.triplet_blue_background, null));
            toolbar.setElevation(0);
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            toolbar.bringToFront();
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }



        Intent intent = getIntent();

        contactId = intent.getStringExtra(TAG_INTENT_CONTACTID);

        contactNumber = intent.getStringExtra(TAG_INTENT_CONTACTNUMBER);

        // The id path wins; the number is only consulted when this leaves entry null.
        if (contactId != null) {
            entry = PhoneHelper.getInstance().getContactEntryFromId(contactId);
        }




        if (entry == null && contactNumber != null) {


            // Short numbers are tried first as extensions: "1234" is requested as "x1234".
            if (   contactNumber.length() >= 3
                    && contactNumber.length() <= 5  ) {

                entry = RESTFulHelper.getInstance().getCentrexContactByID("x"+contactNumber);

            }


            // No extension match, so the device contacts are searched for the number as given.
            if (entry == null) {
                String id = PhoneHelper.getInstance()
                        .searchIdByNumber(contactNumber);

                if (id == null) {
                    // A 10-digit number is retried with a leading "1", e.g. "2125550100" becomes
                    // "12125550100".
                    if (contactNumber.length() == 10) {

                        id = PhoneHelper.getInstance()
                                .searchIdByNumber("1" + contactNumber);

                    }
                }

                // For a Centrex login, numbers of at most 5 characters are also searched in the
                // form "<company number>,<number>".
                if (id == null && RESTFulHelper.getInstance().isCentrexLogin() && contactNumber.length() <= 5) {

                    id = PhoneHelper.getInstance().searchIdByNumber(RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + contactNumber);

                }


                if (id != null) {
                    entry = PhoneHelper.getInstance().getContactEntryFromId(id);
                }

                // Still nothing and the number has a comma, e.g. "<company number>,1234": the text
                // after the first comma goes through the same extension, plain, "1"-prefixed and
                // company-number searches.
                if (entry == null && contactNumber != null && contactNumber.contains(",")) {

                    String extension = contactNumber.split(",")[1];

                    if (   extension.length() >= 3
                            && extension.length() <= 5  ) {

                        entry = RESTFulHelper.getInstance().getCentrexContactByID("x"+extension);

                    }

                    if (entry == null) {

                        id = PhoneHelper.getInstance()
                                .searchIdByNumber(extension);

                        if (id == null) {
                            if (extension.length() == 10) {

                                id = PhoneHelper.getInstance()
                                        .searchIdByNumber("1" + extension);

                            }
                        }

                        if (id == null && RESTFulHelper.getInstance().isCentrexLogin() && extension.length() <= 5) {

                            id = PhoneHelper.getInstance().searchIdByNumber(RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + extension);

                        }


                        if (id != null) {
                            entry = PhoneHelper.getInstance().getContactEntryFromId(id);
                        }

                    }
                }

                // Last resort: the number serves as the id, display name and only phone entry, so
                // the code below always has an entry to read.
                if (entry == null) {

                    entry = new ContactEntry(contactNumber, contactNumber, new PhoneEntry(contactNumber, contactNumber));
                } else {
                    // The id that matched is recorded for later use of contactId.
                    contactId = id;
                }
            } else {
                // The entry came from the extension lookup, so its own id is taken.
                contactId = entry.getId();
            }
        }

        // The phone list is copied into a new list, so adding fallback numbers does not touch the
        // entry. PushAppHelper's numbers are used only when the contact has none.
        ArrayList<PhoneEntry> listEntry = new ArrayList<PhoneEntry>( entry.getPhoneNumbers());

        if (listEntry.size()==0) {
            listEntry.addAll(PushAppHelper.getInstance().getPhonesEntriesByID(entry.getId()));
        }

        ArrayList<EmailEntry> listEmail = new ArrayList<EmailEntry>( entry.getEmails());

        // Device-contact emails are added only for entries that are not ITT and carry no emails of
        // their own.
        if (!entry.isITT() && entry.getEmails().size()==0)
            listEmail.addAll(PhoneHelper.getInstance().getContactEmails(entry.getId()));

        mListnumber = (ListView) findViewById(getID("id", "number_list"));
        mListnumber.setAdapter(new ContactInfosNumbersAdapter(this, listEntry,entry.getId()));

        mListEmail = (ListView) findViewById(getID("id", "email_list"));
        mListEmail.setAdapter(new ContactInfosEmailAdapter(this, listEmail,entry.getId()));


        TextView tv = (TextView) findViewById(getID("id", "contact_name"));
        tv.setText(entry.getDisplayName());
        tv.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

        CircleImageView infos_contact_photo = (CircleImageView) findViewById(getID("id", "contactPhoto"));
        TextView infos_contact_extension = (TextView) findViewById(getID("id", "contactExtension"));
        CardView contact_cardView = (CardView) findViewById(getID("id", "contact_cardView"));
        mLoadingProgressBar = (ProgressBar) findViewById(getID("id", "progressBar_loading"));



        ImageView image_more = (ImageView) findViewById(getID("id", "contacts_more"));
        // Only contacts that are neither iTT nor the "x*98" entry get a tappable card and the
        // visible more icon.
        if (!PushAppHelper.getInstance().isiTTContact(entry.getId()) && !entry.getId().equals("x*98")) {

            contact_cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // The id must parse as a long to build the contacts URI. Ids such as
                        // "x1234" or a placeholder number that cannot be parsed throw, and the
                        // catch below only prints the error.
                        ContactsContract.QuickContact.showQuickContact(ContactInfosActivity.this, contact_cardView.getRootView(),
                                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(entry.getId())), null, null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            image_more.setVisibility(View.VISIBLE);
        }

        try {

            // The picture is keyed by the first phone number. Numbers shorter than 6 characters
            // get the company prefix, so "1234" becomes "<company number>,1234". A contact without
            // numbers passes an empty string.
            String number = "";
            if (entry.getPhoneNumbers().size() > 0) {

                number = entry.getPhoneNumbers().get(0).getPhoneNumber();

                if (number.length() < 6) {

                    number = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + number;

                }
            }
            RBBUtils.applyUserPicture(context, infos_contact_photo, contact_cardView, infos_contact_extension,number);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }


    /**
     * Any context menu choice resets the contact's stored default number to empty. The number list
     * is then rebuilt from the entry, using the same PushAppHelper fallback as onCreate.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {


        // The preference key is the contact id.
        PreferenceHelper.getInstance().setPref(entry.getId(), "");
        String number = PreferenceHelper.getInstance().getStringPreference(entry.getId(), "");

        ((ContactInfosNumbersAdapter) mListnumber.getAdapter()).clear();

        List<PhoneEntry> listEntry = new ArrayList<>(entry.getPhoneNumbers());

        if (listEntry.size() == 0) {

            listEntry.addAll(PushAppHelper.getInstance().getPhonesEntriesByID(entry.getId()));

        }

        ((ContactInfosNumbersAdapter) mListnumber.getAdapter()).addAll(listEntry);

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {


        super.onCreateContextMenu(menu, v, menuInfo);


        // Adds a single item, titled by the "clear_default" string resource, whose id is the id of
        // the view that was long-pressed.
        menu.add(0, v.getId(), 0, getString("clear_default"));

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.contact_infos_menu, menu);
        mMenu = menu;
        return true;
    }

    /**
     * mLoadingProgressBar is assigned in onCreate, so this and stopLoading must not run before it.
     */
    public void startLoading() {

        mLoadingProgressBar.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {

        mLoadingProgressBar.setVisibility(View.GONE);

    }

    /**
     * Called again after every invalidateOptionsMenu. It sets the first item to star_on, then
     * switches it to star_off when the normalised first number already has a favorite entry.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {



            menu.getItem(0).setIcon(R.drawable.chat_menu_star_on);

            try {

                // Normalisation: the number is cleaned and a leading "+" is dropped. A 10-digit
                // number not starting with "1" gets a "1", so "2125550100" becomes "12125550100".
                // For a Centrex login, numbers of at most 5 characters other than "*99" and "*98"
                // are prefixed with the company number and a comma.
                String selectedNumber = entry.getPhoneNumber(0).getPhoneNumber();
                selectedNumber = PhoneHelper.getInstance().getCleanNumber(selectedNumber);

                if (selectedNumber.startsWith("+"))
                    selectedNumber = selectedNumber.substring(1);

                if (selectedNumber.length() == 10 && !selectedNumber.startsWith("1"))
                    selectedNumber = "1" + selectedNumber;


                if (!selectedNumber.equals("*99") &&  !selectedNumber.equals("*98") && RESTFulHelper.getInstance().isCentrexLogin() && selectedNumber.length() <= 5)

                    selectedNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber()+","+selectedNumber;




                Object isFavoriteObject = ConversationHelper.getInstance().getFavoriteEntryByNumber(selectedNumber);


                if (isFavoriteObject != null) {
                    menu.getItem(0).setIcon(R.drawable.chat_menu_star_off);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {



        // Up navigation behaves like Back. The star item toggles the favorite state of the
        // contact's first number.
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_chat_star:

                try {


                    String selectedNumber ;

                    selectedNumber = entry.getPhoneNumber(0).getPhoneNumber();
                    // The same normalisation as in onPrepareOptionsMenu, but here the company
                    // prefix is applied before the "+" and leading-"1" steps.
                    selectedNumber = PhoneHelper.getInstance().getCleanNumber(selectedNumber);

                    if (!selectedNumber.equals("*99") && !selectedNumber.equals("*98") && RESTFulHelper.getInstance().isCentrexLogin() && selectedNumber.length() <= 5)

                        selectedNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber()+","+selectedNumber;


                    if (selectedNumber.startsWith("+"))
                        selectedNumber = selectedNumber.substring(1);

                    if (selectedNumber.length() == 10 && !selectedNumber.startsWith("1"))
                        selectedNumber = "1" + selectedNumber;

                    Object isFavoriteObject = ConversationHelper.getInstance().getFavoriteEntryByNumber(selectedNumber);

                    // When a favorite entry already exists the command removes it; otherwise it
                    // adds one, sent as "number|display name|0".
                    if (selectedNumber != null && isFavoriteObject != null) {

                        try {


                            List<String> commandsResults = new ArrayList<String>();
                            commandsResults.add( "contacts removefavorite " +
                                    PhoneHelper.getInstance().getDeviceId() + " " +
                                    PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "+
                                    selectedNumber
                            );


                            // The key passed here comes back in updateFromCommands and selects how
                            // the result is handled.
                            ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_REMOVE_FAVORITES", commandsResults.toArray(new String[0]));

                            // Redraws the star immediately. updateFromCommands redraws it again
                            // once the command result arrives.
                            invalidateOptionsMenu();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // After a removal, a favoritedconv stat with the value false is reported.
                        PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(),
                                "favoritedconv " +
                                        PreferenceHelper.getInstance().getStringPreference("vmid", null) +
                                        " conversation false  "+
                                        selectedNumber);


                    } else {


                        try {


                            List<String> commandsResults = new ArrayList<String>();
                            commandsResults.add ("contacts setfavorite " +
                                    PhoneHelper.getInstance().getDeviceId() + " " +
                                    PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "+
                                    selectedNumber+"|"+
                                    entry.getDisplayName()+"|"+0
                            );



                            ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_ADD_FAVORITES", commandsResults.toArray(new String[0]));

                            invalidateOptionsMenu();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }


                } catch (Exception ex) {
                    // A failure anywhere in the star handling reports the item as not handled.
                    return false;
                }

                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Resolves a string resource by name instead of by id; logs and returns "Not found" when no
     * such resource exists.
     */
    public String getString(String aString) {

        int resId = getResources().getIdentifier(aString, "string",
                getPackageName());

        if (resId == 0) {
            Log.e(TAG, "Cannot find resource String: " + aString);
            return "Not found";
        } else
            return getResources().getString(resId);
    }

    /**
     * Returns a resource id by type and name, or 0 when there is none.
     */
    public int getID(String group, String key) {
        return getResources().getIdentifier(key, group, getPackageName());
    }


    /**
     * A null or empty result means the command failed: the user gets a toast, the spinner stops,
     * and no key is handled.
     */
    @Override
    public void updateFromCommands(String key, ArrayList<String> value) {

        if (value == null || value.size() == 0) {

            NotificationHelper.getInstance().toastNotify(getID("string", "cannotexecutechatcommand"));
            stopLoading();
            return;
        }


        // The three favorite keys are handled identically. The first result line is passed to
        // synchronizeFavorites and the menu is redrawn, so the star reflects the server's list.
        if (key.equals("COMMAND_KEY_FAVORITES")) {

            ConversationHelper.getInstance().synchronizeFavorites(value.get(0));

            invalidateOptionsMenu();


        } else
        if (key.equals("COMMAND_KEY_ADD_FAVORITES")) {

            ConversationHelper.getInstance().synchronizeFavorites(value.get(0));

            invalidateOptionsMenu();



        } else
        if (key.equals("COMMAND_KEY_REMOVE_FAVORITES")) {

            ConversationHelper.getInstance().synchronizeFavorites(value.get(0));

            invalidateOptionsMenu();

        } else
            if (key.equals("COMMAND_KEY_OPEN_FORSTAR")) {

                // The result is a conversation id, or text starting with "error", which is passed
                // to manageServerError.
                String aConversationId = value.get(0).trim();

                if (!aConversationId.startsWith("error")) {

                    try {

                        String command = "conversation star " +
                                PhoneHelper.getInstance().getDeviceId() + " " +
                                PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
                                + aConversationId + " true";

                        List<String> commandsResults = new ArrayList<String>();
                        commandsResults.add(command);
                        // The result for COMMAND_KEY_STAR_CONV matches none of the branches here,
                        // so only the empty-result check above applies to it.
                        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_STAR_CONV", commandsResults.toArray(new String[0]));

                        invalidateOptionsMenu();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(),
                            "favoritedconv " +
                                    PreferenceHelper.getInstance().getStringPreference("vmid", null) +
                                    " conversation true " +
                                    " " + aConversationId);
                } else {
                    RBBUtils.manageServerError(aConversationId);
                }
            }
            else
            if (key.equals("COMMAND_KEY_OPEN")) {

                String aConversationId = value.get(0).trim();

                if (!aConversationId.startsWith("error")) {

                    // Opens the chat screen for the returned conversation and then closes this
                    // screen with finish().
                    Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), ChatDialogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("ConversationID", aConversationId);


                    stopLoading();

                    try {
                        ConversationHelper.getInstance().openConversation(aConversationId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    startActivity(intent);

                    finish();
                } else {

                    RBBUtils.manageServerError(aConversationId);
                }
            }

    }

    /**
     * No work is needed once all commands finish.
     */
    @Override
    public void finishCommands() {

    }

    @Override
    public void onProgressUpdate(int processed, int total) {


    }



    /**
     * Returns the active network from ConnectivityManager, which is null when no network is
     * connected.
     */
    @Override
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivity = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity.getActiveNetworkInfo();
    }


}
