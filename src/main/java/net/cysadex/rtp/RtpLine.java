/*
 * Runs one RTP audio line over a single UDP socket. bindSocket opens a local port chosen by the
 * system, with a 500 ms receive timeout, and setRemoteDestination sets where packets go. start
 * launches a thread running listenRtpMessage, which filters incoming datagrams by sequence number
 * and header and passes voice payloads and DTMF markers to registered listeners on that thread.
 * The send methods build packets from one shared RtpMessage, so voice and DTMF packets advance the
 * same sequence counter. While no socket is bound, sends return early or their failure is caught
 * and printed. Send and receive paths both update the shared packet counters.
 */
package net.cysadex.rtp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.cysadex.sip.Base64;

public class RtpLine
{
	private ERTPLineConnectionState mRtpLineConnectionState;

	/**
	 * Receive timeout in milliseconds; receive returns at least this often, so the listen loop can
	 * notice stop().
	 */
	private final int SDP_UDPTIMEOUT = 500;
	public static final int IPTOS_LOWDELAY = 0xb8;
	public static final int IPTOS_PRIORITY_LOWDELAY = 0x30; /// Priority
	public static final int IPDSCP_CLASS6 = 0xc0; /// Qos class 6
	/**
	 * Read and changed only inside synchronized methods, so firing never sees the list change
	 * mid-iteration.
	 */
	private final List<RtpLineListener> _listeners = new ArrayList<RtpLineListener>();

	/**
	 * One message object shared by voice and DTMF sends, holding the sequence number and timestamp
	 * carried by each packet.
	 */
	private final RtpMessage _rtpMessageVoice;

	Thread TimerReceive; // thread recevant message rtp
	private String remoteIp = "";
	private int remoteUdpPort = 0;
	/**
	 * True means stopped; volatile because stop() runs on a different thread from the loop that
	 * reads it.
	 */
	private volatile boolean end = true; // boucle rtp en route
	private final int _lineNo;
	private int localUdpPort = 0;
	private DatagramSocket _sdpSocket = null;
	public int codec = 0;
	private RtpLinePacketStats _stats = new RtpLinePacketStats();

	public int getLineNo() {
		return _lineNo;
	}

	/**
	 * Cette classe controle une ligne RTP
	 * 
	 * @param lineNo
	 *            le numero de la ligne
	 */
	public RtpLine(int lineNo) {
		_lineNo = lineNo;
		_rtpMessageVoice = new RtpMessage();
	}

	public boolean isBoundSocket() {
		return (_sdpSocket != null);
	}

	/**
	 * Crée une socket.
	 */
	public void bindSocket() {

		try {
			_sdpSocket = new DatagramSocket();
			_sdpSocket.setSoTimeout(SDP_UDPTIMEOUT);
			localUdpPort = _sdpSocket.getLocalPort();

			// A refused traffic class is only logged, and the socket stays usable.
			try {
				_sdpSocket.setTrafficClass(IPTOS_LOWDELAY);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		} catch (SocketException e) {
			// Left null on failure, so isBoundSocket stays false and later sends return early.
			_sdpSocket = null;
			e.printStackTrace();
		}
	}

	/**
	 * Envoi le message demande de switch UDP crypte en 3DES.
	 */
	public void sendSwitch3DES() {
		try {
			// cryptage du port
			EncryptorTripleDes tdes = new EncryptorTripleDes();

			// The payload is SWITCHCALL followed by the Base64 of the encrypted decimal remote
			// port, for example the text 5004 for port 5004; it is sent raw, with no RTP header.
			String message = "SWITCHCALL" + Base64.encodeBytes(tdes.encrypt(Integer.toString(remoteUdpPort)), false);

			byte[] data = message.getBytes();

			DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(remoteIp),
					remoteUdpPort);

			_sdpSocket.send(packet);

			_stats.nbrPacketSent++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Envoi le message de blank. Doit etre envoye pour fermer le port UDP a
	 * l'autre bout.
	 */
	public void sendBlank() {
		// Goes through sendData with codec 0, so it gets an RTP header and advances sequence and
		// timestamp; the payload is the ASCII bytes of the f characters, not hex-decoded values.
		sendData(0, "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff"
				.getBytes());
	}

	/**
	 * Envoi un message timestamp. Doit etre envoye pour indiquer a l'autre bout
	 * qu'un port UDP est bien etabli.
	 */
	public void sendTimeStamp(char id, String number) throws UnsupportedEncodingException {

		if (!isBoundSocket()) {
			return;
		}

		// creation du header
		byte[] headerHex = (new BigInteger("81f" + id, 16)).toByteArray();

		byte[] callerIdByte = number.getBytes("UTF-8");
		// Two header bytes followed by the UTF-8 bytes of number, with no sequence number or
		// timestamp.
		byte[] totalByte = new byte[callerIdByte.length + 2];

		totalByte[0] = headerHex[1];
		totalByte[1] = headerHex[2];
		System.arraycopy(callerIdByte, 0, totalByte, 2, callerIdByte.length);

		if (remoteIp.equals("0.0.0.0")) {
			return;
		}

		if (remoteIp.equals("")) {
			return;
		}

		try {
			DatagramPacket packet = new DatagramPacket(totalByte, totalByte.length, InetAddress.getByName(remoteIp),
					remoteUdpPort);
			_sdpSocket.send(packet);
			_stats.nbrPacketSent++;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Envoi des donnees rtp sur le port en utilisant le cache.
	 * 
	 * @param codec
	 *            le codec utilise (alaw, ulaw, gsm, ...).
	 * @param data
	 *            les donnees a envoyer.
	 */
	public void sendData(int codec, byte[] data) {

		if (!isBoundSocket()) {
			return;
		}

		// Voice frames are dropped while sendDtmf runs, so they do not interleave with the tone
		// packets.
		if (sendingDTMF) {
			return;
		}

		_rtpMessageVoice.codec = codec;
		_rtpMessageVoice.setData(data);

		byte[] result = _rtpMessageVoice.getRtpMessage();

		// With no destination the packet is not sent, but the sequence number and timestamp below
		// still advance.
		if (!remoteIp.equals("0.0.0.0") && !remoteIp.equals("")) {
			try {
				DatagramPacket packet = new DatagramPacket(result, result.length, InetAddress.getByName(remoteIp),
						remoteUdpPort);

				_sdpSocket.send(packet);

				_stats.nbrPacketSent++;
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// next rtp packet
		_rtpMessageVoice.incSeqNumber();
		// Each packet moves the timestamp by 160, the same step sendDtmf uses between event
		// durations.
		_rtpMessageVoice.incTimeStamp(160);
	}

	public String getStatsAndReset() {
		return _stats.toStringAndReset();
	}

	/**
	 * Recoi des evennements du port et les achemine a leurs destinataires.
	 */
	private void listenRtpMessage() {
		// receive cuts datagrams longer than 320 bytes to 320.
		byte[] bufferRtp = new byte[320];

		// toByteArray gives 00 80 00, so indexes 1 and 2 hold the expected first two bytes, 0x80
		// and 0x00.
		BigInteger _headerMarkerTrue = new BigInteger("8000", 16);
		/* RTP (12 octet) */
		byte[] headerMarkerTrue = _headerMarkerTrue.toByteArray();

		BigInteger _headerMarkerFalseDTMF = new BigInteger("8003", 16);

		int previousSeqNumber = 0;
		int currentSeqNumber = 0;

		while (!end) {

			// Until a socket is bound, the loop polls once a second.
			if (_sdpSocket == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			DatagramPacket paquet = null;
			try {
				paquet = new DatagramPacket(bufferRtp, bufferRtp.length);

				// Blocks for at most the 500 ms timeout; a timeout arrives as an IOException and
				// loops back to check end.
				_sdpSocket.receive(paquet);

				bufferRtp = paquet.getData();

				_stats.nbrPacketReceived++;

				currentSeqNumber = ((bufferRtp[2] & 0xff) << 8) | (bufferRtp[3] & 0xff);

				// anti fuzzy : paquet en double ou trop vieux, message ignore
				if (previousSeqNumber > currentSeqNumber) {
					if (previousSeqNumber - currentSeqNumber <= 10) {
						_stats.nbrPacketSeqDiscarded++;
						continue;
					}
				} else if (previousSeqNumber == currentSeqNumber) {
					_stats.nbrPacketSeqDiscarded++;
					continue;
				}
			} catch (IOException e) {
				continue;
			}

			// A voice packet must be at least 12 bytes and start 0x80 0x00; a 172-byte datagram
			// yields a 160-byte payload.
			if (paquet.getLength() >= 12 && bufferRtp[0] == headerMarkerTrue[1] && bufferRtp[1] == headerMarkerTrue[2]) {
				// on crée un nouveau mini buffer
				byte[] payload = new byte[paquet.getLength() - 12];

				// on recopie le contenu du buffer initial ( sans le
				// header )
				for (int i = 0; i < paquet.getLength() - 12; i++) {
					payload[i] = bufferRtp[i + 12];
				}

				/* si c'est du son */
				if ((bufferRtp[0] == headerMarkerTrue[1] && bufferRtp[1] == headerMarkerTrue[2])) {

					_stats.incNbrPacketProcessed();

					// The codec is reported as 0 whatever the packet carried; listeners run on
					// this receive thread.
					_fireVoiceReceivedEvent(0, currentSeqNumber, payload);

				}
			} else { // entete invalide du paquet RTP

				// A second byte of 0xE5 is the marker-set DTMF header, so one event fires per
				// tone, on its first packet; the packet still counts as codec-discarded.
				if (bufferRtp[0] == headerMarkerTrue[1] && bufferRtp[1] == (byte) 0xE5) {
					fireDTMFReceived();
				}
				_stats.nbrPacketCodecDiscarded++;
			}

			// Reached by voice and unrecognised packets alike, so both set the base for the next
			// duplicate check.
			previousSeqNumber = currentSeqNumber;
		} // end while
	}

	/* Envoi des tonalites */
	boolean sendingDTMF = false;

	/**
	 * Envoi un etats de son (DTMF).
	 * 
	 * @param dtmf
	 *            La tonalite a envoyer.
	 */
	public void sendDtmf(char dtmf) {
		// Only digits, star and hash are accepted; anything else prints a notice and sends
		// nothing.
		switch (dtmf) {
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
		case '*':
		case '#':
			break;
		default:
			System.out.println("Dtmf not supported!");
			return;
		}

		if (!isBoundSocket()) {
			return;
		}

		try {
			sendingDTMF = true;
			// One tone is 14 packets sent 20 ms apart. The first is a marker packet with duration
			// 0, then ten follow with durations 160 to 1600, then three end packets at 1680; the
			// last two of these repeat the same sequence number.
			sendDtmfGO(dtmf, true, true, false, 0);
			sendDtmfGO(dtmf, false, true, false, 160);
			sendDtmfGO(dtmf, false, true, false, 320);
			sendDtmfGO(dtmf, false, true, false, 480);
			sendDtmfGO(dtmf, false, true, false, 640);
			sendDtmfGO(dtmf, false, true, false, 800);
			sendDtmfGO(dtmf, false, true, false, 960);
			sendDtmfGO(dtmf, false, true, false, 1120);
			sendDtmfGO(dtmf, false, true, false, 1280);
			sendDtmfGO(dtmf, false, true, false, 1440);
			sendDtmfGO(dtmf, false, true, false, 1600);

			sendDtmfGO(dtmf, false, true, true, 1680);

			sendDtmfGO(dtmf, false, false, true, 1680);
			sendDtmfGO(dtmf, false, false, true, 1680);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleared even when a send fails, so voice resumes.
			sendingDTMF = false;
		}
	}

	/**
	 * Envoi une tonalite (DTMF).
	 * 
	 * @param dtmf
	 *            Tonalite a envoyer.
	 * @param marker
	 *            bit marker du header.
	 * @param sendseq
	 *            incremente le numero de sequence avant l'envoi.
	 * @param end
	 *            fin de l'evennement.
	 * @param add
	 *            duree de l'evennement.
	 * @throws Exception
	 */
	private void sendDtmfGO(char dtmf, boolean marker, boolean sendseq, boolean end, int add) throws Exception {
		// Only the sequence number moves; the timestamp stays at the tone's start, and the
		// duration field carries its length.
		if (sendseq) {
			_rtpMessageVoice.incSeqNumber();
		}

		byte[] data = _rtpMessageVoice.getDtmfData(dtmf, marker, end, add);

		// remoteIp is not checked here; a bad host throws to sendDtmf, and the rest of the tone is
		// not sent.
		DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(remoteIp), remoteUdpPort);
		_sdpSocket.send(packet);

		_stats.nbrPacketSent++;

		Thread.sleep(20);
	}

	public void stop()
	{
		// Only raises the flag; the receive thread leaves within one receive timeout, and the
		// socket stays open.
		end = true;
	}

	public void setRemoteDestination(String remoteip, int remoteportudp) {
		this.remoteIp = remoteip;
		this.remoteUdpPort = remoteportudp;
	}

	/**
	 * Binds only if no socket exists, so a port that is already bound is kept.
	 */
	public void start(String remoteip, int remoteportudp) {
		setRemoteDestination(remoteip, remoteportudp);
		if (!isBoundSocket()) {
			bindSocket();
		}
		start();
	}

	public boolean isRunning()
	{
		return (end == false);
	}

	public void start()
	{
		// If the old thread is alive and still running, this call does nothing. If it was stopped,
		// it is joined first, so two loops never read the same socket. If the wait is interrupted,
		// the interrupt flag is restored and nothing starts.
		if( ( TimerReceive != null ) && TimerReceive.isAlive() )
		{
			if( !end )
			{
				return;
			}
			try {
				TimerReceive.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}

		TimerReceive = new Thread( new Runnable() {
			
			@Override
			public void run() {
				listenRtpMessage();
			}
		});
		TimerReceive.setName("RtpLine Listen RTP");
		end = false;

		TimerReceive.start();
	}

	public int getLocalPort()
	{
		return localUdpPort;
	}

	public synchronized void addRtpLineListener(RtpLineListener listener) {
		_listeners.add(listener);
	}

	public synchronized void removeRtpLineListener(RtpLineListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * A listener that throws is logged, and the remaining listeners are still called.
	 */
	private synchronized void fireDTMFReceived() {
		Iterator<RtpLineListener> i = _listeners.iterator();
		while (i.hasNext()) {
			try {
				i.next().dtmfReceived();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized void _fireVoiceReceivedEvent(int codec, int seqNumber, byte[] payload) {
		RtpLineEvent event = new RtpLineEvent(this, codec, seqNumber, payload);
		Iterator<RtpLineListener> i = _listeners.iterator();
		while (i.hasNext()) {
			try {
				i.next().voiceReceived(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Packet counters for one line, written both by the sending callers and by the receive thread.
	 */
	public class RtpLinePacketStats {
		public RtpLinePacketStats() {

		}

		public long nbrPacketReceived = 0;
		public long nbrPacketSeqDiscarded = 0;
		public long nbrPacketCodecDiscarded = 0;
		private long nbrPacketProcessed = 0;
		public long nbrPacketSent = 0;
		public long maxJitterMSec = 0;
		private long _lastPacketReceived = -1;

		/**
		 * The first processed packet starts a two-second grace period. After it, each packet
		 * records its gap since the previous one, and the largest gap is kept. Packets at 0, 2010
		 * and 2060 ms give gaps of 10 and 50, so the maximum is 50.
		 */
		public void incNbrPacketProcessed() { // calcul jitter
			if (_lastPacketReceived == -1) {
				// ignore jitter for the 2 first seconds
				_lastPacketReceived = System.currentTimeMillis() + 2000;
			} else if (_lastPacketReceived <= System.currentTimeMillis()) {
				long diff = (System.currentTimeMillis() - _lastPacketReceived);
				if (diff > maxJitterMSec) {
					maxJitterMSec = diff;
				}
				_lastPacketReceived = System.currentTimeMillis();
			}

			nbrPacketProcessed++;
		}

		/**
		 * nbrPacketSent is not reset, so Sent stays cumulative while the receive counts cover one
		 * interval.
		 */
		public void resetStats() {
			nbrPacketReceived = 0;
			nbrPacketSeqDiscarded = 0;
			nbrPacketCodecDiscarded = 0;
			nbrPacketProcessed = 0;
			_lastPacketReceived = -1;
			maxJitterMSec = 0;
		}

		public String toStringAndReset() {
			// nbrPacketCodecDiscarded is reset but not included in the text.
			String toString = "Sent:" + nbrPacketSent + " Recv:" + nbrPacketReceived + " RecvSeqDiscarded:"
					+ nbrPacketSeqDiscarded + " RecvProcessed:" + nbrPacketProcessed + " RecvMaxJitterMSec:"
					+ maxJitterMSec;
			resetStats();
			return toString;
		}
	}

}
