/*
 * Shows a light device-default alert with the call_opn message and two buttons labelled opn_callme
 * and opn_trylater. Both click listeners are empty, so either button only closes the dialog, since
 * AlertDialog buttons dismiss it by default.
 */
package net.cysadex.android.softphone.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import net.cysadex.android.softphone.R;

public class DeleteMessageDialog extends AppCompatDialogFragment {

    private AppCompatActivity mParentActivity;
    private String mFileToDelete;
    private int mIDToDelete;

    public void setParentActivity(AppCompatActivity parentActivity) {
        mParentActivity = parentActivity;
    }
    public void setFileToDeleteVales(String filename, int id) {
        mFileToDelete = filename;
        mIDToDelete = id;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hosting activity from getActivity() serves as the context, and the explicit
        // device-default light alert theme is used instead of the app theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(R.string.call_opn)
        .setPositiveButton(R.string.opn_callme, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        })
        .setNegativeButton(R.string.opn_trylater, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
