package net.cysadex.webrtc.connections;

/**
 * Signalling straight between two devices for a WebRTC call. Only the type is used (PhoneHelper's
 * field): this build has no WebRTC calls.
 */
public class DirectRTCClient {
}
