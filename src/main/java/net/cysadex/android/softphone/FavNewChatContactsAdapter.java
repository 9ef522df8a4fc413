/*
 * Lists contacts for starting a new direct chat and sends a request to open a chat with the tapped
 * contact. onBindViewHolder shows each contact's name and a picture: the picture is keyed by the
 * first phone number when the contact has one, otherwise by contact id and name. A tap builds an
 * "opendirectmessage" command from the device id, the stored "vmid" preference and the contact's
 * first number, then hands it to ExecuteCommandsFragment under the key "COMMAND_KEY_OPEN". When
 * the parent is a StartNewChatActivity, its loading flag is checked before sending and set
 * afterwards, so taps made while a request is pending are ignored.
 */
package net.cysadex.android.softphone;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.chat.StartNewChatActivity;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.util.RBBUtils;
import net.cysadex.android.util.network.ExecuteCommandsFragment;

public class FavNewChatContactsAdapter extends RecyclerView.Adapter<FavNewChatContactsAdapter.ViewHolder> {

    /**
     * Contacts backing the rows. The list is read directly, so changes made to it appear only
     * after the adapter is notified.
     */
    private List<ContactEntry> mDataset;
    /**
     * Typed as AppCompatActivity because its support fragment manager hosts the command fragment.
     */
    private AppCompatActivity mParentActivity;

    public FavNewChatContactsAdapter(AppCompatActivity parentActivity, List<ContactEntry> ds) {
        this.mParentActivity = parentActivity;
        this.mDataset = ds;
    }
    // Create new views (invoked by the layout manager)
    @Override
    public FavNewChatContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.newfav_entry, parent, false);
        FavNewChatContactsAdapter.ViewHolder vh = new FavNewChatContactsAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final FavNewChatContactsAdapter.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final ContactEntry currentContact = mDataset.get(position);

        holder.mConversationNameTextView.setText(currentContact.getDisplayName());

        if (currentContact.getPhoneNumbers().size() > 0) {
            // Numbers shorter than six characters get the company number and a comma in front, for
            // example "1234" becomes "<company>,1234". Longer numbers are used as they are. Only
            // the picture uses this form; the command sends the raw number.
            String num = currentContact.getPhoneNumber(0).getPhoneNumber();
            if (num.length() < 6)
                num = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + num;

            RBBUtils.applySmallUserPicture(holder.mView.getContext(), holder.mConversationPhotoCircleImageView, holder.mConversationCardView, holder.mConversationInitialsTextView, num, null);

            // The listener is set on every bind because rows are reused and must not keep another
            // contact's action.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (currentContact.getPhoneNumbers().get(0) != null) {
                            try {
                                // Without a StartNewChatActivity parent, isLoading stays false, so
                                // every tap sends the command.
                                boolean isLoading = false;
                                if (mParentActivity instanceof StartNewChatActivity) {
                                    StartNewChatActivity act = (StartNewChatActivity) mParentActivity;
                                    isLoading = act.isLoading();
                                }

                                if (!isLoading) {
                                    List<String> cmds = new ArrayList<String>();
                                    // The command is one space-separated string: the device id,
                                    // then the "vmid" preference, then the contact's first number.
                                    // The preference is read with null as the default, and string
                                    // concatenation would write that as "null".
                                    cmds.add("conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + currentContact.getPhoneNumber(0).getPhoneNumber());
                                    ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", cmds.toArray(new String[0]));

                                    if (mParentActivity instanceof StartNewChatActivity) {
                                        StartNewChatActivity act = (StartNewChatActivity) mParentActivity;
                                        // The loading flag is set only after the command has been
                                        // handed off. A failure before this point leaves later
                                        // taps free to retry.
                                        act.setLoading();
                                    }
                                }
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
            // Contacts without a number get a picture built from their id and display name
            // instead.
            RBBUtils.applyUserPictureByID(holder.mView.getContext(), holder.mConversationPhotoCircleImageView, holder.mConversationCardView, holder.mConversationInitialsTextView, currentContact.getId(), currentContact.getDisplayName());

            // Clears any listener a reused row may still carry. Non-ITT contacts get a new
            // listener just below, while ITT contacts stay without a tap action.
            holder.mView.setOnClickListener(null);
            if (currentContact.isITT() == false) {
                if (currentContact.getPhoneNumbers().size() == 0)
                    PhoneHelper.getInstance().getContactsNumbers(currentContact);

                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Checked at tap time rather than at bind time, so a tap does nothing
                        // until the contact has at least one number.
                        if (currentContact.hasPhoneNumber() && currentContact.getPhoneNumbers().size() > 0) {
                            if (currentContact.getPhoneNumbers().get(0) != null) {
                                try {
                                    boolean isLoading = false;
                                    if (mParentActivity instanceof StartNewChatActivity) {
                                        StartNewChatActivity act = (StartNewChatActivity) mParentActivity;
                                        isLoading = act.isLoading();
                                    }

                                    if (!isLoading) {
                                        List<String> cmds = new ArrayList<String>();
                                        cmds.add("conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + currentContact.getPhoneNumber(0).getPhoneNumber());

                                        ExecuteCommandsFragment.getInstance(mParentActivity.getSupportFragmentManager(), "COMMAND_KEY_OPEN", cmds.toArray(new String[0]));

                                        if (mParentActivity instanceof StartNewChatActivity) {
                                            StartNewChatActivity act = (StartNewChatActivity) mParentActivity;
                                            act.setLoading();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Holds one row's views from the newfav_entry layout, looked up once when the row is inflated.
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
