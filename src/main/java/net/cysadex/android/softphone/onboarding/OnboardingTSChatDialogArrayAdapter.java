/*
 * Feeds a chat-style list for the onboarding tutorial with ChatMessage rows. It keeps its own
 * message list alongside the ArrayAdapter's, and the count and items come from that list. getView
 * inflates or reuses one peer-message row layout and wires click and touch handlers; manageMessage
 * then fills the bubble text and details line, and manageDateSeparator decides once per position
 * whether a time separator heads the row. A long press on a message's text starts a support action
 * mode that hides the action bar, highlights the chosen bubble and can copy its text to the
 * clipboard. getView must size the per-position separator cache before manageDateSeparator reads
 * it, and clear() resets both the list and that cache.
 */
package net.cysadex.android.softphone.onboarding;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.chat.ChatMessage;
import net.cysadex.android.softphone.chat.ChatMessageType;
import net.cysadex.android.util.RBBConstants;

public class OnboardingTSChatDialogArrayAdapter extends ArrayAdapter<ChatMessage> {

    /**
     * These are the values stored in mRowStates; 0, the default of a new or grown array, means the
     * position has not been decided yet.
     */
    private final static int SECTIONED_STATE = 1;
    private final static int REGULAR_STATE = 2;
    public static final String channelDirectory = "conversation";

    public OnboardingTSChatDialogArrayAdapter(@NonNull AppCompatActivity context) {
        // The layout id is resolved by name at runtime; getView inflates onboarding_message_peer
        // instead, so this id is not the one used for rows.
        super(context, getID("layout", "chat_message_peer"));
        // With automatic notification off, add, addAll and clear do not refresh the attached list;
        // callers must call notifyDataSetChanged themselves after changing the data.
        setNotifyOnChange(false);
        mContext =  context;
    }

    private AlertDialog alert;
    /**
     * Mirrors the superclass's items; getCount and getItem read only this list, so every change
     * must go through the overridden add, addAll and clear to keep both in step.
     */
    private List<ChatMessage> chatMessageList = new ArrayList<>();
    /**
     * Holds the per-position separator decisions (SECTIONED_STATE, REGULAR_STATE, or 0 while
     * undecided); it is null until the first getView.
     */
    private int[] mRowStates;

    @Override
    public void addAll(@NonNull ChatMessage... messages) {
        chatMessageList.addAll(Arrays.asList(messages));
        super.addAll(messages);
    }

    @Override
    public void add(@Nullable ChatMessage object) {
        chatMessageList.add(object);
        super.add(object);
    }


    @Override
    public void clear() {
        chatMessageList.clear();
        // Dropping the cache makes every position decide its separator afresh once new data is
        // bound.
        mRowStates = null;
        super.clear();
    }


    @Override
    public int getCount() {
        return this.chatMessageList.size();
    }

    @Override
    public ChatMessage getItem(int index) {
        return this.chatMessageList.get(index);
    }

    /**
     * Builds a relative label: a message under 60,000 ms old gives the "now" string, one under
     * 3,600,000 ms gives a minute-resolution relative span from DateUtils, and anything older
     * gives an absolute weekday, day, month and time; a message 90 seconds old therefore falls in
     * the middle branch and renders as a one-minute span.
     */
    private String computeDateString(long _time){

        String toReturn = "";
        Date now = new Date();

        if(now.getTime() - _time < 60000){
            toReturn = getString("now");
        } else if(now.getTime() - _time < 60000*60){
            toReturn = DateUtils.getRelativeTimeSpanString(_time,now.getTime(),DateUtils.MINUTE_IN_MILLIS,DateUtils.FORMAT_ABBREV_ALL).toString();
        } else {
            // Display weekday, day month • hour:minutes AM/PM
            Calendar di = Calendar.getInstance();
            di.setTimeInMillis(_time);
            DateFormatSymbols dfs = new DateFormatSymbols();

            // Calendar.DAY_OF_WEEK (1 to 7) and the zero-based Calendar.MONTH index the
            // DateFormatSymbols arrays directly; minutes are zero-padded, so five past nine shows
            // as 9:05 rather than 9:5.
            toReturn =
                    dfs.getWeekdays()[di.get(Calendar.DAY_OF_WEEK)] + ", " +
                            di.get(Calendar.DAY_OF_MONTH) + " " +
                            dfs.getMonths()[di.get(Calendar.MONTH)] + " • " +
                            di.get(Calendar.HOUR) + ":" + String.format("%02d", di.get(Calendar.MINUTE)) + " " +
                            dfs.getAmPmStrings()[di.get(Calendar.AM_PM)];
        }
        return toReturn;
    }
    /**
     * The result comes only from DateUtils.formatDateTime with abbreviated fields and the time
     * shown; it is appended to the details line under each message.
     */
    private String computeHourString(long _time){
        Calendar current =  Calendar.getInstance();

        Calendar di = Calendar.getInstance();
        di.setTimeInMillis(_time);
        long oOne = System.currentTimeMillis();
        DateFormatSymbols dfs = new DateFormatSymbols();

        String toReturn =
                DateUtils.formatDateTime(getContext(), _time, DateUtils.FORMAT_ABBREV_ALL
                        | DateUtils.FORMAT_SHOW_TIME);



        return toReturn;

    }

    /**
     * Holds the peer holder whose bubble is highlighted for the action mode; a long press in
     * manageMessage sets it and onDestroyActionMode clears it.
     */
    protected ViewHolder mSelectedViewHolder;
    private AppCompatActivity mContext;

    /**
     * Non-null only while the contextual action mode is shown; manageMessage uses it to choose
     * between starting a new mode and invalidating the running one.
     */
    private ActionMode mActionMode;

    /**
     * One callback serves every row's long press; it reads mSelectedViewHolder to set up the menu
     * and to find the text to copy.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // ~ ~ ~ ~ ~ ~ This happens on long press ~ ~ ~  ~ ~ ~
            mContext.getSupportActionBar().hide();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.chat_context_menu, menu);
            // While a message is selected, the second context menu item is hidden.
            if(mSelectedViewHolder != null) {
                menu.getItem(1).setVisible(false);
            }
            // Each action mode start is reported as a device statistic tagged with the device id.
            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(),"tutorial 3Dots longPress");
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mContext.getSupportActionBar().hide();
            // The second item is reset to visible and hidden again while a selection exists, so
            // its state depends only on mSelectedViewHolder at the time of the call.
            menu.getItem(1).setVisible(true);
            if(mSelectedViewHolder != null){
                menu.getItem(1).setVisible(false);
            }
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch(item.getItemId()){
                case R.id.copy_message:
                    // Only message-bubble holders have text to copy; the bubble drawable is
                    // restored before the text goes to the clipboard as plain text.
                    if(mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                        ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied Text", ((ViewHolderMsgPeer) mSelectedViewHolder).singleMessage.getText());
                        clipboard.setPrimaryClip(clip);
                    }

                    // Finishing the mode runs onDestroyActionMode, which shows the action bar
                    // again and clears the selection.
                    mActionMode.finish();
                    break;

            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mContext.getSupportActionBar().show();
            // The cast holds because getView only ever creates ViewHolderMsgPeer holders.
            if(mSelectedViewHolder != null) {
                ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
            }
            // Resetting both fields makes the next long press start a fresh mode instead of
            // invalidating a finished one.
            mActionMode = null;
            mSelectedViewHolder = null;
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Sized to the count at the first getView and grown when the list gets longer. clear() resets it.
        if(mRowStates == null){
            // Example: with 3 messages at the first bind the array has 3 slots; after two more
            // adds it is copied to 5, and the two new slots hold 0 so they are decided on first
            // display.
            mRowStates = new int[getCount()];
        } else if(mRowStates.length < getCount()){
            mRowStates = Arrays.copyOf(mRowStates, getCount());
        }
        View row = convertView;
        //Get the ChatMessage to be converted to a view line
        ChatMessage chatMessage = getItem(position);
        ViewHolder holder;
        // A recycled row is reused only if it carries a holder under the peer-entry tag; otherwise
        // a new onboarding_message_peer row is inflated and its views are looked up by resource
        // name.
        if(row == null || row.getTag(R.id.CHAT_MESSAGE_ENTRY_PEER) == null){
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(getID("layout", "onboarding_message_peer"), parent, false);
            // Every new holder is the most derived ViewHolderMsgPeer, which is what lets the casts
            // to ViewHolderPeer and ViewHolderMsgPeer elsewhere in this class succeed.
            holder = new ViewHolderMsgPeer();
            ((ViewHolderMsgPeer) holder).dateSeparator = (TextView) row.findViewById(getID("id", "dateSeparator"));
            ((ViewHolderMsgPeer) holder).contact_cardView = (CardView) row.findViewById(getID("id", "contact_cardView"));
            ((ViewHolderMsgPeer) holder).singleMessage = (TextView) row.findViewById(getID("id", "singleMessage"));
            ((ViewHolderMsgPeer) holder).linearLayoutAroundMsgContainer = (LinearLayout) row.findViewById(getID("id", "aroundMessageContainer"));
            ((ViewHolderMsgPeer) holder).messageDetails = (TextView) row.findViewById(getID("id", "messageDetails"));
            ((ViewHolderMsgPeer) holder).expandStateCircle = (CardView) row.findViewById(getID("id", "expandStateCircle"));
            row.setTag(R.id.CHAT_MESSAGE_ENTRY_PEER, holder);
        } else {
            holder = (ViewHolder) row.getTag(R.id.CHAT_MESSAGE_ENTRY_PEER);
        }

        holder.chatMessage = chatMessage;
        // Listeners are attached again on every bind because a recycled row may have been showing
        // another message.
        addRowClickListener(row,holder);
        if (chatMessage.isFromPeer) {
            ViewHolderPeer viewHolderPeer = (ViewHolderPeer) holder;

            // The card is made visible on each bind because manageDateSeparator may have hidden it
            // while this row showed an earlier message.
            viewHolderPeer.contact_cardView.setVisibility(View.VISIBLE);
            viewHolderPeer.contact_cardView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true marks long presses on the card as handled, so no click
                    // follows them.
                    return true;
                }
            });

            viewHolderPeer.contact_cardView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            viewHolderPeer.contact_cardView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) { // THIS IS THE EXPAND/SHRINK
                    // The circle shows while a finger is down on the card and hides on release or
                    // cancel; returning false leaves the event to the card's own click and
                    // long-click handling.
                    if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        viewHolderPeer.expandStateCircle.setVisibility(View.GONE);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        viewHolderPeer.expandStateCircle.setVisibility(View.VISIBLE);
                    }
                    return false;
                }
            });

        }
        manageMessage(row, holder, chatMessage, position);

        return row;
    }


        /**
         * Tapping anywhere on the row flips the details line between VISIBLE and GONE; a details
         * view in any other state, such as INVISIBLE, is left as it is, and a holder with no
         * details view ignores the tap.
         */
        private void addRowClickListener(View _row, final ViewHolder _holder){
            _row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(_holder.messageDetails != null){
                        if(_holder.messageDetails.getVisibility() == View.VISIBLE) {
                            _holder.messageDetails.setVisibility(View.GONE);
                        } else if (_holder.messageDetails.getVisibility() == View.GONE){
                            _holder.messageDetails.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
        /**
         * Caches a row's views so binds skip repeated lookups; the three levels add the peer
         * contact views and then the message bubble views.
         */
        static class ViewHolder {
            ChatMessage chatMessage = null;
            TextView dateSeparator;
            TextView messageDetails;
        }

        static class ViewHolderPeer extends ViewHolder {
            CircleImageView contactPhoto;
            CardView contact_cardView;
            CardView expandStateCircle;
        }
        static class ViewHolderMsgPeer extends ViewHolderPeer {
            TextView peerName;
            TextView singleMessage;
            LinearLayout linearLayoutAroundMsgContainer;
        }



        /**
         * Formats a number of seconds as hours, minutes and seconds, leaving out zero parts: 3725
         * gives h=1, m=2, s=5 and "1h2m5s", 60 gives "1m", and 0 gives an empty string.
         */
        public String durantionNicePrint(long seconds){
        long h = seconds / 3600;
        long m = (seconds % 3600 / 60);
        long s = (seconds % 60 );

        String toReturn = (h==0 ? "" : h + "h") + (m==0 ? "" : m + "m") + (s==0 ? "" : s  + "s");
        return toReturn;
    }

        /**
         * Only peer messages are filled in here; the holder is cast to ViewHolderMsgPeer, which
         * getView always creates.
         */
        private void manageMessage(View row, ViewHolder holder, final ChatMessage chatMessage, int position) {
        if(chatMessage.isFromPeer) {
            final ViewHolderMsgPeer viewHolder = (ViewHolderMsgPeer) holder;
            viewHolder.singleMessage.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);


            // A long press moves the highlight: the previously selected bubble gets its normal
            // drawable back and this holder becomes the selection. The action mode is then
            // started, or invalidated if already running so onPrepareActionMode runs again, and
            // the new bubble is drawn with the off drawable.
            viewHolder.singleMessage.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(mSelectedViewHolder != null) {
                        ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                    }
                    mSelectedViewHolder = viewHolder;
                    if (mActionMode == null) {
                        mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                    } else {
                        mActionMode.invalidate();
                    }
                    if(mSelectedViewHolder != null) {
                        ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                    }
                    // Returning true consumes the long press so the text's click listener does not
                    // also fire.
                    return true;
                }
            });
            // Tapping the text toggles the details line as a row tap does; when the host is the
            // onboarding timeline activity, it also asks that activity to update its titles.
            viewHolder.singleMessage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(holder.messageDetails != null){
                        if(holder.messageDetails.getVisibility() == View.VISIBLE) {
                            holder.messageDetails.setVisibility(View.GONE);
                        } else if (holder.messageDetails.getVisibility() == View.GONE){
                            holder.messageDetails.setVisibility(View.VISIBLE);
                        }
                        if(mContext instanceof AOnboardingTimeLineActivity) ((AOnboardingTimeLineActivity)mContext).changeTitlesText();
                    }
                }
            });
            // - - - Message - - -
            if (chatMessage.message != null) {
                // Cleaning string up
                viewHolder.singleMessage.setText((chatMessage.message).trim());
                // The details label names the message kind, checked in this order: transcribed
                // voicemail, then any message with an audio file, then plain text; each label is
                // followed by the time from computeHourString.
                if(chatMessage._type == ChatMessageType.VOICEMAIL && chatMessage.isV2T){
                    // Message is a transcripted voice message (voicemail)
                    viewHolder.messageDetails.setText(getString("timeline_desc_transcripted_voicemail") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                }
                else if (chatMessage.audioFilename != null) {
                    // Message is a voiceToTextMessage
                    viewHolder.messageDetails.setText(getString("timeline_desc_they_voicetotext") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                }
                else {
                    // Message is a simple text SMS
                    viewHolder.messageDetails.setText(getString("timeline_desc_text_message") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                }
            }

            // No contact photo view is passed, so the photo refresh in manageDateSeparator does
            // not run for these rows.
            manageDateSeparator(chatMessage, position, viewHolder.dateSeparator, viewHolder.peerName, viewHolder.contact_cardView, null);
        }
    }

    /**
     * Looks up a string resource by name in the application package; getIdentifier returns 0 for
     * an unknown name, and in that case the literal "Not found" is returned instead.
     */
    public String getString(String stringName) {
        int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(stringName, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        if (resId == 0) {
            //Error, cannot find translated word
            return "Not found";
        } else {
            //Success
            return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resId);
        }
    }

    /**
     * Resolves a resource id by folder type and name, such as "layout" and "chat_message_peer",
     * and returns 0 when nothing matches; being static, it can run in the constructor's super
     * call.
     */
    public static int getID(String nameOfFolder, String stringName) {

        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(stringName, nameOfFolder, LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }
        /**
         * Decides whether a row starts a new time section, then shows or hides its separator, peer
         * name and contact card; mRowStates must already cover this position, which getView
         * ensures.
         */
        private void manageDateSeparator(ChatMessage chatMessage, int position, TextView dateSeparator, TextView peerName, CardView contact_cardView, ImageView contactPhoto) {

        boolean shouldAddDateSeparator =false;
        // -  - - Manage date separator - - -
        if(peerName != null && chatMessage.isChannel) {
            peerName.setVisibility(View.VISIBLE);
        }
        // A stored decision is reused, so a position keeps the same separator however often its
        // row is rebound or recycled.
        switch (mRowStates[position]){
            case SECTIONED_STATE:
                shouldAddDateSeparator = true;
                break;
            case REGULAR_STATE:
                shouldAddDateSeparator = false;
                break;
            default:
                // The first message always opens a section.
                if(position == 0) {
                    shouldAddDateSeparator = true;
                } else {
                    long previous = getItem(position -1).getTimestampMSec();
                    Calendar calendarPrevious =  Calendar.getInstance();
                    calendarPrevious.setTimeInMillis(previous);
                    int dayOfYearPrevious = calendarPrevious.get(Calendar.DAY_OF_YEAR);
                    int yearPrevious = calendarPrevious.get(Calendar.YEAR);


                    long current = getItem(position).getTimestampMSec();
                    Calendar calendarCurrent =  Calendar.getInstance();
                    calendarCurrent.setTimeInMillis(current);
                    int dayOfYear = calendarCurrent.get(Calendar.DAY_OF_YEAR);
                    int year = calendarCurrent.get(Calendar.YEAR);

                    // A new section starts when the gap exceeds 600,000 ms (ten minutes) or the
                    // calendar day or year changes; 23:58 followed by 00:03 is only five minutes
                    // apart, but the day differs, so a separator is shown.
                    if ((current - previous > 10*60*1000) || (dayOfYear != dayOfYearPrevious) || (year != yearPrevious)){
                        shouldAddDateSeparator = true;
                    }
                }
                mRowStates[position] = shouldAddDateSeparator ? SECTIONED_STATE : REGULAR_STATE;
                break;
        }

        if(shouldAddDateSeparator) {

            long unix_time_long_current = getItem(position).getTimestampMSec();
            Calendar dfdate =  Calendar.getInstance();
            dfdate.setTimeInMillis(unix_time_long_current);
            DateFormatSymbols dfs = new DateFormatSymbols();
            // The cutoff is six days before now.
            long _5days = System.currentTimeMillis() - (DateUtils.DAY_IN_MILLIS *6);


            // Recent messages show the weekday and the formatted date and time; older ones also
            // show the day of month and month name before them.
            if(unix_time_long_current > _5days){
                dateSeparator.setText(
                        (dfs.getWeekdays()[dfdate.get(Calendar.DAY_OF_WEEK)] + " "+"•" +" "+
                                DateUtils.formatDateTime(getContext(), chatMessage.getTimestampMSec(),DateUtils.FORMAT_ABBREV_ALL
                                        | DateUtils.FORMAT_SHOW_TIME)));
            } else {
                dateSeparator.setText((dfs.getWeekdays()[dfdate.get(Calendar.DAY_OF_WEEK)] +
                        ", " + dfdate.get(Calendar.DAY_OF_MONTH) + " " + dfs.getMonths()[dfdate.get(Calendar.MONTH)] + " " + "•" +" "+
                        DateUtils.formatDateTime(getContext(), chatMessage.getTimestampMSec(),DateUtils.FORMAT_ABBREV_ALL
                                | DateUtils.FORMAT_SHOW_TIME)));
            }

            dateSeparator.setVisibility(View.VISIBLE);

        } else {
            ChatMessage currentMessage = getItem(position);
            boolean shouldHidePeerName = false;
            if( position != 0) {
                ChatMessage previousMessage = getItem(position - 1);
                // The sender identity is the original sender when present, otherwise the sender
                // number.
                String current = (currentMessage.fromOrig != null ? currentMessage.fromOrig : currentMessage.fromNumber);
                String previous = (previousMessage.fromOrig != null ? previousMessage.fromOrig : previousMessage.fromNumber);

                String previouslyDisplayed = previous;
                if(previous.length() < 6){ // Prefix short numbers with the centrex company number
                    previouslyDisplayed = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + previous;
                }
                String actuallyDisplayed = current;
                if(current.length() < 6){ // Prefix short numbers with the centrex company number
                    actuallyDisplayed = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + current;
                }
                // When both rows resolve to the same sender, such as two texts from "1234" that
                // both become the company number plus ",1234", the earlier messages are scanned;
                // if any of them is not from the peer or has no channelInfo, the peer name and
                // contact card are hidden.
                if(actuallyDisplayed.equals(previouslyDisplayed)) {
                    for (int i = 0; i < position; i++) {
                        if (!getItem(i).isFromPeer || getItem(i).channelInfo == null) {
                            shouldHidePeerName = true;
                        }
                    }
                }
                if(shouldHidePeerName){
                    if(peerName != null) {
                        peerName.setVisibility(View.GONE);
                    }
                    if(contact_cardView != null) {
                        contact_cardView.setVisibility(View.GONE);
                    }
                }
            }

            if(contactPhoto != null){
                contactPhoto.refreshDrawableState();
            }

            // The separator is hidden explicitly because a recycled row may still show the one
            // from the message it displayed before.
            dateSeparator.setVisibility(View.GONE);
        }
    }
}
