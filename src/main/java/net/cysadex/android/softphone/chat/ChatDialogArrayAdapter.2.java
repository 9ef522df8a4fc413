package net.cysadex.android.softphone.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;

import com.google.android.material.imageview.ShapeableImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import net.cysadex.android.helpers.ChatModelHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.softphone.R;
import net.cysadex.android.util.network.ExecuteCommandsFragment;

import org.apache.commons.io.FileUtils;

/**
 * Array adapter for chat messages that also owns the contextual menu (copy, share, delete) for a
 * selected bubble. The callback branches choose behavior by the selected holder type: own or peer,
 * text or file.
 */
public class ChatDialogArrayAdapter extends ArrayAdapter<ChatMessage> {

    // Files management to delete
    private String mFileToDelete;
    private int mFileIDToDelete;

    /* Back pressed Context Menu Logic */
    private ActionMode mActionMode;
    /**
     * Holder of the currently selected bubble, or null when nothing is selected. It is cleared in
     * onDestroyActionMode.
     */
    protected ChatDialogArrayAdapter.ViewHolder mSelectedViewHolder = null;

    /**
     * Must be an AppCompatActivity for the support action bar and the support fragment manager
     * used below.
     */
    private AppCompatActivity mContext;

    // View Holder for text message conversation entry
    static class ViewHolderMsgPeer extends ViewHolderPeer {
        RelativeLayout attachmentContainer;
        TextView currAudioText;
        LinearLayout errorlayout;
        TextView errormsg;
        LinearLayout linearLayoutAroundMsgContainer;
        ImageView pauseButton;
        ImageView playButton;
        PlayerAdapter playerAdapter;
        SeekBar seekbarAudio;
        TextView singleMessage;
        TextView peerName;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;
    }

    // View Holder for file conversation entry
    static class ViewHolderFilePeer extends ViewHolderPeer {
        ImageView fileIcone;
        ImageView resendIcone;
        ShapeableImageView imageFile;
        TextView fileName;
        TextView peerName;
        ImageView pauseButton;
        ImageView playButton;
        SeekBar seekbarAudio;
        RelativeLayout audioPlayerLayout;
        TextView currAudioText;
        PlayerAdapter playerAdapter;
        TextView resendNotDelivered;
        LinearLayout layoutFile;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;
        LinearLayout errorlayout;
        TextView errormsg;
        LinearLayout layoutBubbleFile;
        ImageView audioFileIcon;
        TextView audioFileName;
        LinearLayout linearLayoutAroundMsgContainer;
    }

    // View Holder for text message conversation entry
    static class ViewHolderMsgMe extends ViewHolder {
        RelativeLayout attachmentContainer;
        TextView currAudioText;
        LinearLayout errorlayout;
        TextView errormsg;
        LinearLayout linearLayoutAroundMsgContainer;
        ImageView pauseButton;
        ImageView playButton;
        PlayerAdapter playerAdapter;
        ImageView resendIcone;
        TextView resendNotDelivered;
        SeekBar seekbarAudio;
        TextView singleMessage;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;
    }

    // View Holder for file conversation entry
    static class ViewHolderFileMe extends ViewHolder {
        ImageView fileIcone;
        ImageView resendIcone;
        ShapeableImageView imageFile;
        TextView fileName;
        ImageView pauseButton;
        ImageView playButton;
        SeekBar seekbarAudio;
        TextView currAudioText;
        PlayerAdapter playerAdapter;
        TextView resendNotDelivered;
        LinearLayout layoutFile;
        boolean userIsSeeking = false;
        boolean adapterInitialized = false;
        LinearLayout errorlayout;
        TextView errormsg;
        RelativeLayout audioPlayerLayout;
        LinearLayout layoutBubbleFile;
        ImageView audioFileIcon;
        TextView audioFileName;
        LinearLayout linearLayoutAroundMsgContainer;
    }

    /* Callback of chat context menu */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items and hide the toolbar ActionBar
            mContext.getSupportActionBar().hide();
            // The toolbar is hidden so the contextual bar takes its place. onDestroyActionMode
            // shows it again.
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.chat_context_menu, menu);
            if (mSelectedViewHolder != null) {
                if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                    // Indices 0 and 1 follow the item order in chat_context_menu. Reordering that
                    // resource changes which action each rule hides.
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
            // Returning true lets the action mode start; false would cancel it.
            return true;
        }

        // Called each time the action mode is shown
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Hide the toolbar ActionBar
            mContext.getSupportActionBar().hide();

            // While the mode is active, a covering view is shown over the send-file panel, and
            // tapping it ends the mode. onDestroyActionMode hides it again.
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
            if (mSelectedViewHolder != null) {

                if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                    // These types lose item 1 here. The last-upload check below can only hide it,
                    // never show it again.
                    if(((ViewHolderMsgMe) mSelectedViewHolder).chatMessage._type == ChatMessageType.VOICEMAIL || ((ViewHolderMsgMe) mSelectedViewHolder).chatMessage._type == ChatMessageType.FILE) {
                        menu.getItem(1).setVisible(false);
                    }

                    // Only the last uploaded message of the conversation keeps the second item
                    ChatMessage chatMessage = ((ViewHolderMsgMe) mSelectedViewHolder).chatMessage;
                    // Stays 0 when the conversation or its last uploaded message is unknown. Item
                    // 1 is then hidden for every message whose id is not 0.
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
                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(false);
                }
            }
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.copy_message) {
                if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                    ((ViewHolderMsgMe) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_me));
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", ((ViewHolderMsgMe) mSelectedViewHolder).singleMessage.getText());
                    clipboard.setPrimaryClip(clip);
                } else if (mSelectedViewHolder instanceof ViewHolderMsgPeer) {
                    ((ViewHolderMsgPeer) mSelectedViewHolder).linearLayoutAroundMsgContainer.setBackground(getContext().getDrawable(R.drawable.chat_bubble_peer));
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", ((ViewHolderMsgPeer) mSelectedViewHolder).singleMessage.getText());
                    clipboard.setPrimaryClip(clip);
                }
                mActionMode.finish();
            } else if (itemId == R.id.share_content) {
                if (mSelectedViewHolder instanceof ViewHolderMsgMe) {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(Intent.ACTION_SEND);
                    msgIntent.putExtra(Intent.EXTRA_TEXT, ((ViewHolderMsgMe) mSelectedViewHolder).chatMessage.message);
                    msgIntent.setType("text/plain");
                    // A null title leaves the chooser with the platform's default heading.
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
                        // Attachments are stored as "<baseFilesname>.file0" under
                        // files/conversation/<conversationID>. The stored file is copied to the
                        // attachment's own name so the shared URI carries a real name and
                        // extension. Only the first name in attachedFilenameList is used; an empty
                        // list throws and ends in the catch.
                        File attachedfilepath = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation" + File.separator + chatMessage.conversationID);
                        File src = new File(attachedfilepath.getPath() +
                                File.separator +
                                chatMessage.baseFilesname + ".file0");
                        File dst = new File(attachedfilepath.getPath() +
                                File.separator +
                                chatMessage.attachedFilenameList.get(0));
                        // Must run before copyFile. The attachment name comes from the message,
                        // and a name like "../x" would otherwise make the copy write outside this
                        // conversation folder. The IOException lands in the catch below, so no
                        // file is written and no chooser opens.
                        requireInsideFolder(attachedfilepath, dst);

                        // Overwrites any file of the same name left by an earlier share.
                        FileUtils.copyFile(src, dst);

                        // The authority must match the FileProvider declared for this package, and
                        // dst must lie under one of its configured paths. Otherwise getUriForFile
                        // throws IllegalArgumentException, which the catch swallows.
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
                            msgIntent.setType("audio/x-wav");
                        } else if (extension.contains(".gif")) {
                            // GIF file
                            msgIntent.setType("image/gif");
                        } else if (extension.contains(".jpg") || extension.contains(".jpeg") || extension.contains(".png")) {
                            // JPG file
                            msgIntent.setType("image/jpeg");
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
                        // Any failure here (missing source, name outside the folder, provider
                        // rejection) is only logged. The chooser does not open, but the mode is
                        // still finished below.
                        e.printStackTrace();
                    }
                } else if (mSelectedViewHolder instanceof ViewHolderFilePeer) {
                    try {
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

                        // Same derivation as in the sender branch: "clip.MP4" gives ".mp4" and
                        // lands in the video branch.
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
                            msgIntent.setType("audio/x-wav");
                        } else if (extension.contains(".gif")) {
                            // GIF file
                            msgIntent.setType("image/gif");
                        } else if (extension.contains(".jpg") || extension.contains(".jpeg") || extension.contains(".png")) {
                            // JPG file
                            msgIntent.setType("image/jpeg");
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
                mActionMode.finish();
            } else if (itemId == R.id.delete_message) {
                // Only own messages can be deleted, and only within five minutes of their
                // timestamp.
                if (mSelectedViewHolder instanceof ViewHolderMsgMe || mSelectedViewHolder instanceof ViewHolderFileMe) {
                    // Check if message was sent < 5mn ago
                    long currMSec = System.currentTimeMillis();
                    long lastSentMessageMSec = mSelectedViewHolder.chatMessage.getTimestampMSec();
                    // 5 * 60 * 1000 = 300000 ms. Older own messages only get an informational
                    // dialog with no delete action. A timestamp ahead of the device clock gives a
                    // negative difference and counts as recent.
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

                        // The mode is closed here only for the refusal. In the confirm branch it
                        // stays open until a button is pressed, which keeps the selection
                        // available to the delete callback.
                        mActionMode.finish();
                    } else { // Delete file
                        // Build alert box
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(getString("delete_message_text")).setCancelable(false)
                                .setPositiveButton(getString("delete_message_confirm"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        // Now delete file.
                                        if (mSelectedViewHolder != null) {
                                            // Build the delete command and run it.
                                            mFileToDelete = mSelectedViewHolder.chatMessage.baseFilesname;
                                            // These are stored in fields before the command is
                                            // sent, so they remain available after the dialog and
                                            // the action mode are gone.
                                            mFileIDToDelete = mSelectedViewHolder.chatMessage.id;

                                            List<String> cmdList = new ArrayList<>();
                                            String commandStr;

                                            commandStr = "deletemessagefile";

                                            // The command is space-separated: "deletemessagefile
                                            // <deviceId> <vmid> <conversationID> <baseFilesname>",
                                            // e.g. "deletemessagefile D1 V2 17 abc". A missing
                                            // vmid preference is concatenated as the text "null".
                                            commandStr += " " + PhoneHelper.getInstance().getDeviceId() + " ";
                                            commandStr += PreferenceHelper.getInstance().getStringPreference("vmid", null);

                                            commandStr += " " + mSelectedViewHolder.chatMessage.conversationID;
                                            commandStr += " " + mSelectedViewHolder.chatMessage.baseFilesname;

                                            cmdList.add(commandStr);
                                            ExecuteCommandsFragment.getInstance(mContext.getSupportFragmentManager(), "COMMAND_KEY_DELETE_MESSAGE",
                                                    cmdList.toArray(new String[0]));
                                            mActionMode.finish();
                                        }
                                    }
                                }).setNegativeButton(getString("delete_message_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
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
            if(mContext instanceof  AChatGroupDialogActivity){
                ((AChatGroupDialogActivity) mContext).getDummyViewSendFilePanel().setVisibility(View.GONE);
            }

            // Cleared so the next selection starts a fresh action mode with no stale holder.
            mActionMode = null;
            mSelectedViewHolder = null;
            // Show the toolbar ActionBar
            mContext.getSupportActionBar().show();
        }
    };

    /**
     * Both paths are resolved canonically, so ".." segments and symbolic links are followed before
     * comparing. The trailing separator stops a sibling such as "conversation/12x" from passing
     * for folder "conversation/12". It throws IOException rather than returning a flag, so callers
     * stop before anything is written.
     */
    private static void requireInsideFolder(File folder, File target) throws IOException {
        String folderPath = folder.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(folderPath)) {
            throw new IOException("Attachment file name leaves the conversation folder: " + target.getPath());
        }
    }

}
