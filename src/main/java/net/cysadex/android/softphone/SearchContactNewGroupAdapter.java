package net.cysadex.android.softphone;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.softphone.chat.NewChatGroupActivity;
import net.cysadex.android.softphone.contacts.ContactEntry;

/**
 * Contact list of NewChatGroupActivity. Same list and filter as SearchContactNewConvAdapter, with
 * the selection of FavNewChatGroupContactsAdapter: a tap reports the contact's first number to
 * NewChatGroupActivity (which adds or removes the recipient), and selected contacts show the
 * selection icon.
 */
public class SearchContactNewGroupAdapter extends SearchContactNewConvAdapter {

    private NewChatGroupActivity mParentActivity;
    /**
     * Held by reference; membership relies on ContactEntry equality.
     */
    private List<ContactEntry> mSelectedValues;

    public SearchContactNewGroupAdapter(NewChatGroupActivity parentActivity, List<ContactEntry> myDataset, List<ContactEntry> selectedValues) {
        super(parentActivity, myDataset);
        mParentActivity = parentActivity;
        mSelectedValues = selectedValues;
    }

    public void updateSelectedValues(ArrayList<ContactEntry> selectedValues) {
        this.mSelectedValues = selectedValues;
        this.notifyDataSetChanged();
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
                    if (currentContact.getPhoneNumbers().size() > 0) {
                        mParentActivity.destinationSelected(currentContact.getPhoneNumber(0).getPhoneNumber());
                    }
                }
            });
            // Applied after the picture, so the selection icon replaces it.
            if (mSelectedValues.contains(currentContact)) {
                holder.mContactInitialsTextView.setText("");
                holder.mContactPhotoCircleImageView.setImageDrawable(holder.mView.getContext().getResources().getDrawable(R.drawable.timeline_selected_icone, null));
            }
        }
    }
}
