/*
 * Shows the softphone's sign-in screen, restores saved credentials and logs the user in through
 * the REST, push and SIP helpers. onCreate binds the views and their listeners, and onResume reads
 * the launching intent and stored preferences to decide between three paths: jump straight to the
 * main tabs, start an automatic login, or stay on the form. A login runs on a background thread
 * that empties cached files when a different account signs in, performs the REST login, sets up
 * SIP and then opens either onboarding or the main tabs. The isLoginIn flag is shared by onResume,
 * login and that thread, and keeps logins and main-screen launches from overlapping. The login
 * button asks for runtime permissions once per app version, and the permission callback repeats
 * the credential-saving steps before it starts the login.
 */
package net.cysadex.android.softphone;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.cysadex.android.helpers.ChatModelHelper;
import net.cysadex.android.helpers.ConnectionHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.LoginHelper;
import net.cysadex.android.helpers.NotificationHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.helpers.UserHelper;
import net.cysadex.android.softphone.onboarding.OnboardingMain;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.network.ExecuteCommandsTask;
import net.cysadex.android.util.network.LoginCallback;

import org.apache.commons.io.FileUtils;
import org.bluecabin.textoo.LinksHandler;
import org.bluecabin.textoo.Textoo;

/**
 * Serves as the login screen and as a LoginCallback for Boolean results; the login flow in this
 * class does not call any of those callback methods itself.
 */
public class LoginActivity extends AppCompatActivity implements LoginCallback<Boolean> {

    /**
     * Log tag used by every log call here, including those inside anonymous classes through
     * LoginActivity.TAG.
     */
    private static String TAG = "LoginActivity";
    
    /**
     * Stats event prefixes; each is sent with a space and the trimmed username appended, for
     * example "LOGIN_FAILED alice".
     */
    private static final String STATS_BAD_LOGIN = "LOGIN_FAILED";
    private static final String STATS_RESET_PASSWORD_DISMISS = "forgotpassword dismiss";
    private static final String STATS_RESET_PASSWORD_CALL_SUPPORT = "forgotpassword calledsupport";

    /**
     * View references are filled once by bindUIComponents from onCreate and stay null until then,
     * so onResume depends on onCreate having run first.
     */
    private TextView login_forgotpassword;
    private EditText login_passtxt;
    private Button login_loginbtn;
    private TextView login_babytelversion;
    private EditText login_usertxt;
    /**
     * Set when the user taps a link in the forgotten-password popup, reset each time the popup
     * opens, and read by the popup's button to choose which stats event to send.
     */
    private boolean mCallSupportClicked = false;
    /**
     * Recreated on every onResume; login() shows it, so login() needs onResume to have run at
     * least once.
     */
    private ProgressDialog loggingInDialog;
    String openChatPhone = null;

    /**
     * Logo that is hidden while either credential field has focus and shown again when neither has
     * it.
     */
    private ImageView mImageView;

    /**
     * Account key built by login(): "domain,user" for a "user@domain" name, otherwise the bare
     * username, for example "acme,bob". The login thread compares it with the stored "mynumber"
     * preference to decide whether to wipe cached data.
     */
    protected String mFormattedUserName;

    // Username stored before the user started typing in the field
    private String mConfirmedUsername;

    // Guards against starting the main screen or a login twice
    boolean isLoginIn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate called");
        super.onCreate(savedInstanceState);
        // Loads stats saved by an earlier run and tries to send them before the screen is built.
        PushAppHelper.getInstance().deserializeStatsToSend();
        PushAppHelper.getInstance().sendSavedStats();

        // Allow network calls on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The layout is resolved by name at run time instead of through R.layout.
        setContentView(getResources().getIdentifier("login","layout", getPackageName()));
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Snapshot of the stored username, taken before bindUIComponents adds the watcher that
        // rewrites the "username" preference on every edit; the login paths compare against this
        // snapshot to detect a change of account.
        mConfirmedUsername = PreferenceHelper.getInstance().getStringPreference("username", null);
        bindUIComponents();

        // Show the splash screen if the terms were not accepted yet
        if (!PreferenceHelper.getInstance().getBooleanPreference("isTermsAccepted",false)) {
            // The splash activity is started on top and this activity stays alive; onResume will
            // not log in automatically until "isTermsAccepted" is true.
            Intent splashIntent = new Intent(LoginActivity.this, SplashActivity.class);
            startActivity(splashIntent);
        }

        // Show the app version
        String versionNameX = String.format(getString("versionX"), LifeCycleHelper.getInstance().getAppVersionName());
        // "versionX" is used as a format string with the version name as its argument; if the
        // resource is missing, getString returns "Not found", which has no placeholder, so that
        // text is shown as it is.
        login_babytelversion.setText(versionNameX);

        // Reports a "viewlogin" event for this device each time the activity is created.
        PushAppHelper.getInstance().sendDeviceStatsToProd(PhoneHelper.getInstance().getDeviceId(), "viewlogin");
    }

    /**
     * Runs on every return to the screen: it refreshes the intent number, refills both fields from
     * preferences and then forwards, logs in automatically, or leaves the form showing.
     */
    @Override
    protected void onResume() {

        Log.v(TAG,"onResume called");
        super.onResume();

        // Must run before the popup check at the end of this method, because it sets or clears the
        // intent call number that check reads.
        setUpPhoneNumberFlag();

        String confirmed_username_pref = PreferenceHelper.getInstance().getStringPreference("username", null);
        // Despite its name, this variable holds the stored password; the fields are refilled from
        // preferences on every resume.
        String logedin_username_pref = PreferenceHelper.getInstance().getStringPreference("password", null);

        // Fall back to the temporary password if no confirmed password is stored
        if (logedin_username_pref == null) {
            logedin_username_pref = PreferenceHelper.getInstance().getStringPreference("password_temp", null);
        }

        // The default true means a missing flag counts as force logged out, so no automatic login
        // happens until a login has stored false.
        boolean isForceLoggedOut = PreferenceHelper.getInstance().getBooleanPreference("isForceLoggedOut", true);
        RESTFulHelper.getInstance().setIsForceLoggedOut(isForceLoggedOut);

        login_passtxt.setText(logedin_username_pref);
        login_usertxt.setText(confirmed_username_pref);

        // create a progress bar dialog
        loggingInDialog = new ProgressDialog(this);
        loggingInDialog.setMessage(getString("logging_in_"));

        // check if "terms and condition" accepted
        boolean isTermsAccepted = PreferenceHelper.getInstance().getBooleanPreference("isTermsAccepted", false);

        String user = login_usertxt.getText().toString().trim();
        String password = login_passtxt.getText().toString().trim();

        // Cleared only when terms are accepted, a network is up and no force logout is set; in
        // that case this resume forwards or logs in, so the "not logged in" popup below is
        // skipped.
        boolean showLoginPopup = true;

        if (isTermsAccepted) {

            if (ConnectionHelper.getInstance().isConnected()) {

                if (!RESTFulHelper.getInstance()._isForceLoggedOut) {

                    showLoginPopup = false;

                    // Three outcomes: logged in and initialized opens the main tabs and finishes;
                    // logged in but not initialized only logs an error; not logged in with both
                    // fields non-empty starts an automatic login.
                    if (RESTFulHelper.getInstance().isLogedIn()) {
                        if (RESTFulHelper.getInstance()._isInit) {
                            // Stops a second resume from launching the main tabs again; the flag
                            // stays true because this activity finishes right after.
                            if (!isLoginIn) {

                                Log.d(TAG, "Logged in, sending to NGMainTabActivity");
                                Intent myIntent = new Intent(LoginActivity.this, NGMainTabActivity.class);
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                LoginActivity.this.startActivity(myIntent);
                                this.finish();
                                isLoginIn = true;
                            }

                        } else {
                            Log.e(TAG, "Error: Client is not initialized.");
                        }

                    } else if (user != null && !user.equals("") && password != null && !password.equals("") && !isLoginIn) {
                        // Automatic login, with credentials in preference
                        login(user, password);
                    }
                } else {
                    Log.i(TAG, "Force logout is true, showing login screen.");
                }
            } else {
                    // Not connected to any network
                    Log.i(TAG, "Not connected to any network, showing login screen.");
            }

        }

        // Example: an intent number "5145550000" with the login popup not suppressed shows the
        // "trydialin" text, ": 5145550000", a line break and the not-logged-in text.
        if (LifeCycleHelper.getInstance().getIntentCallNumber() != null && showLoginPopup) {
            String text = getString("trydialin") + ": " + LifeCycleHelper.getInstance().getIntentCallNumber()+ "\n" + getString("you_are_not_logged_in_");
            showPopupOnBadConnection(text);
        }
    }

    /**
     * Shows text with a neutral button that only closes the dialog and logs. On devices with
     * telephony and READ_PHONE_STATE granted, it adds a second button that dials the pending
     * intent number over the cellular network.
     */
    public void showPopupOnBadConnection(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setNeutralButton(getString("trytologin"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.v(TAG, "try to login in");
            }
        });

        // Both the telephony feature and the permission are required; if either is missing, the
        // cell-call button is not added.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                && LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            builder.setNegativeButton(getString("testconnectionpopupusecell"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    String dialerNumber = LifeCycleHelper.getInstance().getIntentCallNumber();

                    // If the phone is centrex related the company phonenumber will be dialed
                    if (RESTFulHelper.getInstance().isCentrexLogin() && (dialerNumber.length() < 6 && dialerNumber.length() > 2)) {
                        dialerNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + dialerNumber;
                    }
                    // The pending number is cleared before the call, so a later resume shows no
                    // popup unless a new intent sets a number again.
                    LifeCycleHelper.getInstance().setIntentCallNumber(null);

                    Log.d(TAG, "onClick dialer: " + dialerNumber);
                    // Sends the stats event one second later on the Timer's own thread, outside
                    // the click handler.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "badconn usecellnologin");
                        }
                    }, 1000);

                    // ACTION_CALL dials directly and needs CALL_PHONE, which is checked just
                    // before starting it; without that permission only a toast appears.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.fromParts("tel", dialerNumber, null));
                    if (checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE)==PackageManager.PERMISSION_GRANTED) {
                        startActivity(intent);
                    } else {
                        NotificationHelper.getInstance().toastNotify("Permission CALL_PHONE denied.");
                    }

                }
            });
        }
        AlertDialog dialogAlert = builder.create();
        dialogAlert.show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /* Bind UI components and personalize them */
    private void bindUIComponents() {

        login_usertxt = (EditText) findViewById(getResources().getIdentifier("login_usertxt", "id",getPackageName()));
        login_passtxt = (EditText) findViewById(getResources().getIdentifier("login_passtxt", "id",getPackageName()));
        mImageView = findViewById(getResources().getIdentifier("welcome_triplet_logo", "id",getPackageName()));

        login_loginbtn = (Button) findViewById(getResources().getIdentifier("login_loginbtn", "id",getPackageName()));

        TextView login_babytellogo = (TextView) findViewById(getID("id", "welcome_triplet_text"));
        login_babytellogo.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);

        login_usertxt.setOnKeyListener(new View.OnKeyListener() {
                                           @Override
                                           public boolean onKey(View v, int keyCode, KeyEvent event) {
                                               // Enter on the username field moves focus to the
                                               // password field and asks for the soft keyboard; the
                                               // key action is not checked, so both the down and up
                                               // events of Enter are consumed.
                                               if (keyCode == KeyEvent.KEYCODE_ENTER) {

                                                   login_passtxt.requestFocus();
                                                   runOnUiThread(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(login_passtxt, InputMethodManager.SHOW_IMPLICIT);
                                                       }

                                                   });
                                                    return true;
                                               }
                                               return false;
                                           }
                                       });
        login_usertxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit saves the trimmed username, so the "username" preference can differ
                // from mConfirmedUsername until the next login confirms it.
                PreferenceHelper.getInstance().setPref("username", login_usertxt.getText().toString().trim());
            }
        });
        login_usertxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The logo is hidden whenever either field has focus and shown only when both lack
                // it; the password field's listener mirrors this check.
                if (hasFocus || login_passtxt.hasFocus()) {
                    mImageView.setVisibility(View.GONE);
                } else {
                    mImageView.setVisibility(View.VISIBLE);
                }
            }
        });

        login_passtxt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on the password field only hides the keyboard; it does not start a login,
                // which only the button or onResume can do.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        login_passtxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Update new password in preferences
                PreferenceHelper.getInstance().setPref("password_temp", login_passtxt.getText().toString());
            }
        });

        login_passtxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus || login_usertxt.hasFocus()) {
                    mImageView.setVisibility(View.GONE);
                } else {
                    mImageView.setVisibility(View.VISIBLE);
                }
            }
        });



        // A tap either triggers the permission prompt, which later resumes the login in
        // onRequestPermissionsResult, or saves the credentials and logs in directly.
        login_loginbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.v(TAG,"Logging in..");

                final String previousVersionName = PreferenceHelper.getInstance().getStringPreference("PERMISSION_APPVERSION_LAST_ASKED", "");
                final String versionName = LifeCycleHelper.getInstance().getAppVersionName();

                // The prompt appears only when READ_CONTACTS is missing and no prompt has been
                // shown for this app version. For example, a stored "3.1" with current "3.2" asks,
                // while a second tap under "3.2" goes straight to login even if permission is
                // still denied.
                if (!versionName.equals(previousVersionName) &&
                        ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                    // Indicate we asked for permission, so we don't ask again for this app version
                    PreferenceHelper.getInstance().setPref("PERMISSION_APPVERSION_LAST_ASKED", LifeCycleHelper.getInstance().getAppVersionName());
                    // Request code 1 matches the only case in onRequestPermissionsResult, which
                    // reads grantResults in this array's order: battery optimizations, contacts,
                    // microphone, phone state.
                    ActivityCompat.requestPermissions(LoginActivity.this,
                            new String[]{Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE},
                            1);
                } else {

                    if (!ConnectionHelper.getInstance().isConnected()) {
                        // This toastNotify overload takes a string resource id looked up by name.
                        NotificationHelper.getInstance().toastNotify(getResources().getIdentifier("you_are_not_connected_to_the_internet_please_connect_and_try_again_", "string", getPackageName()));
                    } else {
                        String username = login_usertxt.getText().toString().trim();
                        String password = login_passtxt.getText().toString().trim();

                        String previousUsername = mConfirmedUsername;

                        // Logging in as a different account from the snapshot calls clearPrefs
                        // before the new credentials are written; on a first login the snapshot is
                        // null, so nothing is cleared.
                        if (previousUsername != null && !previousUsername.equals(username)) {
                            PreferenceHelper.getInstance().clearPrefs();
                        }

                        // The credentials are written after clearPrefs so they survive it, and
                        // "password_temp" is removed because the confirmed "password" now holds
                        // the value.
                        PreferenceHelper.getInstance().setPref("username", username);
                        mConfirmedUsername = username;
                        PreferenceHelper.getInstance().setPref("password", password);
                        PreferenceHelper.getInstance().clearPref("password_temp");

                        SIPHelper.getInstance().updateNotificationModeAfterLogin = true;

                        // Similar to onRequestPermissionsResult
                        PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
                        // Force logout is cleared both in preferences and in RESTFulHelper before
                        // logging in, so a later onResume may log in automatically or forward.
                        RESTFulHelper.getInstance().setIsForceLoggedOut(false);

                        login(username, password);
                    }
                }
            }
        });
        login_loginbtn.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

        login_forgotpassword = (TextView) findViewById(getResources().getIdentifier("login_forgotpassword", "id",getPackageName()));
        login_forgotpassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                displayPasswordPopup();
            }
        });
        login_forgotpassword.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);

        login_babytelversion = (TextView) findViewById(getResources().getIdentifier("login_babytelversion", "id",getPackageName()));
        login_babytelversion.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
        // Giving focus to the version label means neither credential field starts focused, so the
        // logo is visible when the screen opens.
        login_babytelversion.setFocusableInTouchMode(true);
        login_babytelversion.requestFocus();
    }

    /**
     * Reads the data URI of the launching intent and records either a chat number or a call number
     * in LifeCycleHelper. A launch without data clears the call number, while a null or "nil" part
     * leaves both values untouched.
     */
    private void setUpPhoneNumberFlag() {
        // Read a chat number or a call number from the launching intent
        Uri intentUri = getIntent().getData();
        if (intentUri != null) {
            String num = intentUri.getSchemeSpecificPart();

            Log.v(LoginActivity.TAG,"flag: "+ num);

            if ( num != null && !num.equals("nil")) {
                // Chat case
                if (num.startsWith("gotoChatNumber")) {
                    try {
                        // "gotoChatNumber" is 14 characters long, so "gotoChatNumber5551234"
                        // yields "5551234".
                        LifeCycleHelper.getInstance().setIntentGotoChatNumber(num.substring(14));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Otherwise assume its a call case
                } else {
                    // Strip a leading "**"
                    if (num.startsWith("**"))
                        num = num.substring(2);

                    // Example: "**5145550000" loses its "**", is prepared by PhoneHelper, and
                    // stripSeparators then removes formatting such as spaces, dashes and
                    // parentheses before the number is stored.
                    String result = PhoneHelper.getInstance().prepareForCall(num);
                    String cleanedResult = PhoneNumberUtils.stripSeparators(result);
                    Log.v(TAG, "Detected number in intent: " + num );
                    LifeCycleHelper.getInstance().setIntentCallNumber(cleanedResult);
                }
            } else {
                Log.v(LoginActivity.TAG, "No number Detected in intent: " + num);
            }
        } else {
            LifeCycleHelper.getInstance().setIntentCallNumber(null);
        }
    }

    /**
     * Does nothing when either argument is empty. Otherwise it decodes the username markers,
     * initializes RESTFulHelper, shows the progress dialog and runs the login on a new thread.
     */
    private void login(String username, String password) {

        if( !username.equals("") && !password.equals("") ) {
            isLoginIn = true;
            // Enable dev env
            boolean isDevEnv = false;

            // Example: "@alice@@" turns on the dev environment and becomes "alice@@"; the push and
            // SIP helpers receive "alice@@" with the suffix still attached, and the suffix
            // stripping below then yields "alice". A lone "@" is left as it is.
            if (username.startsWith("@") && username.length() > 1) {
                // A leading "@" selects the dev environment
                isDevEnv = true;
                username = username.substring(1);
            }

            PushAppHelper.getInstance().setDevEnv(username);

            SIPHelper.getInstance().setDevEnv(username);

            // Strip the environment suffix
            if (username.endsWith("@@@") && username.length() > 1) {
                // The longest suffix is tested first: "bob@@@" loses three characters, "bob@@" two
                // and "bob@" one, giving "bob" each time.
                username = username.substring(0, username.length() - 3);
            } else if (username.endsWith("@@") && username.length() > 1) {
                username = username.substring(0, username.length() - 2);
            } else if (username.endsWith("@") && username.length() > 1) {
                username = username.substring(0, username.length() - 1);
            }

            // RESTFulHelper only gets the boolean from the leading "@", while the push and SIP
            // helpers work out their environment from the suffixed text.
            RESTFulHelper.getInstance().setDevEnv(isDevEnv);

            // Check if segmented login:
            // separates the user name i.e. user@domain -> login: user in domain
            if (username.contains("@")) {
                // A split limit of 2 cuts at the first "@": "bob@acme" gives init("acme", "bob",
                // password) and "acme,bob" as the formatted name, and "bob@acme@x" keeps "acme@x"
                // as the domain.
                String[] user_domain = username.split("@", 2);
                RESTFulHelper.getInstance().init(user_domain[1], user_domain[0], password);
                mFormattedUserName = user_domain[1] + "," + user_domain[0];
            } else {
                RESTFulHelper.getInstance().init(username, password);
                mFormattedUserName = username;
            }

            // The dialog is shown on the UI thread before the worker starts; the worker always
            // posts a final dismiss once it ends.
            loggingInDialog.show();

            // Inner handlers show a toast for each known failure; the outer catch only logs
            // whatever escapes them, and finally resets isLoginIn before the last dismiss is
            // posted.
            Thread loginThread = new Thread() {

                @Override
                public void run() {
                    try {
                    try {
                        String storedName = PreferenceHelper.getInstance().getStringPreference("mynumber","");
                        // The default "" differs from any formatted name, so a first login also
                        // empties the files directory and resets the chat model and UserHelper;
                        // logging in again as the same "acme,bob" keeps them.
                        if (!storedName.equals(mFormattedUserName)) {
                            // Clear current files when a different user logs in
                            File baseDirectory = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir().getPath());
                            UserHelper.clearCachedPicture();
                            try {
                                // cleanDirectory deletes the contents but keeps the directory; a
                                // failure here is printed and the login continues.
                                FileUtils.cleanDirectory(baseDirectory);
                                ChatModelHelper.getInstance().clearModel();
                                UserHelper.resetInstance();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        long starttime = System.currentTimeMillis();

                        // On success the helpers run in this order: mark logged in, load the
                        // company directory, sync numbers, save the REST data, then set SIP
                        // preferences, activate SIP and register for push.
                        if (RESTFulHelper.getInstance().tryLoginToASPlus()) {

                            LoginHelper.getInstance().setResultLoginLOGGED_IN();
                            RESTFulHelper.getInstance().loadCentrexCompanyDirectory();
                            RESTFulHelper.getInstance().synchronizeOPNNumbers();
                            RESTFulHelper.getInstance().serializeASPlusData();
                            SIPHelper.getInstance().setSIPPreferences();
                            SIPHelper.getInstance().activateSIP();
                            SIPHelper.getInstance().registerPushApp();

                            // Initialize the user helper
                            UserHelper.getInstance();

                            // The default true sends a missing flag to the main tabs; only an
                            // explicitly stored false opens onboarding.
                            if(!PreferenceHelper.getInstance().getBooleanPreference("ONBOARDING_SHOWN", true)) {

                                System.out.println("Perfs logged in " + (System.currentTimeMillis() - starttime) + "ms");

                                /*
                                * Make sure that incoming is set to on and notification mode is off
                                */
                                try {
                                    // Sends two commands through ExecuteCommandsTask, one turning
                                    // notification mode off and one turning incoming-call
                                    // notifications on for the stored "vmid"; both are skipped
                                    // when there is no device id.
                                    if (PhoneHelper.getInstance().getDeviceId() != null) {
                                        String cmd1 = "setNotificationMode " + PhoneHelper.getInstance().getDeviceId() + " off";
                                        String cmd2 = "setIncomingCallsNotifications " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid",null) + " on";
                                        ExecuteCommandsTask exeCmd = new ExecuteCommandsTask(null,null);
                                        exeCmd.execute(cmd1, cmd2);
                                    }
                                } catch(Exception ex) {
                                    Logger.getLogger(PushAppHelper.class.getName()).log(Level.SEVERE, null, ex);
                                }

                                PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
                                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "loggedin");

                                // Starting an activity from the application context requires
                                // FLAG_ACTIVITY_NEW_TASK; this activity is not finished on this
                                // path.
                                Intent myIntent = new Intent(getApplicationContext(), OnboardingMain.class);
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(myIntent);
                            } else {

                                System.out.println("Perfs logged in " + (System.currentTimeMillis() - starttime) + "ms");

                                PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);

                                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "loggedin");

                                Intent myIntent = new Intent(getApplicationContext(), NGMainTabActivity.class);
                                // The FIRST_LOGIN extra marks a start that follows a fresh login;
                                // the forward from onResume sends no extras.
                                myIntent.putExtra("FIRST_LOGIN", true);
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(myIntent);

                                Log.v(LoginActivity.TAG,"Logged in");
                                // The connection test timer is started only on the main-tabs path,
                                // not on the onboarding path.
                                LifeCycleHelper.getInstance().startTimerTestConnection();

                            }

                        } else {
                            // On a failed login, connectivity is checked directly to choose
                            // between the bad-credentials toast and the no-connection toast; any
                            // exception during the check counts as not connected.
                            boolean connected;
                            try {
                                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                                connected = activeNetwork != null && activeNetwork.isConnected();
                            } catch (Exception e) {
                                e.printStackTrace();
                                connected = false;
                            }
                            // Connected and bad login
                            if (connected) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NotificationHelper.getInstance().toastNotify(getResources().getIdentifier("error_badlogin", "string", getPackageName()), Toast.LENGTH_LONG);
                                    }
                                });

                                // The bad-login stats use the raw field text with any "@" markers
                                // still attached, for example "LOGIN_FAILED @alice@@", and set the
                                // push environment from that same text.
                                String uname = login_usertxt.getText().toString().trim();
                                PushAppHelper.getInstance().setDevEnv(uname);
                                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), STATS_BAD_LOGIN + " " + uname);
                                loggingInDialog.dismiss();

                            } else {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NotificationHelper.getInstance().toastNotify(getResources().getIdentifier("error_login_noconnection", "string", getPackageName()), Toast.LENGTH_LONG);
                                    }
                                });
                                loggingInDialog.dismiss();
                            }
                            // Logged for both kinds of failure, whether connected or not.
                            Log.e(TAG, "Bad login(DEVPROV)");
                        }
                    } catch (MalformedURLException ex) {
                        // The typed handlers below all show the same bad-login toast and dismiss
                        // the dialog on the UI thread; they differ only in the exception they log.
                        Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, ex);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().toastNotify(getResources().getIdentifier("error_badlogin", "string", getPackageName()), Toast.LENGTH_LONG);
                                loggingInDialog.dismiss();
                            }
                        });
                    } catch (UnsupportedEncodingException ex) {
                        Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, ex);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().toastNotify(getResources().getIdentifier("error_badlogin", "string", getPackageName()), Toast.LENGTH_LONG);
                                loggingInDialog.dismiss();
                            }
                        });
                    } catch (IOException ex) {
                        Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, ex);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().toastNotify(getResources().getIdentifier("error_badlogin", "string", getPackageName()), Toast.LENGTH_LONG);
                                loggingInDialog.dismiss();
                            }
                        });
                    } catch (Exception ex) {
                        Logger.getLogger(LoginActivity.class.getName()).log(Level.SEVERE, null, ex);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().toastNotify(getResources().getIdentifier("error_badlogin", "string", getPackageName()), Toast.LENGTH_LONG);
                                loggingInDialog.dismiss();
                            }
                        });
                    }
                    } catch (Exception ex) {
                        // Only exceptions that escape the inner handlers, including ones thrown by
                        // those handlers, arrive here, and they are only logged.
                        Log.e(TAG, String.valueOf(ex.getMessage()));
                    } finally {
                        // login finished, allow a new one
                        isLoginIn = false;
                    }

                    // dismiss login progress dialog
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // The final dismiss is posted on every path, even after success or
                                // an earlier dismiss; an exception while dismissing is printed and
                                // ignored.
                                loggingInDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            };
            loginThread.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: instead of closing, the activity is handed to
        // LifeCycleHelper.goToHomeActivity.
        LifeCycleHelper.getInstance().goToHomeActivity(this);
    }
    
    @Override
    public void updateFromLogin(Boolean result) {
        result.booleanValue();
    }
    
    @Override
    public NetworkInfo getActiveNetworkInfo() {
        // Returns the current default network, or null when none is active.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onProgressUpdate(int progress, int max) {
    }

    @Override
    public void finishLogin() {
    }

    /**
     * Overload that looks up a string resource by name; an identifier of 0 means no such resource,
     * which is logged and returned as "Not found" rather than thrown.
     */
    public String getString(String key) {
        String string;

        int id = getResources().getIdentifier(key, "string", getPackageName());

        if (id == 0) {

            Log.e(TAG,"Cannot find resource String: "+key);
            string = "Not found";

        } else {
            string = getResources().getString(id);
        }
        return string;
    }

    /**
     * prefix is the resource type and str its name, for example getID("id",
     * "welcome_triplet_text"); the result is 0 when no such resource exists.
     */
    public int getID(String prefix, String str) {
        int id = getResources().getIdentifier(str, prefix, getPackageName());
        return id;
    }

    /**
     * Inflates popup_password and adds it straight to the WindowManager as an application panel
     * rather than a dialog; it stays until its button removes it, and each call adds a new view.
     */
    private void displayPasswordPopup() {
        final WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.popup_password, null);

        TextView title = popupView.findViewById(R.id.title);
        title.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);

        TextView description = popupView.findViewById(R.id.desc1);
        description.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);

        title.setTextColor(getResources().getColor(R.color.black));
        description.setTextColor(getResources().getColor(R.color.black));

        mCallSupportClicked = false;
        // Textoo makes the links in the description clickable; a tap on any of them sets
        // mCallSupportClicked for the button below.
        Textoo.config((TextView) popupView.findViewById(R.id.desc1))
                .addLinksHandler(
                        new LinksHandler() {
                            @Override
                            public boolean onClick(View view, String url) {
                                mCallSupportClicked = true;

                                return false;
                            }
                        }
                )
                .apply();

        Button btn = popupView.findViewById(R.id.migrateButton);
        btn.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Close the popup
                mWindowManager.removeView(popupView);

                if ( mCallSupportClicked ) {
                    Thread contactSupportThread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            String username = "";
                            if (login_usertxt.getText() != null) {
                                username = login_usertxt.getText().toString().trim();
                            }

                            PushAppHelper.getInstance().setDevEnv(username);
                            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), STATS_RESET_PASSWORD_CALL_SUPPORT + " " + username);
                        }
                    });
                    contactSupportThread.start();
                } else {
                    Thread popupThread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            String username = "";
                            if (login_usertxt.getText() != null) {
                                username = login_usertxt.getText().toString().trim();
                            }

                            PushAppHelper.getInstance().setDevEnv(username);
                            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), STATS_RESET_PASSWORD_DISMISS + " " + username);
                        }
                    });
                    popupThread.start();
                }
            }
        });

        // Show the popup centered as an application panel
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                0,
                PixelFormat.TRANSLUCENT
        );

        // The panel is centered, and with WRAP_CONTENT on both sides it is only as large as its
        // content.
        params.gravity = Gravity.CENTER;
        params.setTitle("Load Average");

        // Add the view to the window
        mWindowManager.addView(popupView, params);
    }

    /**
     * Continues the login started by the button's permission prompt and reports the first three
     * results. For example, [GRANTED, DENIED, GRANTED] sends "permissionignorebatteryoptimizations
     * true", "permissioncontact false" and "permissionmicrophone true"; a cancelled request gives
     * empty arrays and reports all three as false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                boolean ignoreBatteryOptimizations = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "permissionignorebatteryoptimizations " + ignoreBatteryOptimizations);

                boolean contactGranted = grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "permissioncontact " + contactGranted);

                boolean microphoneGranted = grantResults.length > 2 && grantResults[2] == PackageManager.PERMISSION_GRANTED;
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "permissionmicrophone " + microphoneGranted);

                // Login proceeds no matter which permissions were granted; only connectivity
                // decides whether it starts.
                if (ConnectionHelper.getInstance().isConnected()) {

                    PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);

                    RESTFulHelper.getInstance().setIsForceLoggedOut(false);

                    String username = login_usertxt.getText().toString().trim();
                    String password = login_passtxt.getText().toString().trim();

                    String previousUsername = mConfirmedUsername;

                    // Same account-change check as the login button: a name different from the
                    // snapshot calls clearPrefs before the new credentials are stored.
                    if (previousUsername != null && !previousUsername.equals(username)) {
                        PreferenceHelper.getInstance().clearPrefs();
                    }

                    PreferenceHelper.getInstance().setPref("username", username);
                    mConfirmedUsername = username;
                    PreferenceHelper.getInstance().setPref("password", password);
                    PreferenceHelper.getInstance().clearPref("password_temp");

                    SIPHelper.getInstance().updateNotificationModeAfterLogin = true;

                    login(username, password);
                } else {
                    NotificationHelper.getInstance().toastNotify(getResources().getIdentifier("you_are_not_connected_to_the_internet_please_connect_and_try_again_", "string", getPackageName()));
                }

                break;
            }
        }
    }
}
