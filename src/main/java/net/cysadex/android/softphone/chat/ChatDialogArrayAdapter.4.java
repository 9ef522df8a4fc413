package net.cysadex.android.softphone.chat;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.google.android.material.imageview.ShapeableImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

import net.cysadex.android.helpers.ChatHelper;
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

/**
 * Builds one row per ChatMessage. Each kind of message (call log, channel notice, deleted, file,
 * text) and each direction has its own layout and holder class. Holders are stored on the row
 * under kind-specific tag keys, so recycled rows are reused only for the same kind.
 */
public class ChatDialogArrayAdapter extends ArrayAdapter<ChatMessage> {

    /**
     * Sized from getCount() on the first getView call and not resized afterwards in this class.
     */
    private int[]         mRowStates;
    /**
     * Null until the first long press starts the contextual action bar. After that it is
     * invalidated, not started again.
     */
    private ActionMode    mActionMode;
    /**
     * Holder of the last long-pressed row. Its highlight is undone before another row is selected.
     */
    protected ViewHolder  mSelectedViewHolder;

    /**
     * Used for the action bar and for resources, next to getContext() from the adapter.
     */
    private AppCompatActivity mContext;

    /**
     * The player started last. Starting any other clip pauses it first, so only one clip plays at
     * a time.
     */
    private PlayerAdapter mCurrentPlayerAdapter = null;
    private ImageView     mCurrentPlayButton = null;
    private ImageView     mCurrentPauseButton = null;

    /**
     * Fields every layout has. chatMessage is reassigned on each bind, because a holder follows
     * its recycled row from one message to the next.
     */
    static class ViewHolder
    {
        TextView      dateSeparator;
        TextView      messageDetails;

        ChatMessage   chatMessage;
    }

    /**
     * Adds the sender's avatar, initials and extension views shared by every row received from the
     * peer.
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

    static class ViewHolderCallMe extends ViewHolder
    {
        TextView      lengthText;
        ImageView     callTypeIcon;
        TextView      infoText;
    }

    /**
     * Extends the peer holder so that call log entries from the peer get the same avatar handling
     * as messages.
     */
    static class ViewHolderCallPeer extends ViewHolderPeer
    {
        TextView      lengthText;
        ImageView     callTypeIcon;
        TextView      infoText;
    }

    static class ViewHolderMsgMe extends ViewHolder
    {
        TextView      singleMessage;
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

        boolean       userIsSeeking = false;
        /**
         * Reset to false on each bind of a sent message, so the first play after a rebind builds
         * the player again.
         */
        boolean       adapterInitialized = false;
    }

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

        PlayerAdapter playerAdapter;
        boolean       userIsSeeking = false;
        /**
         * Reset to false on each bind of a received text message.
         */
        boolean       adapterInitialized = false;

        RelativeLayout attachmentContainer;
    }

    static class ViewHolderFileMe extends ViewHolder
    {
        PlayerAdapter playerAdapter;
        ShapeableImageView imageFile;
        RelativeLayout audioPlayerLayout;
        ImageView     playButton;
        ImageView     pauseButton;
        SeekBar       seekbarAudio;
        TextView      currAudioText;
        LinearLayout  errorlayout;
        TextView      errormsg;
        LinearLayout  linearLayoutAroundMsgContainer;
        ImageView     resendIcone;
        TextView      resendNotDelivered;
        ImageView     audioFileIcon;
        TextView      audioFileName;
        LinearLayout  layoutFile;
        TextView      fileName;
        ImageView     fileIcone;
        LinearLayout  layoutBubbleFile;

        boolean       userIsSeeking = false;
        /**
         * Reset to false on each bind of a sent file, so the player is rebuilt for the message now
         * shown.
         */
        boolean       adapterInitialized = false;
    }

    static class ViewHolderFilePeer extends ViewHolderPeer
    {
        TextView      peerName;
        PlayerAdapter playerAdapter;
        ImageView     playButton;
        ImageView     pauseButton;
        SeekBar       seekbarAudio;
        TextView      currAudioText;
        ImageView     audioFileIcon;
        TextView      audioFileName;
        ImageView     fileIcone;
        TextView      fileName;
        LinearLayout  layoutBubbleFile;
        LinearLayout  errorlayout;
        TextView      errormsg;
        ShapeableImageView imageFile;
        RelativeLayout audioPlayerLayout;
        LinearLayout  linearLayoutAroundMsgContainer;
        ImageView     resendIcone;
        TextView      resendNotDelivered;
        LinearLayout  layoutFile;

        boolean       userIsSeeking = false;
        /**
         * Set to true once the player is built and its media loaded. Later plays on this holder
         * reuse that player.
         */
        boolean       adapterInitialized = false;
    }

    static class ViewHolderDeletedMe extends ViewHolder
    {
        ImageView     deletedIcone;
        TextView      singleMessage;
        LinearLayout  linearLayoutAroundMsgContainer;
    }

    static class ViewHolderDeletedPeer extends ViewHolderPeer
    {
        TextView      peerName;
        TextView      singleMessage;
        ImageView     deletedIcone;
        LinearLayout  linearLayoutAroundMsgContainer;
    }

    /**
     * Used for channel notices in both directions, since there is no peer variant.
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
        View row = convertView;
        ViewHolder holder;

        // Allocated lazily with the item count at the time of the first call.
        if (mRowStates == null)
            mRowStates = new int[getCount()];

        // The order of these tests decides the layout: a call log entry wins over everything, then
        // channel info, then deletion, then the file type, then plain text. A deleted file message
        // therefore gets the deleted layout, not a file layout.
        if (getItem(position).callLogType != null)
        {
            if (getItem(position).isFromPeer)
            {
                // A recycled row is reused only if it carries a holder under this tag key. A row
                // inflated for another kind returns null for this key and is replaced by a fresh
                // inflation, so a holder is never cast to the wrong class.
                if (convertView == null || convertView.getTag(R.id.CHAT_CALL_LOG_ENTRY_PEER) == null)
                {
                    ViewHolderCallPeer holderCallPeer = new ViewHolderCallPeer();
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

                    // View.setTag with a key requires an application resource id as the key, which
                    // is why the R.id constants are used and not plain integers.
                    row.setTag(R.id.CHAT_CALL_LOG_ENTRY_PEER, holderCallPeer);
                    holder = holderCallPeer;
                }
                else
                {
                    holder = (ViewHolderCallPeer) row.getTag(R.id.CHAT_CALL_LOG_ENTRY_PEER);
                }
            }
            else
            {
                if (convertView == null || convertView.getTag(R.id.CHAT_CALL_LOG_ENTRY_ME) == null)
                {
                    ViewHolderCallMe holderCallMe = new ViewHolderCallMe();
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // Channel notices use a single layout regardless of sender.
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
                    row  = inflater.inflate(getID("layout", "chat_deleted_peer"), parent, false);

                    holderDeletedPeer.dateSeparator = row.findViewById(getID("id", "dateSeparator"));
                    holderDeletedPeer.contactPhoto  = row.findViewById(getID("id", "contact_photo"));
                    holderDeletedPeer.contactInitials = row.findViewById(getID("id", "contactInitials"));
                    holderDeletedPeer.contactExtension = row.findViewById(getID("id", "contactExtension"));
                    holderDeletedPeer.contact_cardView = row.findViewById(getID("id", "contact_cardView"));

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
                    row  = inflater.inflate(getID("layout", "chat_file_peer"), parent, false);

                    holderFilePeer.contactPhoto  = row.findViewById(getID("id", "contact_photo"));
                    holderFilePeer.contactInitials = row.findViewById(getID("id", "contactInitials"));
                    holderFilePeer.contactExtension = row.findViewById(getID("id", "contactExtension"));
                    holderFilePeer.contact_cardView = row.findViewById(getID("id", "contact_cardView"));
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

        // This is set before any early return so that listeners reading the holder see the message
        // now shown in this row, not the one the recycled row held before.
        holder.chatMessage = getItem(position);

        // Short numbers are extensions: prefix them with the company number
        String fromNumber = getItem(position).fromNumber;

        // A row without a sender number returns here with only the holder's message updated. No
        // text, listener or date separator below is bound for it.
        if (fromNumber == null)
            return row;

        // Numbers shorter than 6 characters count as extensions. For example "20451" becomes the
        // company number, a comma, then "20451", while "204510" is left as it is.
        if (fromNumber.length() < 6)
            fromNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber() + "," + fromNumber;

        // The extension comes from the item's raw number, not from the prefixed copy above. A
        // short number is used as it is. For "company,ext" it is the part after the comma, but
        // only if the part before matches the company number. In every other case it stays null.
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

        // Listeners capture this final reference instead of calling getItem(position) later,
        // because the position can point to another message by the time they fire.
        final ChatMessage chatMessage = getItem(position);

        // This click toggle is set on every row first. For files that are neither image nor audio,
        // row.setOnClickListener below replaces it with the open-or-download listener.
        addRowClickListener(row, holder);
        // Channel notices only get their text and date separator. They return before the avatar
        // and listener code below.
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
        // Our own deleted messages only show the separator and the time of deletion. They return
        // before the peer code, which would cast to ViewHolderPeer.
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
            // Built from the prefixed number, so an extension is looked up with the company number
            // in front.
            String cleanNumber = ChatHelper.getInstance().getCleanNumber(fromNumber);
            final ViewHolderPeer holderPeer = (ViewHolderPeer) holder;
            // Made visible again because a recycled row may have hidden these for an earlier
            // message.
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
                // When the original sender differs from the cleaned number, the label comes from
                // the company contact "x"+extension. If no such contact exists, the text is left
                // as it is.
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
                holderPeer.contactExtension.setVisibility(View.VISIBLE);
            }
            else
                holderPeer.contactExtension.setVisibility(View.INVISIBLE);

            // Link to call event
            holderPeer.contact_cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The stats event is sent before the call starts. The original number is
                    // preferred over fromNumber whenever it is present.
                    if (chatMessage.fromOrig != null)
                    {
                        boolean isCentrex = PushAppHelper.getInstance().isCompanyID(chatMessage.fromOrig);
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
                    SIPHelper.getInstance().setLastCallInitFrom("conversation");
                    if (chatMessage.fromOrig != null)
                        PhoneHelper.getInstance().preCallIntent(chatMessage.fromOrig, getContext());
                    else
                        PhoneHelper.getInstance().preCallIntent(chatMessage.fromNumber, getContext());

                    // Returning true consumes the long press, so the short click listener below
                    // does not also fire.
                    return true;
                }
            });

            // A short tap only sends a stats event and does not place a call.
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
                    // The pressed look is shown on DOWN and hidden on UP. Other actions leave it
                    // unchanged.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // UP
                        holderPeer.expandStateCircle.setVisibility(View.GONE);
                        holderPeer.fakeViewExpandedstate.setVisibility(View.GONE);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // DOWN
                        holderPeer.expandStateCircle.setVisibility(View.VISIBLE);
                        holderPeer.fakeViewExpandedstate.setVisibility(View.VISIBLE);
                    }
                    // Returning false lets the click and long click listeners still receive the
                    // gesture.
                    return false;
                }
            });

            String fromName = getItem(position).fromName;

            // The peer name is hidden unless the message belongs to a channel. Resetting it here
            // matters because holders are recycled.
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

        // The extension is whatever follows the last dot of the first attachment name, so the list
        // must not be empty. For "photo.jpeg" it is "JPEG". A name with no dot yields the whole
        // name, for example "README", which matches neither set and falls to the generic file
        // layout.
        if (getItem(position)._type == ChatMessageType.FILE) {
            // get ext
            boolean isAudio = false;
            boolean isImage = false;
            String ext = getItem(position).attachedFilenameList.get(0).substring(
                    getItem(position).attachedFilenameList.get(0).lastIndexOf('.') + 1);
            ext = ext.toUpperCase();
            // The comparison ignores case because the extension is upper-cased first. Image and
            // audio are exclusive, so at most one of the two flags is true.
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

            // Every optional part is hidden first because this holder may last have shown an
            // image, an audio clip or a generic file. Only the branch that matches turns its own
            // part back on.
            if (holder instanceof ViewHolderFilePeer) {
                // FILE RECEIVED
                ((ViewHolderFilePeer) holder).audioPlayerLayout.setVisibility(View.GONE);
                ((ViewHolderFilePeer) holder).imageFile.setVisibility(View.GONE);
                ((ViewHolderFilePeer) holder).messageDetails.setVisibility(View.VISIBLE);
                ((ViewHolderFilePeer) holder).layoutFile.setVisibility(View.GONE);
                ((ViewHolderFilePeer) holder).linearLayoutAroundMsgContainer.setVisibility(View.GONE);
                if (isImage) {
                    // Files live in the app's files directory under conversation/<conversationID>.
                    // The downloaded attachment is <baseFilesname>.file0, and its thumbnail adds
                    // the _preview suffix.
                    String previewFile = getItem(position).baseFilesname + ".file0_preview";
                    File dir = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + getItem(position).conversationID);
                    File f = new File(dir.getPath() + File.separator + previewFile);
                    ((ViewHolderFilePeer) holder).imageFile.setImageDrawable(Drawable.createFromPath(f.getPath()));
                    // If the preview cannot be read, createFromPath gives no drawable. When the
                    // file does not exist at all, the placeholder replaces whatever was just set.
                    if (!f.exists())
                        ((ViewHolderFilePeer) holder).imageFile.setImageResource(R.drawable.ic_button_gallery_off_1);
                    ((ViewHolderFilePeer) holder).imageFile.setVisibility(View.VISIBLE);
                    ((ViewHolderFilePeer) holder).linearLayoutAroundMsgContainer.setVisibility(View.GONE);
                    ((ViewHolderFilePeer) holder).imageFile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The attachment opens only if it is already on disk. Otherwise the
                            // tap only requests the download, and a later tap opens it. The
                            // extension passed to openFile keeps its leading dot, for example
                            // ".jpeg".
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
                                // The expected size is passed as a decimal string, for example
                                // 20480 becomes "20480".
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID,
                                        chatMessage.baseFilesname + ".file0",
                                        "" + chatMessage.attachedFileSizeList.get(0));
                            }
                        }
                    });
                    ((ViewHolderFilePeer) holder).imageFile.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long press on a received image also starts the download if the
                            // file is missing. A long press on a sent image does not.
                            String filenameOnDisk = chatMessage.baseFilesname + ".file0";
                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, filenameOnDisk)) {
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID,
                                        chatMessage.baseFilesname + ".file0",
                                        "" + chatMessage.attachedFileSizeList.get(0));
                            }
                            // Remove bg color on last selected item
                            if (mSelectedViewHolder != null) {
                                // This restores the unselected look of whichever kind of row was
                                // selected last. Each holder kind keeps its highlight on a
                                // different view.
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

                            // At most one contextual action bar exists. Later long presses only
                            // invalidate it so that its menu is rebuilt for the newly selected
                            // row.
                            if (mActionMode == null) {
                                // Start the contextual action bar
                                mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                            } else {
                                mActionMode.invalidate();
                            }

                            // Change background color
                            if (mSelectedViewHolder != null) {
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
                        // Order matters here. First the download is requested if needed, then any
                        // other clip that is playing is paused, then the player is built on the
                        // first play only, then playback starts. Last, this adapter is recorded as
                        // the current one, so the next clip started anywhere pauses this one.
                        @Override
                        public void onClick(View v) {
                            String fileName = chatMessage.baseFilesname + ".file0";

                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, fileName)) {
                                setIsGetMessageFile(true);
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, fileName, "" + chatMessage.attachedFileSizeList.get(0));
                            }

                            // Only one clip plays at a time across all rows. The previous player
                            // is paused, not released.
                            if (mCurrentPlayerAdapter != null && mCurrentPlayerAdapter.isPlaying()) {
                                mCurrentPlayerAdapter.pause();
                            }

                            // The player, the seek bar wiring and the media load happen once per
                            // holder while adapterInitialized stays true. Later taps resume the
                            // same player.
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
                        }
                    });

                    ((ViewHolderFilePeer) holder).pauseButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ((ViewHolderFilePeer) holder).playButton.setVisibility(View.VISIBLE);
                            ((ViewHolderFilePeer) holder).pauseButton.setVisibility(View.INVISIBLE);
                            ((ViewHolderFilePeer) holder).playerAdapter.pause();
                        }
                    });

                    ((ViewHolderFilePeer) holder).linearLayoutAroundMsgContainer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The play button's visibility is the playing state. Visible means
                            // paused or not started, so a tap on the bubble starts playback.
                            // Otherwise the tap pauses it.
                            if (((ViewHolderFilePeer) holder).playButton.getVisibility() == View.VISIBLE) {
                                String fileName = chatMessage.baseFilesname + ".file0";
                                if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, fileName)) {
                                    setIsGetMessageFile(true);
                                    ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, fileName, "" + chatMessage.attachedFileSizeList.get(0));
                                }

                                if (mCurrentPlayerAdapter != null && mCurrentPlayerAdapter.isPlaying()) {
                                    mCurrentPlayerAdapter.pause();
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

                    // This replaces the details toggle set by addRowClickListener, so for generic
                    // files a tap on the row opens or downloads the file.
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
                            String filenameOnDisk = chatMessage.baseFilesname + ".file0";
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

                // The peer views are passed along so the separator logic can adjust them. Sent
                // files pass null.
                manageDateSeparator(getItem(position), position, ((ViewHolderFilePeer) holder).dateSeparator, ((ViewHolderFilePeer) holder).peerName, ((ViewHolderFilePeer) holder).contact_cardView, null, ((ViewHolderFilePeer) holder).contactExtension);
            }
            else if (holder instanceof ViewHolderFileMe) {
                // FILE SEND
                ((ViewHolderFileMe) holder).audioPlayerLayout.setVisibility(View.GONE);
                ((ViewHolderFileMe) holder).imageFile.setVisibility(View.GONE);
                ((ViewHolderFileMe) holder).messageDetails.setVisibility(View.VISIBLE);
                ((ViewHolderFileMe) holder).layoutFile.setVisibility(View.GONE);
                ((ViewHolderFileMe) holder).linearLayoutAroundMsgContainer.setVisibility(View.GONE);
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
                        // Unlike received images, a long press on a sent image does not request
                        // the download.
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
                                // Our own images also turn their file name white while selected.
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
                            String fileName = chatMessage.baseFilesname + ".file0";

                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, fileName)) {
                                setIsGetMessageFile(true);
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, fileName, "" + chatMessage.attachedFileSizeList.get(0));
                            }

                            if (mCurrentPlayerAdapter != null && mCurrentPlayerAdapter.isPlaying()) {
                                mCurrentPlayerAdapter.pause();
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
                                    mCurrentPlayerAdapter.pause();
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

                            // Same single action bar rule as for received files.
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

                manageDateSeparator(getItem(position), position, ((ViewHolderFileMe) holder).dateSeparator, null, null, null, null);

                // File holders of our own only exist for messages not from the peer, so this test
                // always holds here. The reset makes the next play build a new player for the
                // message now bound to this holder.
                if (!getItem(position).isFromPeer) {
                    ((ViewHolderFileMe) holder).adapterInitialized = false;
                    row.invalidate();
                    // A null senderror means there is nothing to report, so every error and resend
                    // view is hidden.
                    if (getItem(position).senderror != null) {
                        // An error naming the push server is shown as waiting for connection
                        if (getItem(position).senderror.trim().equals("pushappdev.sbc.example") || getItem(position).senderror.trim().equals("pushapp.sbc.example")) {
                            ((ViewHolderFileMe) holder).messageDetails.setVisibility(View.VISIBLE);
                            ((ViewHolderFileMe) holder).messageDetails.setText(getString("waiting_connection"));
                            ((ViewHolderFileMe) holder).resendNotDelivered.setVisibility(View.GONE);
                            ((ViewHolderFileMe) holder).resendIcone.setVisibility(View.GONE);
                            // The resend listener is attached here while the icon itself stays
                            // hidden.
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
                            // The raw error string is converted by computeErrorMessage before
                            // display. It is never shown as is.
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
            // Deleted peer rows pass their avatar and name views so the separator logic can adjust
            // them, then show the deletion time instead of the sent time.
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
            // Call log rows never reach the deleted branch above, because the layout choice at the
            // top sends them to call holders first.
            manageCallMessage(holder, getItem(position), position);
        }
        else
        {
            manageMessage(row, holder, getItem(position), position);

            // A text message not from the peer always gets a ViewHolderMsgMe at the top, because
            // deleted and notification rows have already returned, so this cast holds.
            if (!getItem(position).isFromPeer) {
                ((ChatDialogArrayAdapter.ViewHolderMsgMe) holder).adapterInitialized = false;
                row.invalidate();
                if (getItem(position).senderror != null) {
                    // An error naming the push server is shown as waiting for connection
                    if (getItem(position).senderror.trim().equals("pushappdev.sbc.example") ||
                        getItem(position).senderror.trim().equals("pushapp.sbc.example")) {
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
                        // The message is bound a second time on this path, before the error layout
                        // is shown.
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
     * This toggles the details line only between VISIBLE and GONE. A line that is INVISIBLE stays
     * as it is, and holders without a details view are ignored.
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
     * This prints a duration in seconds, leaving out zero parts. For example 3725 gives "1h2m5s",
     * 3600 gives "1h", 65 gives "1m5s", and 0 gives an empty string.
     */
    public String durantionNicePrint(long secDur)
    {
        // Whole hours. For 3725 that is 1.
        long hours = secDur / 3600;
        // Minutes left after the hours. For 3725 that is 125 / 60 = 2.
        long minutes = (secDur % 3600) / 60;
        // Seconds left after the minutes. For 3725 that is 5.
        long seconds = secDur % 60;

        String hoursPart = (hours == 0) ? "" : hours + "h";
        String minutesPart = (minutes == 0) ? "" : minutes + "m";
        String secondsPart = (seconds == 0) ? "" : seconds + "s";

        return hoursPart + minutesPart + secondsPart;
    }

    /**
     * This plays a file from conversation/<conversationId> under the app's files directory through
     * a content URI. The seek bar is taken only from text message holders. For any other holder it
     * stays null. Every failure is printed and ignored.
     */
    public void playIntentMP3(Context context, String url, String conversationId, ViewHolder holder){

        try {
            SeekBar seekbarAudio = null;

            if (holder instanceof ViewHolderMsgPeer)
                seekbarAudio = ((ViewHolderMsgPeer) holder).seekbarAudio;
            else if (holder instanceof ViewHolderMsgMe)
                seekbarAudio = ((ViewHolderMsgMe) holder).seekbarAudio;

            initializePlaybackController(holder, context);

            System.out.println("Open filename:" + url);
            File dir = new File( LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + conversationId);

            File file = new File( dir + File.separator + url );
            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // declared with that authority. A file outside the provider's configured paths throws,
            // and the catch below swallows it.
            Uri myUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
            // A new player is created on each call and kept only in this local, so nothing in this
            // class can pause, stop or release it later.
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(context.getApplicationContext(), myUri);
            // prepare() is synchronous and blocks the calling thread until the file is ready to
            // play.
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
