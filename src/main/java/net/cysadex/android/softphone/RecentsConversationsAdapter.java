/*
 * Binds an array of AUIConversation objects to RecyclerView rows from search_conv_entry, showing
 * each conversation's name with a picture. Direct chats get one user picture keyed by their chat
 * number. Group chats get a composite built from three participant entries, taken from a
 * TimeLineEntity when ConversationHelper has one and otherwise from a pipe-separated icon string.
 * Tapping a row starts the direct or group chat screen, marks the conversation open on a
 * background thread and finishes the host activity. The array is set only in the constructor.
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

public class RecentsConversationsAdapter extends RecyclerView.Adapter<RecentsConversationsAdapter.ViewHolder> {


    /**
     * Holds the four row views from search_conv_entry, looked up once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View mView;
        public CardView mConversationCardView;
        public CircleImageView mConversationPhotoCircleImageView;
        public TextView mConversationInitialsTextView;
        public TextView mConversationNameTextView;

        public ViewHolder(View view) {
            super(view);

            mView = view;

            mConversationCardView = view.findViewById(R.id.conversationCardView);
            mConversationPhotoCircleImageView = view.findViewById(R.id.conversationPhoto);
            mConversationInitialsTextView = view.findViewById(R.id.conversationInitials);
            mConversationNameTextView = view.findViewById(R.id.conversationName);
        }
    }

    /**
     * Conversations indexed by adapter position; with no setter, showing a different list needs a
     * new adapter.
     */
    private AUIConversation[] mDataset;
    /**
     * Host screen that is finished after a row is tapped.
     */
    private Activity mParentActivity;

    public RecentsConversationsAdapter(Activity parentActivity, AUIConversation[] dataset) {

        mParentActivity = parentActivity;
        mDataset = dataset;
    }

    @Override
    public RecentsConversationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_conv_entry, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        final AUIConversation aUIConversation = mDataset[position]; // Temp variable to get around the "Variable used in anonymous class" error

        viewHolder.mConversationNameTextView.setText(aUIConversation.getConversationName());

        // Direct chats show a single picture keyed by getChatNumber.
        if (aUIConversation.isChatDirect()) {
            RBBUtils.applySmallUserPicture(viewHolder.mView.getContext(), viewHolder.mConversationPhotoCircleImageView,
                    viewHolder.mConversationCardView, viewHolder.mConversationInitialsTextView, aUIConversation.getChatNumber(), null);
        }
        else {
            // A lookup or parsing failure is printed and leaves the picture views as they were,
            // while the name is already set.
            try {
                List<UIChatContact> ListUIChatContact = new ArrayList<>();

                // When a timeline entity exists, it supplies the three participant numbers and the
                // icon string is not read.
                TimeLineEntity entity = ConversationHelper.getInstance().getTimeLineEntityByID(aUIConversation.getConversationID());

                if (entity != null) {
                    ListUIChatContact.add(new UIChatContact(null, entity.getFirstIconeNumber()));
                    ListUIChatContact.add(new UIChatContact(null, entity.getSecondIconeNumber()));
                    ListUIChatContact.add(new UIChatContact(null, entity.getThirdIconeNumber()));
                }
                else {
                    // Null becomes an empty string before splitting, and splitting "" yields one
                    // empty element, so arrayAvatars[0] is never out of range.
                    String avatars = ConversationHelper.getInstance().getConversationIcon3Participants(aUIConversation.getConversationID());
                    avatars = avatars == null ? "" : avatars.trim();
                    String[] arrayAvatars = avatars.split("\\|");

                    // A missing second part is padded with an empty entry, so applyGroupPicture
                    // still runs for this row.
                    ListUIChatContact.add(new UIChatContact(null, arrayAvatars[0]));
                    ListUIChatContact.add(new UIChatContact(null, arrayAvatars.length > 1 ? arrayAvatars[1] : ""));
                    // Example: "111|222" gives 111, 222 and an empty third entry; "111" gives 111
                    // and two empty entries. Any part count other than three pads the third slot,
                    // so a four-part string keeps only its first two parts.
                    if (arrayAvatars.length == 3) {
                        ListUIChatContact.add(new UIChatContact(null, arrayAvatars[2]));
                    }
                    else {
                        ListUIChatContact.add(new UIChatContact(null, ""));
                    }
                }
                // At this point the list holds exactly three entries from either branch, and the
                // picture is drawn with the application context.
                RBBUtils.applyGroupPicture(LifeCycleHelper.getInstance().getAppContext(), ListUIChatContact, viewHolder.mConversationPhotoCircleImageView,
                        viewHolder.mConversationCardView, viewHolder.mConversationInitialsTextView);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each bind replaces the row's click listener, so a recycled row opens the conversation it
        // now shows.
        viewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent;
                if (aUIConversation.isChatDirect())
                    intent = new Intent(viewHolder.mView.getContext(), ChatDialogActivity.class);
                else
                    intent = new Intent(viewHolder.mView.getContext(), ChatGroupDialogActivity.class);

                // NEW_TASK is needed because the intent is started below from the application
                // context, not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("ConversationID", aUIConversation.getConversationID());
                LifeCycleHelper.getInstance().getAppContext().startActivity(intent);

                // Open Conversation Thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on its own thread after the screen start is requested, so the
                            // chat screen can start before this call finishes.
                            ConversationHelper.getInstance().openConversation(aUIConversation.getConversationID());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                // The host closes right away, without waiting for the background thread.
                mParentActivity.finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        // The length of the constructor array; an empty array shows no rows.
        return mDataset.length;
    }
}
