package net.cysadex.webrtc.connections;

/**
 * Signalling channel of a WebRTC call. Only the type is used (IncallActivity's fields): this
 * build has no WebRTC calls.
 */
public interface AppRTCClient {

    /**
     * Parameters a signalling channel gives back. Only the type is used.
     */
    class SignalingParameters {
    }
}
