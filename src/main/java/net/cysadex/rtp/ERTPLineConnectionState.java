/*
 * Lists the three states an RTP line connection can be in.
 */
package net.cysadex.rtp;

public enum ERTPLineConnectionState {
	GOOD,
	BAD,
	RECONNECTING;
}
