package net.cysadex.android.softphone.chat;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.google.android.material.imageview.ShapeableImageView;
import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.softphone.R;
import net.cysadex.android.util.RBBConstants;

/**
 * Adapter for chat rows. Across all rows it keeps one selected holder, used for the action mode,
 * and the player that was started most recently.
 */
public class ChatDialogArrayAdapter extends ArrayAdapter<ChatMessage> {
    /**
     * Kept as an AppCompatActivity because the long-click handlers call startSupportActionMode on
     * it.
     */
    private AppCompatActivity mContext;
    /**
     * Set on every play in this class. A later play on a peer row pauses it if it is still
     * playing.
     */
    private PlayerAdapter mCurrentPlayerAdapter = null;
    /**
     * Updated together with mCurrentPlayerAdapter, so they always refer to the row that was
     * started last.
     */
    private ImageView mCurrentPauseButton = null;
    private ImageView mCurrentPlayButton = null;
    /**
     * Row shown with the highlighted bubble. On a new long click the previous row is restored
     * before this is replaced.
     */
    protected ViewHolder mSelectedViewHolder;
    /**
     * Null until the first long click. After that the same mode is invalidated instead of a new
     * one being started.
     */
    private ActionMode mActionMode;

    /**
     * Fields shared by every row kind. messageDetails is null-checked before it is toggled, so a
     * layout may omit it.
     */
    static class ViewHolder {
        ChatMessage chatMessage;
        TextView dateSeparator;
        TextView messageDetails;
    }

    /**
     * Text or voicemail row from the peer. adapterInitialized stays true once media is loaded, so
     * later taps on this holder only call play.
     */
    static class ViewHolderMsgPeer extends ViewHolderPeer {
        TextView singleMessage;
        RelativeLayout attachmentContainer;
        LinearLayout linearLayoutAroundMsgContainer;
        ImageView playButton;
        ImageView pauseButton;
        TextView currAudioText;

        SeekBar seekbarAudio;
        boolean userIsSeeking = false;
        PlayerAdapter playerAdapter;
        boolean adapterInitialized = false;

        TextView peerName;
        LinearLayout errorlayout;
        TextView errormsg;
    }

    /**
     * File row from the peer, with optional image and audio player parts.
     */
    static class ViewHolderFilePeer extends ViewHolderPeer {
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

        TextView peerName;
        LinearLayout errorlayout;
        ImageView resendIcone;
        TextView resendNotDelivered;
        TextView errormsg;
    }

    /**
     * File row sent by the local user. It has no peerName, unlike the peer variants.
     */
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
     * Text or voicemail row sent by the local user. It has no peerName, unlike ViewHolderMsgPeer.
     */
    static class ViewHolderMsgMe extends ViewHolder {
        TextView singleMessage;
        RelativeLayout attachmentContainer;
        LinearLayout linearLayoutAroundMsgContainer;
        ImageView playButton;
        ImageView pauseButton;
        TextView currAudioText;

        SeekBar seekbarAudio;
        boolean userIsSeeking = false;
        PlayerAdapter playerAdapter;
        boolean adapterInitialized = false;

        LinearLayout errorlayout;
        ImageView resendIcone;
        TextView resendNotDelivered;
        TextView errormsg;
    }

    /**
     * Binds one text, voicemail or fax row. viewHolder must be a ViewHolderMsgPeer when
     * chatMessage.isFromPeer is set, otherwise a ViewHolderMsgMe, or the cast throws. Listeners
     * are set again on every bind so they capture this chatMessage.
     */
    private void manageMessage(View rowView, final ViewHolder viewHolder, final ChatMessage chatMessage, final int position) {

        if (chatMessage.isFromPeer) {
            final ViewHolderMsgPeer viewHolderMsgPeer = (ViewHolderMsgPeer) viewHolder;

            viewHolderMsgPeer.singleMessage.setTypeface(RBBConstants.TYPEFACE_ROBOTO_REGULAR);

            viewHolderMsgPeer.singleMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Restores the previously selected row's normal look. File rows lose their
                    // background and foreground, and their file name colour is reset.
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
                    // The selection is stored before the action mode starts or is invalidated. A
                    // second long click reuses the existing mode.
                    mSelectedViewHolder = viewHolderMsgPeer;
                    if (mActionMode == null) {
                        mActionMode = mContext.startSupportActionMode(mActionModeCallback);
                    } else {
                        mActionMode.invalidate();
                    }
                    // Only text bubbles get an "_off" highlight here. The holder was just set to a
                    // text holder, so the file branches are not needed.
                    if (mSelectedViewHolder != null) {
                        if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                            ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me_off));
                        } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                            ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer_off));
                        }
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // toggle the details line.
                    return true;
                }

            });
            viewHolderMsgPeer.singleMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches only between VISIBLE and GONE. A details view left INVISIBLE is not
                    // changed.
                    if (viewHolder.messageDetails != null) {
                        if (viewHolder.messageDetails.getVisibility() == View.VISIBLE) {
                            viewHolder.messageDetails.setVisibility(View.GONE);
                        } else if (viewHolder.messageDetails.getVisibility() == View.GONE) {
                            viewHolder.messageDetails.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            // Text is shown trimmed. The details label depends on whether it is a transcribed
            // voicemail, a voice-to-text message with audio, or plain text.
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
                // No text yet. A transcribed voicemail counts as still in progress for ten minutes
                // after its timestamp and as failed after that.
                if (chatMessage._type == ChatMessageType.VOICEMAIL && chatMessage.isV2T) {
                    // The device clock is converted to server time so it can be compared with the
                    // message timestamp.
                    long actualServerEpochTime = PushAppHelper.getInstance().getServerEpochTimeUTCFromLocaleTimeMsec(System.currentTimeMillis());
                    // 10 * 60 * 1000 = 600000 ms. For example, a message stamped at T and checked
                    // at T + 11 min gives 660000 > 600000, so "nov2t" is shown.
                    if (actualServerEpochTime - chatMessage.getTimestampMSec() > (10 * 60 * 1000) /* 600000*/) {
                        viewHolderMsgPeer.singleMessage.setText(getString("nov2t"));
                    } else if ((!chatMessage.isFromPeer) && chatMessage.senderror != null) {
                        viewHolderMsgPeer.singleMessage.setText(getString("nov2t"));
                    } else {
                        viewHolderMsgPeer.singleMessage.setText(getString("transcriptioninprogress"));
                    }
                    viewHolderMsgPeer.messageDetails.setText(getString("timeline_desc_voicemail") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                } else if(chatMessage.fax != null) {
                    viewHolderMsgPeer.singleMessage.setText("Fax");
                    viewHolderMsgPeer.messageDetails.setText("Fax" + ", " + computeHourString(chatMessage.getTimestampMSec()));
                } else {
                    viewHolderMsgPeer.messageDetails.setText(getString("timeline_desc_they_voicetotext") + ", " + computeHourString(chatMessage.getTimestampMSec()));
                    viewHolderMsgPeer.singleMessage.setText(getString("nov2t"));
                }
            }
            // Audio is attached. The container is shown and the seekbar is tinted. The play tag
            // holds the file name.
            if (chatMessage.audioFilename != null) {
                viewHolderMsgPeer.attachmentContainer.setVisibility(View.VISIBLE);
                viewHolderMsgPeer.playButton.setTag(chatMessage.audioFilename);
                viewHolderMsgPeer.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.white), android.graphics.PorterDuff.Mode.MULTIPLY);
                viewHolderMsgPeer.seekbarAudio.getThumb().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                viewHolderMsgPeer.seekbarAudio.getProgressDrawable().setColorFilter(getContext().getColor(R.color.triplet_orange), PorterDuff.Mode.SRC_ATOP);
                // durationSec is converted to milliseconds for computePosition. For example, 75 s
                // becomes 75000.
                viewHolderMsgPeer.currAudioText.setText(computePosition(chatMessage.durationSec * 1000));

                viewHolderMsgPeer.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The file is requested only if it is not already downloaded. play() below
                        // still runs right away in either case.
                        if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, chatMessage.audioFilename)) {
                            setIsGetMessageFile(true);
                            ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, chatMessage.audioFilename);
                        }
                        // Pauses whichever player started last, so that this one does not play
                        // over it.
                        if (mCurrentPlayerAdapter != null) {
                            if (mCurrentPlayerAdapter.isPlaying()) {
                                mCurrentPlayerAdapter.pause();
                            }
                        }
                        // The first play on this holder builds the controller and seekbar.
                        // loadMedia runs on playerAdapter only after initializePlaybackController,
                        // and the flag stops the media from being loaded again.
                        if (!viewHolderMsgPeer.adapterInitialized) {
                            initializePlaybackController(viewHolder, ((ViewHolderMsgPeer) viewHolder).playButton.getContext());
                            initializeSeekbar(viewHolder);
                            ((ViewHolderMsgPeer) viewHolder).playerAdapter.loadMedia(chatMessage.audioFilename, chatMessage.conversationID);
                            viewHolderMsgPeer.adapterInitialized = true;
                        }
                        viewHolderMsgPeer.playerAdapter.play();
                        // Recorded so that the next play on a peer row can pause this one.
                        mCurrentPlayerAdapter = viewHolderMsgPeer.playerAdapter;
                        mCurrentPauseButton = viewHolderMsgPeer.pauseButton;
                        mCurrentPlayButton = viewHolderMsgPeer.playButton;
                        // INVISIBLE, not GONE, keeps the space, so the play and pause buttons swap
                        // without the row shifting.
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
                // A tap on the container toggles playback. Play button visibility decides whether
                // it starts (same steps as the play button) or pauses.
                viewHolderMsgPeer.attachmentContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewHolderMsgPeer.playButton.getVisibility() == View.VISIBLE) {
                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, chatMessage.audioFilename)) {
                                setIsGetMessageFile(true);
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, chatMessage.audioFilename);
                            }
                            if (mCurrentPlayerAdapter != null) {
                                if (mCurrentPlayerAdapter.isPlaying()) {
                                    mCurrentPlayerAdapter.pause();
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
                // Rows without audio hide the container unless they are faxes.
                if(chatMessage.fax == null) {
                    viewHolderMsgPeer.attachmentContainer.setVisibility(View.GONE);
                }
            }
            // Peer rows pass their name and contact views to the date separator. The local-user
            // branch passes null for these.
            manageDateSeparator(chatMessage, position, viewHolderMsgPeer.dateSeparator, viewHolderMsgPeer.peerName, viewHolderMsgPeer.contact_cardView, null, viewHolderMsgPeer.contactExtension);
        } else {
            // Message sent by the local user.
            final ViewHolderMsgMe viewHolderMsgMe = (ViewHolderMsgMe) viewHolder;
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
                    // Same selection steps as the peer branch, but with this holder.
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
            // Hidden first and shown again below only if audio is attached.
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
            // Same audio binding as the peer branch. The play handlers here do not pause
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
                        // First play builds the controller and seekbar, then loads the media once,
                        // in that order.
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
                // The container tap toggles playback based on the play button's visibility.
                viewHolderMsgMe.attachmentContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewHolderMsgMe.playButton.getVisibility() == View.VISIBLE) {
                            if (!ConversationHelper.getInstance().isFileAlreadyDL(chatMessage.conversationID, chatMessage.audioFilename)) {
                                setIsGetMessageFile(true);
                                ConversationHelper.getInstance().getMessageFile(chatMessage.conversationID, chatMessage.audioFilename);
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
            // Local-user rows have no peer name or contact views, so nulls are passed.
            manageDateSeparator(chatMessage, position, viewHolderMsgMe.dateSeparator, null, null, null, null);
        }
    }
}
