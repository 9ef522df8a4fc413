/*
 * Runs a dialpad screen that turns key presses into a formatted number, shows contacts matching
 * the typed digits in a RecyclerView, and starts calls through PhoneHelper. onCreate has to call
 * loadContacts before it builds the adapter, because the adapter is given the mContacts list. It
 * then has to call bindUIComponents before setEvents, because the listeners are attached to the
 * view fields that bindUIComponents assigns. The text in dialInfo is the shared state:
 * addTextInfo, deleteNumber and the pause menu each edit it, then rerun the adapter filter on the
 * cleaned number. dialClicked reads dialInfo and clears it, and keeps the last number in
 * _lastPhoneDialed for redial.
 */
package net.cysadex.android.softphone;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.cysadex.android.helpers.ContactsHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.search.ASearchEntryModelData;
import net.cysadex.android.softphone.search.ContactEntryModelData;

public class PhoneActivity extends AppCompatActivity {
    public static final String TAG = "PhoneActivity";

    private EditText dialInfo;
    private ImageButton deleteButton, dialpadInsert, callButton;
    private ImageButton dialButtonStar, dialButtonPound,
            dialButton0, dialButton1, dialButton2, dialButton3, dialButton4,
            dialButton5, dialButton6, dialButton7, dialButton8, dialButton9;
    private LinearLayout dialpad_text;
    private ToneGenerator tonePlayer;
    /**
     * vibratePhone treats this value as milliseconds, so each dialpad key press vibrates for 10
     * ms.
     */
    private int DIALER_HAPTIC_FEED_BACK_SECONDS = 10;
    private Vibrator vibrator;
    /**
     * These are created while the activity is being constructed, before onCreate, so they load
     * assets through the application context from LifeCycleHelper, which must already be available
     * at that point.
     */
    private Typeface typeFaceRobotoMedium = Typeface.createFromAsset(LifeCycleHelper.getInstance().getAppContext().getAssets(), "Roboto-Medium.ttf");
    private Typeface typeFaceRobotoRegular = Typeface.createFromAsset(LifeCycleHelper.getInstance().getAppContext().getAssets(), "Roboto-Regular.ttf");
    private Typeface typeFaceRobotoLight = Typeface.createFromAsset(LifeCycleHelper.getInstance().getAppContext().getAssets(), "Roboto-Light.ttf");
    protected RecyclerView mSearchEntryListView;
    protected SearchContactsDialpadAdapter mContactEntryAdapter;
    /**
     * Stays null until the first call with a non-empty field; while it is set, pressing call with
     * an empty field refills the field instead of dialing.
     */
    private String _lastPhoneDialed=null;
    /**
     * Filled once by loadContacts during onCreate and handed to the adapter as its data source, so
     * it must be populated before the adapter is created.
     */
    protected List<ContactEntry> mContacts=new ArrayList<>();

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sends the toolbar's up arrow to the normal back navigation.
        if (item.getItemId() == android.R.id.home) { onBackPressed(); return true;}
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is resolved by name at runtime through getID instead of by a generated
        // constant.
        setContentView(getID("layout", "phone"));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // If any toolbar or action bar step throws, the stack trace is printed and the screen
        // carries on without that styling.
        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
            setSupportActionBar(toolbar);
            toolbar.setTitleTextColor(getColor(R.color.white));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Drawable upArrow = getResources().getDrawable(R.drawable.ico_back_arrow_white);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);

        } catch
            (Exception exc) {
            exc.printStackTrace();
        }

        mSearchEntryListView = (RecyclerView) findViewById(R.id.searchListViewDialpad);
        mSearchEntryListView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mSearchEntryListView.setLayoutManager(layoutManager);
        // Must run before the adapter is constructed on the next line, because the adapter
        // receives mContacts as it stands.
        loadContacts();
        mContactEntryAdapter = new SearchContactsDialpadAdapter(PhoneActivity.this, mContacts);
        mSearchEntryListView.setAdapter(mContactEntryAdapter);
        // Runs the filter with an empty query, so the initial list goes through the same filter
        // path as typed queries; the view is refreshed once filtering completes.
        mContactEntryAdapter.getFilter().filter("", new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                mContactEntryAdapter.notifyDataSetChanged();
            }
        });

        // The vibrator is fetched before the listeners are installed, because every key handler
        // calls vibratePhone.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        bindUIComponents();
        setEvents();
    }

    public void hideKeyboard(){
        // Waits 1000 ms on a Timer background thread and then posts the work to the UI thread,
        // because the input method call and dialInfo's window token have to be used on the UI
        // thread; an exception in either thread is only printed.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    PhoneActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Log.v(TAG, "hiding keyboard");
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(dialInfo.getWindowToken(), 0);
                                } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } });
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    public void vibPhone(){
    }


    public void bindUIComponents() {

        // Every view id is looked up by name; a missing name gives id 0, which leaves the field
        // null and makes setEvents fail when it attaches a listener.
        deleteButton = (ImageButton) findViewById(getID("id", "phone_deleteButton"));
        dialpadInsert = (ImageButton) findViewById(getID("id", "phone_dialpad_insert"));
        callButton = (ImageButton) findViewById(getID("id", "callButton"));
        dialButtonStar = (ImageButton) findViewById(getID("id", "dialButtonStar"));
        dialButtonPound = (ImageButton) findViewById(getID("id", "dialButtonPound"));
        dialButton0 = (ImageButton) findViewById(getID("id", "dialbtn0"));
        dialButton1 = (ImageButton) findViewById(getID("id", "dialbtn1"));
        dialButton2 = (ImageButton) findViewById(getID("id", "dialbtn2"));
        dialButton3 = (ImageButton) findViewById(getID("id", "dialbtn3"));
        dialButton4 = (ImageButton) findViewById(getID("id", "dialbtn4"));
        dialButton5 = (ImageButton) findViewById(getID("id", "dialbtn5"));
        dialButton6 = (ImageButton) findViewById(getID("id", "dialbtn6"));
        dialButton7 = (ImageButton) findViewById(getID("id", "dialbtn7"));
        dialButton8 = (ImageButton) findViewById(getID("id", "dialbtn8"));
        dialButton9 = (ImageButton) findViewById(getID("id", "dialbtn9"));
        dialInfo = (EditText) findViewById(getID("id", "phone_dialinfo_text"));
        dialpad_text = (LinearLayout) findViewById(getID("id", "dialpad_text"));

        // Together with the window mode below, this keeps the soft keyboard closed while the field
        // can still take focus and show a cursor, so digits come only from the on-screen dialpad.
        dialInfo.setShowSoftInputOnFocus(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        dialInfo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Only ACTION_DOWN is acted on, so one Enter or D-pad center press dials once
                // rather than on both down and up; returning false for other keys leaves them to
                // the EditText.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    dialClicked();
                    return true;
                }
                return false;
            }
        });
    }


    public void setEvents() {

        // A long press on 1 calls "*98" directly, without touching the text field. Returning true
        // consumes the gesture, so the click listener for 1 set below does not also append a "1".
        dialButton1.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Log.v(TAG, "Voicemail Button clicked");
                SIPHelper.getInstance().setLastCallInitFrom("dialpad");
                PhoneHelper.getInstance().preCallIntent("*98", PhoneActivity.this);

                return true;
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "Delete Button clicked");
                deleteNumber();
            }
        });
        // Each tap inflates a new popup anchored to the insert button. This button is visible only
        // while the field has text, as addTextInfo and deleteNumber arrange.
        dialpadInsert.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(PhoneActivity.this, dialpadInsert);
                popup.getMenuInflater()
                        .inflate(R.menu.insert_dialpad_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.menu_insert_pause) {
                            // The pause character is always appended at the end, whatever the
                            // cursor position, and is not run through formatNumber as typed digits
                            // are; the cursor is then moved to the end.
                            String dset = dialInfo.getText().toString() + ",";
                            dialInfo.setText(dset);
                            dialInfo.setSelection(dset.length());
                            // The filter is given the cleaned form of the text, so the comma does
                            // not have to match contact data directly.
                            mContactEntryAdapter.getFilter().filter(PhoneHelper.getInstance().getCleanNumber(dset), new Filter.FilterListener() {
                                @Override
                                public void onFilterComplete(int count) {
                                    mContactEntryAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        return true;
                    }
                });
                popup.show();

            }
        });
        callButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The call button and the hardware Enter key both go through dialClicked, so the
                // redial and dial rules are the same for both.
                dialClicked();
            }
        });

        dialButtonStar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "* Dial Button clicked");
                addTextInfo("*");
                vibratePhone(DIALER_HAPTIC_FEED_BACK_SECONDS);
               playPhoneSound(10);

            }
        });

        dialButtonPound.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "# Dial Button clicked");
                addTextInfo("#");
                vibratePhone(DIALER_HAPTIC_FEED_BACK_SECONDS);
                playPhoneSound(11);
            }
        });

        // Every digit, star and pound handler follows the same order: insert the character at the
        // cursor, vibrate for DIALER_HAPTIC_FEED_BACK_SECONDS, then play the key sound.
        dialButton0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "0 Dial Button clicked");
                addTextInfo("0");
                vibratePhone(DIALER_HAPTIC_FEED_BACK_SECONDS);
                playPhoneSound(0);
            }
        });

        dialButton1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "1 Dial Button clicked");
                addTextInfo("1");
                vibratePhone(DIALER_HAPTIC_FEED_BACK_SECONDS);
               playPhoneSound(1);
            }
        });

        dialButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "2 Dial Button clicked");
                addTextInfo("2");
                vibratePhone(DIALER_HAPTIC_FEED_BACK_SECONDS);
                playPhoneSound(2);
            }
        });

        dialButton3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "3 Dial Button clicked");
                addTextInfo("3");
                vibratePhone(DIALER_HAPTIC_FEED_BACK_SECONDS);
                playPhoneSound(3);
            }
        });

        dialButton4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "4 Dial Button clicked");
                addTextInfo("4");
                vibratePhone(DIALER_HAPTIC_FEED_BACK_SECONDS);
                playPhoneSound(4);
            }
        });

        dialButton5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "5 Dial Button clicked");
                addTextInfo("5");
                vibratePhone(DIALER_HAPTIC_FEED_BACK_SECONDS);
                playPhoneSound(5);
            }
        });

        dialButton6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "6 Dial Button clicked");
                addTextInfo("6");
                vibratePhone(DIALER_HAPTIC_FEED_BACK_SECONDS);
                playPhoneSound(6);
            }
        });

        dialButton7.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "7 Dial Button clicked");
                addTextInfo("7");
                vibratePhone(DIALER_HAPTIC_FEED_BACK_SECONDS);
                playPhoneSound(7);
            }
        });

        dialButton8.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "8 Dial Button clicked");
                addTextInfo("8");
                vibratePhone(DIALER_HAPTIC_FEED_BACK_SECONDS);
                playPhoneSound(8);
            }
        });

        dialButton9.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG, "9 Dial Button clicked");
                addTextInfo("9");
               vibratePhone(DIALER_HAPTIC_FEED_BACK_SECONDS);
                playPhoneSound(9);
            }
        });

        dialInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Showing the cursor lets the user place the edit point, and addTextInfo and
                // deleteNumber both work at the current selection.
                dialInfo.setCursorVisible(true);
            }
        });

        dialButton0.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Log.v(TAG, "0 Dial Button Long Press");
                // A long press on 0 inserts "+" instead of "0". Returning true stops the
                // short-click handler from also inserting a "0".
                addTextInfo("+");
                vibratePhone(DIALER_HAPTIC_FEED_BACK_SECONDS);
                playPhoneSound(0);
                return true;
            }
        });
    }

    private void dialClicked() {
        String phoneNum = dialInfo.getText().toString();

        // The first press with an empty field only refills it with the last number; a second press
        // then dials it. For example, after dialing "555-1234", pressing call on an empty field
        // shows "555-1234", and the next press calls it.
        if(phoneNum.equals("") && _lastPhoneDialed!=null){
            Log.v(TAG, "redial");
            dialInfo.setText(_lastPhoneDialed);
        }
        else {
            Log.v(TAG, "action Dial Button clicked");
            // The number is stored as typed, separators included, so a redial shows the formatted
            // form. With an empty field and no earlier number, the else branch still runs and
            // passes an empty string on to preCallIntent.
            if (!phoneNum.equals("")) _lastPhoneDialed = phoneNum;
            //for example 415-333-4444 => 4153334444
            String strippedNumber = PhoneNumberUtils.stripSeparators(phoneNum);

            // The call's origin is recorded before preCallIntent is called.
            SIPHelper.getInstance().setLastCallInitFrom("dialpad");

            PhoneHelper.getInstance().preCallIntent(strippedNumber,  PhoneActivity.this);
            // Clearing the field after dialing is what lets the next call press on an empty field
            // take the redial path.
            dialInfo.setText("");
        }
    }

    public void vibratePhone(long milliseconds) {
        vibrator.vibrate(milliseconds);
    }

    /**
     * The pattern alternates wait and vibrate durations in milliseconds; repeat is the index in
     * the pattern to loop from, and -1 plays it once.
     */
    public void vibratePhone(long[] pattern, int repeat) {
        vibrator.vibrate(pattern, repeat);
    }

    public void stopVibratePhone() {
        // Stops any vibration in progress, including a repeating pattern started by the overload
        // above.
        vibrator.cancel();
    }

    public void playPhoneSound(final int phone_sound) {
        // Each press starts a new short-lived thread that plays the system key-click effect on the
        // click stream, so the UI thread does not wait on the audio call.
        new Thread(new Runnable() {

            @Override
            public void run() {
                AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
            }
        }).start();

    }

    public void addTextInfo(String value) {
        // The cursor position is captured before the insert, because reformatting replaces the
        // whole text and resets the selection.
        boolean atEndPosition = dialInfo.getSelectionStart() == dialInfo
                .getText().toString().length();
        int initialPosition = dialInfo.getSelectionStart();

        dialInfo.getText().insert(dialInfo.getSelectionStart(), value);

        String dset = dialInfo.getText().toString();
        // Reformatting the whole text can add or remove separators, so the text length and the
        // positions after the cursor may change.
        String phone_string=PhoneNumberUtils.formatNumber(dset);
        dialInfo.setText(phone_string);
        if (atEndPosition) {
            dialInfo.setSelection(dialInfo.getText().length());
        } else {
            // For a cursor in the middle, the cursor is placed one past its old spot and clamped
            // to the new length. For example, "123" with the cursor at 1 plus "9" becomes "1923"
            // with the cursor at 2, if formatting leaves the text unchanged.
            dialInfo.setSelection(Math.min(initialPosition + 1, dialInfo.getText().length()));
        }
        // The filter is given dset, the text after the insert but before formatning was applied,
        // passed through getCleanNumber; the list is refreshed when filtering completes.
        mContactEntryAdapter.getFilter().filter(PhoneHelper.getInstance().getCleanNumber(dset), new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                mContactEntryAdapter.notifyDataSetChanged();
            }
        });
        // The insert button is shown only when there is text to add a pause to.
        if (dialInfo.getText().length() > 0)
            dialpadInsert.setVisibility(View.VISIBLE);
        else
            dialpadInsert.setVisibility(View.INVISIBLE);

    }

    private void deleteNumber() {
        String dset;
        dset = dialInfo.getText().toString();
        // Nothing happens when the field is empty or the cursor sits at position 0, since there is
        // no character before the cursor to remove.
        if (dset.length() > 0) {
            if (dialInfo.getSelectionStart() > 0) {
                boolean atEndPosition = dialInfo.getSelectionStart() == dialInfo.getText().toString().length();
                int initialPosition = dialInfo.getSelectionStart();
                // Removes the single character just before the cursor, which may be a separator
                // rather than a digit.
                dialInfo.getText().delete(dialInfo.getSelectionStart() - 1, dialInfo.getSelectionStart());
                dset = dialInfo.getText().toString();
                String phone_string=PhoneNumberUtils.formatNumber(dset);
                dialInfo.setText(phone_string);
                // Example, if formatting leaves the text unchanged: "12345" with the cursor at 2
                // loses the "2" and becomes "1345"; 2 is less than 4, so the cursor moves to 1. A
                // cursor at the end, or past the new length, goes to the end.
                if (!atEndPosition && initialPosition < dialInfo.getText().length()) {
                    dialInfo.setSelection(initialPosition - 1);
                } else {
                    dialInfo.setSelection(dialInfo.getText().length());
                }
                // As in addTextInfo, the filter is given the unformatted text, cleaned by
                // getCleanNumber.
                mContactEntryAdapter.getFilter().filter(PhoneHelper.getInstance().getCleanNumber(dset), new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        mContactEntryAdapter.notifyDataSetChanged();
                    }
                });
                if (dialInfo.getText().length() > 0) {
                    dialpadInsert.setVisibility(View.VISIBLE);
                    // No other line in this class changes dialpad_text's visibility; it is made
                    // visible here while text remains and is left as it is when the field empties.
                    dialpad_text.setVisibility(View.VISIBLE);
                } else
                    dialpadInsert.setVisibility(View.INVISIBLE);
            }

        }

    }

    /**
     * Looks up a string resource by name at runtime; if the name is missing, it logs an error and
     * returns the literal "Not found" rather than throwing.
     */
    public String getString(String name) {

        int res_id = getResources().getIdentifier(name, "string", getPackageName());
        if (res_id == 0) {
            Log.e(TAG, "Cannot find resource String: " + name);
            return "Not found";
        } else {
            return getResources().getString(res_id);
        }
    }

    public int getID(String Class, String name) {

        // Resources.getIdentifier returns 0 when no resource of that type and name exists, and
        // callers here do not check for it.
        return this.getResources().getIdentifier(name, Class, getPackageName());
    }

    /**
     * Builds search entries with personal contacts first, then appends the company directory. The
     * ITT marking runs before the directory is appended, so only personal contacts can be marked,
     * and any exception results in an empty list.
     */
    private List<ASearchEntryModelData<ContactEntry>> populateContactList() {
        try {
            List<ContactEntry> list = new ArrayList<ContactEntry>();

            list.addAll(ContactsHelper.getInstance().getPersonnalContacts(this));

            // mark contacts that are ITT users
            ArrayList<ContactEntry> iTTContacts = PushAppHelper.getInstance().getiTTContacts();

            if (iTTContacts != null) {
                for (ContactEntry entry : iTTContacts) {
                    // Entries are matched through contains and indexOf, so matching follows
                    // ContactEntry.equals, and only the first equal entry in the list is marked.
                    if (list.contains(entry)) {
                        ContactEntry toUpdate = list.get(list.indexOf(entry));
                        toUpdate.setITT(true);
                    }
                }
            }

            ArrayList<ContactEntry> rest_companyList = RESTFulHelper.getInstance()
                    .getCentrexCompanyDirectory();

            if (rest_companyList != null) {
                list.addAll(rest_companyList);
            }

            List<ASearchEntryModelData<ContactEntry>> modelData = new ArrayList<ASearchEntryModelData<ContactEntry>>();
            for (ContactEntry element : list) {
                modelData.add(new ContactEntryModelData(element));
            }
            return modelData;
        }catch (Exception exc){
            exc.printStackTrace();
            return new ArrayList<>();
        }
    }

    private void loadContacts() {
        // This appends without clearing mContacts; it is called only from onCreate, so the list is
        // filled once per activity instance.
        ArrayList<ContactEntry> RestContactsList = RESTFulHelper.getInstance().getCentrexCompanyDirectory();
        if (RestContactsList!=null)this.mContacts.addAll(RestContactsList);
        // Unlike populateContactList, the company directory is added first and personal contacts
        // after it, and the ITT marking below then covers both sources.
        this.mContacts.addAll(ContactsHelper.getInstance().getPersonnalContacts(PhoneActivity.this));

        // mark contacts that are ITT users
        ArrayList<ContactEntry> iTTContacts = PushAppHelper.getInstance().getiTTContacts();
        if (iTTContacts != null) {
            for (ContactEntry entry : iTTContacts) {
                if (mContacts.contains(entry)) {
                    ContactEntry toUpdate = this.mContacts.get(this.mContacts.indexOf(entry));
                    toUpdate.setITT(true);
                }
            }
        }

        // Sort order: ITT users first; then, within each group, entries with a phone number before
        // those without; then by display name with String.compareTo, which is case-sensitive. For
        // example, an ITT contact with no number sorts before a non-ITT contact with one, because
        // the ITT check comes first.
        Collections.sort(mContacts, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry o1, ContactEntry o2) {
                if (o1.isITT() && !o2.isITT()) {
                    return -1;
                }

                if (!o1.isITT() && o2.isITT()) {
                    return 1;
                }

                boolean phoneNumberCheck1 = o1.hasPhoneNumber();
                boolean phoneNumberCheck2 = o2.hasPhoneNumber();

                if (phoneNumberCheck1 && !phoneNumberCheck2) {
                    return -1;
                }

                if (!phoneNumberCheck1 && phoneNumberCheck2) {
                    return 1;
                }

                // Uppercase letters sort before lowercase in compareTo, so a contact named "Zed"
                // is placed before one named "bob".
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });
    }

}
