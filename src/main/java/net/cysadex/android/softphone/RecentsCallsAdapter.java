/*
 * Binds an array of phone-number strings to RecyclerView rows inflated from search_conv_entry.
 * Each row shows a looked-up display name, or the raw number when no name is found, plus a small
 * picture. A long press logs a device-stats message, finishes the host activity and starts a call
 * through PhoneHelper.preCallIntent. A tap looks up a direct chat conversation for the number on a
 * background thread and, when one exists, finishes the host and opens the direct or group chat
 * screen. The array is replaced only through setDataSet, and getItemCount reads its length.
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

import net.cysadex.android.helpers.ChatModelHelper;
import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.chat.ChatDialogActivity;
import net.cysadex.android.softphone.chat.ChatGroupDialogActivity;
import net.cysadex.android.softphone.chat.model.AUIConversation;
import net.cysadex.android.util.RBBUtils;

public class RecentsCallsAdapter extends RecyclerView.Adapter<RecentsCallsAdapter.ViewHolder> {

    /**
     * Caches the row's four views once per inflated layout, so binding does not repeat
     * findViewById on every scroll.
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
     * Numbers indexed by adapter position; onBindViewHolder reads the entry at the bound position.
     */
    private String[] mDataset;
    /**
     * Host screen that is finished before a call or chat is launched from a row.
     */
    private Activity mParentActivity;

    public RecentsCallsAdapter(Activity parentActivity, String[] dataset) {

        mParentActivity = parentActivity;
        mDataset = dataset;
    }

    /**
     * Swaps the whole array and redraws every row, with no per-item change detection.
     */
    public void setDataSet(String[] dataset) {
        mDataset = dataset;
        notifyDataSetChanged();
    }

    @Override
    public RecentsCallsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with false takes layout params from the parent while leaving
        // attachment to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_conv_entry, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Held final for the listeners below; each bind replaces the holder's listeners, so a
        // recycled row never acts on the number it showed before.
        final String currNumber = mDataset[position];
        final String displayName = PhoneHelper.getInstance().lookUpDisplayNameByNumber(currNumber);

        // When no name is found, the digits themselves are shown as the row title.
        if (displayName != null) {
            holder.mConversationNameTextView.setText(displayName);
        }
        else {
            holder.mConversationNameTextView.setText(currNumber);
        }

        // The picture is keyed by the raw number, not by the display name.
        RBBUtils.applySmallUserPicture(holder.mView.getContext(), holder.mConversationPhotoCircleImageView,
                holder.mConversationCardView, holder.mConversationInitialsTextView, currNumber, null);


        // Returning true consumes the long press, so the plain click listener does not also fire.
        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                try {
                    // The stats call comes first, so if it throws, the host is not finished and no
                    // call starts; the catch below only prints the trace.
                    PushAppHelper.getInstance().sendDeviceStats(
                            PhoneHelper.getInstance().getDeviceId(),
                            "initcall " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " search");

                    // The host finishes before the call intent, so the call is started with the
                    // application context from LifeCycleHelper.
                    mParentActivity.finish();

                    if (RESTFulHelper.getInstance().isCentrexLogin()) {
                        // A number that begins with the company number and holds a comma dials the
                        // part after the first comma; e.g. with company number 100, "100,42" dials
                        // "42".
                        if (currNumber.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()) && currNumber.contains(",")) {
                            String [] tokens = currNumber.split(",");
                            // split drops trailing empty strings, so "100," gives one token and
                            // tokens[0], "100", is dialled.
                            if (tokens.length > 1) {
                                PhoneHelper.getInstance().preCallIntent(tokens[1], LifeCycleHelper.getInstance().getAppContext());
                            }
                            else {
                                PhoneHelper.getInstance().preCallIntent(tokens[0], LifeCycleHelper.getInstance().getAppContext());
                            }
                        }
                        else {
                            // Numbers without the prefix-and-comma shape, and every number when
                            // isCentrexLogin is false, are dialled unchanged.
                            PhoneHelper.getInstance().preCallIntent(currNumber, LifeCycleHelper.getInstance().getAppContext());
                        }
                    }
                    else {
                        PhoneHelper.getInstance().preCallIntent(currNumber, LifeCycleHelper.getInstance().getAppContext());
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The lookup, the finish and the startActivity call below all run on this new
                // worker thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A leading plus is stripped after cleaning, so "+33123" is looked up
                            // as "33123".
                            String number = PhoneHelper.getInstance().getCleanNumber(currNumber);
                            if (number.startsWith("+")) {
                                number = number.substring(1);
                            }

                            AUIConversation aUIConversation = ChatModelHelper.getInstance().getConversationByDirectNumber(number);
                            // With no matching conversation, the tap does nothing and the host
                            // stays open.
                            if (aUIConversation != null) {

                                mParentActivity.finish();

                                Intent intent;
                                // Direct chats open ChatDialogActivity, others open
                                // ChatGroupDialogActivity; both receive the id in the
                                // ConversationID extra.
                                if(aUIConversation.isChatDirect()) {
                                    intent = new Intent(LifeCycleHelper.getInstance().getMainActivity(), ChatDialogActivity.class);
                                }
                                else {
                                    intent  = new Intent(LifeCycleHelper.getInstance().getMainActivity(), ChatGroupDialogActivity.class);
                                }
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("ConversationID", aUIConversation.getConversationID());
                                // The chat screen is started from the main activity held by
                                // LifeCycleHelper, because the host has just been finished.
                                LifeCycleHelper.getInstance().getMainActivity().startActivity(intent);

                                // The conversation is marked open only after the screen start is
                                // requested; a failure here is caught and printed like the steps
                                // above.
                                ConversationHelper.getInstance().openConversation(aUIConversation.getConversationID());
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count is the array length, so an empty array shows no rows.
        return mDataset.length;
    }
}
