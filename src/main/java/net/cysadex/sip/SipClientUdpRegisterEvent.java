/*
 * Passes a registration state change to each listener's registerStatusChanged as one of three
 * RegEvent values, with the client as source.
 */
package net.cysadex.sip;

import java.util.EventObject;

public class SipClientUdpRegisterEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public enum RegEvent {
		REGISTERED, AUTH_FAILED, NOT_REGISTERED;
	};

	private RegEvent _regEvent;

	public SipClientUdpRegisterEvent(SipClientUDP source, RegEvent regEvent) {
		super(source);
		_regEvent = regEvent;
	}

	public RegEvent getRegEvent() {
		return _regEvent;
	}
}
