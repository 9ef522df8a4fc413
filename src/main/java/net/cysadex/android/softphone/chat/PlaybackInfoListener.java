package net.cysadex.android.softphone.chat;

/**
 * Receives the playback events of a MediaPlayerHolder. Every method does nothing unless it is
 * overridden.
 */
public abstract class PlaybackInfoListener {

    /**
     * States passed to onStateChanged.
     */
    public static final int PLAYING = 0;
    public static final int PAUSED = 1;
    public static final int RESET = 2;
    public static final int COMPLETED = 3;

    public void onDurationChanged(int duration) {
    }

    public void onPositionChanged(int position) {
    }

    public void onStateChanged(int state) {
    }

    public void onPlaybackCompleted() {
    }

    public void onLogUpdated(String message) {
    }
}
