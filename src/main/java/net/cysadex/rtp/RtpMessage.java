package net.cysadex.rtp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Ensemble de données relatives à l'entete d'un paquet RTP.
 */
public class RtpMessage
{
	private String headerHexString = "80"; /* rtp entete premier octet */
	private String headerHexStringDtmfMarkerTrue = "80E5"; /* audio marker true */
	private String headerHexStringDtmfMarkerFalse = "8065"; /* audio marker false */

	public int codec = 0; /* Type de codec */
	private int marker = 0;

	private long seqNumber = 4562;
	private long timeStamp = 61439;
	private long srcId = 45454545;

	private byte[] _rtpPayload;

	public RtpMessage() {
		byte[] b = (new BigInteger("808011d2000ce8b0b8107fecffffffffffffffffffffffffffffffffffffffffffffffffff", 16)).toByteArray();
		_rtpPayload = new byte[b.length - 1];
		for (int i=1;i<b.length;i++) _rtpPayload[i-1]=b[i];
	}

	/**
	 * Retourne le payload du message.
	 * 
	 * @return le playload.
	 */
	public byte[] getData() {
		return _rtpPayload;
	}

	public byte[] getDtmfData(char dtmf, boolean marker, boolean end, int add) {
		if (dtmf == '*')
			dtmf = 'a';
		if (dtmf == '#')
			dtmf = 'b';

		BigInteger _messageHeader;
		byte[] messageHeader;

		if (marker == true) /* marker = 1 */
			_messageHeader = new BigInteger(headerHexStringDtmfMarkerTrue, 16);
		else
			/* marker = 0 */
			_messageHeader = new BigInteger(headerHexStringDtmfMarkerFalse, 16);

		messageHeader = _messageHeader.toByteArray();
		byte[] headDt = {messageHeader[1], messageHeader[2]};

		ByteArrayOutputStream unMsgRtp = new ByteArrayOutputStream();
		try
		{
			/* l'entete ( 2 octets ) */
			unMsgRtp.write(headDt);

			/* SeqNumber (2 octets) */
			byte[] seqNb = toBytes2(seqNumber);
			unMsgRtp.write(seqNb);

			/* Timestamp (4 octets) */
			byte[] tmpts = toBytes4(timeStamp);
			unMsgRtp.write(tmpts);

			/* SSRC (4 octets) */
			byte[] tmpSRC = toBytes4(srcId);
			unMsgRtp.write(tmpSRC);

			/* Payload variable */

			// [Padding]/[Padding] bit [1 bit] + [0] [0]/[Type] Eevenement DTMF
			// [7 bits] (2 octets)
			// [Sequence Number] [16 bit] (2 octets)
			// [Timestamp] [32 bit] (4 octets)

			// [Synchronization source (SSRC) identifier] [32 bit] (4 octets)
			// [Evenement] [8 bits] (1 octet)
			// [E] [R] [volume] [8 bits] (1 octet)
			// [Duration] [16 bits] (2 octets)

			/* attributs de la tonalité : un numero, une etoile ou un diese */
			if (dtmf == '0')
			{
				if (end == true) { // on change le endbit
					byte[] buffer = (new BigInteger("08a", 16)).toByteArray();
					unMsgRtp.write(buffer);
				} else {
					byte[] buffer = (new BigInteger("0", 16)).toByteArray();
					unMsgRtp.write(buffer);

					buffer = (new BigInteger("0a", 16)).toByteArray();
					unMsgRtp.write(buffer);
				}
			} else {
				byte[] buffer;
				if (end == true) {
					buffer = (new BigInteger("0" + dtmf + "8a", 16)).toByteArray();
				} else {
					buffer = (new BigInteger("0" + dtmf + "0a", 16)).toByteArray();
				}

				unMsgRtp.write(buffer);
			}

			// durée de l'évennement
			byte[] buffer = toBytes2(add);
			unMsgRtp.write(buffer);
		}
		catch( Exception e ) {
			e.printStackTrace();
			if (e.getCause() != null) e.getCause().printStackTrace();
			System.err.println(e.getMessage());
		}
		
		byte[] result = unMsgRtp.toByteArray();
		try { unMsgRtp.close(); } catch(Exception e){}
		return result;
	}

	/**
	 * Change le payload du message.
	 * 
	 * @param b
	 *            Le buffer des bytes du payload.
	 */
	public void setData(byte[] b) {
		_rtpPayload = b;
	}

	/**
	 * Incremente de n la valeur du timeStamp.
	 * 
	 * @param n
	 *            Valeur d'incrementation du timeStamp.
	 */
	public void incTimeStamp(long n) {
		timeStamp += n;
	}

	/**
	 * Incremente la valeur du seqNumber.
	 */
	public void incSeqNumber() {
		seqNumber++;

		if (seqNumber > 65535) // intervalle de 0 a 65535
		{
			seqNumber = 0; // remet .. puisque dépassement
		}
	}

	/**
	 * Construction finale du message RTP.
	 * 
	 * @return Un tableau du message RTP a envoyer.
	 */
	public byte[] getRtpMessage() {

		/* RTP (12 octet) */
		BigInteger _messageHeader = new BigInteger(headerHexString, 16);
		byte[] messageHeader = _messageHeader.toByteArray();
		byte[] headRtp = {messageHeader[1],
				(byte) Integer.valueOf(String.valueOf(marker) + String.valueOf(codec)).intValue()};

		ByteArrayOutputStream unMsgRtp = new ByteArrayOutputStream();
		
		try
		{
			unMsgRtp.write(headRtp); // entete

			byte[] seqNb = toBytes2(seqNumber); // seq
			unMsgRtp.write(seqNb);

			byte[] tmpts = toBytes4(timeStamp); // timestamp
			unMsgRtp.write(tmpts);

			byte[] tmpSRC = toBytes4(srcId); // srcId
			unMsgRtp.write(tmpSRC);

			unMsgRtp.write(_rtpPayload); // payload
			
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
		byte[] result = unMsgRtp.toByteArray();
		try { unMsgRtp.close(); } catch(Exception e){}
		return result;
	}

	/**
	 * Converti un long en big-endian (2 octets).
	 * 
	 * @param value
	 *            Le long à convertir (4294967295L => 2 octets FFFF).
	 * @return Le tableau (2 octets) en big-endian.
	 */
	private byte[] toBytes2(final long value) {
		byte[] target = new byte[2]; //2 octets
		target[1] = (byte) value;
		target[0] = (byte) (value >>> 8);
		
		return target;
	}

	/**
	 * Converti un long en big-endian (4 octets).
	 * 
	 * @param value
	 *            Le long à convertir (4294967295L => 4 octets FFFFFFFF).
	 * @return Le tableau (4 octets) en big-endian.
	 */
	private byte[] toBytes4(long value) {
		int mValue = (int) value;
		byte[] target = new byte[4]; //4 octets
		target[3] = (byte) mValue;
		mValue = mValue >>> 8;
		target[2] = (byte) mValue;
		mValue = mValue >>> 8;
		target[1] = (byte) mValue;
		mValue = mValue >>> 8;
		target[0] = (byte) mValue;
		
		return target;
	}

}
