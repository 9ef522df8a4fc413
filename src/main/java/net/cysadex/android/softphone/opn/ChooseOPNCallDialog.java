package net.cysadex.android.softphone.opn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;

import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.PhoneEntry;

/**
 * Show a popup to choose which number to call depending on contact or number pressed
 */
public class ChooseOPNCallDialog extends AppCompatDialogFragment {


    private ContactEntry mContactEntry;
    private AppCompatActivity mParentActivity;

    /**
     * Call this before the dialog is created, because onCreateDialog dereferences both the
     * activity and the contact. A recreated dialog gets them back from its host and saved state.
     */
    public void setParentActivity(AppCompatActivity activity, ContactEntry contactEntry) {
        mParentActivity = activity;
        mContactEntry = contactEntry;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null)
            mContactEntry = (ContactEntry) savedInstanceState.getSerializable("contact");
        if (mParentActivity == null)
            mParentActivity = (AppCompatActivity) getActivity();
        View customLayout = LayoutInflater.from(mParentActivity).inflate(R.layout.callopn, null);

        final ListView listViewOPNs = (ListView) customLayout.findViewById(R.id.numberToCallList);

        // Uses the numbers stored on the contact when it has any, and otherwise the numbers looked
        // up by the contact's id.
        ArrayList<PhoneEntry> listOfPhoneEntry = mContactEntry.getPhoneNumbers();

        // No numbers on the contact: look them up by contact id
        if(mContactEntry.getPhoneNumbers().size() == 0)
            listOfPhoneEntry = PushAppHelper.getInstance().getPhonesEntriesByID(mContactEntry.getId());
        // Holds the same list the adapter shows. That way the checked position in the click
        // handlers indexes the row the user actually saw.
        final ArrayList<PhoneEntry> shownPhoneEntries = listOfPhoneEntry;

        ChooseOPNAdapter chooseOPNAdapter = new ChooseOPNAdapter(mParentActivity, listOfPhoneEntry);
        listViewOPNs.setAdapter(chooseOPNAdapter);

        // set the adapter to single choice selection so the items can be selected and highlighted
        listViewOPNs.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Select first number
        listViewOPNs.setItemChecked(0, true);
        // The first row is checked before the dialog opens, so either button has a position even
        // if the user never taps a row.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.callOPNTheme);

        builder.setView(customLayout)
                .setPositiveButton(R.string.phone_number_just_once, new DialogInterface.OnClickListener() {
                    // Places the call to the checked number without storing anything.
                    public void onClick(DialogInterface dialog, int id) {
                        // Call number just once
                        int checked = listViewOPNs.getCheckedItemPosition();

                        PhoneEntry selectedPhoneNumber = shownPhoneEntries.get(checked);
                        PhoneHelper.getInstance().preCallIntent(shownPhoneEntries.get(checked).getPhoneNumber(),getContext());
                    }
                })
                .setNegativeButton(R.string.phone_number_always, new DialogInterface.OnClickListener() {
                    // Places the call and also stores the chosen number as a preference keyed by
                    // the contact's id.
                    public void onClick(DialogInterface dialog, int id) {
                        int checked = listViewOPNs.getCheckedItemPosition();

                        PhoneHelper.getInstance().preCallIntent(shownPhoneEntries.get(checked).getPhoneNumber(),getContext());
                        PreferenceHelper.getInstance().setPref(mContactEntry.getId(), shownPhoneEntries.get(checked).getPhoneNumber());
                    }
                });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("contact", mContactEntry);
    }


}
