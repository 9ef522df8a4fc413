package net.cysadex.android.softphone;

import android.content.Intent;
import android.view.View;

import java.util.List;

import net.cysadex.android.softphone.contacts.ContactEntry;

/**
 * Contacts tab of SearchActivityTriplet. Same list and filter as SearchContactNewConvAdapter, but a
 * tap shows the contact's details instead of opening a conversation.
 */
public class SearchContactsAdapter extends SearchContactNewConvAdapter {

    private SearchActivityTriplet mParentActivity;

    public SearchContactsAdapter(SearchActivityTriplet parentActivity, List<ContactEntry> myDataset) {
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
                    Intent intent = new Intent(mParentActivity, ContactInfosActivity.class);
                    intent.putExtra("contactid", currentContact.getId());
                    // Request code 1: SearchActivityTriplet closes itself on an OK result.
                    mParentActivity.startActivityForResult(intent, 1);
                }
            });
        }
    }
}
