/*
 * Turns a list of ChatMessage objects into the rows of a conversation screen. Each row gets one of
 * several layouts, chosen by message kind (call log, channel notice, deleted, file, text) and by
 * direction, and is filled with text, captions, sender avatar, date separators and audio controls.
 * Messages enter through add, addAll and computeList, which keep the local list read by getCount
 * and getItem in step with the ArrayAdapter storage. Long-pressing a bubble stores its holder and
 * starts or refreshes one contextual action mode, whose callback copies, shares or deletes that
 * message. Audio plays through a per-row player, and the player started last is remembered so a
 * new clip pauses it.
 */
package net.cysadex.android.softphone.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.google.android.material.imageview.ShapeableImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.DateFormatSymbols;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.cysadex.android.helpers.ChatHelper;
import net.cysadex.android.helpers.ChatModelHelper;
import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.util.RBBConstants;
import net.cysadex.android.util.RBBUtils;
import net.cysadex.android.util.network.ExecuteCommandsFragment;

import org.apache.commons.io.FileUtils;

/**
 * Array adapter for the messages of a chat dialog, with state for dialogs,
 * file deletion and media playback.
 *
 * Array adapter for chat messages that also owns the contextual menu (copy, share, delete) for a
 * selected bubble. The callback branches choose behavior by the selected holder type: own or peer,
 * text or file.
 *
 * Builds one row per ChatMessage. Each kind of message (call log, channel notice, deleted, file,
 * text) and each direction has its own layout and holder class. Holders are stored on the row
 * under kind-specific tag keys, so recycled rows are reused only for the same kind.
 *
 * Adapter for chat rows. Across all rows it keeps one selected holder, used for the action mode,
 * and the player that was started most recently.
 *
 * Adapter over ChatMessage rows. The four audio-capable holder types (ViewHolderMsgPeer,
 * ViewHolderMsgMe, ViewHolderFileMe, ViewHolderFilePeer) each declare their own player fields with
 * no shared base, so every audio method tests each type with instanceof. None of the four
 * subclasses another, so the order of those checks does not matter.
 */
public class ChatDialogArrayAdapter extends ArrayAdapter<ChatMessage> {

    /**
     * Codes that manageDateSeparator stores per row in mRowStates. 1 means the row shows a date
     * separator and 2 means it does not; the array's default 0 means no decision has been made yet
     * for that position.
     */
    private static final int SECTIONED_STATE = 1;
    private static final int REGULAR_STATE = 2;

    /**
     * Backing list read by getCount and getItem. add, addAll, computeList and clear change it
     * together with the ArrayAdapter's own storage, so both hold the same messages in the same
     * order. A change made to only one of them would make positions in getView point at the wrong
     * message.
     */
    private List<ChatMessage> chatMessageList = new ArrayList<>();

    /**
     * Sized from getCount() in getView and allocated again whenever the item count changes.
     */
    private int[] mRowStates;

    /**
     * Folder name under the app's files directory. Each conversation keeps its downloaded and
     * shared files in a subfolder named after its conversation ID. The paths built below spell out
     * the same literal, so a change to the folder name has to be made in both places.
     */
    public static final String channelDirectory = "conversation";

    private android.app.AlertDialog alert = null;

    /**
     * Set to true by the audio play handlers when the clip they were asked to play is not on disk
     * and a download is requested. Nothing in this class sets it back to false; the setter is the
     * only way to clear it.
     */
    private boolean mIsGetMessageFile = false;

    /**
     * Holder of the currently selected bubble, or null when nothing is selected. It is cleared in
     * onDestroyActionMode.
     *
     * Holder of the last long-pressed row. Its highlight is undone before another row is selected.
     *
     * Row shown with the highlighted bubble. On a new long click the previous row is restored
     * before this is replaced.
     */
    protected ChatDialogArrayAdapter.ViewHolder mSelectedViewHolder = null;
    protected Map<String,Drawable> mMapDrawableByID = new HashMap<>();

    // Files management to delete
    private String mFileToDelete;
    /**
     * Both are filled from the selected message (base file name and message id) just before the
     * delete command is sent, and are read back through getFileToDelete and getIDFileToDelete.
     * They are null and 0 until the first confirmed delete and keep the last values after it.
     */
    private int mFileIDToDelete;

    /* Back pressed Context Menu Logic */
    /**
     * Null until the first long press starts the contextual action bar. After that it is
     * invalidated, not started again.
     *
     * Null until the first long click. After that the same mode is invalidated instead of a new
     * one being started.
     */
    private ActionMode mActionMode;

    /**
     * All three stay null until playback state is assigned.
     *
     * The player started last. Starting any other clip pauses it first, so only one clip plays at
     * a time.
     *
     * Set on every play in this class. A later play on a peer row pauses it if it is still
     * playing.
     */
    private PlayerAdapter mCurrentPlayerAdapter = null;
    /**
     * Play and pause buttons of the row whose player is mCurrentPlayerAdapter. All three fields
     * are assigned together on every play, which lets pauseCurrentAdapter return that row to its
     * play state without access to the row's holder.
     */
    private ImageView mCurrentPlayButton = null;
    private ImageView mCurrentPauseButton = null;

    /**
     * Player used only by playIntentMP3. It is kept so that the next call can release the previous
     * player before creating a new one.
     */
    private MediaPlayer mIntentMediaPlayer = null;

    /**
     * Must be an AppCompatActivity for the support action bar and the support fragment manager
     * used below.
     *
     * Used for the action bar and for resources, next to getContext() from the adapter.
     *
     * Kept as an AppCompatActivity because the long-click handlers call startSupportActionMode on
     * it.
     */
    private AppCompatActivity mContext;

    /**
     * The layout resource passed to the superclass is looked up by name. getView is overridden and
     * inflates its own layout for each message kind, so rows are not built from this resource.
     */
    public ChatDialogArrayAdapter(AppCompatActivity context) {
        super(context, getID("layout","chat_message_peer"));
        // Turns off the automatic refresh after add, insert and clear, so the data can change
        // without the list redrawing each time. ArrayAdapter turns the flag back on whenever
        // notifyDataSetChanged is called.
        this.setNotifyOnChange(false);
        mContext = context;
    }

    /**
     * True once any play tap has had to request a missing audio file; see the field for how it is
     * set.
     */
    public boolean isGetMessageFile() {
        return mIsGetMessageFile;
    }

    public void setIsGetMessageFile(boolean isGetMessageFile) {
        mIsGetMessageFile = isGetMessageFile;
    }

    /**
     * Returns the player started last. It may already be paused or finished.
     */
    public PlayerAdapter getCurrentPlayerAdapter() {
        return mCurrentPlayerAdapter;
    }

    /**
     * Shows the play button and hides the pause button of the row started last, then pauses its
     * player. All three current fields must have been set by an earlier play. Every caller in this
     * class first checks that mCurrentPlayerAdapter is non-null and playing.
     */
    public void pauseCurrentAdapter() {
        mCurrentPlayButton.setVisibility(View.VISIBLE);
        mCurrentPauseButton.setVisibility(View.INVISIBLE);
        mCurrentPlayerAdapter.pause();
    }

    @Override
    public void addAll(ChatMessage... messages) {
        // Both stores receive the same messages in the same order. The superclass call is the one
        // that notifies the list when automatic notification is on.
        chatMessageList.addAll(Arrays.asList(messages));
        super.addAll(messages);
    }

    /**
     * Merges the given messages into the current list. Returns false if the list was empty
     * or a message had to be appended at the end.
     */
    public boolean computeList(ArrayList<ChatMessage> chatMessagesList) {
        // Stays false on the first-load path. The merge path sets it to true, and only an append
        // at the end sets it back to false.
        boolean result = false;
        // When the list is empty, both the local list and the superclass storage are filled.
        if (chatMessageList.size() == 0) {
            // First load: the whole batch is copied into both stores without any comparison.
            chatMessageList.addAll(chatMessagesList);
            super.addAll(chatMessagesList);
        } else {
            result = true;
            // Walks the incoming batch by position and compares each message with the one already
            // at that position, using ChatMessage.equals. A message that differs is inserted in
            // front of the existing one, which shifts the rest down. Example: current [A, B],
            // incoming [A, C, B]. Position 0 matches; C differs from B and is inserted at 1,
            // giving [A, C, B]; position 2 then matches B, and the method returns true.
            for (int i=0; i < chatMessagesList.size(); i++) {
                ChatMessage object = chatMessagesList.get(i);
                // Inside the current list's length, the message is compared and inserted on a
                // mismatch. Past the end, the else branch below handles it.
                if (chatMessageList.size() > i) {
                    if (!object.equals(chatMessageList.get(i))) {
                        if (i != getCount()) {
                            // insert is the ArrayAdapter method and is not overridden, so the
                            // local list is updated by hand on the next line. The add calls in
                            // this method go to the override, which updates both stores at once.
                            insert(object, i);
                            chatMessageList.add(i, object);
                        } else {
                            add(object);
                            result = false;
                        }
                    }
                } else {
                    // The position is past the end of the local list. When it equals the count,
                    // the message is appended and the method will report false. Example: current
                    // [A], incoming [A, B]. At position 1 the count is 1, so B is appended and
                    // false is returned.
                    if (i != getCount()) {
                        insert(object, i);
                        chatMessageList.add(i, object);
                    } else {
                        add(object);
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void add(ChatMessage object) {
        // Overridden so that every single append, including those made by computeList, lands in
        // both stores.
        chatMessageList.add(object);
        super.add(object);
    }

    @Override
    public void clear() {
        chatMessageList.clear();
        // Dropping the cached separator decisions makes manageDateSeparator decide again for the
        // next set of rows. getView allocates a new array on its next call.
        mRowStates = null;
        super.clear();
    }

    @Override
    public int getCount() {
        // Counts the local list, not the superclass storage. getView sizes mRowStates from this
        // value and reads positions through getItem.
        return this.chatMessageList.size();
    }

    @Override
    public ChatMessage getItem(int index) {
        // Reads from the local list, so an index outside it throws IndexOutOfBoundsException.
        return this.chatMessageList.get(index);
    }

    /**
     * Picks one of three forms by age, measured against the device clock. Under 60 000 ms it
     * returns the localized now string. Under 3 600 000 ms it returns a relative span at
     * one-minute resolution, with names abbreviated. Otherwise it builds a full stamp from
     * DateFormatSymbols; for example, a Tuesday at 14:05 gives 'Tuesday, <day> <month> • 2:05 PM'.
     */
    private String computeDateString(long timestamp) {
        String dateString;
        Date now = new Date();
        if (now.getTime() - timestamp < 60000) {
            dateString = getString("now");
        } else if (now.getTime() - timestamp < 60 * 60 * 1000) {
            dateString = DateUtils.getRelativeTimeSpanString(timestamp, now.getTime(), 60000, DateUtils.FORMAT_ABBREV_ALL).toString();
        } else {
            Calendar messageCalendar = Calendar.getInstance();
            messageCalendar.setTimeInMillis(timestamp);
            DateFormatSymbols dfs = new DateFormatSymbols();

            // getWeekdays is indexed 1 to 7 like Calendar.DAY_OF_WEEK, and getMonths 0 to 11 like
            // Calendar.MONTH, so the calendar fields index the arrays directly. Calendar.HOUR is
            // the 12-hour field running 0 to 11, so 12:30 PM prints as '0:30 PM'. Minutes are
            // zero-padded to two digits, so 14:05 gives '2:05'.
            dateString = dfs.getWeekdays()[messageCalendar.get(Calendar.DAY_OF_WEEK)] + ", " +
                    messageCalendar.get(Calendar.DAY_OF_MONTH) + " " +
                    dfs.getMonths()[messageCalendar.get(Calendar.MONTH)] + " \u2022 " + // Dot Character
                    messageCalendar.get(Calendar.HOUR) + ":" + String.format("%02d", messageCalendar.get(Calendar.MINUTE)) + " " +
                    dfs.getAmPmStrings()[messageCalendar.get(Calendar.AM_PM)];
        }
        return dateString;
    }

    /**
     * The result comes only from DateUtils.formatDateTime with the time shown and names
     * abbreviated, so it follows the device locale and its 12- or 24-hour clock setting. The bind
     * code appends it after ', ' in every details caption.
     */
    private String computeHourString(long timestamp) {
        Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTimeInMillis(timestamp);
        long currentTimestamp = System.currentTimeMillis();
        DateFormatSymbols dfs = new DateFormatSymbols();
        return DateUtils.formatDateTime(getContext(), timestamp, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Values from -999 to 999 print as plain bytes; for example, 512 gives '512 B'. Larger
     * magnitudes are divided by 1000 until they fall under 999 950, stepping through the prefixes
     * k, M, G, T, P and E. A final division by 1000.0 then prints one decimal. Example: 1 500 000
     * becomes 1500 after one division, with prefix M, and prints '1.5 MB'. 12 345 needs no
     * division and prints '12.3 kB'.
     */
    public static String humanReadableByteCountSI(long bytes) {
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        // The threshold is 999 950 rather than 1 000 000 so that values which would round up to
        // 1000.0 move to the next prefix. For example, 999 999 becomes 999 with prefix M and
        // prints '1.0 MB' instead of '1000.0 kB', while 999 949 stays at '999.9 kB'.
        while (bytes <= -999_950 || bytes >= 999_950) {
            bytes /= 1000;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }

    /* Callback of chat context menu */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items and hide the toolbar ActionBar
            mContext.getSupportActionBar().hide();
            // The menu comes from chat_context_menu. Its items are then addressed by position (0
            // and 1) rather than by ID, so changing the item order in that resource changes which
            // action each rule below hides.
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.chat_context_menu, menu);
            // Visibility by holder type when the mode is first created. Own text hides item 1 only
            // for voicemail; peer text hides item 1; own file hides item 0; peer file hides both.
            // onPrepareActionMode resets and reapplies its own, stricter version of these rules,
            // so a change to what a holder type may do belongs in both callbacks.
            if (mSelectedViewHolder != null) {
                if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                    if(((ViewHolderMsgMe) mSelectedViewHolder).chatMessage._type == ChatMessageType.VOICEMAIL)
                        menu.getItem(1).setVisible(false);
                } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                    menu.getItem(1).setVisible(false);
                } else if (mSelectedViewHolder instanceof ViewHolderFileMe) {
                    menu.getItem(0).setVisible(false);
                } else if (mSelectedViewHolder instanceof ViewHolderFilePeer) {
                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(false);
                }
            }
            return true;
        }

        // Called each time the action mode is shown
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Hide the toolbar ActionBar
            mContext.getSupportActionBar().hide();

            // In a group conversation, a cover view is shown over the send-file panel while the
            // mode is open. Tapping it finishes the mode, which runs onDestroyActionMode and hides
            // the view again.
            if(mContext instanceof  AChatGroupDialogActivity){
                ((AChatGroupDialogActivity) mContext).getDummyViewSendFilePanel().setVisibility(View.VISIBLE);
                ((AChatGroupDialogActivity) mContext).getDummyViewSendFilePanel().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActionMode.finish();
                    }
                });
            }

            // Reset the visibility of the first two items before applying the rules below
            menu.getItem(0).setVisible(true);
            menu.getItem(1).setVisible(true);
            // The rules below run again on every invalidate. Moving the selection from one bubble
            // to another therefore re-evaluates them for the new holder.
            if (mSelectedViewHolder != null) {

                if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                    // Own voicemail and own file-type messages never keep item 1.
                    if(((ViewHolderMsgMe) mSelectedViewHolder).chatMessage._type == ChatMessageType.VOICEMAIL || ((ViewHolderMsgMe) mSelectedViewHolder).chatMessage._type == ChatMessageType.FILE) {
                        menu.getItem(1).setVisible(false);
                    }

                    // Only the last uploaded message of the conversation keeps the second item
                    ChatMessage chatMessage = ((ViewHolderMsgMe) mSelectedViewHolder).chatMessage;
                    // Stays 0 if the conversation or its last uploaded message cannot be found.
                    // That hides item 1 for any message whose id is not 0, because the test below
                    // compares against ChatMessage.id.
                    int msgID = 0;
                    if (((ChatModelHelper.getInstance().getAUIConversation(chatMessage.conversationID)) != null) &&
                            ((ChatModelHelper.getInstance().getAUIConversation(chatMessage.conversationID)).getLastUploadedMessage() != null)) {
                        msgID = (ChatModelHelper.getInstance().getAUIConversation(chatMessage.conversationID)).getLastUploadedMessage().getChatMessage().id;
                    }

                    if (chatMessage.id != msgID) {
                        menu.getItem(1).setVisible(false);
                    }
                } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                    menu.getItem(1).setVisible(false);
                } else if (mSelectedViewHolder instanceof ViewHolderFileMe) {
                    // Only the last uploaded message of the conversation keeps the second item
                    ChatMessage chatMessage = ((ViewHolderFileMe) mSelectedViewHolder).chatMessage;
                    // Uses the same last-uploaded test as own text. For own files, item 0 is then
                    // hidden in every case.
                    int msgID = 0;
                    if (((ChatModelHelper.getInstance().getAUIConversation(chatMessage.conversationID)) != null) &&
                            ((ChatModelHelper.getInstance().getAUIConversation(chatMessage.conversationID)).getLastUploadedMessage() != null)) {
                        msgID = (ChatModelHelper.getInstance().getAUIConversation(chatMessage.conversationID)).getLastUploadedMessage().getChatMessage().id;
                    }

                    if (chatMessage.id != msgID) {
                        menu.getItem(1).setVisible(false);
                    }

                    menu.getItem(0).setVisible(false);
                } else if (mSelectedViewHolder instanceof ViewHolderFilePeer) {
                    // Peer files show neither of the two positional items.
                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(false);
                }
            }
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Unlike the create and prepare callbacks, actions here are matched by menu item ID,
            // not by position.
            int itemId = item.getItemId();
            // Copy works only for text holders. The bubble gets its normal drawable back and the
            // text currently displayed is copied. For a file holder nothing is copied, but the
            // mode is still finished.
            if (itemId == R.id.copy_message) {
                if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                    ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Takes the TextView's displayed text, which is the trimmed message or a
                    // placeholder such as the transcription-in-progress string. It does not read
                    // the raw message field.
                    ClipData clip = ClipData.newPlainText("Copied Text", ((ViewHolderMsgMe) mSelectedViewHolder).singleMessage.getText());
                    clipboard.setPrimaryClip(clip);
                } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                    ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", ((ViewHolderMsgPeer) mSelectedViewHolder).singleMessage.getText());
                    clipboard.setPrimaryClip(clip);
                }
                // Finishing runs onDestroyActionMode, which restores the highlight and clears
                // mSelectedViewHolder.
                mActionMode.finish();
            } else if (itemId == R.id.share_content) {
                // Text shares send the raw message field as plain text through the system chooser.
                // The text is not trimmed, unlike copy, which takes what is displayed.
                if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(Intent.ACTION_SEND);
                    msgIntent.putExtra(Intent.EXTRA_TEXT, ((ViewHolderMsgMe) mSelectedViewHolder).chatMessage.message);
                    msgIntent.setType("text/plain");
                    Intent chooser = Intent.createChooser(msgIntent, null);
                    mContext.startActivity(chooser);
                } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(Intent.ACTION_SEND);
                    msgIntent.putExtra(Intent.EXTRA_TEXT, ((ViewHolderMsgPeer) mSelectedViewHolder).chatMessage.message);
                    msgIntent.setType("text/plain");
                    Intent chooser = Intent.createChooser(msgIntent, null);
                    mContext.startActivity(chooser);
                } else if (mSelectedViewHolder instanceof ViewHolderFileMe) {
                    try {
                        ChatMessage chatMessage = ((ViewHolderFileMe) mSelectedViewHolder).chatMessage;
                        // Attachments live under files/conversation/<conversationID>. The
                        // downloaded content is stored as <baseFilesname>.file0, and a copy named
                        // after the original attachment is made so the receiving app sees a real
                        // file name and extension.
                        File attachedfilepath = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessage.conversationID);
                        File src = new File(attachedfilepath.getPath() +
                                File.separator +
                                chatMessage.baseFilesname + ".file0");
                        File dst = new File(attachedfilepath.getPath() +
                                File.separator +
                                chatMessage.attachedFilenameList.get(0));
                        // Rejects an attachment name that resolves outside the conversation
                        // folder, for example one containing '../'. The IOException lands in the
                        // catch below, so nothing is copied or shared.
                        requireInsideFolder(attachedfilepath, dst);

                        // FileUtils.copyFile overwrites an existing destination, so sharing the
                        // same attachment twice writes to the same path again.
                        FileUtils.copyFile(src, dst);

                        // The authority is the package name plus '.fileprovider'. FileProvider
                        // resolves it against a provider declared with that authority, and throws
                        // IllegalArgumentException when the file lies outside the provider's
                        // configured paths; the catch below absorbs that.
                        Uri uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider",
                                dst);

                        Intent msgIntent = new Intent();
                        msgIntent.setAction(Intent.ACTION_SEND);
                        msgIntent.putExtra(Intent.EXTRA_STREAM, uri);

                        String extension = "." + chatMessage.attachedFilenameList.get(0).substring(chatMessage.attachedFilenameList.get(0).lastIndexOf('.') + 1).toLowerCase();
                        // doc,docx,pdf,ppt,pptx,xls,xlsx,zip,rar,rtf,wav,mp3,gif,jpg,jpeg,png,txt,3gp,mpg,mpeg,mpe,mp4,avi
                        if (extension.contains(".doc") || extension.contains(".docx")) {
                            // Word document
                            msgIntent.setType("application/msword");
                        } else if (extension.contains(".pdf")) {
                            // PDF file
                            msgIntent.setType("application/pdf");
                        } else if (extension.contains(".ppt") || extension.contains(".pptx")) {
                            // Powerpoint file
                            msgIntent.setType("application/vnd.ms-powerpoint");
                        } else if (extension.contains(".xls") || extension.contains(".xlsx")) {
                            // Excel file
                            msgIntent.setType("application/vnd.ms-excel");
                        } else if (extension.contains(".zip") || extension.contains(".rar")) {
                            // Archive file
                            msgIntent.setType("application/zip");
                        } else if (extension.contains(".rtf")) {
                            // RTF file
                            msgIntent.setType("application/rtf");
                        } else if (extension.contains(".wav") || extension.contains(".mp3")) {
                            // WAV audio file
                            msgIntent.setType(extension.contains(".mp3") ? "audio/mpeg" : "audio/x-wav");
                        } else if (extension.contains(".gif")) {
                            // GIF file
                            msgIntent.setType("image/gif");
                        } else if (extension.contains(".jpg") || extension.contains(".jpeg") || extension.contains(".png")) {
                            // JPG file
                            msgIntent.setType(extension.contains(".png") ? "image/png" : "image/jpeg");
                        } else if (extension.contains(".txt")) {
                            // Text file
                            msgIntent.setType("text/plain");
                        } else if (extension.contains(".3gp") || extension.contains(".mpg") || extension.contains(".mpeg") || extension.contains(".mpe") || extension.contains(".mp4") || extension.contains(".avi")) {
                            // Video files
                            msgIntent.setType("video/*");
                        } else {
                            msgIntent.setType("*/*");
                        }

                        mContext.startActivity(Intent.createChooser(msgIntent, mContext.getResources().getText(R.string.new_group_conversation_sendto)));
                    } catch (Exception e) {
                        // Any failure above (a rejected name, a missing .file0, a provider error)
                        // is only printed. The mode is still finished at the end of the share
                        // branch.
                        e.printStackTrace();
                    }
                } else if (mSelectedViewHolder instanceof ViewHolderFilePeer) {
                    try {
                        // Peer files go through the same copy, folder check, type mapping and
                        // chooser steps as own files; only the holder type differs.
                        ChatMessage chatMessage = ((ViewHolderFilePeer) mSelectedViewHolder).chatMessage;
                        File attachedfilepath = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessage.conversationID);
                        File src = new File(attachedfilepath.getPath() +
                                File.separator +
                                chatMessage.baseFilesname + ".file0");
                        File dst = new File(attachedfilepath.getPath() +
                                File.separator +
                                chatMessage.attachedFilenameList.get(0));
                        requireInsideFolder(attachedfilepath, dst);

                        FileUtils.copyFile(src, dst);

                        Uri uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider",
                                dst);

                        Intent msgIntent = new Intent();
                        msgIntent.setAction(Intent.ACTION_SEND);
                        msgIntent.putExtra(Intent.EXTRA_STREAM, uri);

                        String extension = "." + chatMessage.attachedFilenameList.get(0).substring(chatMessage.attachedFilenameList.get(0).lastIndexOf('.') + 1).toLowerCase();
                        // doc,docx,pdf,ppt,pptx,xls,xlsx,zip,rar,rtf,wav,mp3,gif,jpg,jpeg,png,txt,3gp,mpg,mpeg,mpe,mp4,avi
                        if (extension.contains(".doc") || extension.contains(".docx")) {
                            // Word document
                            msgIntent.setType("application/msword");
                        } else if (extension.contains(".pdf")) {
                            // PDF file
                            msgIntent.setType("application/pdf");
                        } else if (extension.contains(".ppt") || extension.contains(".pptx")) {
                            // Powerpoint file
                            msgIntent.setType("application/vnd.ms-powerpoint");
                        } else if (extension.contains(".xls") || extension.contains(".xlsx")) {
                            // Excel file
                            msgIntent.setType("application/vnd.ms-excel");
                        } else if (extension.contains(".zip") || extension.contains(".rar")) {
                            // Archive file
                            msgIntent.setType("application/zip");
                        } else if (extension.contains(".rtf")) {
                            // RTF file
                            msgIntent.setType("application/rtf");
                        } else if (extension.contains(".wav") || extension.contains(".mp3")) {
                            // WAV audio file
                            msgIntent.setType(extension.contains(".mp3") ? "audio/mpeg" : "audio/x-wav");
                        } else if (extension.contains(".gif")) {
                            // GIF file
                            msgIntent.setType("image/gif");
                        } else if (extension.contains(".jpg") || extension.contains(".jpeg") || extension.contains(".png")) {
                            // JPG file
                            msgIntent.setType(extension.contains(".png") ? "image/png" : "image/jpeg");
                        } else if (extension.contains(".txt")) {
                            // Text file
                            msgIntent.setType("text/plain");
                        } else if (extension.contains(".3gp") || extension.contains(".mpg") || extension.contains(".mpeg") || extension.contains(".mpe") || extension.contains(".mp4") || extension.contains(".avi")) {
                            // Video files
                            msgIntent.setType("video/*");
                        } else {
                            msgIntent.setType("*/*");
                        }

                        mContext.startActivity(Intent.createChooser(msgIntent, mContext.getResources().getText(R.string.new_group_conversation_sendto)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs after every share branch, including one that failed or matched no holder
                // type.
                mActionMode.finish();
            } else if (itemId == R.id.delete_message) {
                // Delete is offered only for the user's own messages and files. For a peer
                // selection this branch does nothing, and the mode stays open.
                if (mSelectedViewHolder instanceof ViewHolderMsgMe || mSelectedViewHolder instanceof ViewHolderFileMe) {
                    // Check if message was sent < 5mn ago
                    long currMSec = System.currentTimeMillis();
                    long lastSentMessageMSec = mSelectedViewHolder.chatMessage.getTimestampMSec();
                    // 300 000 ms is five minutes, compared as System.currentTimeMillis minus
                    // getTimestampMSec. The test is strictly greater, so a message sent exactly
                    // five minutes ago can still be deleted. One sent six minutes ago (360 000 ms)
                    // only gets the explanatory dialog.
                    if ((currMSec - lastSentMessageMSec) > (5 * 60 * 1000)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(getString("delete_message_5mn_text")).setCancelable(false)
                                .setNegativeButton(getString("delete_message_5mn_cancel"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog disabledAlert = builder.create();
                        disabledAlert.show();

                        // The mode ends right away while the dialog stays on screen. The dialog's
                        // only button just dismisses it.
                        mActionMode.finish();
                    } else { // Delete file
                        // Build alert box
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        // Both dialogs are non-cancelable, so the back key or a tap outside cannot
                        // dismiss them; one of the buttons has to be pressed.
                        builder.setMessage(getString("delete_message_text")).setCancelable(false)
                                .setPositiveButton(getString("delete_message_confirm"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        // Now delete file.
                                        if (mSelectedViewHolder != null) {
                                            // Build the delete command and run it.
                                            mFileToDelete = mSelectedViewHolder.chatMessage.baseFilesname;
                                            // mSelectedViewHolder is read when the confirm button
                                            // is pressed, not when the dialog opened. If the mode
                                            // was finished in between, for example by a tap on the
                                            // group cover view, it is null and nothing is deleted.
                                            // The base name and id are kept for the two getters.
                                            mFileIDToDelete = mSelectedViewHolder.chatMessage.id;

                                            List<String> cmdList = new ArrayList<>();
                                            String commandStr;

                                            commandStr = "deletemessagefile";

                                            // The command reads 'deletemessagefile <deviceId>
                                            // <vmid> <conversationID> <baseFilesname>', separated
                                            // by single spaces. If the vmid preference comes back
                                            // null, string concatenation writes the text 'null' in
                                            // its place.
                                            commandStr += " " + PhoneHelper.getInstance().getDeviceId() + " ";
                                            commandStr += PreferenceHelper.getInstance().getStringPreference("vmid", null);

                                            commandStr += " " + mSelectedViewHolder.chatMessage.conversationID;
                                            commandStr += " " + mSelectedViewHolder.chatMessage.baseFilesname;

                                            cmdList.add(commandStr);
                                            // ExecuteCommandsFragment receives the one-command
                                            // array under the key COMMAND_KEY_DELETE_MESSAGE. The
                                            // mode is finished right after handing it over,
                                            // without waiting for a result.
                                            ExecuteCommandsFragment.getInstance(mContext.getSupportFragmentManager(), "COMMAND_KEY_DELETE_MESSAGE",
                                                    cmdList.toArray(new String[0]));
                                            mActionMode.finish();
                                        }
                                    }
                                }).setNegativeButton(getString("delete_message_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                                // Cancelling also ends the mode, which clears the selection.
                                mActionMode.finish();
                            }
                        });
                        AlertDialog confirmAlert = builder.create();
                        confirmAlert.show();
                    }
                }
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Undoes exactly the highlight that the long-click handlers apply. Text bubbles get
            // their normal drawable back. File rows lose the selected bubble background and the
            // image overlay, and their file name gets the normal color.
            if (mSelectedViewHolder != null) {
                if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                    ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                    ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                } else if (mSelectedViewHolder instanceof ViewHolderFileMe) {
                    ((ViewHolderFileMe) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                    ((ViewHolderFileMe) mSelectedViewHolder).imageFile.setForeground(null);
                    ((ViewHolderFileMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                } else if (mSelectedViewHolder instanceof ViewHolderFilePeer) {
                    ((ViewHolderFilePeer) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                    ((ViewHolderFilePeer) mSelectedViewHolder).imageFile.setForeground(null);
                    ((ViewHolderFilePeer) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                }
            }
            // The group-chat cover view is hidden again, so taps reach the send-file panel.
            if(mContext instanceof  AChatGroupDialogActivity){
                ((AChatGroupDialogActivity) mContext).getDummyViewSendFilePanel().setVisibility(View.GONE);
            }

            // Both fields are cleared so the next long click starts a fresh mode instead of
            // invalidating a finished one, and so a confirm button pressed later sees no
            // selection.
            mActionMode = null;
            mSelectedViewHolder = null;
            // Show the toolbar ActionBar
            mContext.getSupportActionBar().show();
        }
    };

    /**
     * Compares canonical paths, which resolve '.', '..' and symbolic links. A separator is
     * appended to the folder path so that a sibling whose name merely begins the same way is
     * refused. For folder .../conversation/12, the target .../conversation/123/a.pdf does not
     * start with '.../conversation/12/'. A target equal to the folder itself is refused too,
     * because its canonical path lacks the trailing separator.
     */
    private static void requireInsideFolder(File folder, File target) throws IOException {
        String folderPath = folder.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(folderPath)) {
            throw new IOException("Attachment file name leaves the conversation folder: " + target.getPath());
        }
    }

    /**
     * Fields every layout has. chatMessage is reassigned on each bind, because a holder follows
     * its recycled row from one message to the next.
     *
     * Fields shared by every row kind. messageDetails is null-checked before it is toggled, so a
     * layout may omit it.
     */
    static class ViewHolder
    {
        /**
         * Date header of the row; manageDateSeparator writes its text and shows or hides it.
         */
        TextView      dateSeparator;
        TextView      messageDetails;

        ChatMessage   chatMessage;
    }

    /**
     * Adds the sender's avatar, initials and extension views shared by every row received from the
     * peer.
     *
     * Base for rows from the other party. Rows of the local user extend ViewHolder directly and
     * carry no contact fields.
     */
    static class ViewHolderPeer extends ViewHolder
    {
        CardView      contact_cardView;
        CircleImageView contactPhoto;
        TextView      contactInitials;
        TextView      contactExtension;
        CardView      expandStateCircle;  // Shown behind the contact photo while it is pressed
        View          fakeViewExpandedstate; // Shown while the contact photo is pressed
    }

    /**
     * Holder for a call-log entry from the peer. manageCallMessage writes lengthText and
     * callTypeIcon. The inherited contact fields let the avatar and extension be hidden when the
     * same caller repeats.
     */
    static class ViewHolderCallPeer extends ViewHolderPeer
    {
        TextView      lengthText;
        ImageView     callTypeIcon;
        TextView      infoText;
    }

    // View Holder for text message conversation entry
    static class ViewHolderMsgMe extends ViewHolder
    {
        TextView      singleMessage;
        /**
         * Null until the first play on this row. initializePlaybackController creates a new player
         * whenever adapterInitialized is false.
         */
        PlayerAdapter playerAdapter;
        ImageView     playButton;
        ImageView     pauseButton;
        SeekBar       seekbarAudio;
        TextView      currAudioText;
        LinearLayout  errorlayout;
        TextView      errormsg;
        RelativeLayout attachmentContainer;
        LinearLayout  linearLayoutAroundMsgContainer;
        ImageView     resendIcone;
        TextView      resendNotDelivered;

        /**
         * True while the user drags the seekbar. The listener from initializeSeekbar sets and
         * clears it.
         */
        boolean       userIsSeeking = false;
        /**
         * Reset to false each time an own text row with a sender number is bound. A recycled row
         * therefore builds a new player for the message it now shows on its next play.
         */
        boolean       adapterInitialized = false;
    }

    // View Holder for text message conversation entry
    static class ViewHolderMsgPeer extends ViewHolderPeer
    {
        TextView      peerName;
        TextView      singleMessage;
        LinearLayout  errorlayout;
        TextView      errormsg;
        LinearLayout  linearLayoutAroundMsgContainer;
        ImageView     playButton;
        ImageView     pauseButton;
        SeekBar       seekbarAudio;
        TextView      currAudioText;

        /**
         * Same per-row player as in ViewHolderMsgMe. getView resets adapterInitialized for
         * received text rows at bind time.
         */
        PlayerAdapter playerAdapter;
        boolean       userIsSeeking = false;
        boolean       adapterInitialized = false;

        RelativeLayout attachmentContainer;
    }

    /**
     * Holder for channel notices, such as members being added or the channel being renamed.
     * getView writes only chatNotificationText and the date separator, and uses one layout for
     * both directions.
     */
    static class ViewHolderNotifMe extends ViewHolder
    {
        TextView      chatNotificationText;
        RelativeLayout layoutFile;
        ImageView     fileImageView;
        TextView      fileNameTextView;
        TextView      fileExtTextView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Starts as the recycled view. It is replaced by a newly inflated layout whenever the
        // recycled view carries no holder for the kind of message at this position.
        View row = convertView;
        ViewHolder holder;

        // Allocated with the current item count, and allocated again whenever that count changes.
        if (mRowStates == null || mRowStates.length != getCount())
            mRowStates = new int[getCount()];

        // The kind is chosen in a fixed order: a call log wins over everything, then a channel
        // notice, then a deleted message, then a file, and only then direction for plain messages.
        // A deleted file message therefore gets the deleted layout, not the file layout.
        if (getItem(position).callLogType != null)
        {
            if (getItem(position).isFromPeer)
            {
                // Each kind stores its holder under its own tag key. A recycled view built for
                // another kind returns null for this key, and a fresh layout is inflated. setTag
                // with a key requires an ID declared in resources, which these R.id keys are.
                if (convertView == null || convertView.getTag(R.id.CHAT_CALL_LOG_ENTRY_PEER) == null)
                {
                    ViewHolderCallPeer holderCallPeer = new ViewHolderCallPeer();
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflating with the parent and attachToRoot set to false gives the row the
                    // parent's layout parameters without adding it to the parent; the list adds
                    // the returned view itself.
                    row  = inflater.inflate(getID("layout", "chat_calllog_peer"), parent, false);

                    holderCallPeer.dateSeparator = row.findViewById(getID("id", "dateSeparator"));
                    holderCallPeer.lengthText    = row.findViewById(getID("id", "lengthText"));
                    holderCallPeer.callTypeIcon  = row.findViewById(getID("id", "callTypeIcon"));
                    holderCallPeer.contactPhoto  = row.findViewById(getID("id", "contact_photo"));
                    holderCallPeer.contactInitials = row.findViewById(getID("id", "contactInitials"));
                    holderCallPeer.contactExtension = row.findViewById(getID("id", "contactExtension"));
                    holderCallPeer.contact_cardView = row.findViewById(getID("id", "contact_cardView"));
                    holderCallPeer.expandStateCircle = row.findViewById(getID("id", "expandStateCircle"));
                    holderCallPeer.fakeViewExpandedstate = row.findViewById(getID("id", "fakeViewExpandedstate"));

                    holderCallPeer.infoText      = row.findViewById(getID("id", "infoText"));
                    holderCallPeer.messageDetails = row.findViewById(getID("id", "messageDetails"));

                    row.setTag(R.id.CHAT_CALL_LOG_ENTRY_PEER, holderCallPeer);
                    holder = holderCallPeer;
                }
                else
                {
                    // Reuse path: the holder already points at this row's views, so only the bind
                    // code further down runs.
                    holder = (ViewHolderCallPeer) row.getTag(R.id.CHAT_CALL_LOG_ENTRY_PEER);
                }
            }
            else
            {
                if (convertView == null || convertView.getTag(R.id.CHAT_CALL_LOG_ENTRY_ME) == null)
                {
                    ViewHolderCallMe holderCallMe = new ViewHolderCallMe();
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The own call-log layout has no avatar or contact views, matching
                    // ViewHolderCallMe.
                    row  = inflater.inflate(getID("layout", "chat_calllog_me"), parent, false);

                    holderCallMe.dateSeparator = row.findViewById(getID("id", "dateSeparator"));
                    holderCallMe.lengthText    = row.findViewById(getID("id", "lengthText"));
                    holderCallMe.infoText      = row.findViewById(getID("id", "infoText"));
                    holderCallMe.callTypeIcon  = row.findViewById(getID("id", "callTypeIcon"));
                    holderCallMe.messageDetails = row.findViewById(getID("id", "messageDetails"));

                    row.setTag(R.id.CHAT_CALL_LOG_ENTRY_ME, holderCallMe);
                    holder = holderCallMe;
                }
                else
                {
                    holder = (ViewHolderCallMe) row.getTag(R.id.CHAT_CALL_LOG_ENTRY_ME);
                }
            }
        }
        else if (getItem(position).channelInfo != null)
        {
            // Channel notices use one layout whatever their direction.
            if (convertView == null || convertView.getTag(R.id.CHAT_NOTIF_ENTRY_ME) == null)
            {
                ViewHolderNotifMe holderNotifMe = new ViewHolderNotifMe();
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row  = inflater.inflate(getID("layout", "chat_notification_me"), parent, false);

                holderNotifMe.dateSeparator = row.findViewById(getID("id", "dateSeparator"));
                holderNotifMe.chatNotificationText = row.findViewById(getID("id", "chatNotificationText"));
                holderNotifMe.layoutFile = row.findViewById(getID("id", "layoutFile"));
                holderNotifMe.fileImageView = row.findViewById(getID("id", "fileImageView"));
                holderNotifMe.fileNameTextView = row.findViewById(getID("id", "fileNameTextView"));
                holderNotifMe.fileExtTextView = row.findViewById(getID("id", "fileExtTextView"));

                row.setTag(R.id.CHAT_NOTIF_ENTRY_ME, holderNotifMe);
                holder = holderNotifMe;
            }
            else
            {
                holder = (ViewHolderNotifMe) row.getTag(R.id.CHAT_NOTIF_ENTRY_ME);
            }
        }
        else if (getItem(position).isDeleted)
        {
            if (getItem(position).isFromPeer)
            {
                if (convertView == null || convertView.getTag(R.id.CHAT_DELETE_PEER) == null)
                {
                    ViewHolderDeletedPeer holderDeletedPeer = new ViewHolderDeletedPeer();
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Deleted peer rows keep the avatar fields so that manageDateSeparator can
                    // hide them when the sender repeats.
                    row  = inflater.inflate(getID("layout", "chat_deleted_peer"), parent, false);

                    holderDeletedPeer.dateSeparator = row.findViewById(getID("id", "dateSeparator"));
                    holderDeletedPeer.contactPhoto  = row.findViewById(getID("id", "contact_photo"));
                    holderDeletedPeer.contactInitials = row.findViewById(getID("id", "contactInitials"));
                    holderDeletedPeer.contactExtension = row.findViewById(getID("id", "contactExtension"));
                    holderDeletedPeer.contact_cardView = row.findViewById(getID("id", "contact_cardView"));
                    holderDeletedPeer.expandStateCircle = row.findViewById(getID("id", "expandStateCircle"));
                    holderDeletedPeer.fakeViewExpandedstate = row.findViewById(getID("id", "fakeViewExpandedstate"));

                    holderDeletedPeer.peerName = row.findViewById(getID("id", "peerName"));
                    holderDeletedPeer.deletedIcone = row.findViewById(getID("id", "deletedIcone"));
                    holderDeletedPeer.messageDetails = row.findViewById(getID("id", "messageDetails"));
                    holderDeletedPeer.singleMessage = row.findViewById(getID("id", "singleMessage"));

                    row.setTag(R.id.CHAT_DELETE_PEER, holderDeletedPeer);
                    holder = holderDeletedPeer;
                }
                else
                {
                    holder = (ViewHolderDeletedPeer) row.getTag(R.id.CHAT_DELETE_PEER);
                }
            }
            else
            {
                if (convertView == null || convertView.getTag(R.id.CHAT_DELETE_ME) == null) 
                {
                    ViewHolderDeletedMe holderDeletedMe = new ViewHolderDeletedMe();
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row  = inflater.inflate(getID("layout", "chat_deleted_me"), parent, false);

                    holderDeletedMe.dateSeparator = row.findViewById(getID("id", "dateSeparator"));
                    holderDeletedMe.deletedIcone = row.findViewById(getID("id", "deletedIcone"));
                    holderDeletedMe.singleMessage = row.findViewById(getID("id", "singleMessage"));
                    holderDeletedMe.messageDetails = row.findViewById(getID("id", "messageDetails"));

                    row.setTag(R.id.CHAT_DELETE_ME, holderDeletedMe);
                    holder = holderDeletedMe;
                }
                else
                {
                    holder = (ViewHolderDeletedMe) row.getTag(R.id.CHAT_DELETE_ME);
                }
            }
        }
        else if (getItem(position)._type == ChatMessageType.FILE)
        {
            if (getItem(position).isFromPeer)
            {
                if (convertView == null || convertView.getTag(R.id.CHAT_FILE_ENTRY_PEER) == null)
                {
                    ViewHolderFilePeer holderFilePeer = new ViewHolderFilePeer();
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // A file row holds three alternative content areas in one layout: image
                    // preview, audio player and generic file. The bind code below shows exactly
                    // one of them.
                    row  = inflater.inflate(getID("layout", "chat_file_peer"), parent, false);

                    holderFilePeer.contactPhoto  = row.findViewById(getID("id", "contact_photo"));
                    holderFilePeer.contactInitials = row.findViewById(getID("id", "contactInitials"));
                    holderFilePeer.contactExtension = row.findViewById(getID("id", "contactExtension"));
                    holderFilePeer.contact_cardView = row.findViewById(getID("id", "contact_cardView"));
                    holderFilePeer.expandStateCircle = row.findViewById(getID("id", "expandStateCircle"));
                    holderFilePeer.fakeViewExpandedstate = row.findViewById(getID("id", "fakeViewExpandedstate"));
                    holderFilePeer.peerName = row.findViewById(getID("id", "peerName"));
                    holderFilePeer.dateSeparator = row.findViewById(getID("id", "dateSeparator"));
                    holderFilePeer.playButton = row.findViewById(getID("id", "playButton"));
                    holderFilePeer.pauseButton = row.findViewById(getID("id", "pauseButton"));
                    holderFilePeer.seekbarAudio = row.findViewById(getID("id", "seekbarAudio"));
                    holderFilePeer.currAudioText = row.findViewById(getID("id", "currAudioText"));
                    holderFilePeer.messageDetails = row.findViewById(getID("id", "messageDetails"));
                    holderFilePeer.errorlayout = row.findViewById(getID("id", "errorlayout"));
                    holderFilePeer.errormsg = row.findViewById(getID("id", "errormsg"));
                    holderFilePeer.imageFile = row.findViewById(getID("id", "imageFile"));
                    holderFilePeer.audioPlayerLayout = row.findViewById(getID("id", "audioPlayerLayout"));
                    holderFilePeer.linearLayoutAroundMsgContainer = row.findViewById(getID("id","aroundMessageContainer"));
                    holderFilePeer.resendIcone = row.findViewById(getID("id","resendIcone"));
                    holderFilePeer.resendNotDelivered = row.findViewById(getID("id","resendNotDelivered"));
                    holderFilePeer.audioFileName = row.findViewById(getID("id", "audioFileName"));
                    holderFilePeer.audioFileIcon = row.findViewById(getID("id", "audioFileIcon"));
                    holderFilePeer.layoutFile = row.findViewById(getID("id", "layoutFile"));
                    holderFilePeer.fileName = row.findViewById(getID("id", "fileName"));
                    holderFilePeer.fileIcone = row.findViewById(getID("id", "fileIcon"));
                    holderFilePeer.layoutBubbleFile =row.findViewById(getID("id","layoutBubbleFile"));

                    row.setTag(R.id.CHAT_FILE_ENTRY_PEER, holderFilePeer);
                    holder = holderFilePeer;
                }
                else
                {
                    holder = (ViewHolderFilePeer) row.getTag(R.id.CHAT_FILE_ENTRY_PEER);
                }
            }
            else
            {
                if (convertView == null || convertView.getTag(R.id.CHAT_FILE_ENTRY_ME) == null)
                {
                    ViewHolderFileMe holderFileMe = new ViewHolderFileMe();
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row  = inflater.inflate(getID("layout", "chat_file_me"), parent, false);

                    holderFileMe.dateSeparator = row.findViewById(getID("id", "dateSeparator"));
                    holderFileMe.playButton = row.findViewById(getID("id", "playButton"));
                    holderFileMe.pauseButton = row.findViewById(getID("id", "pauseButton"));
                    holderFileMe.seekbarAudio = row.findViewById(getID("id", "seekbarAudio"));
                    holderFileMe.currAudioText = row.findViewById(getID("id", "currAudioText"));
                    holderFileMe.messageDetails = row.findViewById(getID("id", "messageDetails"));
                    holderFileMe.errorlayout = row.findViewById(getID("id", "errorlayout"));
                    holderFileMe.errormsg = row.findViewById(getID("id", "errormsg"));
                    holderFileMe.audioPlayerLayout = row.findViewById(getID("id", "audioPlayerLayout"));
                    holderFileMe.linearLayoutAroundMsgContainer = row.findViewById(getID("id","aroundMessageContainer"));
                    holderFileMe.resendIcone = row.findViewById(getID("id","resendIcone"));
                    holderFileMe.resendNotDelivered = row.findViewById(getID("id","resendNotDelivered"));
                    holderFileMe.imageFile = row.findViewById(getID("id","imageFile"));
                    holderFileMe.audioFileName = row.findViewById(getID("id", "audioFileName"));
                    holderFileMe.audioFileIcon = row.findViewById(getID("id", "audioFileIcon"));
                    holderFileMe.layoutFile = row.findViewById(getID("id", "layoutFile"));
                    holderFileMe.fileName = row.findViewById(getID("id", "fileName"));
                    holderFileMe.fileIcone = row.findViewById(getID("id", "fileIcon"));
                    holderFileMe.layoutBubbleFile =row.findViewById(getID("id","layoutBubbleFile"));

                    row.setTag(R.id.CHAT_FILE_ENTRY_ME, holderFileMe);
                    holder = holderFileMe;
                }
                else
                {
                    holder = (ViewHolderFileMe) row.getTag(R.id.CHAT_FILE_ENTRY_ME);
                }
            }
        }
        else if (getItem(position).isFromPeer)
        {
            if (convertView == null || convertView.getTag(R.id.CHAT_MESSAGE_ENTRY_PEER) == null)
            {
                ViewHolderMsgPeer holderPeer = new ViewHolderMsgPeer();
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Plain peer messages include text, voicemail and fax entries. manageMessage
                // decides what the bubble shows.
                row  = inflater.inflate(getID("layout", "chat_message_peer"), parent, false);

                holderPeer.dateSeparator = row.findViewById(getID("id", "dateSeparator"));
                holderPeer.contactPhoto  = row.findViewById(getID("id", "contact_photo"));
                holderPeer.contactInitials = row.findViewById(getID("id", "contactInitials"));
                holderPeer.contactExtension = row.findViewById(getID("id", "contactExtension"));
                holderPeer.contact_cardView = row.findViewById(getID("id", "contact_cardView"));
                holderPeer.peerName = row.findViewById(getID("id", "peerName"));
                holderPeer.singleMessage = row.findViewById(getID("id", "singleMessage"));
                holderPeer.errorlayout = row.findViewById(getID("id", "errorlayout"));
                holderPeer.errormsg = row.findViewById(getID("id", "errormsg"));
                holderPeer.attachmentContainer = row.findViewById(getID("id","attachmentContainer"));
                holderPeer.linearLayoutAroundMsgContainer = row.findViewById(getID("id","aroundMessageContainer"));
                holderPeer.playButton = row.findViewById(getID("id", "playButton"));
                holderPeer.pauseButton = row.findViewById(getID("id", "pauseButton"));
                holderPeer.seekbarAudio = row.findViewById(getID("id", "seekbarAudio"));
                holderPeer.currAudioText = row.findViewById(getID("id", "currAudioText"));
                holderPeer.messageDetails = row.findViewById(getID("id", "messageDetails"));
                holderPeer.expandStateCircle = row.findViewById(getID("id", "expandStateCircle"));
                holderPeer.fakeViewExpandedstate = row.findViewById(getID("id", "fakeViewExpandedstate"));

                row.setTag(R.id.CHAT_MESSAGE_ENTRY_PEER, holderPeer);
                holder = holderPeer;
            }
            else
            {
                holder = (ViewHolderMsgPeer) row.getTag(R.id.CHAT_MESSAGE_ENTRY_PEER);
            }
        }
        else
        {
            if (convertView == null || convertView.getTag(R.id.CHAT_MESSAGE_ENTRY_ME) == null)
            {
                ViewHolderMsgMe holderMe = new ViewHolderMsgMe();
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Everything not matched above and not from the peer ends here, so own voicemail
                // and fax entries also use the own message layout.
                row  = inflater.inflate(getID("layout", "chat_message_me"), parent, false);

                holderMe.dateSeparator = row.findViewById(getID("id", "dateSeparator"));
                holderMe.singleMessage = row.findViewById(getID("id", "singleMessage"));
                holderMe.playButton = row.findViewById(getID("id", "playButton"));
                holderMe.pauseButton = row.findViewById(getID("id", "pauseButton"));
                holderMe.seekbarAudio = row.findViewById(getID("id", "seekbarAudio"));
                holderMe.currAudioText = row.findViewById(getID("id", "currAudioText"));
                holderMe.messageDetails = row.findViewById(getID("id", "messageDetails"));
                holderMe.errorlayout = row.findViewById(getID("id", "errorlayout"));
                holderMe.errormsg = row.findViewById(getID("id", "errormsg"));
                holderMe.attachmentContainer = row.findViewById(getID("id","attachmentContainer"));
                holderMe.linearLayoutAroundMsgContainer = row.findViewById(getID("id","aroundMessageContainer"));
                holderMe.resendIcone = row.findViewById(getID("id","resendIcone"));
                holderMe.resendNotDelivered = row.findViewById(getID("id","resendNotDelivered"));

                row.setTag(R.id.CHAT_MESSAGE_ENTRY_ME, holderMe);
                holder = holderMe;
            }
            else
            {
                holder = (ViewHolderMsgMe) row.getTag(R.id.CHAT_MESSAGE_ENTRY_ME);
            }
        }

        holder.chatMessage = getItem(position);

        // Short numbers are extensions: prefix them with the company number
        String fromNumber = getItem(position).fromNumber;

        // A message without a sender number returns here with only the holder updated. No text,
        // separator or listener is bound for it.
        if (fromNumber == null)
            return row;

        // A number shorter than six characters is treated as an extension; for example, '204'
        // becomes '<company number>,204'. This prefixed form is what getCleanNumber receives
        // further down.
        if (fromNumber.length() < 6)
            fromNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + fromNumber;

        // Extension shown beside the avatar. It is the short number itself, or the part after the
        // comma when the number reads '<company number>,<ext>'. Any other number leaves it null.
        String extension = null;
        if (getItem(position).fromNumber.length() < 6)
        {
            extension = getItem(position).fromNumber;
        }
        else if (getItem(position).fromNumber.contains(",") &&
                getItem(position).fromNumber.split(",")[0].equals(RESTFulHelper.getInstance().getCentrexCompanyNumber()))
        {
            extension = getItem(position).fromNumber.split(",")[1];
        }

        // The listeners below capture this final reference instead of reading holder.chatMessage
        // later, so a click acts on the message bound here. A recycled row gets new listeners on
        // its next bind.
        final ChatMessage chatMessage = getItem(position);

        // The row-wide tap toggles the details line. The generic-file branches later replace this
        // listener with one that opens the file.
        addRowClickListener(row, holder);
        // Channel notices stop here after their text and separator are set. They get no avatar,
        // caption or audio binding.
        if (getItem(position).channelInfo != null)
        {
            ((ViewHolderNotifMe) holder).chatNotificationText.setText(getTextAboutChannelInfo(getItem(position)));
            ((ViewHolderNotifMe) holder).chatNotificationText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
            manageDateSeparator(getItem(position), position, ((ViewHolderNotifMe) holder).dateSeparator, null, null, null, null);
            return row;
        }
        else if (holder instanceof ViewHolderNotifMe)
        {
            ((ViewHolderNotifMe) holder).chatNotificationText.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
            manageDateSeparator(getItem(position), position, ((ViewHolderNotifMe) holder).dateSeparator, null, null, null, null);
            return row;
        }
        // Own deleted rows show only the separator and the deletion time: the delete_message_time
        // string followed by a time such as '2:05 PM'.
        if (holder instanceof ViewHolderDeletedMe)
        {
            manageDateSeparator(getItem(position), position, ((ViewHolderDeletedMe) holder).dateSeparator, null, null, null, null);
            ((ViewHolderDeletedMe) holder).messageDetails.setText(
                    getString("delete_message_time") +
                            (computeHourString(getItem(position).deletedTimeStamp)));
            return row;
        }

        if (getItem(position).isFromPeer)
        {
            // The clean number drives the avatar lookup and the company check below.
            String cleanNumber = ChatHelper.getInstance().getCleanNumber(fromNumber);
            final ViewHolderPeer holderPeer = (ViewHolderPeer) holder;
            // Both views are made visible first because manageDateSeparator may have hidden them
            // on an earlier bind of this recycled row, when the sender repeated.
            holderPeer.contactExtension.setVisibility(View.VISIBLE);
            holderPeer.contact_cardView.setVisibility(View.VISIBLE);

            RBBUtils.applySmallUserPicture(getContext(), holderPeer.contactPhoto,
                    holderPeer.contact_cardView,
                    holderPeer.contactInitials,
                    cleanNumber,
                    holderPeer.expandStateCircle);

            // Change extension text display if contact is in centrex
            if (PushAppHelper.getInstance().isCompanyID(cleanNumber))
            {
                // When the original sender differs from the clean number, the label comes from the
                // company contact whose ID is 'x' plus the extension. If no such contact is found,
                // the view keeps whatever text it had.
                if (getItem(position).fromOrig != null && !getItem(position).fromOrig.equals(cleanNumber))
                {
                    ContactEntry entry = RESTFulHelper.getInstance().getCentrexContactByID("x" + extension);
                    if (entry != null)
                    {
                        holderPeer.contactExtension.setText(entry.getPhoneLabel(getItem(position).fromOrig));
                    }
                }
                else
                {
                    holderPeer.contactExtension.setText(extension);
                }
                // Company senders show the extension. Other senders get INVISIBLE in the else
                // below, which keeps the view's space in the layout, unlike GONE.
                holderPeer.contactExtension.setVisibility(View.VISIBLE);
            }
            else
                holderPeer.contactExtension.setVisibility(View.INVISIBLE);

            // Link to call event
            holderPeer.contact_cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press on the avatar reports a usage event and then places a call,
                    // using fromOrig when present and fromNumber otherwise. Returning true
                    // consumes the press, so the click listener below does not also fire.
                    if (chatMessage.fromOrig != null)
                    {
                        boolean isCentrex = PushAppHelper.getInstance().isCompanyID(chatMessage.fromOrig);
                        // The event text is 'contacpicpressed <vmid> Long Conversation ' followed
                        // by 'Centrex' or 'Personnal', depending on whether the number belongs to
                        // the company.
                        PushAppHelper.getInstance().sendDeviceStats(
                                PhoneHelper.getInstance().getDeviceId(),
                                "contacpicpressed " +  PreferenceHelper.getInstance().getStringPreference("vmid", "") + " Long Conversation " + (isCentrex ? "Centrex" : "Personnal"));
                    }
                    else
                    {
                        boolean isCentrex = PushAppHelper.getInstance().isCompanyID(chatMessage.fromNumber);
                        PushAppHelper.getInstance().sendDeviceStats(
                                PhoneHelper.getInstance().getDeviceId(),
                                "contacpicpressed " +  PreferenceHelper.getInstance().getStringPreference("vmid", "") + " Long Conversation " + (isCentrex ? "Centrex" : "Personnal"));
                    }
                    // The call origin is recorded before preCallIntent starts the call.
                    SIPHelper.getInstance().setLastCallInitFrom("conversation");
                    if (chatMessage.fromOrig != null)
                        PhoneHelper.getInstance().preCallIntent(chatMessage.fromOrig, getContext());
                    else
                        PhoneHelper.getInstance().preCallIntent(chatMessage.fromNumber, getContext());

                    return true;
                }
            });

            // A short tap on the avatar only reports the Simple Conversation event; it does not
            // place a call.
            holderPeer.contact_cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatMessage.fromOrig != null)
                    {
                        boolean isCentrex = PushAppHelper.getInstance().isCompanyID(chatMessage.fromOrig);
                        PushAppHelper.getInstance().sendDeviceStats(
                                PhoneHelper.getInstance().getDeviceId(),
                                "contacpicpressed " +  PreferenceHelper.getInstance().getStringPreference("vmid", "") + " Simple Conversation " + (isCentrex ? "Centrex" : "Personnal"));
                    }
                    else
                    {
                        boolean isCentrex = PushAppHelper.getInstance().isCompanyID(chatMessage.fromNumber);
                        PushAppHelper.getInstance().sendDeviceStats(
                                PhoneHelper.getInstance().getDeviceId(),
                                "contacpicpressed " +  PreferenceHelper.getInstance().getStringPreference("vmid", "") + " Simple Conversation " + (isCentrex ? "Centrex" : "Personnal"));
                    }
                }
            });
            holderPeer.contact_cardView.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Pressed-state feedback: the circle and the overlay appear on ACTION_DOWN and
                    // disappear on ACTION_UP. Returning false leaves the event unconsumed, so the
                    // click and long-click listeners still run.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // UP
                        holderPeer.expandStateCircle.setVisibility(View.GONE);
                        holderPeer.fakeViewExpandedstate.setVisibility(View.GONE);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // DOWN
                        holderPeer.expandStateCircle.setVisibility(View.VISIBLE);
                        holderPeer.fakeViewExpandedstate.setVisibility(View.VISIBLE);
                    }
                    return false;
                }
            });

            // The sender name appears above the bubble only in channels; one-to-one chats keep it
            // hidden.
            String fromName = getItem(position).fromName;

            // The player flag is reset at bind so that the next play builds a player for the
            // message now in this row.
            if (holderPeer instanceof ViewHolderMsgPeer)
            {
                ((ViewHolderMsgPeer) holderPeer).adapterInitialized = false;
                ((ViewHolderMsgPeer) holderPeer).peerName.setVisibility(View.GONE);
                ((ViewHolderMsgPeer) holderPeer).peerName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);

                // If we are in a channel (group conversation)
                if (getItem(position).isChannel)
                {
                    ((ViewHolderMsgPeer) holderPeer).peerName.setText(fromName);
                    ((ViewHolderMsgPeer) holderPeer).peerName.setVisibility(View.VISIBLE);
                }
            }
            else if (holder instanceof ViewHolderDeletedPeer)
            {
                ((ViewHolderDeletedPeer) holderPeer).singleMessage.setText(fromName + " " + getString("deleted_timeline"));
                ((ViewHolderDeletedPeer) holderPeer).peerName.setVisibility(View.GONE);
                ((ViewHolderDeletedPeer) holderPeer).peerName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);

                // If we are in a channel (group conversation)
                if (getItem(position).isChannel)
                {
                    ((ViewHolderDeletedPeer) holderPeer).peerName.setText(fromName);
                    ((ViewHolderDeletedPeer) holderPeer).peerName.setVisibility(View.VISIBLE);
                }
            }
            else if (holder instanceof ViewHolderFilePeer)
            {
                ((ViewHolderFilePeer) holderPeer).adapterInitialized = false;
                ((ViewHolderFilePeer) holderPeer).peerName.setVisibility(View.GONE);
                ((ViewHolderFilePeer) holderPeer).peerName.setTypeface(RBBConstants.TYPEFACE_ROBOTO_LIGHT);

                // If we are in a channel (group conversation)
                if (getItem(position).isChannel)
                {
                    ((ViewHolderFilePeer) holderPeer).peerName.setText(fromName);
                    ((ViewHolderFilePeer) holderPeer).peerName.setVisibility(View.VISIBLE);
                }
            }
        }

        if (getItem(position)._type == ChatMessageType.FILE) {
            // get ext
            boolean isAudio = false;
            boolean isImage = false;
            // Classification uses the first attachment's extension, taken after the last '.' and
            // upper-cased; for example, 'photo.jpg' gives 'JPG'. A name without a dot yields the
            // whole name. Only PNG, JPEG, JPG and BMP count as images, and only WAV, MP3 and OGG
            // as audio. Everything else is treated as a generic file, and the two switches can
            // never both match.
            String ext = getItem(position).attachedFilenameList.get(0).substring(
                    getItem(position).attachedFilenameList.get(0).lastIndexOf('.') + 1);
            ext = ext.toUpperCase();
            switch (ext) {
                case "PNG":
                case "JPEG":
                case "JPG":
                case "BMP":
                    isImage = true;
                    break;
                default:
                    isImage = false;
                    break;
            }

            switch (ext) {
                case "WAV":
                case "MP3":
                case "OGG":
                    isAudio = true;
                    break;
                default:
                    isAudio = false;
                    break;
            }

            // Every content area is hidden first, because a recycled row may still show the area
            // for a different file kind.
            if (holder instanceof ViewHolderFilePeer) {
                // FILE RECEIVED
                ((ViewHolderFilePeer) holder).audioPlayerLayout.setVisibility(View.GONE);
                ((ViewHolderFilePeer) holder).imageFile.setVisibility(View.GONE);
                ((ViewHolderFilePeer) holder).messageDetails.setVisibility(View.VISIBLE);
                ((ViewHolderFilePeer) holder).layoutFile.setVisibility(View.GONE);
                ((ViewHolderFilePeer) holder).linearLayoutAroundMsgContainer.setVisibility(View.GONE);
                if (isImage) {
                    // Previews are read from <baseFilesname>.file0_preview in the conversation
                    // folder. Drawable.createFromPath yields null when the file cannot be decoded.
                    // When the file does not exist, the gallery placeholder icon is set instead.
                    String previewFile = getItem(position).baseFilesname + ".file0_preview";
                    File dir = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + getItem(position).conversationID);
                    File f = new File(dir.getPath() + File.separator + previewFile);
                    ((ViewHolderFilePeer) holder).imageFile.setImageDrawable(Drawable.createFromPath(f.getPath()));
                    if (!f.exists())
                        ((ViewHolderFilePeer) holder).imageFile.setImageResource(R.drawable.ic_button_gallery_off_1);
                    ((ViewHolderFilePeer) holder).imageFile.setVisibility(View.VISIBLE);
                    ((ViewHolderFilePeer) holder).linearLayoutAroundMsgContainer.setVisibility(View.GONE);
                    ((ViewHolderFilePeer) holder).imageFile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap opens the downloaded .file0 and passes the attachment's
                            // extension with its dot (for example '.png') so a matching viewer can
                            // be chosen. If the file is not local yet, a download is requested
                            // with the expected size instead of opening it. Any failure while
                            // opening is only printed.
                            String filenameOnDisk = chatMessage.baseFilesname + ".file0";
                            if (ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, filenameOnDisk)) {
                                try {
                                    File dir = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessage.conversationID);

                                    RBBUtils.openFile(getContext(),
                                            new File(dir.getPath() + File.separator + filenameOnDisk),
                                            chatMessage.attachedFilenameList.get(0).substring(chatMessage.attachedFilenameList.get(0).lastIndexOf('.')));
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            } else {
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID,
                                        chatMessage.baseFilesname + ".file0",
                                        "" + chatMessage.attachedFileSizeList.get(0));
                            }
                        }
                    });
                    ((ViewHolderFilePeer) holder).imageFile.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long press also requests a missing download, because the share
                            // action works from the local .file0 file.
                            String filenameOnDisk = chatMessage.baseFilesname + ".file0";
                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, filenameOnDisk)) {
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID,
                                        chatMessage.baseFilesname + ".file0",
                                        "" + chatMessage.attachedFileSizeList.get(0));
                            }
                            // Remove bg color on last selected item
                            if (mSelectedViewHolder != null) {
                                // Removes the highlight from whatever was selected before, for
                                // each of the four selectable holder types.
                                if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderMsgMe) {
                                    ((ChatDialogArrayAdapter.ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                                } else if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderMsgPeer) {
                                    ((ChatDialogArrayAdapter.ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                }
                                else if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderFileMe) {
                                    ((ChatDialogArrayAdapter.ViewHolderFileMe) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                    ((ChatDialogArrayAdapter.ViewHolderFileMe) mSelectedViewHolder).imageFile.setForeground(null);
                                    ((ChatDialogArrayAdapter.ViewHolderFileMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                }
                                else if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderFilePeer) {
                                    {
                                        ((ChatDialogArrayAdapter.ViewHolderFilePeer) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                        ((ChatDialogArrayAdapter.ViewHolderFilePeer) mSelectedViewHolder).imageFile.setForeground(null);
                                        ((ChatDialogArrayAdapter.ViewHolderFilePeer) mSelectedViewHolder).fileIcone.setBackground(mContext.getResources().getDrawable(R.drawable.ic_button_attach_off_1));
                                        ((ChatDialogArrayAdapter.ViewHolderFilePeer) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                    }
                                }
                            }

                            // get access to the clicked viewholder
                            mSelectedViewHolder = holder;

                            // Only the first selection starts a mode. Later selections call
                            // invalidate, which reruns onPrepareActionMode so the menu items match
                            // the new holder's type.
                            if (mActionMode == null) {
                                // Start the contextual action bar
                                mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                            } else {
                                mActionMode.invalidate();
                            }

                            // Change background color
                            if (mSelectedViewHolder != null) {
                                // Image rows mark the selection with an overlay on the preview
                                // instead of a bubble background.
                                if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderFileMe) {
                                    ((ChatDialogArrayAdapter.ViewHolderFileMe) mSelectedViewHolder).imageFile.setForeground(getContext().getDrawable(R.drawable.image_overlay));
                                } else if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderFilePeer) {
                                    ((ChatDialogArrayAdapter.ViewHolderFilePeer) mSelectedViewHolder).imageFile.setForeground(getContext().getDrawable(R.drawable.image_overlay));
                                }
                            }
                            return true;
                        }
                    });

                } else if (isAudio) {
                    // AUDIO FILE
                    ((ViewHolderFilePeer) holder).audioPlayerLayout.setVisibility(View.VISIBLE);
                    ((ViewHolderFilePeer) holder).linearLayoutAroundMsgContainer.setVisibility(View.VISIBLE);
                    ((ViewHolderFilePeer) holder).audioFileName.setText(getItem(position).attachedFilenameList.get(0));

                    ((ViewHolderFilePeer) holder).linearLayoutAroundMsgContainer.setVisibility(View.VISIBLE);
                    ((ViewHolderFilePeer) holder).playButton.setTag(getItem(position).attachedFilenameList.get(0));
                    ((ViewHolderFilePeer) holder).seekbarAudio.getProgressDrawable().setColorFilter(
                            getContext().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                    ((ViewHolderFilePeer) holder).seekbarAudio.getThumb().setColorFilter(
                            getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                    ((ViewHolderFilePeer) holder).seekbarAudio.getProgressDrawable().setColorFilter(
                            getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);

                    ((ViewHolderFilePeer) holder).playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Audio attachments play from <baseFilesname>.file0 in the
                            // conversation folder. A missing file triggers a download request and
                            // sets the isGetMessageFile flag; loadMedia is then called with the
                            // same name in the same tap.
                            String fileName = chatMessage.baseFilesname + ".file0";

                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, fileName)) {
                                setIsGetMessageFile(true);
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, fileName, "" + chatMessage.attachedFileSizeList.get(0));
                            }

                            // Pausing the clip started last comes first, so starting this clip
                            // stops the other one.
                            if (mCurrentPlayerAdapter != null && mCurrentPlayerAdapter.isPlaying()) {
                                pauseCurrentAdapter();
                            }

                            // The player is built once per bind. initializePlaybackController
                            // creates it with a PlaybackListener for this holder,
                            // initializeSeekbar ties dragging to seekTo, and loadMedia opens the
                            // file. adapterInitialized skips these steps on later taps within the
                            // same bind.
                            if (!((ViewHolderFilePeer) holder).adapterInitialized) {
                                initializePlaybackController((ViewHolderFilePeer) holder, ((ViewHolderFilePeer) holder).playButton.getContext());
                                initializeSeekbar((ViewHolderFilePeer) holder);
                                ((ViewHolderFilePeer) holder).playerAdapter.loadMedia(fileName, chatMessage.conversationID);
                                ((ViewHolderFilePeer) holder).adapterInitialized = true;
                            }

                            ((ViewHolderFilePeer) holder).playerAdapter.play();
                            // Recording this row as current is what lets the next play on another
                            // row pause it through pauseCurrentAdapter.
                            mCurrentPlayerAdapter = ((ViewHolderFilePeer) holder).playerAdapter;
                            mCurrentPauseButton = ((ViewHolderFilePeer) holder).pauseButton;
                            mCurrentPlayButton = ((ViewHolderFilePeer) holder).playButton;
                            ((ViewHolderFilePeer) holder).playButton.setVisibility(View.INVISIBLE);
                            ((ViewHolderFilePeer) holder).pauseButton.setVisibility(View.VISIBLE);
                        }
                    });

                    ((ViewHolderFilePeer) holder).pauseButton.setOnClickListener(new View.OnClickListener() {
                        // Pausing leaves the current fields unchanged. A later play elsewhere
                        // pauses this player again only if it is still playing.
                        public void onClick(View v) {
                            ((ViewHolderFilePeer) holder).playButton.setVisibility(View.VISIBLE);
                            ((ViewHolderFilePeer) holder).pauseButton.setVisibility(View.INVISIBLE);
                            ((ViewHolderFilePeer) holder).playerAdapter.pause();
                        }
                    });

                    ((ViewHolderFilePeer) holder).linearLayoutAroundMsgContainer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A tap on the bubble means play or pause, depending on which button
                            // is showing. A visible play button means the clip is stopped or
                            // paused, so the same steps as the play button run.
                            if (((ViewHolderFilePeer) holder).playButton.getVisibility() == View.VISIBLE) {
                                String fileName = chatMessage.baseFilesname + ".file0";
                                if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, fileName)) {
                                    setIsGetMessageFile(true);
                                    ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, fileName, "" + chatMessage.attachedFileSizeList.get(0));
                                }

                                if (mCurrentPlayerAdapter != null && mCurrentPlayerAdapter.isPlaying()) {
                                    pauseCurrentAdapter();
                                }

                                if (!((ViewHolderFilePeer) holder).adapterInitialized) {
                                    initializePlaybackController((ViewHolderFilePeer) holder, ((ViewHolderFilePeer) holder).playButton.getContext());
                                    initializeSeekbar((ViewHolderFilePeer) holder);
                                    ((ViewHolderFilePeer) holder).playerAdapter.loadMedia(fileName, chatMessage.conversationID);
                                    ((ViewHolderFilePeer) holder).adapterInitialized = true;
                                }

                                ((ViewHolderFilePeer) holder).playerAdapter.play();
                                mCurrentPlayerAdapter = ((ViewHolderFilePeer) holder).playerAdapter;
                                mCurrentPauseButton = ((ViewHolderFilePeer) holder).pauseButton;
                                mCurrentPlayButton = ((ViewHolderFilePeer) holder).playButton;
                                ((ViewHolderFilePeer) holder).playButton.setVisibility(View.INVISIBLE);
                                ((ViewHolderFilePeer) holder).pauseButton.setVisibility(View.VISIBLE);

                            } else {
                                ((ViewHolderFilePeer) holder).playButton.setVisibility(View.VISIBLE);
                                ((ViewHolderFilePeer) holder).pauseButton.setVisibility(View.INVISIBLE);
                                ((ViewHolderFilePeer) holder).playerAdapter.pause();
                            }
                        }
                    });
                } else {
                    // OTHER FILE
                    ((ViewHolderFilePeer) holder).layoutFile.setVisibility(View.VISIBLE);
                    ((ViewHolderFilePeer) holder).fileName.setText(getItem(position).attachedFilenameList.get(0));

                    // Replaces the details toggle set by addRowClickListener. For a generic file,
                    // a tap on the row opens the file or requests its download.
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String filenameOnDisk = chatMessage.baseFilesname + ".file0";
                            // Same open-or-download rule as for image previews, including the
                            // extension passed with its dot.
                            if (ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, filenameOnDisk)) {
                                try {
                                    File dir = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessage.conversationID);

                                    RBBUtils.openFile(getContext(),
                                            new File(dir.getPath() + File.separator + filenameOnDisk),
                                            chatMessage.attachedFilenameList.get(0).substring(chatMessage.attachedFilenameList.get(0).lastIndexOf('.')));
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            } else {
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID,
                                        chatMessage.baseFilesname + ".file0",
                                        "" + chatMessage.attachedFileSizeList.get(0));
                            }
                        }
                    });
                    row.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            String filenameOnDisk = chatMessage.baseFilesname + ".file0";
                            // As with images, a long press fetches a missing file so that sharing
                            // finds a local copy.
                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, filenameOnDisk)) {
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID,
                                        chatMessage.baseFilesname + ".file0",
                                        "" + chatMessage.attachedFileSizeList.get(0));
                            }
                            if (mSelectedViewHolder != null) {
                                if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderMsgMe) {
                                    ((ChatDialogArrayAdapter.ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                                } else if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderMsgPeer) {
                                    ((ChatDialogArrayAdapter.ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                }
                                else if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderFileMe) {
                                    ((ChatDialogArrayAdapter.ViewHolderFileMe) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                    ((ChatDialogArrayAdapter.ViewHolderFileMe) mSelectedViewHolder).imageFile.setForeground(null);
                                    ((ChatDialogArrayAdapter.ViewHolderFileMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                }
                                else if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderFilePeer) {
                                    ((ChatDialogArrayAdapter.ViewHolderFilePeer) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                    ((ChatDialogArrayAdapter.ViewHolderFilePeer) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                    ((ChatDialogArrayAdapter.ViewHolderFilePeer) mSelectedViewHolder).imageFile.setForeground(null);
                                }
                            }
                            // get access to the clicked viewholder
                            mSelectedViewHolder = holder;
                            if (mActionMode == null) {
                                // Start the contextual action bar
                                mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                            } else {
                                mActionMode.invalidate();
                            }

                            // Change background color
                            if (mSelectedViewHolder != null) {
                                ((ViewHolderFilePeer) mSelectedViewHolder).layoutBubbleFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                                ((ViewHolderFilePeer) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.white));
                                ((ViewHolderFilePeer) mSelectedViewHolder).fileIcone.setBackground(mContext.getResources().getDrawable(R.drawable.ic_button_attach_on_1));
                            }
                            return true;
                        }
                    });
                }

                // Check for the data size to display
                String sizeFormated = humanReadableByteCountSI(getItem(position).attachedFileSizeList.get(0));
                ((ViewHolderFilePeer) holder).messageDetails.setText(sizeFormated + ", " + computeHourString(getItem(position).getTimestampMSec()));

                // The details line set just above shows the size of the first attachment and the
                // time; for example, 2 400 000 bytes gives '2.4 MB, 2:05 PM'. The name, avatar
                // card and extension are passed so they can be hidden when the previous message
                // has the same sender.
                manageDateSeparator(getItem(position), position, ((ViewHolderFilePeer) holder).dateSeparator, ((ViewHolderFilePeer) holder).peerName, ((ViewHolderFilePeer) holder).contact_cardView, null, ((ViewHolderFilePeer) holder).contactExtension);
            }
            else if (holder instanceof ViewHolderFileMe) {
                // FILE SEND
                ((ViewHolderFileMe) holder).audioPlayerLayout.setVisibility(View.GONE);
                ((ViewHolderFileMe) holder).imageFile.setVisibility(View.GONE);
                ((ViewHolderFileMe) holder).messageDetails.setVisibility(View.VISIBLE);
                ((ViewHolderFileMe) holder).layoutFile.setVisibility(View.GONE);
                ((ViewHolderFileMe) holder).linearLayoutAroundMsgContainer.setVisibility(View.GONE);
                // Own image files follow the same preview-file and placeholder rule as received
                // ones.
                if (isImage) {
                    String previewFile = getItem(position).baseFilesname + ".file0_preview";
                    File dir = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + getItem(position).conversationID);
                    File f = new File(dir.getPath() + File.separator + previewFile);
                    ((ViewHolderFileMe) holder).imageFile.setImageDrawable(Drawable.createFromPath(f.getPath()));
                    if (!f.exists())
                        ((ViewHolderFileMe) holder).imageFile.setImageResource(R.drawable.ic_button_gallery_off_1);
                    ((ViewHolderFileMe) holder).imageFile.setVisibility(View.VISIBLE);
                    ((ViewHolderFileMe) holder).linearLayoutAroundMsgContainer.setVisibility(View.GONE);
                    ((ViewHolderFileMe) holder).imageFile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String filenameOnDisk = chatMessage.baseFilesname + ".file0";
                            if (ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, filenameOnDisk)) {
                                try {
                                    File dir = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessage.conversationID);

                                    RBBUtils.openFile(getContext(),
                                            new File(dir.getPath() + File.separator + filenameOnDisk),
                                            chatMessage.attachedFilenameList.get(0).substring(chatMessage.attachedFilenameList.get(0).lastIndexOf('.')));
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            } else {
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID,
                                        chatMessage.baseFilesname + ".file0",
                                        "" + chatMessage.attachedFileSizeList.get(0));
                            }
                        }
                    });
                    ((ViewHolderFileMe) holder).imageFile.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Remove bg color on last selected item
                            if (mSelectedViewHolder != null) {
                                if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderMsgMe) {
                                    ((ChatDialogArrayAdapter.ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                                } else if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderMsgPeer) {
                                    ((ChatDialogArrayAdapter.ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                }
                                else if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderFileMe) {
                                    ((ChatDialogArrayAdapter.ViewHolderFileMe) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                    ((ChatDialogArrayAdapter.ViewHolderFileMe) mSelectedViewHolder).imageFile.setForeground(null);
                                    ((ChatDialogArrayAdapter.ViewHolderFileMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                }
                                else if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderFilePeer) {
                                    ((ChatDialogArrayAdapter.ViewHolderFilePeer) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                    ((ChatDialogArrayAdapter.ViewHolderFilePeer) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                    ((ChatDialogArrayAdapter.ViewHolderFilePeer) mSelectedViewHolder).imageFile.setForeground(null);
                                }
                            }
                            // get access to the clicked viewholder
                            mSelectedViewHolder = holder;
                            if (mActionMode == null) {
                                // Start the contextual action bar
                                mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                            } else {
                                mActionMode.invalidate();
                            }

                            // Change background color
                            if (mSelectedViewHolder != null) {
                                // For own images, the file name turns white as well as the preview
                                // getting the overlay.
                                if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderFileMe) {
                                    ((ChatDialogArrayAdapter.ViewHolderFileMe) mSelectedViewHolder).imageFile.setForeground(getContext().getDrawable(R.drawable.image_overlay));
                                    ((ChatDialogArrayAdapter.ViewHolderFileMe)  mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.white));
                                } else if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderFilePeer) {
                                    ((ChatDialogArrayAdapter.ViewHolderFilePeer) mSelectedViewHolder).imageFile.setForeground(getContext().getDrawable(R.drawable.image_overlay));
                                }
                            }
                            return true;
                        }
                    });

                } else if (isAudio) {
                    // AUDIO FILE
                    ((ViewHolderFileMe) holder).audioPlayerLayout.setVisibility(View.VISIBLE);
                    ((ViewHolderFileMe) holder).audioFileName.setText(getItem(position).attachedFilenameList.get(0));

                    ((ViewHolderFileMe) holder).linearLayoutAroundMsgContainer.setVisibility(View.VISIBLE);
                    ((ViewHolderFileMe) holder).playButton.setTag(getItem(position).audioFilename);
                    ((ViewHolderFileMe) holder).seekbarAudio.getProgressDrawable().setColorFilter(
                            getContext().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                    ((ViewHolderFileMe) holder).seekbarAudio.getThumb().setColorFilter(
                            getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                    ((ViewHolderFileMe) holder).seekbarAudio.getProgressDrawable().setColorFilter(
                            getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                    ((ViewHolderFileMe) holder).currAudioText.setText(computePosition(getItem(position).durationSec * 1000));

                    ((ViewHolderFileMe) holder).playButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Own audio files play the same way as received ones. The row's time
                            // text starts at the stored duration, so a durationSec of 75 shows
                            // '01:15' until the player reports its own duration.
                            String fileName = chatMessage.baseFilesname + ".file0";

                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, fileName)) {
                                setIsGetMessageFile(true);
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, fileName, "" + chatMessage.attachedFileSizeList.get(0));
                            }

                            if (mCurrentPlayerAdapter != null && mCurrentPlayerAdapter.isPlaying()) {
                                pauseCurrentAdapter();
                            }

                            if (!((ViewHolderFileMe) holder).adapterInitialized) {
                                initializePlaybackController((ViewHolderFileMe) holder, ((ViewHolderFileMe) holder).playButton.getContext());
                                initializeSeekbar((ViewHolderFileMe) holder);
                                ((ViewHolderFileMe) holder).playerAdapter.loadMedia(fileName, chatMessage.conversationID);
                                ((ViewHolderFileMe) holder).adapterInitialized = true;
                            }

                            ((ViewHolderFileMe) holder).playerAdapter.play();
                            mCurrentPlayerAdapter = ((ViewHolderFileMe) holder).playerAdapter;
                            mCurrentPauseButton = ((ViewHolderFileMe) holder).pauseButton;
                            mCurrentPlayButton = ((ViewHolderFileMe) holder).playButton;
                            ((ViewHolderFileMe) holder).playButton.setVisibility(View.INVISIBLE);
                            ((ViewHolderFileMe) holder).pauseButton.setVisibility(View.VISIBLE);
                        }
                    });

                    ((ViewHolderFileMe) holder).pauseButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ((ViewHolderFileMe) holder).playButton.setVisibility(View.VISIBLE);
                            ((ViewHolderFileMe) holder).pauseButton.setVisibility(View.INVISIBLE);
                            ((ViewHolderFileMe) holder).playerAdapter.pause();
                        }
                    });

                    ((ViewHolderFileMe) holder).linearLayoutAroundMsgContainer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (((ViewHolderFileMe) holder).playButton.getVisibility() == View.VISIBLE) {
                                String fileName = chatMessage.baseFilesname + ".file0";
                                if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, fileName)) {
                                    setIsGetMessageFile(true);
                                    ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, fileName, "" + chatMessage.attachedFileSizeList.get(0));
                                }

                                if (mCurrentPlayerAdapter != null && mCurrentPlayerAdapter.isPlaying()) {
                                    pauseCurrentAdapter();
                                }

                                if (!((ViewHolderFileMe) holder).adapterInitialized) {
                                    initializePlaybackController((ViewHolderFileMe) holder, ((ViewHolderFileMe) holder).playButton.getContext());
                                    initializeSeekbar((ViewHolderFileMe) holder);
                                    ((ViewHolderFileMe) holder).playerAdapter.loadMedia(fileName, chatMessage.conversationID);
                                    ((ViewHolderFileMe) holder).adapterInitialized = true;
                                }

                                ((ViewHolderFileMe) holder).playerAdapter.play();
                                mCurrentPlayerAdapter = ((ViewHolderFileMe) holder).playerAdapter;
                                mCurrentPauseButton = ((ViewHolderFileMe) holder).pauseButton;
                                mCurrentPlayButton = ((ViewHolderFileMe) holder).playButton;
                                ((ViewHolderFileMe) holder).playButton.setVisibility(View.INVISIBLE);
                                ((ViewHolderFileMe) holder).pauseButton.setVisibility(View.VISIBLE);

                            } else {
                                ((ViewHolderFileMe) holder).playButton.setVisibility(View.VISIBLE);
                                ((ViewHolderFileMe) holder).pauseButton.setVisibility(View.INVISIBLE);
                                ((ViewHolderFileMe) holder).playerAdapter.pause();
                            }
                        }
                    });
                } else {
                    // OTHER FILE
                    ((ViewHolderFileMe) holder).layoutFile.setVisibility(View.VISIBLE);
                    ((ViewHolderFileMe) holder).fileName.setText(getItem(position).attachedFilenameList.get(0));

                    // Same open-or-download behavior as for a received generic file.
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String filenameOnDisk = chatMessage.baseFilesname + ".file0";
                            if (ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, filenameOnDisk)) {
                                try {
                                    File dir = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessage.conversationID);

                                    RBBUtils.openFile(getContext(),
                                            new File(dir.getPath() + File.separator + filenameOnDisk),
                                            chatMessage.attachedFilenameList.get(0).substring(chatMessage.attachedFilenameList.get(0).lastIndexOf('.')));
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }
                            } else {
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID,
                                        chatMessage.baseFilesname + ".file0",
                                        "" + chatMessage.attachedFileSizeList.get(0));
                            }
                        }
                    });
                    row.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Remove bg color on last selected item
                            if (mSelectedViewHolder != null) {
                                if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderMsgMe) {
                                    ((ChatDialogArrayAdapter.ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                                } else if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderMsgPeer) {
                                    ((ChatDialogArrayAdapter.ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                                }
                                else if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderFileMe) {
                                    ((ChatDialogArrayAdapter.ViewHolderFileMe) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                    ((ChatDialogArrayAdapter.ViewHolderFileMe) mSelectedViewHolder).imageFile.setForeground(null);
                                    ((ChatDialogArrayAdapter.ViewHolderFileMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                }
                                else if (mSelectedViewHolder instanceof ChatDialogArrayAdapter.ViewHolderFilePeer) {
                                    ((ChatDialogArrayAdapter.ViewHolderFilePeer) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                                    ((ChatDialogArrayAdapter.ViewHolderFilePeer) mSelectedViewHolder).imageFile.setForeground(null);
                                    ((ChatDialogArrayAdapter.ViewHolderFilePeer) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                                }
                            }

                            // get access to the clicked viewholder
                            mSelectedViewHolder = holder;

                            if (mActionMode == null) {
                                // Start the contextual action bar
                                mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                            } else {
                                mActionMode.invalidate();
                            }

                            // Change background color
                            if (mSelectedViewHolder != null) {
                                ((ViewHolderFileMe) mSelectedViewHolder).layoutBubbleFile.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me_off));
                                ((ViewHolderFileMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.white));
                            }

                            return true;
                        }
                    });
                }

                // Check for the data size to display
                String sizeFormated = humanReadableByteCountSI(getItem(position).attachedFileSizeList.get(0));
                ((ViewHolderFileMe) holder).messageDetails.setText(sizeFormated + ", " + computeHourString(getItem(position).getTimestampMSec()));

                // Own file rows pass no sender views, since nothing beside the bubble needs
                // hiding.
                manageDateSeparator(getItem(position), position, ((ViewHolderFileMe) holder).dateSeparator, null, null, null, null);

                if (!getItem(position).isFromPeer) {
                    ((ViewHolderFileMe) holder).adapterInitialized = false;
                    // invalidate only requests a redraw of the row. The error and resend views are
                    // set below.
                    row.invalidate();
                    // Send status. With no error, the error and resend views are hidden. An error
                    // equal to the push server hostname, after trimming, is shown as waiting for
                    // connection rather than as a failure. Any other text is turned into a
                    // readable message by RBBUtils.computeErrorMessage and shown in the error
                    // layout.
                    if (getItem(position).senderror != null) {
                        // An error naming the push server is shown as waiting for connection
                        if (getItem(position).senderror.trim().equals(PushAppHelper.getInstance().pushAppServerHostname)) {
                            ((ViewHolderFileMe) holder).messageDetails.setVisibility(View.VISIBLE);
                            ((ViewHolderFileMe) holder).messageDetails.setText(getString("waiting_connection"));
                            ((ViewHolderFileMe) holder).resendNotDelivered.setVisibility(View.GONE);
                            ((ViewHolderFileMe) holder).resendIcone.setVisibility(View.GONE);
                            final ChatMessage chatMessage1 = chatMessage;
                            ((ViewHolderFileMe) holder).resendIcone.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ConversationHelper.getInstance().resendFailedMessages(chatMessage1);
                                }
                            });
                            ((ViewHolderFileMe) holder).errorlayout.setVisibility(View.GONE);
                        } else {
                            ((ViewHolderFileMe) holder).errorlayout.setVisibility(View.VISIBLE);
                            ((ViewHolderFileMe) holder).resendNotDelivered.setVisibility(View.GONE);
                            ((ViewHolderFileMe) holder).resendIcone.setVisibility(View.GONE);
                            String errorMsg = getItem(position).senderror;
                            ((ViewHolderFileMe) holder).errormsg.setText(RBBUtils.computeErrorMessage(errorMsg));
                        }
                    } else {
                        ((ViewHolderFileMe) holder).errorlayout.setVisibility(View.GONE);
                        ((ViewHolderFileMe) holder).resendNotDelivered.setVisibility(View.GONE);
                        ((ViewHolderFileMe) holder).resendIcone.setVisibility(View.GONE);
                    }
                }
            }
        } else if (holder instanceof ViewHolderDeletedPeer)
        {
            ((ViewHolderDeletedPeer) holder).contactExtension.setVisibility(View.VISIBLE);
            ((ViewHolderDeletedPeer) holder).contact_cardView.setVisibility(View.VISIBLE);
            // Received deleted rows show the avatar and extension again before the separator logic
            // may hide them, then show the deletion time.
            manageDateSeparator(getItem(position), position, ((ViewHolderDeletedPeer) holder).dateSeparator,
                    ((ViewHolderDeletedPeer) holder).peerName,
                    ((ViewHolderDeletedPeer) holder).contact_cardView,
                    null,
                    ((ViewHolderDeletedPeer) holder).contactExtension);

            ((ViewHolderDeletedPeer) holder).messageDetails.setText(
                    getString("delete_message_time") +
                            (computeHourString(getItem(position).deletedTimeStamp)));
        }
        else if (getItem(position).callLogType != null)
        {
            manageCallMessage(holder, getItem(position), position);
        }
        else
        {
            // Text, voicemail and fax rows in both directions are bound by manageMessage.
            manageMessage(row, holder, getItem(position), position);

            if (!getItem(position).isFromPeer) {
                ((ChatDialogArrayAdapter.ViewHolderMsgMe) holder).adapterInitialized = false;
                row.invalidate();
                // Same send-status rules as for own files: no error, the push server hostname
                // shown as waiting for connection, or a readable error message.
                if (getItem(position).senderror != null) {
                    // An error naming the push server is shown as waiting for connection
                    if (getItem(position).senderror.trim().equals(PushAppHelper.getInstance().pushAppServerHostname)) {
                        ((ChatDialogArrayAdapter.ViewHolderMsgMe) holder).messageDetails.setVisibility(View.VISIBLE);
                        ((ChatDialogArrayAdapter.ViewHolderMsgMe) holder).messageDetails.setText(getString("waiting_connection"));
                        ((ChatDialogArrayAdapter.ViewHolderMsgMe) holder).resendNotDelivered.setVisibility(View.GONE);
                        ((ChatDialogArrayAdapter.ViewHolderMsgMe) holder).resendIcone.setVisibility(View.GONE);
                        final ChatMessage ch = chatMessage;
                        ((ChatDialogArrayAdapter.ViewHolderMsgMe) holder).resendIcone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ConversationHelper.getInstance().resendFailedMessages(ch);
                            }
                        });
                        ((ChatDialogArrayAdapter.ViewHolderMsgMe) holder).errorlayout.setVisibility(View.GONE);
                    } else {
                        manageMessage(row, holder, getItem(position), position);
                        ((ChatDialogArrayAdapter.ViewHolderMsgMe) holder).errorlayout.setVisibility(View.VISIBLE);
                        ((ChatDialogArrayAdapter.ViewHolderMsgMe) holder).resendNotDelivered.setVisibility(View.GONE);
                        ((ChatDialogArrayAdapter.ViewHolderMsgMe) holder).resendIcone.setVisibility(View.GONE);
                        String errorMsg = getItem(position).senderror;
                        ((ChatDialogArrayAdapter.ViewHolderMsgMe) holder).errormsg.setText(RBBUtils.computeErrorMessage(errorMsg));
                    }
                } else {
                    ((ChatDialogArrayAdapter.ViewHolderMsgMe) holder).messageDetails.setVisibility(View.GONE);
                    ((ChatDialogArrayAdapter.ViewHolderMsgMe) holder).errorlayout.setVisibility(View.GONE);
                    ((ChatDialogArrayAdapter.ViewHolderMsgMe) holder).resendNotDelivered.setVisibility(View.GONE);
                    ((ChatDialogArrayAdapter.ViewHolderMsgMe) holder).resendIcone.setVisibility(View.GONE);
                }
            }
        }

        return row;
    }

    /**
     * Each tap on the row switches the details line between VISIBLE and GONE. A details view that
     * is INVISIBLE is left alone, and rows whose layout has no details view ignore the tap.
     */
    private void addRowClickListener(View row, final ViewHolder holder)
    {
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Toggle the message details
                if (holder.messageDetails != null)
                {
                    if (holder.messageDetails.getVisibility() == View.VISIBLE)
                    {
                        holder.messageDetails.setVisibility(View.GONE);
                    }
                    else if (holder.messageDetails.getVisibility() == View.GONE)
                    {
                        holder.messageDetails.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Splits seconds into hours, minutes and seconds and drops every part that is zero: 3725 gives
     * '1h2m5s', 3605 gives '1h5s', 60 gives '1m', and 0 gives an empty string.
     */
    public String durantionNicePrint(long secDur)
    {
        long hours = secDur / 3600;
        long minutes = (secDur % 3600) / 60;
        long seconds = secDur % 60;

        String hoursPart = (hours == 0) ? "" : hours + "h";
        String minutesPart = (minutes == 0) ? "" : minutes + "m";
        String secondsPart = (seconds == 0) ? "" : seconds + "s";

        return hoursPart + minutesPart + secondsPart;
    }

    /**
     * Plays a file from the conversation folder through its own MediaPlayer, separate from the
     * per-row players. It builds a content URI for files/conversation/<conversationId>/<url>,
     * releases the previous intent player, then prepares and starts a new one. prepare() is
     * synchronous, so the calling thread waits until the file is ready. Any failure is only
     * printed.
     */
    public void playIntentMP3(Context context, String url, String conversationId, ViewHolder holder){

        try {
            SeekBar seekbarAudio = null;

            if (holder instanceof ViewHolderMsgPeer)
                seekbarAudio = ((ViewHolderMsgPeer) holder).seekbarAudio;
            else if (holder instanceof ViewHolderMsgMe)
                seekbarAudio = ((ViewHolderMsgMe) holder).seekbarAudio;

            // The holder also gets a fresh per-row player here, replacing any player it had.
            initializePlaybackController(holder, context);

            System.out.println("Open filename:" + url);
            File dir = new File( LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + conversationId);

            File file = new File( dir + File.separator + url );
            // Uses the same '<package>.fileprovider' authority as the share actions.
            Uri myUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
            // A new player is created on each call. The one from the previous call is released
            // first, so at most one such player is held.
            if (mIntentMediaPlayer != null) {
                // Frees the previous player's resources before the field is pointed at a new one.
                mIntentMediaPlayer.release();
            }
            MediaPlayer mediaPlayer = new MediaPlayer();
            mIntentMediaPlayer = mediaPlayer;
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(context.getApplicationContext(), myUri);
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    // View Holder for file conversation entry
    static class ViewHolderFilePeer extends ViewHolderPeer {
        LinearLayout linearLayoutAroundMsgContainer;
        ImageView fileIcone;
        TextView fileName;
        /**
         * Image preview of the file row; a selection is shown by setting an overlay as its
         * foreground.
         */
        ShapeableImageView imageFile;
        ImageView playButton;
        ImageView pauseButton;
        TextView currAudioText;

        ImageView audioFileIcon;
        TextView audioFileName;

        /**
         * Container for the audio controls, shown only for WAV, MP3 and OGG attachments.
         */
        RelativeLayout audioPlayerLayout;

        SeekBar seekbarAudio;
        boolean userIsSeeking = false;
        PlayerAdapter playerAdapter;
        boolean adapterInitialized = false;

        /**
         * Generic-file area with icon and name, shown for attachments that are neither images nor
         * audio.
         */
        LinearLayout layoutFile;
        /**
         * Its background switches to the selected bubble drawable while the row is selected.
         */
        LinearLayout layoutBubbleFile;

        TextView peerName;
        LinearLayout errorlayout;
        ImageView resendIcone;
        TextView resendNotDelivered;
        TextView errormsg;
    }

    // View Holder for file conversation entry
    static class ViewHolderFileMe extends ViewHolder {
        LinearLayout linearLayoutAroundMsgContainer;
        ImageView fileIcone;
        TextView fileName;
        ShapeableImageView imageFile;
        ImageView playButton;
        ImageView pauseButton;
        TextView currAudioText;

        ImageView audioFileIcon;
        TextView audioFileName;

        RelativeLayout audioPlayerLayout;

        SeekBar seekbarAudio;
        boolean userIsSeeking = false;
        PlayerAdapter playerAdapter;
        boolean adapterInitialized = false;

        LinearLayout layoutFile;
        LinearLayout layoutBubbleFile;

        LinearLayout errorlayout;
        ImageView resendIcone;
        TextView resendNotDelivered;
        TextView errormsg;
    }

    /**
     * Binds text, voicemail and fax rows. For each direction it attaches long-press selection and
     * the details toggle to the text, fills the bubble and caption from the message, and wires the
     * audio controls when an audio file is attached. It applies the date separator last.
     */
    private void manageMessage(View rowView, final ViewHolder viewHolder, final ChatMessage chatMessage, final int position) {

        if (chatMessage.isFromPeer) {
            final ViewHolderMsgPeer viewHolderMsgPeer = (ViewHolderMsgPeer) viewHolder;

            viewHolderMsgPeer.singleMessage.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);

            // Long-press selection for received text. It removes the previous highlight, stores
            // this holder, starts or refreshes the action mode and switches this bubble to the
            // highlighted drawable. Returning true keeps the tap listener from also firing.
            viewHolderMsgPeer.singleMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mSelectedViewHolder != null) {
                        if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                            ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                        } else if(mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                            ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                        } else if (mSelectedViewHolder instanceof ViewHolderFileMe) {
                            ((ViewHolderFileMe) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                            ((ViewHolderFileMe) mSelectedViewHolder).imageFile.setForeground(null);
                            ((ViewHolderFileMe) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                        } else if(mSelectedViewHolder instanceof ViewHolderFilePeer) {
                            ((ViewHolderFilePeer) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                            ((ViewHolderFilePeer) mSelectedViewHolder).fileName.setTextColor(mContext.getResources().getColor(R.color.timeline_secondtolast));
                            ((ViewHolderFilePeer) mSelectedViewHolder).imageFile.setForeground(null);
                        }
                    }
                    mSelectedViewHolder = viewHolderMsgPeer;
                    if (mActionMode == null) {
                        mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                    } else {
                        mActionMode.invalidate();
                    }
                    if (mSelectedViewHolder != null) {
                        if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                            ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me_off));
                        } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                            ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                        }
                    }
                    return true;
                }

            });
            // The long-click listener makes the text view handle its own touches, so taps on the
            // text no longer reach the row's toggle. The same toggle is therefore attached to the
            // text here.
            viewHolderMsgPeer.singleMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolder.messageDetails != null) {
                        if (viewHolder.messageDetails.getVisibility() == View.VISIBLE) {
                            viewHolder.messageDetails.setVisibility(View.GONE);
                        } else if (viewHolder.messageDetails.getVisibility() == View.GONE) {
                            viewHolder.messageDetails.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            // With text present, the caption depends on the source: a transcribed voicemail, the
            // voice-to-text caption when an audio file is attached, or the plain text-message
            // caption. Each is followed by the time.
            if (chatMessage.message != null) {
                viewHolderMsgPeer.singleMessage.setText(chatMessage.message.trim());
                if (chatMessage._type == ChatMessageType.VOICEMAIL && chatMessage.isV2T) {
                    viewHolderMsgPeer.messageDetails.setText(getString("timeline_desc_transcripted_voicemail") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                } else if (chatMessage.audioFilename != null) {
                    viewHolderMsgPeer.messageDetails.setText(getString("timeline_desc_they_voicetotext") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                } else {
                    viewHolderMsgPeer.messageDetails.setText(getString("timeline_desc_text_message") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                }

            } else {
                if (chatMessage._type == ChatMessageType.VOICEMAIL && chatMessage.isV2T) {
                    // An untranscribed voicemail. The device time is converted to server time
                    // before it is compared with the message timestamp. Past 600 000 ms (ten
                    // minutes) the bubble shows the nov2t string. For example, a message 11
                    // minutes old (660 000 ms) shows nov2t, while one 4 minutes old shows the
                    // transcription-in-progress string.
                    long actualServerEpochTime = PushAppHelper.getInstance().getServerEpochTimeUTCFromLocaleTimeMsec(System.currentTimeMillis());
                    if (actualServerEpochTime - chatMessage.getTimestampMSec() > (10 * 60 * 1000) /* 600000*/) {
                        viewHolderMsgPeer.singleMessage.setText(getString("nov2t"));
                    } else if ((!chatMessage.isFromPeer) && chatMessage.senderror != null) {
                        viewHolderMsgPeer.singleMessage.setText(getString("nov2t"));
                    } else {
                        viewHolderMsgPeer.singleMessage.setText(getString("transcriptioninprogress"));
                    }
                    viewHolderMsgPeer.messageDetails.setText(getString("timeline_desc_voicemail") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                } else if(chatMessage.fax != null) {
                    // Fax entries show the literal 'Fax' in both the bubble and the caption.
                    viewHolderMsgPeer.singleMessage.setText("Fax");
                    viewHolderMsgPeer.messageDetails.setText("Fax" + ", " + computeHourString(chatMessage.getTimestampMSec()));
                } else {
                    // No text, not a voicemail and not a fax: the bubble shows the nov2t string
                    // with the voice-to-text caption.
                    viewHolderMsgPeer.messageDetails.setText(getString("timeline_desc_they_voicetotext") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                    viewHolderMsgPeer.singleMessage.setText(getString("nov2t"));
                }
            }
            // Audio attachment: the container is shown and the time text starts at the stored
            // duration; for example, a durationSec of 42 shows '00:42'.
            if (chatMessage.audioFilename != null) {
                viewHolderMsgPeer.attachmentContainer.setVisibility(View.VISIBLE);
                viewHolderMsgPeer.playButton.setTag(chatMessage.audioFilename);
                viewHolderMsgPeer.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.white), android.graphics.PorterDuff.Mode.MULTIPLY);
                viewHolderMsgPeer.seekbarAudio.getThumb().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                viewHolderMsgPeer.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                viewHolderMsgPeer.currAudioText.setText(computePosition(chatMessage.durationSec * 1000));

                viewHolderMsgPeer.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Voicemail and voice-to-text audio is stored under audioFilename itself,
                        // not under the base name plus '.file0'. It is fetched with the
                        // two-argument getMessageFile.
                        if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, chatMessage.audioFilename)) {
                            setIsGetMessageFile(true);
                            ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, chatMessage.audioFilename);
                        }
                        if (mCurrentPlayerAdapter != null) {
                            if (mCurrentPlayerAdapter.isPlaying()) {
                                pauseCurrentAdapter();
                            }
                        }
                        // Received voice clips build their player the same way as file
                        // attachments, loading audioFilename from the conversation folder.
                        if (!viewHolderMsgPeer.adapterInitialized) {
                            initializePlaybackController(viewHolder, ((ViewHolderMsgPeer) viewHolder).playButton.getContext());
                            initializeSeekbar(viewHolder);
                            ((ViewHolderMsgPeer) viewHolder).playerAdapter.loadMedia(chatMessage.audioFilename, chatMessage.conversationID);
                            viewHolderMsgPeer.adapterInitialized = true;
                        }
                        viewHolderMsgPeer.playerAdapter.play();
                        mCurrentPlayerAdapter = viewHolderMsgPeer.playerAdapter;
                        mCurrentPauseButton = viewHolderMsgPeer.pauseButton;
                        mCurrentPlayButton = viewHolderMsgPeer.playButton;
                        viewHolderMsgPeer.playButton.setVisibility(View.INVISIBLE);
                        viewHolderMsgPeer.pauseButton.setVisibility(View.VISIBLE);
                    }
                });
                viewHolderMsgPeer.pauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolderMsgPeer.playButton.setVisibility(View.VISIBLE);
                        viewHolderMsgPeer.pauseButton.setVisibility(View.INVISIBLE);
                        viewHolderMsgPeer.playerAdapter.pause();
                    }
                });
                viewHolderMsgPeer.attachmentContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the attachment area plays or pauses, depending on which button
                        // is visible.
                        if (viewHolderMsgPeer.playButton.getVisibility() == View.VISIBLE) {
                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, chatMessage.audioFilename)) {
                                setIsGetMessageFile(true);
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, chatMessage.audioFilename);
                            }
                            if (mCurrentPlayerAdapter != null) {
                                if (mCurrentPlayerAdapter.isPlaying()) {
                                    pauseCurrentAdapter();
                                }
                            }
                            if (!viewHolderMsgPeer.adapterInitialized) {
                                initializePlaybackController(viewHolder, ((ViewHolderMsgPeer) viewHolder).playButton.getContext());
                                initializeSeekbar(viewHolder);
                                ((ViewHolderMsgPeer) viewHolder).playerAdapter.loadMedia(chatMessage.audioFilename, chatMessage.conversationID);
                                viewHolderMsgPeer.adapterInitialized = true;
                            }
                            viewHolderMsgPeer.playerAdapter.play();
                            mCurrentPlayerAdapter = viewHolderMsgPeer.playerAdapter;
                            mCurrentPauseButton = viewHolderMsgPeer.pauseButton;
                            mCurrentPlayButton = viewHolderMsgPeer.playButton;
                            viewHolderMsgPeer.playButton.setVisibility(View.INVISIBLE);
                            viewHolderMsgPeer.pauseButton.setVisibility(View.VISIBLE);
                        } else {
                            viewHolderMsgPeer.playButton.setVisibility(View.VISIBLE);
                            viewHolderMsgPeer.pauseButton.setVisibility(View.INVISIBLE);
                            viewHolderMsgPeer.playerAdapter.pause();
                        }
                    }
                });
            } else {
                // Without audio, the container is hidden unless the message is a fax. A fax keeps
                // whatever visibility the layout or an earlier bind gave the container.
                if(chatMessage.fax == null) {
                    viewHolderMsgPeer.attachmentContainer.setVisibility(View.GONE);
                }
            }
            // Received messages pass the name, avatar card and extension, so a run of messages
            // from one sender shows them only once.
            manageDateSeparator(chatMessage, position, viewHolderMsgPeer.dateSeparator, viewHolderMsgPeer.peerName, viewHolderMsgPeer.contact_cardView, null, viewHolderMsgPeer.contactExtension);
        } else {
            final ViewHolderMsgMe viewHolderMsgMe = (ViewHolderMsgMe) viewHolder;
            // Own-text selection works like the received one: it removes the previous highlight,
            // stores this holder, starts or refreshes the mode and highlights the bubble.
            viewHolderMsgMe.singleMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mSelectedViewHolder != null) {
                        if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                            ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                        } else if(mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                            ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                        } else if (mSelectedViewHolder instanceof ViewHolderFileMe) {
                            ((ViewHolderFileMe) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                            ((ViewHolderFileMe) mSelectedViewHolder).imageFile.setForeground(null);
                        } else if(mSelectedViewHolder instanceof ViewHolderFilePeer) {
                            ((ViewHolderFilePeer) mSelectedViewHolder).layoutBubbleFile.setBackground(null);
                            ((ViewHolderFilePeer) mSelectedViewHolder).imageFile.setForeground(null);
                        }
                    }
                    mSelectedViewHolder = viewHolderMsgMe;
                    if (mActionMode == null) {
                        mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                    } else {
                        mActionMode.invalidate();
                    }
                    if (mSelectedViewHolder != null) {
                        if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                            ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me_off));
                        } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                            ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                        }
                    }
                    return true;
                }
            });
            viewHolderMsgMe.singleMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolder.messageDetails != null) {
                        if (viewHolder.messageDetails.getVisibility() == View.VISIBLE) {
                            viewHolder.messageDetails.setVisibility(View.GONE);
                        } else if (viewHolder.messageDetails.getVisibility() == View.GONE) {
                            viewHolder.messageDetails.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            // Hidden first and shown again below only when an audio file is attached.
            viewHolderMsgMe.attachmentContainer.setVisibility(View.GONE);
            viewHolderMsgMe.singleMessage.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);
            if (chatMessage.message != null) {
                viewHolderMsgMe.singleMessage.setText(chatMessage.message.trim());
                if (chatMessage._type == ChatMessageType.VOICEMAIL && chatMessage.isV2T) {
                    viewHolderMsgMe.messageDetails.setText(getString("timeline_desc_transcripted_voicemail") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                } else if (chatMessage.audioFilename != null) {
                    viewHolderMsgMe.messageDetails.setText(getString("timeline_desc_they_voicetotext") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                } else {
                    viewHolderMsgMe.messageDetails.setText(getString("timeline_desc_text_message") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                }

            } else {
                if (chatMessage._type == ChatMessageType.VOICEMAIL && chatMessage.isV2T) {
                    long actualServerEpochTime = PushAppHelper.getInstance().getServerEpochTimeUTCFromLocaleTimeMsec(System.currentTimeMillis());
                    if (actualServerEpochTime - chatMessage.getTimestampMSec() > (10 * 60 * 1000) /* 600000*/) {
                        viewHolderMsgMe.singleMessage.setText(getString("nov2t"));
                    } else if ((!chatMessage.isFromPeer) && chatMessage.senderror != null) {
                        viewHolderMsgMe.singleMessage.setText(getString("nov2t"));
                    } else {
                        viewHolderMsgMe.singleMessage.setText(getString("transcriptioninprogress"));
                    }
                    viewHolderMsgMe.messageDetails.setText(getString("timeline_desc_voicemail") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                } else if(chatMessage.fax != null) {
                    viewHolderMsgMe.singleMessage.setText("Fax");
                    viewHolderMsgMe.messageDetails.setText("Fax" + ", " + computeHourString(chatMessage.getTimestampMSec()));
                } else {
                    viewHolderMsgMe.messageDetails.setText(getString("timeline_desc_they_voicetotext") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                    viewHolderMsgMe.singleMessage.setText(getString("nov2t"));
                }
            }
            // Same audio binding as the peer branch. The play handlers here also pause
            // mCurrentPlayerAdapter before starting.
            if (chatMessage.audioFilename != null) {
                viewHolderMsgMe.attachmentContainer.setVisibility(View.VISIBLE);
                viewHolderMsgMe.playButton.setTag(chatMessage.audioFilename);
                viewHolderMsgMe.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.white), android.graphics.PorterDuff.Mode.MULTIPLY);
                viewHolderMsgMe.seekbarAudio.getThumb().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                viewHolderMsgMe.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                viewHolderMsgMe.currAudioText.setText(computePosition(chatMessage.durationSec * 1000));

                viewHolderMsgMe.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, chatMessage.audioFilename)) {
                            setIsGetMessageFile(true);
                            ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, chatMessage.audioFilename);
                        }
                        if (mCurrentPlayerAdapter != null && mCurrentPlayerAdapter.isPlaying()) {
                            pauseCurrentAdapter();
                        }
                        if (!viewHolderMsgMe.adapterInitialized) {
                            initializePlaybackController(viewHolder, ((ViewHolderMsgMe) viewHolder).playButton.getContext());
                            initializeSeekbar(viewHolder);
                            ((ViewHolderMsgMe) viewHolder).playerAdapter.loadMedia(chatMessage.audioFilename, chatMessage.conversationID);
                            viewHolderMsgMe.adapterInitialized = true;
                        }
                        viewHolderMsgMe.playerAdapter.play();
                        mCurrentPlayerAdapter = viewHolderMsgMe.playerAdapter;
                        mCurrentPauseButton = viewHolderMsgMe.pauseButton;
                        mCurrentPlayButton = viewHolderMsgMe.playButton;
                        viewHolderMsgMe.playButton.setVisibility(View.INVISIBLE);
                        viewHolderMsgMe.pauseButton.setVisibility(View.VISIBLE);
                    }
                });
                viewHolderMsgMe.pauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolderMsgMe.playButton.setVisibility(View.VISIBLE);
                        viewHolderMsgMe.pauseButton.setVisibility(View.INVISIBLE);
                        viewHolderMsgMe.playerAdapter.pause();
                    }
                });
                viewHolderMsgMe.attachmentContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewHolderMsgMe.playButton.getVisibility() == View.VISIBLE) {
                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, chatMessage.audioFilename)) {
                                setIsGetMessageFile(true);
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, chatMessage.audioFilename);
                            }
                            if (mCurrentPlayerAdapter != null && mCurrentPlayerAdapter.isPlaying()) {
                                pauseCurrentAdapter();
                            }
                            if (!viewHolderMsgMe.adapterInitialized) {
                                initializePlaybackController(viewHolder, ((ViewHolderMsgMe) viewHolder).playButton.getContext());
                                initializeSeekbar(viewHolder);
                                ((ViewHolderMsgMe) viewHolder).playerAdapter.loadMedia(chatMessage.audioFilename, chatMessage.conversationID);
                                viewHolderMsgMe.adapterInitialized = true;
                            }
                            viewHolderMsgMe.playerAdapter.play();
                            mCurrentPlayerAdapter = viewHolderMsgMe.playerAdapter;
                            mCurrentPauseButton = viewHolderMsgMe.pauseButton;
                            mCurrentPlayButton = viewHolderMsgMe.playButton;
                            viewHolderMsgMe.playButton.setVisibility(View.INVISIBLE);
                            viewHolderMsgMe.pauseButton.setVisibility(View.VISIBLE);
                        } else {
                            viewHolderMsgMe.playButton.setVisibility(View.VISIBLE);
                            viewHolderMsgMe.pauseButton.setVisibility(View.INVISIBLE);
                            viewHolderMsgMe.playerAdapter.pause();
                        }
                    }
                });
            } else {
                if(chatMessage.fax == null) {
                    viewHolderMsgMe.attachmentContainer.setVisibility(View.GONE);
                }
            }
            manageDateSeparator(chatMessage, position, viewHolderMsgMe.dateSeparator, null, null, null, null);
        }
    }

    /**
     * Fills a call-log row. The length text starts as the raw callLogType and is replaced by a
     * duration or a localized phrase for the five known types. The icon chain matches the same
     * five types ignoring case, and the details line names who called.
     */
    private void manageCallMessage(ViewHolder holder, ChatMessage message, int position) {
        String text = message.callLogType;
        if(message.isFromPeer) {
            ViewHolderCallPeer peerHolder = (ViewHolderCallPeer) holder;
            // Made visible before manageDateSeparator may hide it again for a repeated caller.
            peerHolder.contact_cardView.setVisibility(View.VISIBLE);
            // Connected calls with a positive duration show minutes and seconds: 125 s gives
            // '2m5s' and 45 s gives '45s'. A connected call with duration 0, or a type not listed,
            // keeps the raw type text such as 'outgoing_connected'. The switch compares
            // case-sensitively, while the icon tests below ignore case.
            switch (message.callLogType) {
                case "outgoing_connected":
                    if(message.durationSec > 0) {
                        int min = message.durationSec / 60;
                        int secs = message.durationSec % 60;
                        if (min > 0) text = min + "m" + secs + "s";
                        else text = secs + "s";
                    }
                    break;
                case "incoming_missed": text = getString("incomplete_call"); break;
                case "incoming_connected":
                    if(message.durationSec > 0) {
                        int min = message.durationSec / 60;
                        int secs = message.durationSec % 60;
                        if (min > 0) text = min + "m" + secs + "s";
                        else text = secs + "s";
                    }
                    break;
                case "outgoing_notconnected": text = getString("timeline_calls_outgoing_notconnected"); break;
                case "incoming_declined": text = getString("timeline_calls_incoming_declined"); break;
            }
            peerHolder.lengthText.setText(text);
            // incoming_missed and incoming_declined both use the red missed-call icon. An unknown
            // type leaves the icon from an earlier bind.
            if(message.callLogType.equalsIgnoreCase("incoming_connected")){
                peerHolder.callTypeIcon.setImageResource(getID("drawable", "ico_inc_call_blue"));
            } else if(message.callLogType.equalsIgnoreCase("outgoing_connected")) {
                peerHolder.callTypeIcon.setImageResource(getID("drawable", "ico_out_call_blue"));
            } else if(message.callLogType.equalsIgnoreCase("incoming_missed")) {
                peerHolder.callTypeIcon.setImageResource(getID("drawable", "ico_miss_call_red"));
            } else if(message.callLogType.equalsIgnoreCase("outgoing_notconnected")) {
                peerHolder.callTypeIcon.setImageResource(getID("drawable","ico_out_call_red_nc"));
            } else if(message.callLogType.equalsIgnoreCase("incoming_declined")) {
                peerHolder.callTypeIcon.setImageResource(getID("drawable", "ico_miss_call_red"));
            }

            // Peer call rows pass the card, icon and extension but not a name, so a repeated
            // caller loses the avatar and extension, and the icon is only refreshed.
            manageDateSeparator(message, position, peerHolder.dateSeparator, null, peerHolder.contact_cardView, peerHolder.callTypeIcon, peerHolder.contactExtension);

            String missedCallFullName = message.fromName;
            // Details line: anonymous callers get the generic they-called phrase. Otherwise it
            // uses the first word of fromName ('First Last' gives 'First'), and failing that the
            // first word of the name resolved from conversationID. If none applies, the line keeps
            // its earlier text. fromNumber is non-null here because getView returns early
            // otherwise.
            if(message.fromNumber.equals("anonymous")) {
                text = getString("timeline_desc_they_called") + ", " + computeHourString(message.getTimestampMSec());
                peerHolder.messageDetails.setText(text);
            } else if(missedCallFullName != null && !missedCallFullName.isEmpty()) {
                text = missedCallFullName.split("\\s+")[0] + getString("timeline_desc_called") + ", " + computeHourString(message.getTimestampMSec());
                peerHolder.messageDetails.setText(text);
            } else if(message.conversationID != null) {
                // computeStringUserName is asked for a fresh lookup (newfunction true), and only
                // the first word of the resulting name is kept.
                text = computeStringUserName(message.conversationID, null, null, null, true).split("\\s+")[0] + getString("timeline_desc_called") + ", " + computeHourString(message.getTimestampMSec());
                peerHolder.messageDetails.setText(text);
            }
        } else {
            ViewHolderCallMe meHolder = (ViewHolderCallMe) holder;

            switch (message.callLogType) {
                case "outgoing_connected":
                    if(message.durationSec > 0) {
                        int min = message.durationSec / 60;
                        int secs = message.durationSec % 60;
                        if (min > 0) text = min + "m" + secs + "s";
                        else text = secs + "s";
                    }
                    break;
                case "incoming_missed": text = getString("incomplete_call"); break;
                case "incoming_connected":
                    if(message.durationSec > 0) {
                        int min = message.durationSec / 60;
                        int secs = message.durationSec % 60;
                        if (min > 0) text = min + "m" + secs + "s";
                        else text = secs + "s";
                    }
                    break;
                case "outgoing_notconnected": text = getString("timeline_calls_outgoing_notconnected"); break;
                case "incoming_declined": text = getString("timeline_calls_incoming_declined"); break;
            }

            meHolder.lengthText.setText(text);
            if(message.callLogType.equalsIgnoreCase("incoming_connected")){
                meHolder.callTypeIcon.setImageResource(getID("drawable", "ico_inc_call_blue"));
            } else if(message.callLogType.equalsIgnoreCase("outgoing_connected")) {
                meHolder.callTypeIcon.setImageResource(getID("drawable", "ico_out_call_blue"));
            } else if(message.callLogType.equalsIgnoreCase("incoming_missed")) {
                meHolder.callTypeIcon.setImageResource(getID("drawable", "ico_miss_call_red"));
            } else if(message.callLogType.equalsIgnoreCase("outgoing_notconnected")) {
                meHolder.callTypeIcon.setImageResource(getID("drawable","ico_out_call_red_nc"));
            } else if(message.callLogType.equalsIgnoreCase("incoming_declined")) {
                meHolder.callTypeIcon.setImageResource(getID("drawable", "ico_miss_call_red"));
            }

            // Own call entries always use the you-called phrase with the time.
            text = getString("timeline_desc_you_called") + ", " + computeHourString(message.getTimestampMSec());
            meHolder.messageDetails.setText(text);

            manageDateSeparator(message, position, meHolder.dateSeparator, null, null, null, null);

            if(meHolder.callTypeIcon != null) meHolder.callTypeIcon.refreshDrawableState();

        }
    }

    /**
     * Opens a fax file from files/conversation/<subdir> in an external viewer. The content URI
     * comes from the app's FileProvider, and any failure, such as no matching app, is only
     * printed.
     */
    public void openIntentFAX(Context context, String filename, String subdir) {
        Uri uri;
        Intent intent;

        try {
            File path = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + subdir);
            File filename_ = new File(path + File.separator + filename);
            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", filename_);
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // NEW_TASK lets the activity start from a context that is not an Activity, which
            // Android requires in that case.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The type is PDF when the URI contains '.pdf' anywhere, otherwise TIFF; for example,
            // 'fax1.pdf' opens as application/pdf and 'fax1.tif' as image/tiff.
            if (uri.toString().toLowerCase().contains(".pdf"))
                intent.setDataAndType(uri, "application/pdf");
            else intent.setDataAndType(uri, "image/tiff"); //or other type of your choice

            // The intent carries no grant flags of its own, so read and write access to the URI is
            // granted in advance to every package that can handle it.
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            context.startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Decodes the whole array. BitmapFactory returns null when the bytes are not a decodable
     * image.
     */
    public Bitmap decodeToBitmap(byte[] decodedByte) {
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    /**
     * Resolves a string by resource name at run time through the application context. An unknown
     * name returns the literal 'Not found' instead of throwing, so a misspelled key shows up on
     * screen rather than crashing.
     */
    public String getString(String id) {
        int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(id, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        if (resId == 0) return "Not found";
        return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resId);
    }

    /**
     * getIdentifier returns 0 when no resource of that type and name exists. The method is static
     * so the constructor can call it inside super(...), before the instance exists.
     */
    public static int getID(String resourceLocation, String identifier) {
        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(identifier, resourceLocation, LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }

    /**
     * Builds a display name for a number. 'anonymous' returns early with the unknown-caller
     * string. With newfunction true or no fullName, the name is looked up from the cleaned number,
     * falling back to the formatted number and then to the raw input. Example: with a company
     * login and user '<company>,204', number becomes '204'. If no contact matches and formatting
     * yields an empty string, the result is the raw '<company>,204'.
     */
    private String computeStringUserName(String user, String fullName, String extensionName, String channelInfo, boolean newfunction) {
        String number;

        if(user.equals("anonymous")) {
            return getString("unknown_caller");
        }

        // CENTREX numbers have the form COMPANY_NUMBER,USER_NUMBER: keep the user part
        if(user.contains(",") && RESTFulHelper.getInstance().isCentrexLogin() && user.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber())) {
            // Keeps the part after the comma. A number ending in a comma splits into one element,
            // so the company part is kept instead.
            String[] usersArr = user.split(",");
            if (usersArr.length > 1) {
                number = usersArr[1];
            } else {
                number = usersArr[0];
            }
        } else number = PhoneNumberUtils.formatNumber(user);

        // lookup display name
        String number2 = PhoneHelper.getInstance().getCleanNumber(user);

        // An empty clean number falls back to the raw input for the lookup.
        if (number2.equals("")) number2 = user;
        if (fullName == null || newfunction) {
            // '-1' and '-2' map to the unknown string before any lookup.
            if(user.equalsIgnoreCase("-1") || user.equalsIgnoreCase("-2")) {
                fullName = getString("unknown");
            } else {
                // Lookup order: contact display name first, then the formatted number. If
                // formatting gives an empty string, the raw input is kept.
                String tmp = PhoneHelper.getInstance().lookUpDisplayNameByNumber(number2);
                if (tmp == null) {
                    tmp = PhoneHelper.getInstance().formatPhoneNumber(user);
                    if (tmp.equals("")) {
                        if(user.equals("anonymous")) user = getString("anonymous_chat");
                    }
                    else if (user.equals("anonymous")) user = getString("anonymous_chat");
                    else user = tmp;
                } else user = tmp;
                fullName = user;
            }
        }

        // number is used only in this final check; the returned name comes from the lookup above.
        if(number.equalsIgnoreCase("-1") || number.equalsIgnoreCase("-2"))
            return getString("unknown");

        return fullName;
    }

    /**
     * Decides whether the row starts a new time block, and if not, whether the sender views repeat
     * the previous row and should be hidden. The decision is cached per position in mRowStates, so
     * later binds reuse it until the count changes or clear runs. Any exception, such as a message
     * with neither fromOrig nor fromNumber, is printed and leaves the views as they were.
     */
    private void manageDateSeparator(ChatMessage message, int position, TextView dateSeparator, TextView lastText, CardView cardview, ImageView image, TextView contact_extension) {
        try {
            if(lastText != null) {
                if(message.isChannel) {
                    lastText.setVisibility(View.VISIBLE);
                }
            }
            // Cached code for this position: 1 shows the separator, 2 hides it, and 0 means not
            // decided yet.
            int currentState = mRowStates[position];
            boolean decision = false;
            switch (currentState) {
                case 1:
                    decision = true;
                    break;
                case 2:
                    decision = false;
                    break;
                default:
                    // state not cached yet: show the separator after a 10 minute gap or a day change
                    if(position == 0) decision = true;
                    else {
                        // A separator appears on the first row, after a gap of more than 600 000
                        // ms, or when the day of year or the year changes. Example: previous at
                        // 10:00 and current at 10:12 gives 720 000 ms, so it is shown. Current at
                        // 10:05 on the same day is hidden. 23:58 followed by 00:03 is shown
                        // because the day changes, despite the five-minute gap.
                        final long previousTimestamp = getItem(position-1).getTimestampMSec();
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(previousTimestamp);
                        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
                        int year = cal.get(Calendar.YEAR);

                        final long now = getItem(position).getTimestampMSec();
                        cal = Calendar.getInstance();
                        cal.setTimeInMillis(now);
                        int today = cal.get(Calendar.DAY_OF_YEAR);
                        int thisYear = cal.get(Calendar.YEAR);

                        if ((now - previousTimestamp) > (10 * 60 * 1000) || today != dayOfYear || thisYear != year) {
                            decision = true;
                        }
                    }
                    // Caching by position holds only while the list keeps its order. getView
                    // discards the array whenever the count changes.
                    mRowStates[position] = decision ? 1:2;
                    break;
            }

            if(decision == true) {
                Long thisTimeStampMS = getItem(position).getTimestampMSec();
                Calendar thisCal = Calendar.getInstance();
                thisCal.setTimeInMillis(thisTimeStampMS);

                // 6 × 24 × 60 × 60 × 1000 = 518 400 000 ms, which is six days and still fits in an
                // int. Messages newer than that show 'Weekday • time'. Older ones add the day and
                // month: 'Weekday, <day> <month> • time'.
                long timeDiff = (new Date()).getTime() - 6 * 24 * 60 * 60 * 1000;

                DateFormatSymbols dfs = new DateFormatSymbols();
                String dayOfTheWeek = dfs.getWeekdays()[thisCal.get(Calendar.DAY_OF_WEEK)];

                if (thisTimeStampMS > timeDiff)
                    dateSeparator.setText(dayOfTheWeek + " " + "\u2022" + " " + DateUtils.formatDateTime(getContext(), message.getTimestampMSec(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME));
                else
                    dateSeparator.setText(dayOfTheWeek + ", " + thisCal.get(Calendar.DAY_OF_MONTH) + " " + dfs.getMonths()[thisCal.get(Calendar.MONTH)] + " " + "\u2022" + " " + DateUtils.formatDateTime(getContext(), message.getTimestampMSec(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME));

                dateSeparator.setVisibility(View.VISIBLE);
            } else {
                // No separator, so the row continues a block. The sender views are hidden when the
                // previous message comes from the same sender.
                ChatMessage currentChatMessage = getItem(position);
                boolean canShow = true;
                if(position != 0) {
                    ChatMessage previousMessage = getItem(position - 1);
                    String currentNumber = currentChatMessage.fromOrig != null ? currentChatMessage.fromOrig : currentChatMessage.fromNumber;
                    String previousNumber = previousMessage.fromOrig != null ? previousMessage.fromOrig : previousMessage.fromNumber;
                    // Numbers are normalized the same way as in getView, with short ones prefixed
                    // by the company number, so '204' and '<company>,204' count as one sender.
                    // fromOrig is preferred when present.
                    previousNumber = previousNumber.length() < 6 ? RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + previousNumber : previousNumber;

                    currentNumber = currentNumber.length() < 6 ? RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + currentNumber : currentNumber;
                    // The same sender normally hides the views. They stay only when every earlier
                    // message is a channel notice from a peer. For example, at position 3 with a
                    // text message at position 0, the loop stops at once and the views are hidden.
                    if (previousNumber.equals(currentNumber)) {
                        // keep the header only if every earlier message is a channel info from a peer
                        for(int i = 0; i < position; i++) {
                            if(!(getItem(i).isFromPeer && getItem(i).channelInfo != null)) { canShow = false; break; }
                        }
                    } else canShow = true;
                }
                // Views are only hidden here, never shown again. The bind code makes them visible
                // beforehand, as getView does for the avatar card and extension.
                if(canShow == false) {
                    if(lastText != null) lastText.setVisibility(View.GONE);
                    if(cardview != null) cardview.setVisibility(View.GONE);
                    if(contact_extension != null) contact_extension.setVisibility(View.GONE);
                }

                if(image != null) {
                    image.refreshDrawableState();
                }

                dateSeparator.setVisibility(View.GONE);
            }
        } catch(Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Builds the sentence for a channel notice: the actor's name, a space, and a phrase chosen by
     * keywords found in channelInfo.
     */
    public String getTextAboutChannelInfo(ChatMessage message) {
        String text = "";

        String _fullName = message.fromName;
        // Falls back to the user's own display name when the notice has no sender name.
        if(_fullName == null) _fullName = RESTFulHelper.getInstance().getDisplayName();

        String participants = null, realNumber = null, tmp_participants = null;
        // When channelInfo has exactly two whitespace-separated tokens, the second is a list of
        // numbers joined by '&'. Each number is replaced by its contact name when one exists, and
        // they are joined with ', '. Example: 'addParticipant N1&N2' with only N1 known gives
        // '<name of N1>, N2'.
        if(message.channelInfo.split("\\s+").length == 2) {
            realNumber = message.channelInfo.split("\\s+")[1];
            String[] numbers = realNumber.split("&");
            for(String number : numbers) {
                if(participants == null) participants = "";
                if(PhoneHelper.getInstance().lookUpDisplayNameByNumber(number) != null)
                    participants += PhoneHelper.getInstance().lookUpDisplayNameByNumber(number) + ", ";
                else
                    participants += number + ", ";
            }

            // Otherwise, the trailing ', ' left by the loop is cut off.
            if(participants == null) participants = message.channelInfo.split("\\s+")[1];
            else participants = participants.substring(0, participants.length() - 2);

            // The raw '&'-joined numbers are kept to detect several participants and self-actions.
            tmp_participants = realNumber;
        }

        text += _fullName + " ";

        // Keywords are tested with contains in this order, and the first match wins:
        // removeParticipant, addParticipant, newmsg, create, 'setName ', 'setType ',
        // setOnlyCreatorCanAddParticipant. A text that matches none leaves only the name and a
        // space.
        if(message.channelInfo.contains("removeParticipant")) {
            // The actor acted on themselves when their name equals the raw numbers or the resolved
            // list; that gives the left phrase here and the joined-by-self phrase in the add
            // branch.
            if( (participants != null && _fullName != null && (_fullName.equals(tmp_participants) || participants.equals(_fullName))) )
                text += getString("channelLeaved");
            else
                text += getString("channelRemoved1") + " " + participants + " " + getString("channelRemoved2");
        }
        else if(message.channelInfo.contains("addParticipant")) {
            if( (participants != null && _fullName != null && (_fullName.equals(tmp_participants) || participants.equals(_fullName))) )
                text += getString("channelJoinedFromHimSelf");
            else if(participants != null) {
                // An '&' in the raw numbers selects the plural invitation phrase.
                if(tmp_participants.contains("&"))
                    text += getString("channelInvitedParticipantsToJoined") + ": " + participants;
                else
                    text += getString("channelInvitedParticipantToJoined") + ": " + participants;
            }
            else if(tmp_participants != null)
                text += getString("channelInvitedParticipantToJoined") + ": " + tmp_participants;
            else
                text += getString("channelInvitedParticipantToJoined") + ": " + _fullName;
        }
        else if(message.channelInfo.contains("newmsg")) {
            // nothing to add for new messages
        }
        else if(message.channelInfo.contains("create")) {
            // The create test runs after the participant and newmsg tests, so a notice that
            // contains several of these words is described by the earlier match.
            text += getString("channelCreated");
        }
        else if(message.channelInfo.contains("setName ")) {
            // Everything after the first 'setName ' is the new name, trimmed; for example,
            // 'setName Team Blue' gives 'Team Blue'.
            text += getString("channelSetName") + " " + message.channelInfo.split("setName ", 2)[1].trim();
        }
        else if(message.channelInfo.contains("setType ")) {
            // Same split as setName: 'setType X' appends X after the privacy phrase.
            text += getString("channelSetPrivacy") + " " + message.channelInfo.split("setType ", 2)[1].trim();
        }
        else if (message.channelInfo.contains("setOnlyCreatorCanAddParticipant")) {
            // The flag is read by searching for 'true' anywhere in the notice.
            if (message.channelInfo.contains("true"))
                text += getString("channelSetOnlyCreatorTrue");
            else
                text += getString("channelSetOnlyCreatorFalse");
        }

        return text;
    }
	
	/**
	 * nextInt's upper bound is exclusive, so 7 + 1 yields 1 to 7 inclusive, giving names such as
	 * 'default_picture_4'.
	 */
	private String getRandomUserPhoto(){
		
		int randNumber = ThreadLocalRandom.current().nextInt(1, 7 + 1);
		return "default_picture_"+randNumber;
	}

	/**
	 * Connects the row's seekbar to its player. Only the four audio-capable holder types have a
	 * seekbar, and callers pass only those. The drag position is remembered while the user moves
	 * the thumb and applied with seekTo when the drag ends. The bar uses the same units as the
	 * player position, which computePosition reads as milliseconds.
	 */
	private void initializeSeekbar(ViewHolder viewHolder) {
		SeekBar seekbarAudio = null;
		if(viewHolder instanceof ViewHolderMsgPeer)
			seekbarAudio = ((ViewHolderMsgPeer)viewHolder).seekbarAudio;
		else if (viewHolder instanceof ViewHolderMsgMe)
			seekbarAudio = ((ViewHolderMsgMe)viewHolder).seekbarAudio;
		else if (viewHolder instanceof ViewHolderFileMe)
			seekbarAudio = ((ViewHolderFileMe)viewHolder).seekbarAudio;
		else if (viewHolder instanceof ViewHolderFilePeer)
			seekbarAudio = ((ViewHolderFilePeer)viewHolder).seekbarAudio;
		
		seekbarAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Last position chosen by the user. Progress updates from the polling runnable arrive
			// with fromUser false and do not change it.
			int userSelectedPosition = 0;

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if(viewHolder instanceof ViewHolderMsgPeer)
					((ViewHolderMsgPeer)viewHolder).userIsSeeking = true;
				else if (viewHolder instanceof ViewHolderMsgMe)
					((ViewHolderMsgMe)viewHolder).userIsSeeking = true;
				else if (viewHolder instanceof ViewHolderFileMe)
					((ViewHolderFileMe)viewHolder).userIsSeeking = true;
				else if (viewHolder instanceof ViewHolderFilePeer)
					((ViewHolderFilePeer)viewHolder).userIsSeeking = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				System.out.println("seekbar onProgressChanged");
				if (fromUser) {
					userSelectedPosition = progress;
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// userIsSeeking is cleared and the player jumps to the chosen position.
				// playerAdapter is read at this moment, and every caller creates it just before
				// wiring the bar.
				if(viewHolder instanceof ViewHolderMsgPeer){
					((ViewHolderMsgPeer)viewHolder).userIsSeeking = false;
					((ViewHolderMsgPeer)viewHolder).playerAdapter.seekTo(userSelectedPosition);
				}else if (viewHolder instanceof ViewHolderMsgMe){
					((ViewHolderMsgMe)viewHolder).userIsSeeking = false;
					((ViewHolderMsgMe)viewHolder).playerAdapter.seekTo(userSelectedPosition);
				}else if (viewHolder instanceof ViewHolderFileMe){
					((ViewHolderFileMe)viewHolder).userIsSeeking = false;
					((ViewHolderFileMe)viewHolder).playerAdapter.seekTo(userSelectedPosition);
				}else if (viewHolder instanceof ViewHolderFilePeer){
					((ViewHolderFilePeer)viewHolder).userIsSeeking = false;
					((ViewHolderFilePeer)viewHolder).playerAdapter.seekTo(userSelectedPosition);
				}
			}
		});
	}
	
	/**
	 * Creates a new MediaPlayerHolder for the row, with a PlaybackListener bound to the same
	 * holder, and stores it as the holder's playerAdapter. Callers run it once per bind, guarded
	 * by adapterInitialized, and then call initializeSeekbar and loadMedia.
	 */
	private void initializePlaybackController(ViewHolder holder, Context context) {
		MediaPlayerHolder mMediaPlayerHolder = new MediaPlayerHolder(context);
		ChatDialogArrayAdapter.PlaybackListener mPlaybackListener = new ChatDialogArrayAdapter.PlaybackListener(holder);
		mMediaPlayerHolder.setPlaybackInfoListener(mPlaybackListener);
		
		if(holder instanceof ViewHolderMsgPeer)
			((ViewHolderMsgPeer)holder).playerAdapter = mMediaPlayerHolder;
		else if (holder instanceof ViewHolderMsgMe)
			((ViewHolderMsgMe)holder).playerAdapter = mMediaPlayerHolder;
		else if (holder instanceof ViewHolderFileMe)
			((ViewHolderFileMe)holder).playerAdapter = mMediaPlayerHolder;
		else if (holder instanceof ViewHolderFilePeer)
			((ViewHolderFilePeer)holder).playerAdapter = mMediaPlayerHolder;
	}
	
	/**
	 * Inner (non-static) so its runnable can call the adapter's computePosition. It drives one
	 * row's seekbar, time text and buttons from player callbacks.
	 */
	public class PlaybackListener extends PlaybackInfoListener {

		/**
		 * Handler used to update the current time displayed in the timer textView.
		 */
		private Handler mSeekbarUpdateHandler = new Handler();
		/**
		 * Holder whose seekbar, time text and buttons this listener updates; it is set once in the
		 * constructor.
		 */
		ViewHolder mViewHolder;

		/**
		 * The actual runnable that updates the seekbar and the timer textView.
		 */
		private Runnable mUpdateSeekbar = new Runnable() {
			@Override
			public void run() {
				// Copies the player's position into the seekbar and the time text. At position 0
				// it shows the total duration instead, so a 75-second clip that has not moved
				// reads '01:15' rather than '00:00'.
				if(mViewHolder instanceof ViewHolderMsgPeer){
					int currentPosition = ((ViewHolderMsgPeer)mViewHolder).playerAdapter.getCurrentPosition();
					((ViewHolderMsgPeer)mViewHolder).seekbarAudio.setProgress(currentPosition);
					
					((ViewHolderMsgPeer)mViewHolder).currAudioText.setText(computePosition(currentPosition));
	                if(currentPosition == 0){
	                	((ViewHolderMsgPeer)mViewHolder).currAudioText.setText(computePosition(((ViewHolderMsgPeer)mViewHolder).playerAdapter.getDuration()));
	                }
				}else if(mViewHolder instanceof ViewHolderMsgMe){
					int currentPosition = ((ViewHolderMsgMe)mViewHolder).playerAdapter.getCurrentPosition();
					((ViewHolderMsgMe)mViewHolder).seekbarAudio.setProgress(currentPosition);
					
					((ViewHolderMsgMe)mViewHolder).currAudioText.setText(computePosition(currentPosition));
	                if(currentPosition == 0){
	                	((ViewHolderMsgMe)mViewHolder).currAudioText.setText(computePosition(((ViewHolderMsgMe)mViewHolder).playerAdapter.getDuration()));
	                }
				}else if(mViewHolder instanceof ViewHolderFileMe){
					int currentPosition = ((ViewHolderFileMe)mViewHolder).playerAdapter.getCurrentPosition();
					((ViewHolderFileMe)mViewHolder).seekbarAudio.setProgress(currentPosition);
					
					((ViewHolderFileMe)mViewHolder).currAudioText.setText(computePosition(currentPosition));
	                if(currentPosition == 0){
	                	((ViewHolderFileMe)mViewHolder).currAudioText.setText(computePosition(((ViewHolderFileMe)mViewHolder).playerAdapter.getDuration()));
	                }
				}else if(mViewHolder instanceof ViewHolderFilePeer){
					int currentPosition = ((ViewHolderFilePeer)mViewHolder).playerAdapter.getCurrentPosition();
					((ViewHolderFilePeer)mViewHolder).seekbarAudio.setProgress(currentPosition);
					
					((ViewHolderFilePeer)mViewHolder).currAudioText.setText(computePosition(currentPosition));
	                if(currentPosition == 0){
	                	((ViewHolderFilePeer)mViewHolder).currAudioText.setText(computePosition(((ViewHolderFilePeer)mViewHolder).playerAdapter.getDuration()));
	                }
				}
				// Reposts itself every 1000 ms, so the time text moves in whole-second steps.
				mSeekbarUpdateHandler.postDelayed(this, 1000);
			}
		};

		public PlaybackListener(ViewHolder aViewHolder) {
			mViewHolder = aViewHolder;
		}

		@Override
		public void onDurationChanged(int duration) {
			// The seekbar maximum is the duration, so progress and position share units. The time
			// text shows the full length until playback moves.
			if(mViewHolder instanceof ViewHolderMsgPeer){
				((ViewHolderMsgPeer)mViewHolder).seekbarAudio.setMax(duration);
				((ViewHolderMsgPeer)mViewHolder).currAudioText.setText(computePosition(duration));
			}else if(mViewHolder instanceof ViewHolderMsgMe){
				((ViewHolderMsgMe)mViewHolder).seekbarAudio.setMax(duration);
				((ViewHolderMsgMe)mViewHolder).currAudioText.setText(computePosition(duration));
			}else if(mViewHolder instanceof ViewHolderFileMe){
				((ViewHolderFileMe)mViewHolder).seekbarAudio.setMax(duration);
				((ViewHolderFileMe)mViewHolder).currAudioText.setText(computePosition(duration));
			}else if(mViewHolder instanceof ViewHolderFilePeer){
				((ViewHolderFilePeer)mViewHolder).seekbarAudio.setMax(duration);
				((ViewHolderFilePeer)mViewHolder).currAudioText.setText(computePosition(duration));
			}
			
		}

		/**
		 * Position callbacks from the player are ignored; the runnable polls the position instead.
		 */
		@Override
		public void onPositionChanged(int position) {
			return;
		}

		@Override
		public void onStateChanged(int state) {
			// state 0: playback started
			if (state == 0) {
				// State 0 starts the polling at once, with zero delay.
				mSeekbarUpdateHandler.postDelayed(mUpdateSeekbar, 0);
			}
		}

		@Override
		public void onLogUpdated(String message) {
			
		}

		@Override
		public void onPlaybackCompleted() {
			// When playback ends, the player is reset and the row returns to its play state.
			if(mViewHolder instanceof ViewHolderMsgPeer){
				((ViewHolderMsgPeer)mViewHolder).playerAdapter.reset();
				((ViewHolderMsgPeer)mViewHolder).playButton.setVisibility(View.VISIBLE);
				((ViewHolderMsgPeer)mViewHolder).pauseButton.setVisibility(View.INVISIBLE);
			}else if(mViewHolder instanceof ViewHolderMsgMe){
				((ViewHolderMsgMe)mViewHolder).playerAdapter.reset();
				((ViewHolderMsgMe)mViewHolder).playButton.setVisibility(View.VISIBLE);
				((ViewHolderMsgMe)mViewHolder).pauseButton.setVisibility(View.INVISIBLE);
			}else if(mViewHolder instanceof ViewHolderFileMe){
				((ViewHolderFileMe)mViewHolder).playerAdapter.reset();
				((ViewHolderFileMe)mViewHolder).playButton.setVisibility(View.VISIBLE);
				((ViewHolderFileMe)mViewHolder).pauseButton.setVisibility(View.INVISIBLE);
			}else if(mViewHolder instanceof ViewHolderFilePeer){
				((ViewHolderFilePeer)mViewHolder).playerAdapter.reset();
				((ViewHolderFilePeer)mViewHolder).playButton.setVisibility(View.VISIBLE);
				((ViewHolderFilePeer)mViewHolder).pauseButton.setVisibility(View.INVISIBLE);
			}
			
		}
	}
	
	/**
	 * Converts milliseconds to 'mm:ss' with integer division, so fractions are dropped: 75 900 ms
	 * gives '01:15'. Minutes are not carried into hours, so 3 725 000 ms gives '62:05'.
	 */
	private String computePosition(int duration) {
		String durationStr;
		int totalSeconds = duration / 1000; 
		int minutes = totalSeconds / 60; 
		int seconds = totalSeconds % 60; 

		String minutesStr = String.format("%02d", minutes);
		String secondsStr = String.format("%02d", seconds);
		durationStr = minutesStr + ":" + secondsStr;
		return durationStr;
	}
	
	/**
	 * Holder of the long-pressed row, or null when no action mode is open.
	 */
	public ViewHolder getSelectedViewHolder(){
		return mSelectedViewHolder;
	}
	
	/**
	 * Id of the message last confirmed for deletion, or 0 before any.
	 */
	public int getIDFileToDelete(){
		return mFileIDToDelete;
	}
	/**
	 * Base file name of that message, or null before any confirmed delete.
	 */
	public String getFileToDelete(){
		return mFileToDelete;
	}
	
	/**
	 * Holder for a peer message that was deleted. getView writes singleMessage as '<sender>
	 * <deleted_timeline>' and shows peerName only in channels.
	 */
	static class ViewHolderDeletedPeer extends ViewHolderPeer{
		
		LinearLayout linearLayoutAroundMsgContainer;
		TextView peerName;
		
		TextView singleMessage;
		ImageView deletedIcone;
		
	}
	
	/**
	 * Holder for an own call-log entry; manageCallMessage fills it without any contact views.
	 */
	static class ViewHolderCallMe extends ViewHolder{
		
		TextView lengthText;
		TextView infoText;
		ImageView callTypeIcon;
		
	}
	
	/**
	 * Holder for an own deleted message; only the separator and the deletion time are bound.
	 */
	static class ViewHolderDeletedMe extends ViewHolder{
		
		LinearLayout linearLayoutAroundMsgContainer;
		TextView singleMessage;
		ImageView deletedIcone;
		
	}
	
	static class ViewHolderFile extends ViewHolder{
		
		TextView chatNotificationText;
		
	}
}
