/*
 * Tells the user an OPN was validated and, on OK, records onboarding data and moves on. A
 * background thread derives an entry from the "username" preference and appends it to the
 * semicolon-separated "OPN_ONBOARDING" preference. It then synchronizes the OPN numbers and
 * returns to the UI thread, where it either opens NGMainTabActivity as a first login or refreshes
 * ProfileActivity, and finally dismisses itself.
 */
package net.cysadex.android.softphone.opn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.NGMainTabActivity;
import net.cysadex.android.softphone.ProfileActivity;
import net.cysadex.android.softphone.R;

public class OPNValidatedDialog extends AppCompatDialogFragment {
    private AppCompatActivity mParentActivity;
    private String mOPNNumber;
    private String mOPNLabel;

    public void setParentActivity(AppCompatActivity parentActivity) {
        this.mParentActivity = parentActivity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated dialog takes its activity from its host.
        if (mParentActivity == null)
            mParentActivity = (AppCompatActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(R.string.opn_success)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Thread mOPNValidated = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String mSipUsername = PreferenceHelper.getInstance().getStringPreference("username", null);
                                // Drops one leading "@" when at least one character follows it.
                                if(mSipUsername.startsWith("@") && mSipUsername.length()>1) {
                                    mSipUsername = mSipUsername.substring(1);
                                }

                                // Trailing at-signs are stripped longest first (three, then two,
                                // then one), so "user@host@@" loses both of its trailing signs.
                                if(mSipUsername.endsWith("@@@") && mSipUsername.length()>1) {
                                    mSipUsername = mSipUsername.substring(0,mSipUsername.length()-3);
                                } else if (mSipUsername.endsWith("@@") && mSipUsername.length()>1){
                                    mSipUsername = mSipUsername.substring(0,mSipUsername.length()-2);
                                } else if (mSipUsername.endsWith("@") && mSipUsername.length()>1){
                                    mSipUsername = mSipUsername.substring(0,mSipUsername.length()-1);
                                }

                                // The remaining text is split at its first "@" and the halves are
                                // swapped. For example, "@user@host@@" becomes "user@host@@", then
                                // "user@host", then "host,user", and "host,user;" is appended to
                                // the stored list.
                                if (mSipUsername.contains("@")) {
                                    //Split it and set it in onboarding preferences
                                    final String[] usernameInfo = mSipUsername.split("@", 2);
                                    mSipUsername = usernameInfo[1] + "," +usernameInfo[0];
                                }
                                String mOPNOnboarding = PreferenceHelper.getInstance().getStringPreference("OPN_ONBOARDING", "");
                                mOPNOnboarding+= mSipUsername + ";";
                                PreferenceHelper.getInstance().setPref("OPN_ONBOARDING", mOPNOnboarding);

                                // The sync runs after the preference write, and the UI step waits
                                // for the sync, because all three run in order on this one thread.
                                RESTFulHelper.getInstance().synchronizeOPNNumbers();
                                mParentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Outside ProfileActivity, validation ends onboarding: the
                                        // main tab activity is started with FIRST_LOGIN set and
                                        // the current activity is finished. Inside
                                        // ProfileActivity, only the list is refreshed.
                                        if (!(mParentActivity instanceof ProfileActivity)) {
                                            Intent launchOnboarding = new Intent(mParentActivity, NGMainTabActivity.class);
                                            launchOnboarding.putExtra("FIRST_LOGIN", true);
                                            launchOnboarding.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            mParentActivity.startActivity(launchOnboarding);
                                            mParentActivity.finish();
                                        } else if (mParentActivity instanceof ProfileActivity)
                                            ((ProfileActivity) mParentActivity).refreshOPNs();

                                        // The dialog is dismissed on the UI thread, after the
                                        // navigation or the refresh.
                                        OPNValidatedDialog.this.dismiss();
                                    }
                                });

                            }
                        });
                        mOPNValidated.start();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
    /**
     * Stores the label and number passed in by the caller on this dialog.
     */
    public void setOPNValues(String dataLabel, String dataNumber) {
        this.mOPNLabel = dataLabel;
        this.mOPNNumber = dataNumber;
    }
}
