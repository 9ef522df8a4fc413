/*
 * Shows a portrait-only onboarding screen where the user enters a cell number, and records in
 * preferences that the screen was shown. Skip opens the main tab activity with a first-login flag
 * and appends a reshaped form of the stored username to a semicolon-separated list under
 * "OPN_ONBOARDING". Done counts the digits in the entered text and either shows an
 * incorrect-number alert or hands the text to a CallOPNDialog. Two text watchers on the field
 * format it as a phone number and trim input past the digit limit. Layouts, views and strings are
 * all looked up by name at runtime through getID.
 */
package net.cysadex.android.softphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.softphone.opn.CallOPNDialog;
import net.cysadex.android.util.RBBConstants;

public class OPNOnboardingActivity extends AppCompatActivity {

    private Button mButtonDoneOPN;
    private Button mButtonSkipOPN;
    private EditText mCellEditText;

    /**
     * Back navigation is disabled on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The layout is resolved by name; getID yields 0 when no layout has that name.
        setContentView(getID("layout", "opnonboarding"));

		/* remember when the OPN onboarding was last shown */
        PreferenceHelper.getInstance().setPref("LAST_SHOW_OPN", "" + System.currentTimeMillis());
        // Set as soon as the screen is created, before either button is pressed.
        PreferenceHelper.getInstance().setPref("CLICK_ON_LATER_OPN", true);

        mButtonDoneOPN = (Button) findViewById(getID("id","buttonDoneOPN"));
        mButtonDoneOPN.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

        mButtonSkipOPN = (Button) findViewById(getID("id","buttonSkipOPN"));
        mButtonSkipOPN.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

        mCellEditText = (EditText) findViewById(getID("id","cellEditText"));

        // The versionX string is a format pattern filled in with the app version name.
        String versionName = String.format(getResources().getString(getID("string","versionX")), LifeCycleHelper.getInstance().getAppVersionName());

        TextView tv = (TextView) findViewById(getID("id","welcome_babytelversion"));
        tv.setText(versionName);

        tv = (TextView) findViewById(getID("id","gotnumbers_title"));
        tv.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);

        tv = (TextView) findViewById(getID("id","gotnumbers_desc"));
        tv.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);

        tv = (TextView) findViewById(getID("id","cellTitle"));
        tv.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);

        mButtonSkipOPN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
                Intent intent=new Intent(getApplicationContext(), NGMainTabActivity.class);

                intent.putExtra("FIRST_LOGIN", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // finish only marks this screen for closing, so the preference update below still
                // runs in this click.
                finish();

                String tmpNumber = PreferenceHelper.getInstance().getStringPreference("username", null);
                // Strips one leading "@", then at most one trailing run of three, two or one "@",
                // longest first. Example: "@abc@@" becomes "abc@@", then "abc".
                if(tmpNumber.startsWith("@") && tmpNumber.length() > 1) tmpNumber = tmpNumber.substring(1);
                if(tmpNumber.endsWith("@@@") && tmpNumber.length() > 1) tmpNumber = tmpNumber.substring(0, tmpNumber.length()-3);
                else if(tmpNumber.endsWith("@@") && tmpNumber.length() > 1) tmpNumber = tmpNumber.substring(0, tmpNumber.length()-2);
                else if(tmpNumber.endsWith("@") && tmpNumber.length() > 1) tmpNumber = tmpNumber.substring(0, tmpNumber.length()-1);

                // Splitting with limit 2 keeps any later "@" in the second part, and the halves
                // are swapped around a comma. Example: "555@host" becomes "host,555".
                if(tmpNumber.contains("@")){
                    String[] parts = tmpNumber.split("@", 2);
                    tmpNumber = parts[1] + "," + parts[0];
                }

                String oldOPNLogin = PreferenceHelper.getInstance().getStringPreference("OPN_ONBOARDING", "");
                // Each skip appends a new entry ending in ";" to the existing list.
                oldOPNLogin += tmpNumber + ";";
                //save this user-name as OPN enabled;
                PreferenceHelper.getInstance().setPref("OPN_ONBOARDING", oldOPNLogin);

            }
        });


        // this listener is for the Done button.
        mButtonDoneOPN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Non-digits are counted because the formatting watcher inserts separators, so
                // length minus this count is the digit count.
                char[] tmparray = mCellEditText.getText().toString().toCharArray();
                int nonDigitCount = 0;
                for (char tmpVal : tmparray) {
                    if (!Character.isDigit(tmpVal))
                        nonDigitCount++;
                }

                // Requires at least 11 digits when the text starts with "1", otherwise at least
                // 10. Example: "555-123-4567" has 12 characters and 2 non-digits, giving 10
                // digits, so it passes; "1 555-123-4567" has 11 digits and also passes.
                if ((mCellEditText.getText().toString().startsWith("1") && (mCellEditText.getText().length() - nonDigitCount) < 11) ||
                        (mCellEditText.getText().length() - nonDigitCount) < 10) {

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(OPNOnboardingActivity.this);
                    builder1.setTitle(getID("string","opn_incorrect_number_title"));
                    builder1.setMessage(getID("string","opn_incorrect_number_message"))
                            .setCancelable(false)
                            .setPositiveButton(getID("string","opn_incorrect_number_gotit"), new DialogInterface.OnClickListener() {
                                // The button has no action beyond dismissing the non-cancelable
                                // alert.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    AlertDialog alert1 = builder1.create();
                    alert1.show();
                } else {
                    //Show Call Confirmation Dialog.

                    CallOPNDialog c = new CallOPNDialog();
                    c.setParentActivity(OPNOnboardingActivity.this);
                    // The text is passed as shown, separators included, not reduced to digits.
                    c.setOPNValues("cellLabelId", mCellEditText.getText().toString());
                    c.show(getSupportFragmentManager(), "CALLOPN");

                }

            }
        });

        // Added before the limiter so the formatter sees each change first.
        mCellEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // limit input to 11 digits with a leading 1, otherwise to 10 digits
        mCellEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Detached so the setText calls below do not call back into this method; it is
                // reattached at the end.
                mCellEditText.removeTextChangedListener(this);
                char[] tmparray = s.toString().toCharArray();
                int digitCount = 0;
                for (char tmpVal : tmparray) {
                    if (Character.isDigit(tmpVal))
                        digitCount++;
                }
                // The limit is 11 digits with a leading "1" and 10 digits otherwise, matching the
                // Done check.
                if (s.toString().startsWith("1")) {
                    if (digitCount > 11) {

                        // Only the last character is dropped, so one keystroke past the limit is
                        // undone. Example: typing a digit after "555-123-4567" gives 11 digits
                        // with no leading "1", so that digit is removed.
                        mCellEditText.setText(s.subSequence(0, s.length() - 1));
                        // Moves the cursor to the end, since setText replaces the whole text.
                        mCellEditText.setSelection(mCellEditText.getText().length());
                    }
                } else {
                    if (digitCount > 10) {
                        mCellEditText.setText(s.subSequence(0, s.length() - 1));
                        mCellEditText.setSelection(mCellEditText.getText().length());
                    }
                }

                mCellEditText.addTextChangedListener(this);
            }
        });

    }

    /**
     *
     * @param key String
     * @return String
     */
    public String getString(String key) {
        Resources res = this.getResources();
        // getIdentifier returns 0 when no string resource has this name, which maps to the literal
        // "Not found".
        int resId = res.getIdentifier(key, "string", getPackageName());
        if (resId == 0) {
            return "Not found";
        }
        return res.getString(resId);
    }

    /**
     *
     * @param defTypeStr String
     * @param strId String
     * @return int
     */
    public int getID(String defTypeStr, String strId) {
        Resources res = this.getResources();
        // Returns 0 when no resource of this type and name exists in the app package; callers here
        // pass the result on unchecked.
        return res.getIdentifier(strId, defTypeStr, getPackageName());
    }

}
