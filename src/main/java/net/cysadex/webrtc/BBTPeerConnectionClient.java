package net.cysadex.webrtc;

/**
 * WebRTC peer connection of a video call. Only the type is used (IncallActivity's fields): this
 * build has no WebRTC calls.
 */
public class BBTPeerConnectionClient {

    /**
     * Settings of a peer connection. Only the type is used.
     */
    public static class PeerConnectionParameters {
    }
}
