/*
 * Carries one call status change from SipClientUDP to each listener's callStatusChanged, with the
 * line number and the SipMessage that caused it. The three constructors differ only in which
 * optional strings they fill. Strings the chosen constructor does not set stay null, so a listener
 * must check getErrorMessage, getIncomingName and getIncomingNumber for null before using them.
 */
package net.cysadex.sip;

import java.util.EventObject;

/**
 * A call status change on one line. A failed call carries the reason phrase of the final
 * response; an incoming call carries the caller's From display name and user.
 */
public class SipClientUdpCallEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private int _lineNo;
	private SipMessage _sipMessage;
	private SipClientUDP.SipCallStatus _sipCallStatus;
	private String _errorMessage = null;
	private String _incomingName = null;
	private String _incomingNumber = null;

	/**
	 * The client passed as source is what EventObject.getSource returns.
	 */
	public SipClientUdpCallEvent(SipClientUDP source, int lineNo, SipMessage sipMessage, SipClientUDP.SipCallStatus sipCallStatus) {
		super(source);
		_lineNo = lineNo;
		_sipMessage = sipMessage;
		_sipCallStatus = sipCallStatus;
	}

	public SipClientUdpCallEvent(SipClientUDP source, int lineNo, SipMessage sipMessage, SipClientUDP.SipCallStatus sipCallStatus, String errorMessage) {
		this(source, lineNo, sipMessage, sipCallStatus);
		_errorMessage = errorMessage;
	}

	/**
	 * fromName is returned by getIncomingName and fromUsername by getIncomingNumber.
	 */
	public SipClientUdpCallEvent(SipClientUDP source, int lineNo, SipMessage sipMessage, SipClientUDP.SipCallStatus sipCallStatus, String fromName, String fromUsername) {
		this(source, lineNo, sipMessage, sipCallStatus);
		_incomingName = fromName;
		_incomingNumber = fromUsername;
	}

	public int getLineNo() {
		return _lineNo;
	}

	public SipMessage getSipMessage() {
		return _sipMessage;
	}

	public SipClientUDP.SipCallStatus getSipCallStatus() {
		return _sipCallStatus;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	public String getIncomingName() {
		return _incomingName;
	}

	public String getIncomingNumber() {
		return _incomingNumber;
	}
}
