/*
 * Appends one audio byte array to another and caps the result at a fixed number of frames,
 * dropping the oldest bytes beyond that limit.
 */
package net.cysadex.rtp;

public class RtpUtil 
{
	/**
	 * combining the two sets of PCM data into one set,
	 * keeping at most the last 10 frames.
	 */
	public static byte[] addToPCMBuffer(byte[] first, byte[] second)
	{
		// Uses 320-byte frames, so at most 3200 bytes are kept.
		return addToGSMBuffer(320, 10, first, second);
	}

	public static byte[] addToGSMBuffer(byte[] first, byte[] second)
	{
		return addToGSMBuffer(33, 10, first, second);
	}
	
	public static byte[] addToGSMBuffer(int frameSize, int numOfFrames, byte[] first, byte[] second)
	{
		byte[] result;
		int maxLength = frameSize * numOfFrames;
		int totalLength = first.length + second.length;
		result = new byte[totalLength];
		
		System.arraycopy( first, 0, result, 0, first.length );
		System.arraycopy( second, 0, result, first.length, second.length );
	
		// Keeps the newest bytes: 3000 plus 400 makes 3400, so the first 200 are dropped. A null
		// array throws NullPointerException above.
		if( totalLength > maxLength )
		{
			byte[] trimmed = new byte[maxLength];
			System.arraycopy( result, totalLength - maxLength, trimmed, 0, maxLength );
			return trimmed;
		}
		else
		{
			return result;
		}
	}
}
