package net.cysadex.sip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * A message already sent once that is resent until an answer arrives. The bytes are taken when
 * it is made, so a later change to the SipMessage does not change what is resent.
 */
public class MSGRequireResponse {

	private InetSocketAddress _destination;
	private byte[] _data;
	private long _timeLastSent;
	private int _howManySent = 1;

	public MSGRequireResponse(InetSocketAddress destination, SipMessage msg) {
		_destination = destination;
		_data = msg.getBytes();
		_timeLastSent = System.currentTimeMillis();
	}

	public long getTimeLastSent() {
		return _timeLastSent;
	}

	public int getHowManySent() {
		return _howManySent;
	}

	public void reSendMSG(DatagramSocket socket) throws IOException {
		socket.send(new DatagramPacket(_data, _data.length, _destination));
		_timeLastSent = System.currentTimeMillis();
		_howManySent++;
	}
}
