package net.cysadex.android.softphone;

import android.view.View;

import java.util.List;

import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.contacts.ContactEntry;

/**
 * Contact suggestions under PhoneActivity's dialpad. Same list and filter as
 * SearchContactNewConvAdapter (the dialed digits match stored and device numbers), but a tap calls
 * the contact's first number.
 */
public class SearchContactsDialpadAdapter extends SearchContactNewConvAdapter {

    private PhoneActivity mParentActivity;

    public SearchContactsDialpadAdapter(PhoneActivity parentActivity, List<ContactEntry> myDataset) {
        super(parentActivity, myDataset);
        mParentActivity = parentActivity;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (position < mFilteredDataset.size()) {
            final ContactEntry currentContact = mFilteredDataset.get(position);
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentContact.getPhoneNumbers().size() == 0) {
                        PhoneHelper.getInstance().getContactsNumbers(currentContact);
                    }
                    // A contact without any number does nothing.
                    if (currentContact.getPhoneNumbers().size() > 0) {
                        SIPHelper.getInstance().setLastCallInitFrom("dialpad");
                        PhoneHelper.getInstance().preCallIntent(currentContact.getPhoneNumber(0).getPhoneNumber(), mParentActivity);
                    }
                }
            });
        }
    }
}
