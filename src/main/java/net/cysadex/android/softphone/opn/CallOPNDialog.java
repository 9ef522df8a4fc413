/*
 * Asks whether the user wants an automatic call to verify a number. The label and number come from
 * setOPNValues, or from saved state when the dialog is recreated. The positive button passes the
 * same activity and values to a CodeVerificationOPNDialog. The negative button opens a
 * TryLaterOPNDialog and appends a reshaped form of the stored username to the OPN_ONBOARDING
 * preference. If no parent activity was set, the hosting activity is used.
 */
package net.cysadex.android.softphone.opn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.softphone.R;

public class CallOPNDialog extends AppCompatDialogFragment {

    /**
     * Label and number of the number being verified; they are saved in onSaveInstanceState and
     * passed unchanged to the verification dialog.
     */
    private String mOPNLabel;
    private String mOPNNumber;
    private AppCompatActivity mParentActivity;

    public void setParentActivity(AppCompatActivity activity) {
        mParentActivity = activity;
    }

    public void setOPNValues(String OPNlabel, String OPNnumber) {
        mOPNLabel = OPNlabel;
        mOPNNumber = OPNnumber;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restore first so that a dialog recreated by the system, which never had setOPNValues
        // called, still has its values when a button is pressed.
        if (savedInstanceState != null) {
            mOPNLabel = savedInstanceState.getString("opn_label");
            mOPNNumber = savedInstanceState.getString("opn_number");
        }
        // A recreated fragment loses the activity given through setParentActivity, so the host is
        // used instead; the click handlers need it for the fragment manager.
        if (mParentActivity == null)
            mParentActivity = (AppCompatActivity) getActivity();
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(R.string.call_opn)
                .setPositiveButton(R.string.opn_callme, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Auto Call me
                        CodeVerificationOPNDialog codeVerificationOPNDialog = new CodeVerificationOPNDialog();
                        codeVerificationOPNDialog.setParentActivity(mParentActivity);
                        codeVerificationOPNDialog.setOPNValues(mOPNLabel, mOPNNumber);
                        // The verification dialog takes over from here; it registers the number
                        // and starts the challenge itself.
                        codeVerificationOPNDialog.show(mParentActivity.getSupportFragmentManager(), "TRYLATEROPN");
                    }
                })
                .setNegativeButton(R.string.opn_trylater, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Don't Auto Call me / Do later
                        TryLaterOPNDialog tryLaterOPNDialog = new TryLaterOPNDialog();
                        tryLaterOPNDialog.setParentActivity(mParentActivity);
                        tryLaterOPNDialog.show(mParentActivity.getSupportFragmentManager(), "TRYLATEROPN");

                        // The username is reduced to its bare form before storing: one leading "@"
                        // is removed, then at most one trailing run of up to three "@". The
                        // "length > 1" guards keep a lone "@" from being cut to an empty string.
                        String username = PreferenceHelper.getInstance().getStringPreference("username", null);
                        if (username.startsWith("@") && username.length() > 1)
                            username = username.substring(1);

                        // The longest suffix is tested first so that "@@@" is removed whole rather
                        // than one character at a time. Example: "@user@domain@@@" loses its
                        // leading "@" and then "@@@", leaving "user@domain".
                        if (username.endsWith("@@@") && username.length() > 1)
                            username = username.substring(0, username.length() - 3);
                        else if (username.endsWith("@@") && username.length() > 1)
                            username = username.substring(0, username.length() - 2);
                        else if (username.endsWith("@") && username.length() > 1)
                            username = username.substring(0, username.length() - 1);

                        // The split is at the first "@" only, and the two parts are swapped.
                        // Example: "user@domain" becomes "domain,user".
                        if (username.contains("@")) {
                            final String[] splitted = username.split("@", 2);
                            username = splitted[1] + "," + splitted[0];
                        }

                        // Entries are appended as "value;" to any existing text. Nothing checks
                        // for duplicates, so pressing the button again adds the same entry again.
                        String stringToStore = PreferenceHelper.getInstance().getStringPreference("OPN_ONBOARDING", "");
                        stringToStore += username + ";";
                        PreferenceHelper.getInstance().setPref("OPN_ONBOARDING", stringToStore);

                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read back in onCreateDialog.
        outState.putString("opn_label", mOPNLabel);
        outState.putString("opn_number", mOPNNumber);
    }


}
