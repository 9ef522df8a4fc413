/*
 * Holds the account that SipMessage builds its messages from. The identity fields are fixed at
 * construction, and the local IP, SIP port, User-Agent and per-line RTP ports are set afterwards.
 * SipMessage reads the set values each time it builds a Via, Contact or SDP, so they must be set
 * before the first message is built, and a change shows in the next message built.
 */
package net.cysadex.sip;

/**
 * The SIP identity, and the local addresses SipMessage writes into Via, Contact and SDP.
 */
public class SipAccount {

	public enum SipSocketType {
		UDP;
	};

	private SipSocketType _sipSocketType;
	private String _displayName;
	private String _username;
	private String _domain;
	/**
	 * Name used with the password in the digest answer, apart from the username that goes into
	 * From and Contact.
	 */
	private String _authUsername;
	private String _password;
	/**
	 * While null, SipMessage leaves the User-Agent header out.
	 */
	private String _sipUserAgent = null;
	private String _localIP;
	private int _localPort;
	/**
	 * Local RTP port of each line, written into that line's SDP.
	 */
	private int[] _localAudioPort = new int[SipClientUDP._lineNbr];

	public SipAccount(SipSocketType sipSocketType, String displayName, String username, String domain, String authUsername, String password) {
		_sipSocketType = sipSocketType;
		_displayName = displayName;
		_username = username;
		_domain = domain;
		_authUsername = authUsername;
		_password = password;
	}

	public SipSocketType getSipSocketType() {
		return _sipSocketType;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public String getUsername() {
		return _username;
	}

	public String getDomain() {
		return _domain;
	}

	public String getAuthUsername() {
		return _authUsername;
	}

	public String getPassword() {
		return _password;
	}

	public String getSipUserAgent() {
		return _sipUserAgent;
	}

	public void setSipUserAgent(String sipUserAgent) {
		_sipUserAgent = sipUserAgent;
	}

	public String getLocalIP() {
		return _localIP;
	}

	public void setLocalIP(String localIP) {
		_localIP = localIP;
	}

	public int getLocalPort() {
		return _localPort;
	}

	public void setLocalPort(int localPort) {
		_localPort = localPort;
	}

	/**
	 * line indexes an array of SipClientUDP._lineNbr entries, so it runs from 0 to _lineNbr - 1
	 * and anything else throws ArrayIndexOutOfBoundsException; a line never set returns 0.
	 */
	public int getLocalAudioPort(int line) {
		return _localAudioPort[line];
	}

	public void setLocalAudioPort(int port, int line) {
		_localAudioPort[line] = port;
	}
}
