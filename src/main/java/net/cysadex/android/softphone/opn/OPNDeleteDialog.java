/*
 * Confirms and carries out the removal of one OPN. setOPNToDelete names the user; on confirm,
 * deleteOPN is called with its primary key, then a background thread synchronizes the OPN numbers
 * and, if the host is ProfileActivity, refreshes its list on the UI thread. Cancel only dismisses
 * the dialog.
 */
package net.cysadex.android.softphone.opn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.ProfileActivity;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.user.OPNUser;

public class OPNDeleteDialog extends AppCompatDialogFragment {
    private OPNUser mOPNToDelete;
    private AppCompatActivity mParentActivity;

    public void setParentActivity(AppCompatActivity parentActivity) {
        this.mParentActivity = parentActivity;
    }

    public void setOPNToDelete(OPNUser opnToDelete) {
        this.mOPNToDelete = opnToDelete;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(R.string.opn_delete_message)
                .setPositiveButton(R.string.opn_delete_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // deleteOPN is called first, on the UI thread, and only after that is the
                        // sync thread started.
                        RESTFulHelper.getInstance().deleteOPN(mOPNToDelete.getOPNPrimaryKey());

                        // synchronizeOPNNumbers runs off the UI thread, and refreshOPNs is posted
                        // back with runOnUiThread because view updates belong on the UI thread.
                        Thread deleteThread  = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RESTFulHelper.getInstance().synchronizeOPNNumbers();
                                if (mParentActivity instanceof ProfileActivity)
                                    mParentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((ProfileActivity) mParentActivity).refreshOPNs();
                                        }
                                    });
                            }
                        });
                        deleteThread.start();
                        // The dialog closes right away without waiting for the thread, so the
                        // refreshed list appears once the sync has finished.
                        OPNDeleteDialog.this.dismiss();
                    }
                })
                .setNegativeButton(R.string.opn_delete_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        OPNDeleteDialog.this.dismiss();
                    }
                });
        return builder.create();
    }
}
