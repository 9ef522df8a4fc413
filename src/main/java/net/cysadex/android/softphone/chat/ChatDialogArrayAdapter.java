package net.cysadex.android.softphone.chat;

import android.graphics.drawable.Drawable;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Array adapter for the messages of a chat dialog, with state for dialogs,
 * file deletion and media playback.
 */
public class ChatDialogArrayAdapter extends ArrayAdapter<ChatMessage> {

    /**
     * Both values are nonzero, so an unset entry of mRowStates, which Java fills with 0, matches
     * neither state.
     */
    private static final int SECTIONED_STATE = 1;
    private static final int REGULAR_STATE = 2;

    static class ViewHolder {
        TextView dateSeparator;
        TextView messageDetails;
        ChatMessage chatMessage;
    }

    private List<ChatMessage> chatMessageList = new ArrayList<>();

    private int[] mRowStates;

    public static final String channelDirectory = "conversation";

    /**
     * Framework dialog type, named in full because the androidx AlertDialog import takes the
     * simple name.
     */
    private android.app.AlertDialog alert = null;

    private boolean mIsGetMessageFile = false;

    protected ViewHolder mSelectedViewHolder;
    protected Map<String,Drawable> mMapDrawableByID = new HashMap<>();

    private String mFileToDelete;
    private int mFileIDToDelete ;

    private ActionMode mActionMode;

    /**
     * All three stay null until playback state is assigned.
     */
    private PlayerAdapter mCurrentPlayerAdapter = null;
    private ImageView mCurrentPlayButton= null;
    private ImageView mCurrentPauseButton= null;


}
