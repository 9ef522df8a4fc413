/*
 * Search result row for a chat conversation. initializeViewHolder inflates the chat row layout,
 * caches its child views in a ViewHolder, and stores that holder under the CHAT type's tag key.
 * assignValues reads the holder back to show the conversation name and a picture (the contact's
 * picture for a direct chat, a group icon otherwise), and sets a click handler that opens the
 * matching chat screen. filter matches the conversation name case-insensitively, the chat number
 * as a plain substring, and for channels the name of any member.
 */
package net.cysadex.android.softphone.search;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import de.hdodenhof.circleimageview.CircleImageView;

import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.chat.ChatDialogActivity;
import net.cysadex.android.softphone.chat.ChatGroupDialogActivity;
import net.cysadex.android.softphone.chat.model.AUIConversation;
import net.cysadex.android.softphone.chat.model.UIChannel;
import net.cysadex.android.softphone.chat.model.UIChatContact;
import net.cysadex.android.util.RBBUtils;

public class ChatEntryModelData extends ASearchEntryModelData<AUIConversation> {


    /**
     * Caches child views so findViewById runs once per inflated row rather than on every bind.
     */
    static class ViewHolder{
        View separator;
        TextView separatorDate;

        CircleImageView contactPhoto;
        TextView contactExtension;
        TextView conversationName;
        TextView ownerName;
        TextView messageText;
        ImageView callTypeIcon;
        CardView contact_cardView;
        TextView file_desc;
    }
    public ChatEntryModelData(AUIConversation pData) {
        super(EEntryType.CHAT, pData);
    }

    @Override
    public View initializeViewHolder(Context pContext, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Layout and view ids are resolved by name through getID, not through R constants.
        View rowView = inflater.inflate(getID("layout","search_chat_logs_entry"), parent, false);
        ViewHolder vh = new ViewHolder();

        vh.separator = rowView.findViewById(getID("id","separator"));
        vh.separatorDate = rowView.findViewById(getID("id","separatorDate"));
        vh.contactPhoto = rowView.findViewById(getID("id","contactPhoto"));
        vh.contactExtension = rowView.findViewById(getID("id","contactExtension"));
        vh.conversationName = rowView.findViewById(getID("id","conversationName"));
        vh.ownerName = rowView.findViewById(getID("id","ownerName"));
        vh.messageText = rowView.findViewById(getID("id","messageText"));
        vh.callTypeIcon = rowView.findViewById(getID("id","callTypeIcon"));
        vh.contact_cardView = rowView.findViewById(getID("id","contact_cardView"));
        vh.file_desc = rowView.findViewById(getID("id","file_desc"));

        // The adapter checks this tag key to decide whether a recycled view already belongs to a
        // chat row.
        rowView.setTag(getEntryType().getTagKey(),vh);
        return rowView;
    }

    @Override
    public void assignValues(View convertView) {
        // Precondition: the view was built by initializeViewHolder; any other view yields a null
        // holder here.
        ViewHolder viewHolder = (ViewHolder) convertView.getTag(getEntryType().getTagKey());
        viewHolder.conversationName.setText(mData.getConversationName());
        if(mData.isChatDirect()) {
            PhoneHelper.lookUpDisplayNameByNumber(mData.getChatNumber());
        }
        PhoneHelper.getInstance();
        PhoneHelper.lookUpIDByNumber(mData.getChatNumber());
        if(mData.isChatDirect()) {
            // A direct chat takes its picture and extension badge from the chat number.
            RBBUtils.applySmallUserPicture(convertView.getContext(), viewHolder.contactPhoto,viewHolder.contact_cardView,viewHolder.contactExtension, mData.getChatNumber(),null);
        }
        else {
            // A group chat hides the extension, clears the card background, and shows the group
            // icon with a border in the main background color.
            viewHolder.contactExtension.setVisibility(View.GONE);
            viewHolder.contact_cardView.setCardBackgroundColor(null);
            viewHolder.contactPhoto.setBorderColor(convertView.getContext().getColor(R.color.main_bg_color));
            viewHolder.contactPhoto.setVisibility(View.VISIBLE);
            viewHolder.contactPhoto.setImageDrawable(convertView.getContext().getResources().getDrawable(R.drawable.ico_chat_grp, null));
        }
        // The listener is set on every bind, so a recycled view opens the conversation it
        // currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                if(mData.isChatDirect()) {
                    intent = new Intent(convertView.getContext(), ChatDialogActivity.class);
                }
                else {
                    intent = new Intent(convertView.getContext(), ChatGroupDialogActivity.class);
                }
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the view's context is
                // not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ConversationID", mData.getConversationID());
                convertView.getContext().startActivity(intent);

                // Opening the conversation runs on its own thread so the click returns
                // immediately; any exception is only printed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ConversationHelper.getInstance().openConversation(mData.getConversationID());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    public boolean filter(String pCurrentFilter) {
        // Both sides are upper-cased, so "ann" matches "Anna".
        if(mData.getConversationName().toUpperCase().contains(pCurrentFilter.toUpperCase())){
            return true;
        }
        // The number test has no case folding or cleaning, so the query must appear in the number
        // exactly as typed.
        if(mData.getChatNumber().contains(pCurrentFilter)){
            return true;
        }
        if(mData instanceof UIChannel){
            UIChannel ch = (UIChannel) mData;
            // A channel with a null member list is skipped rather than failing.
            if (ch.getUiChatContactList() != null) for(UIChatContact c:ch.getUiChatContactList()) {
                if (c.getContactName().toUpperCase().contains(pCurrentFilter.toUpperCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks up a string resource by name and returns the literal "Not found" when getIdentifier
     * gives 0.
     */
    public String getString(String pName) {
        int id = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(pName, "string",
                LifeCycleHelper.getInstance().getAppContext().getPackageName());
        if(id == 0)
        {
            return "Not found";
        }
        String res = LifeCycleHelper.getInstance().getAppContext().getResources().getString(id);
        return res;
    }

}
