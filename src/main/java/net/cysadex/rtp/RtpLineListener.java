/*
 * Callbacks that RtpLine invokes on its receive thread for voice payloads and DTMF tones.
 */
package net.cysadex.rtp;

public interface RtpLineListener 
{
	public void voiceReceived( RtpLineEvent evt );
	public void dtmfReceived();
}
