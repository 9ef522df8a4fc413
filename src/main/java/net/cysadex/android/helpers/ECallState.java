/*
 * Lists four call states, from no call to phone, WebRTC and video calls.
 */
package net.cysadex.android.helpers;

public enum ECallState
{
	NO_CALL,
	PHONE_CALL,
	PHONE_CALL_WEBRTC,
	VIDEO_CALL,
}
