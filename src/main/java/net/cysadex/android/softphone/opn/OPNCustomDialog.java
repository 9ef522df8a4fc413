/*
 * Asks the user for a custom label and writes it onto one OPNUser. The caller sets the user and
 * the parent activity before show; on OK the typed text becomes the label, the unvalidated OPNs
 * are persisted through RESTFulHelper, and a ProfileActivity host refreshes its list. Across
 * recreation the user is tracked by number: onSaveInstanceState saves the number and
 * onCreateDialog finds the matching entry in the unvalidated list again.
 */
package net.cysadex.android.softphone.opn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.ProfileActivity;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.user.OPNUser;
import net.cysadex.android.util.RBBConstants;

public class OPNCustomDialog extends AppCompatDialogFragment {
    private OPNUser mCurrentOPN;
    private AppCompatActivity mParentActivity;

    public void setParentActivity(AppCompatActivity parentActivity) {
        this.mParentActivity = parentActivity;
    }

    public void setCurrentOPN(OPNUser opnUser) {
        this.mCurrentOPN = opnUser;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated dialog gets its activity from its host and finds its OPN again by number.
        if (mParentActivity == null)
            mParentActivity = (AppCompatActivity) getActivity();
        // If several unvalidated entries share the saved number, the last match wins.
        if (savedInstanceState != null)
            for (OPNUser opnUser : RESTFulHelper.getInstance().getUnvalidatedOPNS())
                if (opnUser.getOPNNumber().equals(savedInstanceState.getString("opn_number")))
                    mCurrentOPN = opnUser;
        // The layout is inflated with no parent because AlertDialog.Builder.setView attaches it to
        // the dialog.
        View view = LayoutInflater.from(mParentActivity).inflate(R.layout.opncustom, null);
        TextView titleCustom = view.findViewById(R.id.titleCustom);
        titleCustom.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
        final EditText editTextCustom = view.findViewById(R.id.editTextCustom);
        editTextCustom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(charSequence.length() >10) {
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The raw text is stored as the label without conversion to an ID;
                        // OPNAdapter later appends such a label to its spinner choices when it is
                        // not one of the fixed ones.
                        mCurrentOPN.setOPNLabel(editTextCustom.getText().toString());
                        RESTFulHelper.getInstance().serializeUnvalidatedOPNs();
                        if (mParentActivity instanceof ProfileActivity)
                            ((ProfileActivity) mParentActivity).refreshOPNs();
                    }
                })
                .setNegativeButton(R.string.opn_delete_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OPNCustomDialog.this.dismiss();
                    }
                });
        // Focus goes to the text field so the user can type the label straight away.
        editTextCustom.requestFocus();
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The number is the key used to find this user again in the unvalidated list after
        // recreation.
        outState.putString("opn_number", mCurrentOPN.getOPNNumber());
    }
}
