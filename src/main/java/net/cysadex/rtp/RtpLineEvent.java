/*
 * Carries one received voice packet to RtpLineListener callbacks: the source line, a codec number,
 * the RTP sequence number and the payload bytes.
 */
package net.cysadex.rtp;

import java.util.EventObject;

public class RtpLineEvent extends EventObject {
	private static final long serialVersionUID = -7967253854308638308L;
	public int _codec = 0;
	public int _rtpSeqNo = 0;
	public byte[] _voiceData;

	public RtpLineEvent( Object source, int codec, int rtpSeqNo, byte[] data ) 
	{
		super( source );
		_codec = codec;
		_rtpSeqNo = rtpSeqNo;
		_voiceData = data;		
	}
	
	public byte[] getVoiceData() 
	{
		return _voiceData;
	}

	public int getCodec() 
	{
		return _codec;
	}
	
}
