/*
 * Playback operations implemented by MediaPlayerHolder: loading a file by name and channel,
 * transport control, seeking and position queries.
 */
package net.cysadex.android.softphone.chat;

public interface PlayerAdapter {

    void loadMedia(String filename, String channelID);

    void release();

    boolean isPlaying();

    void play();

    void reset();

    void pause();

    void initializeProgressCallback();

    void seekTo(int position);

    int getCurrentPosition();

    int getDuration();
}
