package net.cysadex.sip;

import java.util.EventListener;

/**
 * Receives the call and registration events of SipClientUDP.
 */
public interface SipClientUdpListener extends EventListener {

	public void callStatusChanged(SipClientUdpCallEvent sipClientUdpCallEvent);

	public void registerStatusChanged(SipClientUdpRegisterEvent sipClientUdpRegisterEvent);
}
