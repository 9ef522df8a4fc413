/*
 * Lists contacts that match a search and opens a details screen for the tapped one. Each row shows
 * the contact's name and a picture, keyed by the first phone number, or by id and name when the
 * contact has no number. Only contacts with at least one number get a tap action. That action
 * starts ContactInfosActivity with the number as the "contactNumber" extra.
 */
package net.cysadex.android.softphone;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.util.RBBUtils;

public class FavSearchContactsAdapter extends RecyclerView.Adapter<FavSearchContactsAdapter.ViewHolder> {

    /**
     * Contacts backing the rows. This field is protected, so subclasses can read or replace it,
     * and getItemCount follows its size.
     */
    protected List<ContactEntry> mDataset;
    private Activity mParentActivity;

    public FavSearchContactsAdapter(Activity parentActivity, List<ContactEntry> ds) {
        this.mParentActivity = parentActivity;
        this.mDataset = ds;
    }
    // Create new views (invoked by the layout manager)
    @Override
    public FavSearchContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_conv_entry, parent, false);
        FavSearchContactsAdapter.ViewHolder vh = new FavSearchContactsAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final FavSearchContactsAdapter.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final ContactEntry currentContact = mDataset.get(position);

        holder.mConversationNameTextView.setText(currentContact.getDisplayName());

        if (currentContact.getPhoneNumbers().size() > 0) {
            String num = currentContact.getPhoneNumber(0).getPhoneNumber();
            // Numbers shorter than six characters get the company number and a comma in front, for
            // example "1234" becomes "<company>,1234". This form is used only to pick the picture.
            if (num.length() < 6)
                num = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + num;

            RBBUtils.applySmallUserPicture(holder.mView.getContext(), holder.mConversationPhotoCircleImageView, holder.mConversationCardView, holder.mConversationInitialsTextView, num, null);

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (currentContact.getPhoneNumbers().get(0) != null) {
                            try {
                                // Started through the application context, which is why
                                // FLAG_ACTIVITY_NEW_TASK is added. The extra holds the first
                                // number without the prefix, not the form used for the picture.
                                Intent i = new Intent(LifeCycleHelper.getInstance().getAppContext(), ContactInfosActivity.class);
                                i.putExtra("contactNumber", currentContact.getPhoneNumber(0).getPhoneNumber());
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                LifeCycleHelper.getInstance().getAppContext().startActivity(i);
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
            // Clears a listener a reused row may carry from a contact that had a number, so
            // tapping a contact without one does nothing.
            holder.mView.setOnClickListener(null);
            RBBUtils.applyUserPictureByID(holder.mView.getContext(), holder.mConversationPhotoCircleImageView, holder.mConversationCardView, holder.mConversationInitialsTextView, currentContact.getId(), currentContact.getDisplayName());
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Holds one row's views from the search_conv_entry layout, looked up once when the row is
     * inflated.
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
