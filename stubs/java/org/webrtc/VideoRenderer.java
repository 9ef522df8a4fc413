package org.webrtc;

/**
 * Stand-in for the old google-webrtc VideoRenderer (org.webrtc:google-webrtc, not served here).
 * The app only declares fields of type VideoRenderer.Callbacks, so both types are empty.
 */
public class VideoRenderer {

    public interface Callbacks {
    }
}
