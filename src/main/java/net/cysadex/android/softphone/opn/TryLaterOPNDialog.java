/*
 * Shows an alert with a single OK button. When the parent activity is a ProfileActivity, OK only
 * closes the dialog. Otherwise it resets the forced-logout preference, reports the device as
 * logged in, opens the main tab screen flagged as a first login, and finishes the parent activity.
 * The parent can be set before the dialog is built; if it is not, the hosting activity is used.
 */
package net.cysadex.android.softphone.opn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.softphone.NGMainTabActivity;
import net.cysadex.android.softphone.ProfileActivity;
import net.cysadex.android.softphone.R;

public class TryLaterOPNDialog extends AppCompatDialogFragment {

    private AppCompatActivity mParentActivity;

    public void setParentActivity(AppCompatActivity parentActivity) {
        this.mParentActivity=parentActivity;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The field is null when setParentActivity was never called, or when the fragment was
        // recreated. The cast then requires the host to be an AppCompatActivity.
        if (mParentActivity == null)
            mParentActivity = (AppCompatActivity) getActivity();
        AlertDialog.Builder builder =new AlertDialog.Builder(getActivity(),android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(R.string.opn_laternoproblems);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // On the profile screen the user stays where they are, so no preference change or
                // navigation happens.
                if(mParentActivity instanceof ProfileActivity) {
                    dismiss();
                }
                else
                {
                    // The preference is cleared before the main screen starts, so the next screen
                    // does not see the user as forced out.
                    PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
                    PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(),"loggedin");
                    Intent newIntent=new Intent(getContext(),NGMainTabActivity.class);
                    // FIRST_LOGIN tells the main tab screen that it is opened right after this
                    // confirmation.
                    newIntent.putExtra("FIRST_LOGIN",true);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TryLaterOPNDialog.this.startActivity(newIntent);
                    // Finishing the parent after starting the new activity removes the screen the
                    // dialog was shown over from the back stack.
                    mParentActivity.finish();
                    TryLaterOPNDialog.this.dismiss();
                }
            }
        });

        return builder.create();
    }
}
