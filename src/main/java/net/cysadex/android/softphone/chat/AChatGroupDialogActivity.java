package net.cysadex.android.softphone.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import net.cysadex.android.helpers.ChatModelHelper;
import net.cysadex.android.helpers.ConversationHelper;
import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.NotificationHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.R;
import net.cysadex.android.softphone.chat.model.AUIConversation;
import net.cysadex.android.util.RBBUtils;
import net.cysadex.android.util.network.CommandsCallback;
import net.cysadex.android.util.network.DownloadCallback;
import net.cysadex.android.util.network.DownloadFilesFragment;
import net.cysadex.android.util.network.LoadMessagesCallback;
import net.cysadex.android.util.network.LoadMessagesFragment;

import org.apache.commons.io.FileUtils;

/**
 * Chat screen of one conversation, given by the "ConversationID" extra. It shows the messages
 * through ChatDialogArrayAdapter, loads new and older ones through LoadMessagesFragment, and sends
 * text, picked files and images, voice notes and dictated text from its composer. The subclasses
 * add the options menu of a direct chat or of a group.
 *
 * Results of the server commands sent by the subclasses and by the adapter come back to
 * updateFromCommands, told apart by their command key.
 */
public abstract class AChatGroupDialogActivity extends AppCompatActivity implements IChatDialogActivity,
        LoadMessagesCallback<Boolean, Integer>, DownloadCallback<ArrayList<String>>, CommandsCallback<ArrayList<String>> {

    public static final String TAG_INTENT_CONVID = "ConversationID";
    public static final String TAG_INTENT_JUSTCREATED = "JUSTCREATED";

    /**
     * Request code 1 is the subclasses' call permission, and 47 is ConversationInfosActivity.
     */
    private static final int REQUEST_CODE_PICK_FILE = 46;
    private static final int REQUEST_CODE_CONV_INFOS = 47;
    private static final int REQUEST_PERMISSION_VOICE_NOTE = 2;
    private static final int REQUEST_PERMISSION_V2T = 3;

    /**
     * Dictation audio sent on the v2tStreaming socket: 16 kHz mono 16-bit PCM.
     */
    private static final int V2T_SAMPLE_RATE = 16000;

    protected String mConversationID;
    protected ChatDialogArrayAdapter chatArrayAdapter;

    protected ListView mChatListView;
    protected EditText mChatText;
    private ImageView mVoiceNoteButton;
    private ImageView mV2TButton;
    private View mDummyViewSendFilePanel;

    private LoadMessagesFragment mLoadMessagesFragment;
    private boolean mIsLoadingMessages = true;
    private volatile boolean mNeedRefresh = true;

    // Previews already asked for, so each missing one is downloaded once
    private Set<String> mRequestedPreviews = new HashSet<String>();

    private MediaRecorder mMediaRecorder;
    private String mVoiceNoteBaseFileName;
    private long mVoiceNoteStartTime;

    private volatile boolean mIsV2TStreaming = false;
    // Composer text before the dictation, followed by the final parts already received
    private String mV2TText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getID("layout", "chat_dialog"));
        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ico_back_arrow_white));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        mConversationID = intent.getStringExtra(TAG_INTENT_CONVID);

        // Off the UI thread, the server marks the conversation read. One that the model lacks (a
        // channel or a direct chat created a moment ago) comes in with a timeline sync, and the
        // screen then shows its title.
        final boolean inModel = !intent.getBooleanExtra(TAG_INTENT_JUSTCREATED, false)
                && ChatModelHelper.getInstance().getAUIConversation(mConversationID) != null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConversationHelper.getInstance().setAllRead(mConversationID);
                    if (!inModel) {
                        mSyncTimeLine.run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        chatArrayAdapter = new ChatDialogArrayAdapter(this);
        mChatListView = (ListView) findViewById(getID("id", "chatListView"));
        mChatListView.setAdapter(chatArrayAdapter);
        // Older messages are asked for when the user stops scrolling at the top of the list.
        mChatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0
                        && chatArrayAdapter.getCount() > 0 && !mIsLoadingMessages) {
                    mIsLoadingMessages = true;
                    mLoadMessagesFragment.startLoadMessages(mConversationID, true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        mChatText = (EditText) findViewById(getID("id", "chatText"));
        mDummyViewSendFilePanel = findViewById(getID("id", "dummyViewSendFilePanel"));

        findViewById(getID("id", "buttonSend")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        findViewById(getID("id", "buttonAttach")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                pickIntent.setType("*/*");
                startActivityForResult(pickIntent, REQUEST_CODE_PICK_FILE);
            }
        });
        mVoiceNoteButton = (ImageView) findViewById(getID("id", "buttonVoiceNote"));
        mVoiceNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaRecorder != null) {
                    stopVoiceNote(true);
                } else if (checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startVoiceNote();
                } else {
                    ActivityCompat.requestPermissions(AChatGroupDialogActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_VOICE_NOTE);
                }
            }
        });
        mV2TButton = (ImageView) findViewById(getID("id", "buttonV2T"));
        mV2TButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsV2TStreaming) {
                    stopV2T();
                } else if (checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startV2T();
                } else {
                    ActivityCompat.requestPermissions(AChatGroupDialogActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_V2T);
                }
            }
        });

        try {
            // Restores the cached messages once, clears the unread count and marks this
            // conversation as the open one.
            ConversationHelper.getInstance().openConversation(mConversationID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Loads the messages newer than the cached ones; onResume shows the cached ones.
        mLoadMessagesFragment = LoadMessagesFragment.getInstance(getSupportFragmentManager(), mConversationID);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifeCycleHelper.getInstance().setLastChatDialogActivity(this);
        ChatModelHelper.getInstance().setLastOpenedID(mConversationID);
        if (mNeedRefresh) {
            refreshUI();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (chatArrayAdapter.getCurrentPlayerAdapter() != null && chatArrayAdapter.getCurrentPlayerAdapter().isPlaying()) {
            chatArrayAdapter.pauseCurrentAdapter();
        }
        if (mMediaRecorder != null) {
            stopVoiceNote(false);
        }
        if (mIsV2TStreaming) {
            stopV2T();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (LifeCycleHelper.getInstance().getLastChatDialogActivity() == this) {
            LifeCycleHelper.getInstance().setLastChatDialogActivity(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            final Uri uri = data.getData();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendPickedFile(uri);
                }
            }).start();
        } else if (requestCode == REQUEST_CODE_CONV_INFOS && resultCode == RESULT_OK) {
            // ConversationInfosActivity has opened this conversation again in a new chat screen.
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_PERMISSION_VOICE_NOTE) {
                startVoiceNote();
            } else if (requestCode == REQUEST_PERMISSION_V2T) {
                startV2T();
            }
        }
    }

    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    public String getConversationID() {
        return mConversationID;
    }

    /**
     * Called from other threads when the cached messages changed; the next onResume shows them.
     */
    public void setNeedRefresh(boolean needRefresh) {
        mNeedRefresh = needRefresh;
    }

    /**
     * The view that covers the send-file panel while the adapter's action mode is shown.
     */
    public View getDummyViewSendFilePanel() {
        return mDummyViewSendFilePanel;
    }

    /**
     * Shows the cached messages of the conversation, oldest first, and scrolls to the newest.
     * Must run on the UI thread.
     */
    public void refreshUI() {
        showMessages(-1);
    }

    /**
     * With position -1 the list scrolls to the newest message, unless the refresh follows a file
     * the adapter downloaded, which keeps the list where it is.
     */
    private void showMessages(int position) {
        // A refresh rebinds the rows, and the selected row of the action mode would then point
        // at another message; the refresh waits for the next onResume.
        if (chatArrayAdapter.getSelectedViewHolder() != null) {
            mNeedRefresh = true;
            return;
        }
        mNeedRefresh = false;
        ArrayList<ChatMessage> messages = ConversationHelper.getInstance().getChatMessages(mConversationID);
        Collections.sort(messages, Collections.reverseOrder(new ChatMessageTimeComparator()));
        chatArrayAdapter.clear();
        chatArrayAdapter.computeList(messages);
        chatArrayAdapter.notifyDataSetChanged();
        if (position >= 0) {
            mChatListView.setSelection(position);
        } else if (chatArrayAdapter.isGetMessageFile()) {
            chatArrayAdapter.setIsGetMessageFile(false);
        } else {
            mChatListView.setSelection(chatArrayAdapter.getCount() - 1);
        }

        AUIConversation conversation = ChatModelHelper.getInstance().getAUIConversation(mConversationID);
        if (conversation != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(conversation.getConversationName());
        }
        invalidateOptionsMenu();
        downloadMissingPreviews(messages);
    }

    /**
     * Received images show their preview file; previews not on disk yet are downloaded.
     */
    private void downloadMissingPreviews(List<ChatMessage> messages) {
        File folder = new File(getFilesDir(), ConversationHelper.conversationDirectory + File.separator + mConversationID);
        for (ChatMessage message : messages) {
            if (!message.isFromPeer || message._type != ChatMessageType.FILE || message.attachedFilenameList == null
                    || message.attachedFilenameList.isEmpty()) {
                continue;
            }
            String fileName = message.attachedFilenameList.get(0);
            String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toUpperCase();
            String previewFile = message.baseFilesname + ".file0_preview";
            if ((ext.equals("PNG") || ext.equals("JPEG") || ext.equals("JPG") || ext.equals("BMP"))
                    && !ConversationHelper.getInstance().isFileAlreadyDL(mConversationID, previewFile)
                    && mRequestedPreviews.add(previewFile)) {
                String command = "getmessagefile " + PhoneHelper.getInstance().getDeviceId() + " "
                        + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
                        + mConversationID + " " + previewFile;
                DownloadFilesFragment.getInstance(getSupportFragmentManager(), command, folder.getPath());
            }
        }
    }

    /**
     * Base name of a message sent from here: "<server seconds>_<first own number>_<5 letters>".
     */
    private String newBaseFileName() {
        long createdTimeUTC = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
        String phoneNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
        if (phoneNumber == null) {
            phoneNumber = RESTFulHelper.getInstance().getMyPhoneNumber();
        }
        return createdTimeUTC + "_" + phoneNumber.split(",")[0] + "_" + ConversationHelper.getInstance().generateRandomCharString(5);
    }

    private File getConversationFolder() {
        File folder = new File(getFilesDir(), ConversationHelper.conversationDirectory + File.separator + mConversationID);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Runs off the UI thread: brings the server's timeline into the model, then refreshes the
     * screen, title and menu included.
     */
    private Runnable mSyncTimeLine = new Runnable() {
        @Override
        public void run() {
            try {
                ConversationHelper.getInstance().synchronizeTimeLineFeed(ConversationHelper.getInstance().getTimeLineFeed());
            } catch (Exception e) {
                e.printStackTrace();
            }
            runOnUiThread(mRefreshRunnable);
        }
    };

    /**
     * Runs on the UI thread after a message was saved and uploaded on a worker thread.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshUI();
        }
    };

    protected void sendText() {
        final String text = mChatText.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        if (mIsV2TStreaming) {
            stopV2T();
        }
        mChatText.setText("");
        // A failed upload keeps the message and queues it for resendFailedMessages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConversationHelper.getInstance().saveUploadNewMessage(mConversationID, text, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(mRefreshRunnable);
            }
        }).start();
    }

    /**
     * Copies the picked document to a temporary file under its own name and sends it: images with
     * a preview, anything else as a file. Runs on a worker thread.
     */
    private void sendPickedFile(Uri uri) {
        String name = "file";
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = new File(cursor.getString(0)).getName();
            }
            cursor.close();
        }
        File tmpFolder = new File(getCacheDir(), ConversationHelper.conversationDirectory);
        tmpFolder.mkdirs();
        File file = new File(tmpFolder, name);
        File preview = new File(tmpFolder, name + "_preview");
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            try {
                FileUtils.copyInputStreamToFile(in, file);
            } finally {
                in.close();
            }
            getConversationFolder();
            String mimeType = getContentResolver().getType(uri);
            Bitmap bitmap = mimeType != null && mimeType.startsWith("image/") ? BitmapFactory.decodeFile(file.getPath()) : null;
            if (bitmap != null) {
                // Preview 300 pixels wide, same proportions
                int height = Math.max(1, bitmap.getHeight() * 300 / bitmap.getWidth());
                Bitmap previewBitmap = Bitmap.createScaledBitmap(bitmap, 300, height, true);
                FileOutputStream out = new FileOutputStream(preview);
                try {
                    previewBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                } finally {
                    out.close();
                }
                ConversationHelper.getInstance().saveUploadNewImageFromMe(mConversationID, file, preview);
            } else {
                ConversationHelper.getInstance().saveUploadNewFilesFromMe(mConversationID, file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        file.delete();
        preview.delete();
        runOnUiThread(mRefreshRunnable);
    }

    /**
     * Records the voice note as <base>.m4a in the conversation folder.
     */
    private void startVoiceNote() {
        mVoiceNoteBaseFileName = newBaseFileName();
        try {
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOutputFile(new File(getConversationFolder(), mVoiceNoteBaseFileName + ".m4a").getPath());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            mVoiceNoteStartTime = System.currentTimeMillis();
            mVoiceNoteButton.setImageResource(android.R.drawable.ic_media_pause);
        } catch (Exception e) {
            e.printStackTrace();
            mMediaRecorder.release();
            mMediaRecorder = null;
            RBBUtils.deleteFiles(mConversationID, mVoiceNoteBaseFileName);
        }
    }

    /**
     * Ends the recording and sends it, or drops it when send is false or the recording failed.
     */
    private void stopVoiceNote(boolean send) {
        boolean recorded = true;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() right after start() leaves no valid file
            recorded = false;
        }
        mMediaRecorder.release();
        mMediaRecorder = null;
        mVoiceNoteButton.setImageResource(android.R.drawable.presence_audio_online);
        final String baseFileName = mVoiceNoteBaseFileName;
        if (!send || !recorded) {
            RBBUtils.deleteFiles(mConversationID, baseFileName);
            return;
        }
        final long durationSec = (System.currentTimeMillis() - mVoiceNoteStartTime) / 1000;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConversationHelper.getInstance().saveUploadNewAudioFromMe(mConversationID, baseFileName, durationSec, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(mRefreshRunnable);
            }
        }).start();
    }

    /**
     * Opens the v2tStreaming socket and sends the microphone audio on it; the text comes back
     * through v2tStreamingReceiveText and v2tStreamingReceiveTextFinal.
     */
    private void startV2T() {
        mV2TText = mChatText.getText().toString();
        if (!mV2TText.isEmpty() && !mV2TText.endsWith(" ")) {
            mV2TText = mV2TText + " ";
        }
        mIsV2TStreaming = true;
        mV2TButton.setImageResource(android.R.drawable.ic_media_pause);
        new Thread(new Runnable() {
            @Override
            public void run() {
                SSLSocket socket = PushAppHelper.getInstance().v2tStreaming(AChatGroupDialogActivity.this, getV2TLang());
                if (socket == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopV2T();
                            NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
                        }
                    });
                    return;
                }
                if (!mIsV2TStreaming) {
                    // Stopped while the socket was opening
                    PushAppHelper.getInstance().v2tStreamingStop();
                    return;
                }
                int bufferSize = AudioRecord.getMinBufferSize(V2T_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (bufferSize <= 0) {
                    bufferSize = V2T_SAMPLE_RATE / 5;
                }
                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, V2T_SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                byte[] buffer = new byte[bufferSize];
                try {
                    audioRecord.startRecording();
                    while (mIsV2TStreaming) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            socket.getOutputStream().write(buffer, 0, read);
                        } else if (read < 0) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // The socket is closed by v2tStreamingStop
                    e.printStackTrace();
                } finally {
                    audioRecord.release();
                }
            }
        }).start();
    }

    private void stopV2T() {
        mIsV2TStreaming = false;
        mV2TButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        new Thread(new Runnable() {
            @Override
            public void run() {
                PushAppHelper.getInstance().v2tStreamingStop();
            }
        }).start();
    }

    /**
     * The dictation language of the device locale, English (United States) when it has none.
     */
    private PushAppHelper.V2TLang getV2TLang() {
        String languageTag = Locale.getDefault().toLanguageTag();
        for (PushAppHelper.V2TLang lang : PushAppHelper.V2TLang.values()) {
            if (lang._langValue.equals(languageTag)) {
                return lang;
            }
        }
        return PushAppHelper.V2TLang.en_US;
    }

    @Override
    public void v2tStreamingReceiveText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsV2TStreaming) {
                    mChatText.setText(mV2TText + text);
                    mChatText.setSelection(mChatText.getText().length());
                }
            }
        });
    }

    @Override
    public void v2tStreamingReceiveTextFinal(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsV2TStreaming) {
                    mV2TText = mV2TText + text + " ";
                    mChatText.setText(mV2TText);
                    mChatText.setSelection(mChatText.getText().length());
                }
            }
        });
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity.getActiveNetworkInfo();
    }

    @Override
    public void onProgressUpdate(int progressCode, int percentComplete) {
    }

    /**
     * loadPrev is null when there was no connection. After older messages were loaded, the list
     * stays on the message that was at its top.
     */
    @Override
    public void updateFromMessages(Boolean loadPrev, Integer messageLoadedCount) {
        if (loadPrev == null) {
            mIsLoadingMessages = false;
        } else if (loadPrev) {
            showMessages(messageLoadedCount);
        } else {
            refreshUI();
        }
    }

    @Override
    public void finishLoadingMessages() {
        mIsLoadingMessages = false;
    }

    /**
     * Downloaded previews are on disk now; the rows show them.
     */
    @Override
    public void updateFromDownload(ArrayList<String> result) {
        if (result != null && result.size() != 0) {
            chatArrayAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void finishDownloading() {
    }

    @Override
    public void updateFromCommands(String key, ArrayList<String> result) {
        if (result == null || result.size() == 0) {
            NotificationHelper.getInstance().toastNotify(getID("string", "cannotexecutechatcommand"));
            return;
        }
        String reply = result.get(0).trim();
        if (reply.startsWith("error")) {
            RBBUtils.manageServerError(reply);
            return;
        }
        if (key.equals("COMMAND_KEY_DELETE_MESSAGE")) {
            // The adapter kept the base name and id of the message it asked to delete.
            RBBUtils.deleteFiles(mConversationID, chatArrayAdapter.getFileToDelete());
            ConversationHelper.getInstance().deleteCachedMessage(mConversationID, chatArrayAdapter.getFileToDelete(),
                    chatArrayAdapter.getIDFileToDelete());
            refreshUI();
        } else if (key.equals("COMMAND_KEY_MUTE_CONV") || key.equals("COMMAND_KEY_LEAVE")) {
            // The new state comes from the server with a timeline sync, and the menu then shows
            // it. A reply does not flip the model: a sync started by the previous reply may land
            // after the server took this command.
            new Thread(mSyncTimeLine).start();
        } else if (key.equals("COMMAND_KEY_ADD_FAVORITES") || key.equals("COMMAND_KEY_REMOVE_FAVORITES")) {
            // The reply is the whole favorites list.
            ConversationHelper.getInstance().synchronizeFavorites(result.get(0));
            invalidateOptionsMenu();
        }
    }

    @Override
    public void finishCommands() {
    }
}
