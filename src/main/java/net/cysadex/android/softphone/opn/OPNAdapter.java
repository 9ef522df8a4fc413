/*
 * Builds one list row per OPNUser, letting the user pick a label, type a number, and start or
 * remove that number's validation. getView inflates a row and fills a label spinner from string
 * resources, plus any custom label the user has. It then branches on the user's state: validated
 * rows are locked and their button opens OPNDeleteDialog, while unvalidated rows stay editable and
 * reformat typed digits as they arrive. Edited users go into RESTFulHelper's unvalidated list,
 * which the button, spinner and clear icon persist with serializeUnvalidatedOPNs, and a
 * ProfileActivity host is asked to refreshOPNs after changes. Layout, view IDs and strings are all
 * looked up by name through getID and getString.
 */
package net.cysadex.android.softphone.opn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.ProfileActivity;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.user.OPNUser;
import net.cysadex.android.softphone.user.OPNUtils;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.RBBUtils;

/**
 * Each row edits the OPNUser objects of the list passed in, so every change is written straight
 * into those shared objects.
 */
public class OPNAdapter extends ArrayAdapter<OPNUser> {
    private final Context context;
    private final ArrayList<OPNUser> mOPNList;
    /**
     * Host that shows the dialog fragments and refreshes the profile list; it is set only when the
     * adapter's context is an AppCompatActivity and stays null otherwise.
     */
    protected AppCompatActivity mParentActivity;

    public OPNAdapter(Context context, ArrayList<OPNUser> opnUserList) {

        // The row layout is resolved by name at runtime, and getID returns 0 when no resource of
        // that name exists.
        super(context, getID("layout", "opn_entry"), opnUserList);
        this.context = context;
        this.mOPNList = opnUserList;
        if (context instanceof AppCompatActivity)
            this.mParentActivity = (AppCompatActivity) context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is never reused, so each listener
        // attached below belongs to exactly one freshly built view.
        View opnView = inflater.inflate(getID("layout", "opn_entry"), parent, false);
        Spinner mSpinnerLabelOPN = opnView.findViewById(getID("id", "spinnerLabelOPN"));
        Button mOPNButton = opnView.findViewById(getID("id","opnButton"));
        EditText mPhoneNumberEditText = opnView.findViewById(getID("id","editTextPhoneNumber"));
        ImageView mOPNClearImageView = opnView.findViewById(getID("id","opnClear"));

        final OPNUser currentOPNUser = this.getItem(position);

        // These are the defaults for an editable row; the validated branch below overrides them.
        mPhoneNumberEditText.setEnabled(true);
        mPhoneNumberEditText.setFocusable(true);
        mPhoneNumberEditText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

        mOPNClearImageView.setVisibility(View.INVISIBLE);

        // Label choices in spinner order; picking the last fixed entry, opnSpinnerCustom, opens
        // OPNCustomDialog instead of setting a label directly.
        List<String> originalOPNLabelList = new ArrayList<>();
        originalOPNLabelList.add(getString("cellLabelId"));
        originalOPNLabelList.add(getString("workLabelId"));
        originalOPNLabelList.add(getString("homeLabelId"));
        originalOPNLabelList.add(getString("mainLabelId"));
        originalOPNLabelList.add(getString("otherLabelId"));
        originalOPNLabelList.add(getString("opnSpinnerCustom"));

        // A label that is not one of the fixed choices, such as text typed into OPNCustomDialog,
        // is appended so that the setSelection calls below can find it through getPosition.
        String customOPNLabel = OPNUtils.convertIDToString(currentOPNUser.getOPNLabel());
        if (customOPNLabel != null && !customOPNLabel.isEmpty() && !originalOPNLabelList.contains(customOPNLabel))
            originalOPNLabelList.add(customOPNLabel);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(),
                R.layout.spinner_textview_align, originalOPNLabelList.toArray(new String[0])
        );
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        mSpinnerLabelOPN.setAdapter(spinnerAdapter);

        // This is the default handler; validated rows replace it further down with the delete
        // handler, since setOnClickListener keeps only the last listener.
        mOPNButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Persist the unvalidated OPNs before validating the number
                RESTFulHelper.getInstance().serializeUnvalidatedOPNs();
                if(mParentActivity instanceof ProfileActivity)
                    ((ProfileActivity) mParentActivity).refreshOPNs();

                // Counts every non-digit character, so text length minus this count gives the
                // number of digits; for example "(555) 123-4567" has 14 characters and 4
                // non-digits, which leaves 10 digits.
                int specialCharAmount = 0;
                final char[] chars = mPhoneNumberEditText.getText().toString().toCharArray();
                for (char oneChar : chars) {
                    if (!Character.isDigit(Character.valueOf(oneChar)))
                        specialCharAmount++;
                }

                //Find the +1/- and subtract it from the mPhoneNumberEditText Length
                if ((mPhoneNumberEditText.getText().toString().startsWith("1") && mPhoneNumberEditText.getText().length() - specialCharAmount < 11) || mPhoneNumberEditText.getText().length() - specialCharAmount < 10) {
                    //Not a valid phone number
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // The positive button has an empty handler, so it only closes the dialog, and
                    // setCancelable(false) makes that button the only way to dismiss it.
                    builder.setTitle(getID("string", "opn_incorrect_number_title"))
                            .setMessage(getID("string", "opn_incorrect_number_message"))
                            .setCancelable(false)
                            .setPositiveButton(getID("string", "opn_incorrect_number_gotit"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    //It is phonable
                    CallOPNDialog opnDialog = new CallOPNDialog();
                    opnDialog.setParentActivity(mParentActivity);
                    // The spinner text is mapped back to a label ID and the number is passed
                    // formatted; mParentActivity's fragment manager hosts the dialog, so it has to
                    // be set at this point.
                    opnDialog.setOPNValues(OPNUtils.convertStringToID(mSpinnerLabelOPN.getSelectedItem().toString()), RBBUtils.formatPhoneNumber(mPhoneNumberEditText.getText().toString()));
                    opnDialog.show(mParentActivity.getSupportFragmentManager(), "CALLOPN");
                }
            }
        });

        // A validated row shows its number formatted and its label read-only in blue, and its
        // button becomes a red delete button.
        if (currentOPNUser.isValidated()) {
            mPhoneNumberEditText.setText(RBBUtils.formatPhoneNumber(currentOPNUser.getOPNNumber()));
            mSpinnerLabelOPN.setSelection(spinnerAdapter.getPosition(OPNUtils.convertIDToString(currentOPNUser.getOPNLabel())));
            mSpinnerLabelOPN.setEnabled(false);
            mPhoneNumberEditText.setEnabled(false);
            mPhoneNumberEditText.setFocusable(false);
            mOPNButton.setEnabled(true);
            mPhoneNumberEditText.setTextColor(getContext().getColor(R.color.primary_blue_color));
            mOPNClearImageView.setVisibility(View.INVISIBLE);
            mOPNButton.setText(getString("opn_delete_delete"));
            mOPNButton.setBackgroundColor(getContext().getColor(R.color.red));
            mOPNButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The deletion itself, and the sync that follows it, happen in OPNDeleteDialog
                    // once the user confirms.
                    OPNDeleteDialog deleteDialog = new OPNDeleteDialog();
                    deleteDialog.setParentActivity(mParentActivity);
                    deleteDialog.setOPNToDelete(currentOPNUser);
                    deleteDialog.show(mParentActivity.getSupportFragmentManager(), "DELETEOPN");

                }
            });
        } else {
            // An unvalidated row with no number yet gets an empty, editable field and a disabled
            // button until enough digits are typed.
            if (currentOPNUser.getOPNNumber() == null) {
                mOPNButton.setEnabled(false);
                mPhoneNumberEditText.setEnabled(true);
                mSpinnerLabelOPN.setSelection(spinnerAdapter.getPosition(OPNUtils.convertIDToString(currentOPNUser.getOPNLabel())));
                mSpinnerLabelOPN.setEnabled(true);
                mOPNClearImageView.setVisibility(View.INVISIBLE);
            } else {
                mPhoneNumberEditText.setText(currentOPNUser.getOPNNumber());
                // An empty string is handled like a missing number, except that the field text is
                // set first.
                if (currentOPNUser.getOPNNumber().isEmpty()) {
                    mOPNButton.setEnabled(false);
                    mOPNClearImageView.setVisibility(View.INVISIBLE);
                    mPhoneNumberEditText.setEnabled(true);
                    mPhoneNumberEditText.setFocusable(true);
                } else {
                    //Find the +1/- and subtract it from the mPhoneNumberEditText Length
                    int specialAmount = 0;
                    // Applies the same digit count and 10/11-digit rule as the button handler, but
                    // to the stored number. Too short leaves the field editable with the button
                    // disabled; long enough locks the field and enables the button, and the clear
                    // icon is then the only way to unlock it.
                    final char[] mPhoneArray = currentOPNUser.getOPNNumber().toCharArray();
                    for (char oneChar : mPhoneArray) {
                        if (!Character.isDigit(Character.valueOf(oneChar)))
                            specialAmount++;
                    }

                    if ((currentOPNUser.getOPNNumber().startsWith("1") && currentOPNUser.getOPNNumber().length() - specialAmount < 11) || currentOPNUser.getOPNNumber().length() - specialAmount < 10) {
                        mOPNButton.setEnabled(false);
                        mOPNClearImageView.setVisibility(View.VISIBLE);
                        mPhoneNumberEditText.setEnabled(true);
                        mPhoneNumberEditText.setFocusable(true);
                    } else {
                        mOPNClearImageView.setVisibility(View.VISIBLE);
                        mOPNButton.setEnabled(true);
                        mPhoneNumberEditText.setEnabled(false);
                        mPhoneNumberEditText.setFocusable(false);
                    }
                }

                mSpinnerLabelOPN.setSelection(spinnerAdapter.getPosition(OPNUtils.convertIDToString(currentOPNUser.getOPNLabel())));
                mSpinnerLabelOPN.setEnabled(true);
            }
            // Every unvalidated row, in all three cases above, gets bold grey text and both
            // watchers, with the library PhoneNumberFormattingTextWatcher added ahead of the
            // custom one.
            mPhoneNumberEditText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
            mPhoneNumberEditText.setTextColor(getContext().getColor(R.color.grey_unvalidated));
            mPhoneNumberEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            mPhoneNumberEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    //Formatted the phone number  using RBBUtils
                    mPhoneNumberEditText.removeTextChangedListener(this);

                    // Keeps only the digits of the new text.
                    final char[] mPhoneArray = charSequence.toString().toCharArray();
                    String realNumber = "";
                    for (char oneChar : mPhoneArray) {
                        if (Character.isDigit(Character.valueOf(oneChar)))
                            realNumber += oneChar;
                    }
                    // With no digits left, the field and the stored number are both cleared, the
                    // button is disabled and the clear icon is hidden.
                    if (realNumber.equals("")) {
                        mPhoneNumberEditText.setText("");
                        currentOPNUser.setOPNNumber("");
                        mOPNButton.setEnabled(false);
                        mOPNClearImageView.setVisibility(View.INVISIBLE);
                        mPhoneNumberEditText.addTextChangedListener(this);
                    } else {
                        // Normalizes to at most 11 digits with a leading 1. Typed "2125551234"
                        // becomes "12125551234", and a 12-digit entry such as "212555123499"
                        // becomes "1212555123499", which is then cut to "12125551234".
                        if (realNumber.startsWith("1")) {
                            if (realNumber.length() > 11)
                                realNumber = realNumber.substring(0, 11);
                        } else {
                            realNumber = "1" + realNumber;
                            if (realNumber.length() > 11)
                                realNumber = realNumber.substring(0, 11);
                        }

                        // A digit string of exactly "1" is kept as it is; any other string is
                        // replaced by formatPhoneNumber's result unless that result is null.
                        if (!realNumber.equals("1")) {
                            String formated = RBBUtils.formatPhoneNumber(realNumber);
                            if (formated != null)
                                realNumber = formated;

                        }

                        // The field is rewritten only when the result differs from what is shown,
                        // and the cursor is then moved to the end of the new text.
                        if (!realNumber.equals(charSequence.toString())) {

                            mPhoneNumberEditText.setText(realNumber);
                            mPhoneNumberEditText.setSelection(mPhoneNumberEditText.getText().length());
                        }

                        // The stored number is the normalized text, formatted where possible,
                        // rather than the raw input.
                        currentOPNUser.setOPNNumber(realNumber);
                        mPhoneNumberEditText.addTextChangedListener(this);

                        // Here the button is enabled by PhoneHelper.isPhonableNumber, not by the
                        // digit count used in the other checks.
                        if (PhoneHelper.getInstance().isPhonableNumber(currentOPNUser.getOPNNumber()))
                            mOPNButton.setEnabled(true);
                        else
                            mOPNButton.setEnabled(false);

                        if(charSequence.toString().isEmpty())
                            mOPNClearImageView.setVisibility(View.INVISIBLE);
                        else
                            mOPNClearImageView.setVisibility(View.VISIBLE);

                        // The contains check keeps the edited user in the shared unvalidated list
                        // at most once.
                        if(!RESTFulHelper.getInstance().getUnvalidatedOPNS().contains(currentOPNUser)) {
                            RESTFulHelper.getInstance().addUnvalidatedOPNS(currentOPNUser);
                        }

                    }
                }

                @Override
                public void afterTextChanged(Editable charSequence) {
                }
            });


            mSpinnerLabelOPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Spinner also delivers onItemSelected for its initial selection. This flag skips
                // that first call, so building the row neither adds the user to the unvalidated
                // list nor changes its label.
                boolean isSpinnerFirstCall = true;

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    if (!isSpinnerFirstCall) {
                        // The first real label change adds the user to the unvalidated list and
                        // persists it immediately.
                        if (!RESTFulHelper.getInstance().getUnvalidatedOPNS().contains(currentOPNUser)) {
                            RESTFulHelper.getInstance().addUnvalidatedOPNS(currentOPNUser);
                            RESTFulHelper.getInstance().serializeUnvalidatedOPNs();
                        }
                        // Choosing the custom entry leaves the label to OPNCustomDialog; any other
                        // entry is mapped to an ID, stored on the user and persisted.
                        if (mSpinnerLabelOPN.getItemAtPosition(position).toString().equals(getString("opnSpinnerCustom"))) {
                            //Call the dialog and get the custom label
                            OPNCustomDialog opnCustomDialog = new OPNCustomDialog();
                            opnCustomDialog.setCurrentOPN(currentOPNUser);
                            opnCustomDialog.setParentActivity(mParentActivity);
                            opnCustomDialog.show(mParentActivity.getSupportFragmentManager(), "DELETEOPN");
                        } else {
                            //Set currentOPN label as converted spinner
                            currentOPNUser.setOPNLabel(OPNUtils.convertStringToID(mSpinnerLabelOPN.getSelectedItem().toString()));
                            RESTFulHelper.getInstance().serializeUnvalidatedOPNs();
                        }

                    }
                    isSpinnerFirstCall = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            mOPNClearImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing resets the stored number to "" and unlocks the field. The
                    // setText("") call also runs the text watcher, whose empty branch clears
                    // everything again, and then the list is persisted and the host refreshed.
                    mOPNClearImageView.setVisibility(View.INVISIBLE);
                    currentOPNUser.setOPNNumber("");
                    mOPNButton.setEnabled(false);
                    mPhoneNumberEditText.setText("");
                    mPhoneNumberEditText.setEnabled(true);
                    mPhoneNumberEditText.setFocusable(true);
                    mPhoneNumberEditText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);
                    mPhoneNumberEditText.setTextColor(getContext().getColor(R.color.grey_unvalidated));
                    RESTFulHelper.getInstance().serializeUnvalidatedOPNs();
                    if(context instanceof ProfileActivity)
                        ((ProfileActivity) context).refreshOPNs();
                }
            });
        }

        return opnView;
    }

    public void setSpinnerValue(Spinner spinnerLabelOPN, String s) {
    }

    /**
     * Looks up a string resource by name in the app context's package and returns the literal "Not
     * found" when getIdentifier yields 0; otherwise it returns the resource text for the current
     * locale.
     */
    public String getString(String stringToTranslate) {
        int stringKey = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(stringToTranslate, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        if (stringKey == 0)
            return ("Not found");
        else return LifeCycleHelper.getInstance().getAppContext().getResources().getString(stringKey);
    }

    /**
     * Resolves a resource of the given type and name to its ID, or 0 if none exists. It is static
     * because the constructor calls it inside the super(...) arguments, where instance methods are
     * not allowed.
     */
    public static int getID(String type, String name) {
        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, type, LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }

    /**
     * Returns resources for another locale without changing the given context: the configuration
     * is copied before setLocale, and a new context is built from that copy.
     */
    Resources getLocalizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }
}
