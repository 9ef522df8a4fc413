/*
 * Lists contacts for building a group chat and marks the ones already chosen. Each row shows the
 * contact's name and a picture, keyed by the first phone number when there is one and by id and
 * name otherwise. Tapping a contact that has a number passes that number to
 * NewChatGroupActivity.destinationSelected; contacts without a number get no tap action. After the
 * picture is set, any contact found in the selection list has its picture replaced by a selected
 * icon. updateSelectedValues swaps in a new selection list and redraws every row.
 */
package net.cysadex.android.softphone;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.chat.NewChatGroupActivity;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.PhoneEntry;
import net.cysadex.android.util.RBBUtils;

public class FavNewChatGroupContactsAdapter extends RecyclerView.Adapter<FavNewChatGroupContactsAdapter.ViewHolder> {

    private List<ContactEntry> mDataset;
    /**
     * Contacts currently chosen. They are matched with List.contains, so ContactEntry.equals
     * decides which rows count as selected.
     */
    private List<ContactEntry> mSelectedValues;
    private Activity mParentActivity;

    /**
     * Replaces the selection and rebinds every row, since any row may have gained or lost the
     * selected icon.
     */
    public void updateSelectedValues(ArrayList<ContactEntry> selectedValues) {
        this.mSelectedValues = selectedValues;
        this.notifyDataSetChanged();
    }

    public FavNewChatGroupContactsAdapter(Activity parentActivity, List<ContactEntry> ds, List<ContactEntry> sv) {
        this.mParentActivity = parentActivity;
        this.mDataset = ds;
        this.mSelectedValues = sv;
    }
    // Create new views (invoked by the layout manager)
    @Override
    public FavNewChatGroupContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.newfav_entry, parent, false);
        FavNewChatGroupContactsAdapter.ViewHolder vh = new FavNewChatGroupContactsAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final FavNewChatGroupContactsAdapter.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final ContactEntry currentContact = mDataset.get(position);

        holder.mConversationNameTextView.setText(currentContact.getDisplayName());

        if (currentContact.getPhoneNumbers().size() > 0) {
            String num = currentContact.getPhoneNumber(0).getPhoneNumber();
            // Numbers shorter than six characters get the company number and a comma in front, for
            // the picture lookup only. A tap passes the raw first number.
            if (num.length() < 6)
                num = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + num;

            RBBUtils.applySmallUserPicture(holder.mView.getContext(), holder.mConversationPhotoCircleImageView, holder.mConversationCardView, holder.mConversationInitialsTextView, num, null);

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (currentContact.getPhoneNumbers().get(0) != null) {
                            try {
                                // If the parent is any other activity, the tap does nothing.
                                if (mParentActivity instanceof NewChatGroupActivity)
                                    ((NewChatGroupActivity)mParentActivity).destinationSelected(((PhoneEntry) currentContact.getPhoneNumbers().get(0)).getPhoneNumber());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        else {
            RBBUtils.applyUserPictureByID(holder.mView.getContext(), holder.mConversationPhotoCircleImageView, holder.mConversationCardView, holder.mConversationInitialsTextView, currentContact.getId(), currentContact.getDisplayName());
            // Clears a listener a reused row may carry from a contact that had a number.
            holder.mView.setOnClickListener(null);
        }

        // Runs after the picture calls above so the selected icon overrides them. The initials are
        // blanked so they do not show over the icon.
        if(mSelectedValues.contains(currentContact)) {
            holder.mConversationInitialsTextView.setText("");
            holder.mConversationPhotoCircleImageView.setImageDrawable(holder.mView.getContext().getResources().getDrawable(R.drawable.timeline_selected_icone, null));
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Holds one row's views, looked up once when the row is inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View mView;
        public CardView mConversationCardView;
        public CircleImageView mConversationPhotoCircleImageView;
        public TextView mConversationInitialsTextView;
        public TextView mConversationNameTextView;

        public ViewHolder(View v){
            super(v);
            mView = v;
            mConversationCardView = v.findViewById(R.id.conversationCardView);
            mConversationPhotoCircleImageView = v.findViewById(R.id.conversationPhoto);
            mConversationInitialsTextView = v.findViewById(R.id.conversationInitials);
            mConversationNameTextView = v.findViewById(R.id.conversationName);
        }
    }
}
