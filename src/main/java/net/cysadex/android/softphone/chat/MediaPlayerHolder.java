/*
 * Wraps a single MediaPlayer that loadMedia creates lazily and release discards, and reports to an
 * optional PlaybackInfoListener. loadMedia resolves the file under files/conversation/<channelID>,
 * exposes it through the package's FileProvider, prepares it synchronously, then reports the
 * duration and position 0. Play, pause, reset and completion send state codes 0, 1, 2 and 3. The
 * last chat dialog window is kept awake during play; pause, reset, completion and release clear
 * this. loadMedia must run before getDuration or getCurrentPosition, which do not check for a
 * missing player.
 */
package net.cysadex.android.softphone.chat;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import java.io.File;

import net.cysadex.android.helpers.LifeCycleHelper;

public final class MediaPlayerHolder implements PlayerAdapter {

    private final Context mContext;
    private MediaPlayer mMediaPlayer;
    private PlaybackInfoListener mPlaybackInfoListener;

    // 1s = 1000ms
    public static final int PLAYBACK_POSITION_REFRESH_INTERVAL_MS = 500;
    public static final String channelDirectory = "conversation";
    private String mChannelID;
    private String mFileName;

    public MediaPlayerHolder(Context context){
        // Keeps the application context, so holding this object does not keep a passed-in activity
        // alive.
        mContext = context.getApplicationContext();
    }

    private void initializeMediaPlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            // The completion listener is installed once per player and reads mPlaybackInfoListener
            // only when playback ends, so a listener set later still receives state 3 and
            // onPlaybackCompleted.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    logToUI("MediaPlayer playback completed");
                    if (mPlaybackInfoListener != null) {
                        mPlaybackInfoListener.onStateChanged(3);
                        mPlaybackInfoListener.onPlaybackCompleted();
                    }
                    if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
                        LifeCycleHelper.getInstance().getLastChatDialogActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
            logToUI("mMediaPlayer = new MediaPlayer()");
        }
    }

    public void setPlaybackInfoListener(PlaybackInfoListener listener) {
        mPlaybackInfoListener = listener;
    }

    @Override
    public void loadMedia(String filename, String channelID) {
        mFileName = filename;
        mChannelID = channelID;
        initializeMediaPlayer();
        // Example: channel abc and file m.wav resolve to conversation/abc/m.wav inside the app's
        // private files directory, with the package name plus .fileprovider as the authority.
        // These lines sit outside the try blocks, so any exception they raise reaches the caller.
        File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), MediaPlayerHolder.channelDirectory + File.separator + channelID);
        File file = new File(folder + File.separator + mFileName);
        Uri fileUri = FileProvider.getUriForFile(LifeCycleHelper.getInstance().getAppContext(), LifeCycleHelper.getInstance().getAppContext().getApplicationContext().getPackageName() + ".fileprovider", file);

        // Errors from setDataSource or prepare are logged and the method returns without reporting
        // a duration.
        try {
            logToUI("load() {1. setDataSource}");
            // setDataSource works only on a new or reset player; on an already prepared one it
            // throws IllegalStateException, which is logged here and ends the load before any
            // duration is reported.
            mMediaPlayer.setDataSource(LifeCycleHelper.getInstance().getAppContext().getApplicationContext(), fileUri);
        } catch (Exception e) {
            logToUI(e.toString());
            return;
        }

        try {
            logToUI("load() {2. prepare}");
            // prepare blocks the calling thread until the file is ready.
            mMediaPlayer.prepare();
        } catch (Exception e) {
            logToUI(e.toString());
            return;
        }

        initializeProgressCallback();
        logToUI("initializeProgressCallback()");
    }

    @Override
    public void release() {
        if (mMediaPlayer != null) {
            logToUI("release() and mMediaPlayer = null");
            mMediaPlayer.release();
            // Nulling the field lets the next loadMedia build a fresh player; until then,
            // isPlaying returns false and pause, reset and seekTo skip the player.
            mMediaPlayer = null;
        }
        if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
            LifeCycleHelper.getInstance().getLastChatDialogActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public void play() {
        // Starting a player that is already playing is skipped and reports nothing, but the
        // keep-screen-on flag is added whether or not playback started.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            if (mPlaybackInfoListener != null) {
                mPlaybackInfoListener.onStateChanged(0);
            }
        }
        if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
            LifeCycleHelper.getInstance().getLastChatDialogActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void reset() {
        if (mMediaPlayer != null) {
            logToUI("playbackReset()");
            // reset returns the player to its idle state, which lets loadMedia call setDataSource
            // again on the same file; the reload reports the duration and position 0 before state
            // 2 is sent.
            mMediaPlayer.reset();
            loadMedia(mFileName, mChannelID);
            if (mPlaybackInfoListener != null) {
                mPlaybackInfoListener.onStateChanged(2);
            }
        }
        if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
            LifeCycleHelper.getInstance().getLastChatDialogActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            if (mPlaybackInfoListener != null) {
                mPlaybackInfoListener.onStateChanged(1);
            }
            logToUI("playbackPause()");
        }
        if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
            LifeCycleHelper.getInstance().getLastChatDialogActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void seekTo(int position) {
        if (mMediaPlayer != null) {
            // position is in milliseconds; seeking sends no state change to the listener.
            logToUI(String.format("seekTo() %d ms", position));
            mMediaPlayer.seekTo(position);
        }
    }

    @Override
    public void initializeProgressCallback() {
        final int duration = mMediaPlayer.getDuration();
        if (mPlaybackInfoListener != null) {
            mPlaybackInfoListener.onDurationChanged(duration);
            mPlaybackInfoListener.onPositionChanged(0);
        }
    }

    private void logToUI(String message) {
        // Messages are dropped when no listener is set.
        if (mPlaybackInfoListener != null) {
            mPlaybackInfoListener.onLogUpdated(message);
        }
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }
}
