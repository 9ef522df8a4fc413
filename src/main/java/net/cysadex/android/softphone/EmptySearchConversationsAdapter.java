/*
 * Shows a list of conversations as rows with a name and a picture, and opens the chosen
 * conversation when a row is tapped. The layout manager calls onCreateViewHolder to inflate a row,
 * which ViewHolder caches, then onBindViewHolder to fill that row from the array entry at the
 * given position. Direct chats get a single user picture built from the chat number, and other
 * chats get a group picture built from up to three participant icons. A tap starts the matching
 * chat screen, opens the conversation on a worker thread and finishes the parent activity.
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

import java.util.ArrayList;
import java.util.List;

import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.softphone.chat.ChatDialogActivity;
import net.cysadex.android.softphone.chat.ChatGroupDialogActivity;
import net.cysadex.android.softphone.chat.model.AUIConversation;
import net.cysadex.android.softphone.chat.model.UIChatContact;
import net.cysadex.android.util.RBBUtils;

public class EmptySearchConversationsAdapter extends RecyclerView.Adapter<EmptySearchConversationsAdapter.ViewHolder> {

    /**
     * Array backing the rows. Its length is the item count, so it must not be null while the list
     * is shown.
     */
    protected AUIConversation[] mDataset;
    /**
     * Activity that is finished once a row has been tapped.
     */
    private Activity mParentActivity;

    public EmptySearchConversationsAdapter(Activity parentActivity, AUIConversation[] ds) {
        this.mParentActivity = parentActivity;
        this.mDataset = ds;
    }
    // Create new views (invoked by the layout manager)
    @Override
    public EmptySearchConversationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_conv_entry, parent, false);
        EmptySearchConversationsAdapter.ViewHolder vh = new EmptySearchConversationsAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final EmptySearchConversationsAdapter.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final AUIConversation currentConversation = mDataset[position];

        holder.mConversationNameTextView.setText(currentConversation.getConversationName());
        // Both branches set the initials view's visibility because row views are reused. Without
        // this, a group row could keep the initials an earlier direct row made visible.
        if (currentConversation.isChatDirect() == true) {
            holder.mConversationInitialsTextView.setVisibility(View.VISIBLE);
            RBBUtils.applySmallUserPicture(holder.mView.getContext(), holder.mConversationPhotoCircleImageView, holder.mConversationCardView, holder.mConversationInitialsTextView, currentConversation.getChatNumber(), null);
        }
        else {
            // Any failure while building the group picture is only logged, so the row still shows
            // its name. For example, a null icon string makes trim throw, and that is caught here.
            try {
                holder.mConversationInitialsTextView.setVisibility(View.GONE);
                // The icon string is pipe-separated, e.g. "a|b|c" gives three icons and "a|b"
                // gives two. A missing second part is padded with an empty entry, so the picture
                // is still applied.
                String conversationIcon = ConversationHelper.getInstance().getConversationIcon3Participants(currentConversation.getConversationID());
                String[] icons = conversationIcon.trim().split("\\|");
                // The list always ends up with exactly three entries, padded with empty strings,
                // so "a" gives ["a", "", ""]. With four or more parts, the third entry is also
                // empty, because only a length of exactly three copies icons[2].
                List<UIChatContact> contactList = new ArrayList<>();

                contactList.add(new UIChatContact(null, icons[0]));
                contactList.add(new UIChatContact(null, icons.length > 1 ? icons[1] : ""));

                if(icons.length == 3) {
                    contactList.add(new UIChatContact(null, icons[2]));
                }
                else
                    contactList.add(new UIChatContact(null, ""));

                RBBUtils.applyGroupPicture(LifeCycleHelper.getInstance().getAppContext(), contactList, holder.mConversationPhotoCircleImageView, holder.mConversationCardView, holder.mConversationInitialsTextView);

            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i;
                // The chat type is read again at tap time to pick the screen: ChatDialogActivity
                // for direct chats and ChatGroupDialogActivity for all others.
                if(currentConversation.isChatDirect()) {
                    i = new Intent(holder.mView.getContext(), ChatDialogActivity.class);
                }
                else {
                    i = new Intent(holder.mView.getContext(), ChatGroupDialogActivity.class);
                }
                // The activity is started from the application context rather than from an
                // activity, which Android only allows with FLAG_ACTIVITY_NEW_TASK.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("ConversationID", currentConversation.getConversationID());
                LifeCycleHelper.getInstance().getAppContext().startActivity(i);

                // The conversation is opened on its own thread so the tap handler returns at once.
                // Errors there are only logged and do not undo the screen already started.
                new Thread(
                        new Runnable(){
                            @Override
                            public void run() {
                                try {
                                    ConversationHelper.getInstance().openConversation(currentConversation.getConversationID());
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                // The parent activity is finished only after the chat screen has been launched, so
                // it is closed rather than left behind the chat.
                mParentActivity.finish();
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.length;
    }

    /**
     * Holds one row's views, looked up once when the row is inflated so that each bind does not
     * search the view tree again.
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
