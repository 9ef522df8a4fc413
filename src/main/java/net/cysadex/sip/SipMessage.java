package net.cysadex.sip;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cysadex.android.util.EncryptorTripleDes;

/**
 * A SIP message (RFC 3261) kept as its text: parses a received datagram and builds the requests
 * and replies SipClientUDP sends. The REGISTER and INVITE built from a SipAccount keep it, to
 * answer a 401/407 challenge with an MD5 digest (RFC 2617).
 *
 * Dialog tags: the tag this side puts in its replies to a received INVITE is made from the
 * dialog's Call-ID (tagOf), so the 180, the 200 and every later request of that dialog carry the
 * same tag without storing it. The callID arguments of the builders are the client's cached id,
 * which is not always the dialog's; they are not used.
 */
public class SipMessage {

	private static final String CRLF = "\r\n";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Pattern HEAD_END = Pattern.compile("\r?\n\r?\n");
	/**
	 * Compact header names (RFC 3261 7.3.3) read as their long form.
	 */
	private static final String[][] COMPACT = { { "i", "Call-ID" }, { "v", "Via" }, { "f", "From" }, { "t", "To" }, { "m", "Contact" }, { "l", "Content-Length" }, { "c", "Content-Type" } };
	private static final int REGISTER_EXPIRES = 60;
	private static final SecureRandom _random = new SecureRandom();

	private String _msg;
	private SipAccount _sipAccount = null;

	public SipMessage(String msg) {
		_msg = msg;
	}

	public SipMessage(byte[] data, int length) {
		_msg = new String(data, 0, length, UTF8);
	}

	/**
	 * The first REGISTER, sent without credentials to get the challenge.
	 */
	public SipMessage(SipAccount sipAccount) {
		_sipAccount = sipAccount;
		String aor = "<sip:" + sipAccount.getUsername() + "@" + sipAccount.getDomain() + ">";
		_msg = request("REGISTER", "sip:" + sipAccount.getDomain(), null, nameAddr(sipAccount) + ";tag=" + newToken(), aor, newToken() + newToken(), 1, sipAccount,
				"Expires: " + REGISTER_EXPIRES + CRLF, null, null);
	}

	/**
	 * INVITE to a number (or user@host) with an SDP offer for PCMU/8000 on the line's RTP port.
	 * The offer is audio only, whatever videoCall says (the RTP layer carries audio only). The INVITE
	 * gets a Call-ID of its own, so a second line is a dialog of its own; callID seeds the SDP origin.
	 */
	public SipMessage(int line, SipAccount sipAccount, String to, boolean videoCall, String callID) {
		_sipAccount = sipAccount;
		String uri = to.contains("@") ? "sip:" + to : "sip:" + to + "@" + sipAccount.getDomain();
		_msg = request("INVITE", uri, null, nameAddr(sipAccount) + ";tag=" + newToken(), "<" + uri + ">", newToken() + newToken(), 1, sipAccount, null,
				"application/sdp", sdp(sipAccount, line, SipClientUDP.SDP_MODE.sendrecv.toString(), callID));
	}

	@Override
	public SipMessage clone() {
		SipMessage msg = new SipMessage(_msg);
		msg._sipAccount = _sipAccount;
		return msg;
	}

	@Override
	public String toString() {
		return _msg;
	}

	public byte[] getBytes() {
		return _msg.getBytes(UTF8);
	}

	public boolean startsWith(String prefix) {
		return _msg.startsWith(prefix);
	}

	public String getFirstLine() {
		return headerLines()[0];
	}

	/**
	 * Value of the first header of that name (any case, compact form too), or null.
	 */
	public String findLine(String header) {
		List<String> values = findLines(header);
		return values.isEmpty() ? null : values.get(0);
	}

	public String getCallID() {
		return findLine("Call-ID");
	}

	/**
	 * Branch of the top Via.
	 */
	public String getBranch() {
		return param(findLine("Via"), "branch");
	}

	public int getCSeqNumber() {
		return Integer.parseInt(findLine("CSeq").trim().split("\\s+")[0]);
	}

	public String getCSeqRequest() {
		return findLine("CSeq").trim().split("\\s+")[1];
	}

	/**
	 * Method of a request; for a response its first word, "SIP/2.0".
	 */
	public String getRequestCommand() {
		return getFirstLine().split(" ")[0];
	}

	/**
	 * Status code of a response. Throws for a request: callers use this to tell them apart.
	 */
	public int getResponseNumber() {
		String first = getFirstLine();
		if (!first.startsWith("SIP/2.0 ")) throw new IllegalStateException("Not a response: " + first);
		return Integer.parseInt(first.split(" ")[1]);
	}

	/**
	 * Reason phrase of a response, e.g. "Busy Here". Throws for a request.
	 */
	public String getResponseMessage() {
		String first = getFirstLine();
		String code = " " + getResponseNumber();
		return first.substring(first.indexOf(code) + code.length()).trim();
	}

	/**
	 * Display name of From without quotes, or "" when it has none.
	 */
	public String getFromName() {
		String from = findLine("From");
		int lt = from.indexOf('<');
		if (lt <= 0) return "";
		String name = from.substring(0, lt).trim();
		if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) name = name.substring(1, name.length() - 1);
		return name;
	}

	/**
	 * User part of the From URI, e.g. 5145550199 for sip:5145550199@host.
	 */
	public String getFromUriUsername() {
		String user = uriOf(findLine("From"));
		user = user.substring(user.indexOf(':') + 1);
		if (user.indexOf('@') >= 0) user = user.substring(0, user.indexOf('@'));
		if (user.indexOf(';') >= 0) user = user.substring(0, user.indexOf(';'));
		return user;
	}

	/**
	 * Address of the SDP audio stream. Throws when the message has no SDP audio.
	 */
	public String getSDPAudioIP() {
		return sdpAudio()[0];
	}

	/**
	 * Port of the SDP audio stream. Throws when the message has no SDP audio.
	 */
	public int getSDPAudioPort() {
		return Integer.parseInt(sdpAudio()[1]);
	}

	public boolean isRegisterRespondContainsNonceField() {
		return param(findLine("WWW-Authenticate"), "nonce") != null || param(findLine("Proxy-Authenticate"), "nonce") != null;
	}

	/**
	 * An X-WebRTC-ID header marks a call set up for WebRTC; its value is the conference id.
	 */
	public boolean containsWebRTC() {
		return findLine("X-WebRTC-ID") != null;
	}

	public String getWebRTCID() {
		return findLine("X-WebRTC-ID");
	}

	/**
	 * Answers a REGISTER challenge with a digest. Called with the REGISTER itself, it answers
	 * again the challenge of its own credentials (the periodic REGISTER); it throws when there is
	 * none. A new CSeq and branch make it a new request; Via and Contact take the current socket.
	 */
	public void setRegisterAuthRespond(SipMessage challenge) {
		setAuthorization("REGISTER", challenge);
		setHeader("Expires", "" + REGISTER_EXPIRES);
		nextRequest();
	}

	/**
	 * Turns the REGISTER into its unregister (Expires 0), as a new request.
	 */
	public void setUnregister() {
		setHeader("Expires", "0");
		nextRequest();
	}

	/**
	 * Answers the challenge to this INVITE with a digest, as a new request.
	 */
	public void setInviteAuthRespond(int line, SipMessage challenge, String callID) {
		setAuthorization("INVITE", challenge);
		nextRequest();
	}

	/**
	 * Turns the INVITE into its CANCEL: same Request-URI, Via branch, From, To, Call-ID and CSeq
	 * number, no body.
	 */
	public void setCancelRequest(int line, String callID) {
		String first = "CANCEL " + requestUri() + " SIP/2.0";
		_msg = first + CRLF + _msg.substring(_msg.indexOf('\n') + 1);
		setHeader("CSeq", getCSeqNumber() + " CANCEL");
		setHeader("Content-Type", null);
		setHeader("Content-Length", "0");
		_msg = head() + CRLF + CRLF;
	}

	public void addXRTPStatsHeader(String stats) {
		setHeader("X-RTP-Stats", stats.replaceAll("[\r\n]+", " "));
	}

	public void addXStatsHeader(String stats) {
		setHeader("X-Stats", stats.replaceAll("[\r\n]+", " "));
	}

	/**
	 * Reply to the request req. The To of this message is kept when it is a reply already sent
	 * (the 200 built from the 180 keeps its tag); otherwise req's To gets this side's tag. With
	 * withSdp the body answers req's SDP mode on the line's RTP port.
	 */
	public String buildReplyMessage(int line, String status, SipAccount sipAccount, boolean withSdp, SipMessage req, String callID) {
		String to = startsWith("SIP/2.0") ? findLine("To") : req.findLine("To");
		if (!status.startsWith("100")) to = withTag(to, req.getCallID());
		String sdp = withSdp ? sdp(sipAccount, line, answerMode(req), req.getCallID()) : null;
		return response(status, req, to, req.findLine("CSeq"), sipAccount, sdp);
	}

	public String buildReplyMessage(int line, String status, SipMessage req, String callID) {
		return buildReplyMessage(line, status, null, false, req, callID);
	}

	/**
	 * Final reply to the INVITE of this transaction; this message can be the INVITE or the reply
	 * to its CANCEL (same Via and CSeq number).
	 */
	public String buildReplyMessageTerminated(String status, SipAccount sipAccount) {
		return response(status, this, withTag(findLine("To"), getCallID()), getCSeqNumber() + " INVITE", sipAccount, null);
	}

	/**
	 * ACK of a non-2xx final reply (this) to the request req: req's Request-URI, Via and CSeq
	 * number, this reply's To (RFC 3261 17.1.1.3).
	 */
	public String buildReplyRequest(String method, SipMessage req) {
		return request(method, req.requestUri(), req.findLine("Via"), req.findLine("From"), findLine("To"), req.getCallID(), req.getCSeqNumber(), null, null, null, null);
	}

	/**
	 * Same ACK; terminated marks the ACK of a 487 or of a reply to an ended call and changes
	 * nothing on the wire.
	 */
	public String buildReplyRequest(String method, boolean terminated, SipMessage req) {
		return buildReplyRequest(method, req);
	}

	/**
	 * ACK of a 2xx (this) to the INVITE req: a new transaction to the Contact of the reply, with
	 * the INVITE's credentials.
	 */
	public String buildReplyRequest200OK(String method, SipMessage req, SipAccount sipAccount) {
		String extra = "";
		for (String header : new String[] { "Authorization", "Proxy-Authorization" }) {
			if (req.findLine(header) != null) extra += header + ": " + req.findLine(header) + CRLF;
		}
		return request(method, remoteTarget(findLine("To"), req.requestUri()), null, req.findLine("From"), findLine("To"), getCallID(), getCSeqNumber(), sipAccount, extra, null, null);
	}

	/**
	 * BYE in the dialog of this reply to our last request.
	 */
	public String buildReplyRequestBYE(SipMessage lastRequestSent, SipAccount sipAccount) {
		int cseq = Math.max(getCSeqNumber(), lastRequestSent != null ? lastRequestSent.getCSeqNumber() : 0) + 1;
		return request("BYE", remoteTarget(findLine("To"), null), null, findLine("From"), findLine("To"), getCallID(), cseq, sipAccount, null, null, null);
	}

	/**
	 * BYE in the dialog of this received request, with the given CSeq number (the REGISTER is
	 * not needed: the account gives Via and Contact).
	 */
	public String setByeOnRecvConnectedRequest(SipAccount sipAccount, int cseq, SipMessage register) {
		return request("BYE", remoteTarget(findLine("From"), null), null, withTag(findLine("To"), getCallID()), findLine("From"), getCallID(), cseq, sipAccount, null, null, null);
	}

	/**
	 * Hold/resume re-INVITE in the dialog of this reply to our request.
	 */
	public String buildSetSDPModeFrom200OKrecv(int line, SipAccount sipAccount, SipClientUDP.SDP_MODE mode) {
		return request("INVITE", remoteTarget(findLine("To"), null), null, findLine("From"), findLine("To"), getCallID(), getCSeqNumber() + 1, sipAccount, null,
				"application/sdp", sdp(sipAccount, line, mode.toString(), getCallID()));
	}

	/**
	 * Hold/resume re-INVITE in the dialog of this received request.
	 */
	public String buildSetSDPModeFromINVITErecv(int line, SipAccount sipAccount, SipClientUDP.SDP_MODE mode, String callID) {
		return buildSetSDPModeFromINVITErecv(line, sipAccount, findLine("From"), withTag(findLine("To"), getCallID()), mode, callID);
	}

	/**
	 * Hold/resume re-INVITE from this side of a call it received: from is the caller's From, to
	 * this side's To (with its tag), as in the reply it sent.
	 */
	public String buildSetSDPModeFromINVITErecv(int line, SipAccount sipAccount, String from, String to, SipClientUDP.SDP_MODE mode, String callID) {
		String target = startsWith("SIP/2.0") ? uriOf(from) : remoteTarget(from, null);
		return request("INVITE", target, null, to, from, getCallID(), getCSeqNumber() + 1, sipAccount, null,
				"application/sdp", sdp(sipAccount, line, mode.toString(), getCallID()));
	}

	/**
	 * Attended transfer: REFER to A (a call this side made; this is our last request to A) to
	 * call B (a call this side made) in place of this side.
	 */
	public String buildReplyReferOutOut(SipMessage statusA, SipMessage statusB, SipAccount sipAccount) {
		return referToCallMade(statusA, referTo(statusB, true), sipAccount);
	}

	/**
	 * Same, B being a call this side received (ring200OKB is the reply sent to B).
	 */
	public String buildReplyReferOutIn(SipMessage statusA, SipMessage ring200OKB, SipAccount sipAccount) {
		return referToCallMade(statusA, referTo(ring200OKB, false), sipAccount);
	}

	/**
	 * REFER to A, a call this side received (this is A's last request), B a call this side made.
	 */
	public String buildReplyReferInOut(SipMessage lastSentA, SipMessage lastRecvA, SipMessage ring200OKA, SipMessage lastSentB, SipMessage statusB, SipAccount sipAccount) {
		return referToCallReceived(lastSentA, referTo(statusB != null ? statusB : lastSentB, true), sipAccount);
	}

	/**
	 * REFER to A, a call this side received, B a call this side received too.
	 */
	public String buildReplyReferInIn(SipMessage lastSentA, SipMessage lastRecvA, SipMessage ring200OKA, SipMessage lastRecvB, SipMessage ring200OKB, SipAccount sipAccount) {
		return referToCallReceived(lastSentA, referTo(ring200OKB, false), sipAccount);
	}

	/**
	 * MOVEIP in the call of msg after the SIP socket changed: the body is the new local
	 * address ip:port, 3DES-encrypted and in Base64.
	 */
	public String buildMOVEIP3DES(SipMessage msg, SipAccount sipAccount) {
		String address = sipAccount.getLocalIP() + ":" + sipAccount.getLocalPort();
		String content = Base64.encodeBytes(new EncryptorTripleDes().encrypt(address.getBytes(UTF8)), false);
		return request("MOVEIP", "sip:" + sipAccount.getDomain(), null, msg.findLine("From"), msg.findLine("To"), msg.getCallID(), msg.getCSeqNumber(), sipAccount, null,
				"text/plain", content);
	}

	private String referToCallMade(SipMessage statusA, String referTo, SipAccount sipAccount) {
		int cseq = Math.max(getCSeqNumber(), statusA.getCSeqNumber()) + 1;
		return request("REFER", statusA.remoteTarget(statusA.findLine("To"), null), null, statusA.findLine("From"), statusA.findLine("To"), statusA.getCallID(), cseq, sipAccount,
				referHeaders(referTo, sipAccount), null, null);
	}

	private String referToCallReceived(SipMessage lastSentA, String referTo, SipAccount sipAccount) {
		int cseq = (lastSentA != null ? lastSentA.getCSeqNumber() : getCSeqNumber()) + 1;
		return request("REFER", remoteTarget(findLine("From"), null), null, withTag(findLine("To"), getCallID()), findLine("From"), getCallID(), cseq, sipAccount,
				referHeaders(referTo, sipAccount), null, null);
	}

	private static String referHeaders(String referTo, SipAccount sipAccount) {
		return "Refer-To: " + referTo + CRLF + "Referred-By: <sip:" + sipAccount.getUsername() + "@" + sipAccount.getDomain() + ">" + CRLF;
	}

	/**
	 * Refer-To naming B's dialog in a Replaces (RFC 3891): to-tag is B's tag, from-tag this
	 * side's. made tells whether this side made the call (B is then To) or received it.
	 */
	private static String referTo(SipMessage dialogB, boolean made) {
		String peer = dialogB.findLine(made ? "To" : "From");
		String local = dialogB.findLine(made ? "From" : "To");
		String target = uriOf(peer);
		if (param(peer, "tag") == null) return "<" + target + ">";
		return "<" + target + "?Replaces=" + dialogB.getCallID().replace("@", "%40") + "%3Bto-tag%3D" + param(peer, "tag") + "%3Bfrom-tag%3D" + param(local, "tag") + ">";
	}

	/**
	 * URI of this message's Contact, else of the given header value, else the fallback.
	 */
	private String remoteTarget(String peer, String fallback) {
		String contact = findLine("Contact");
		if (contact != null) return uriOf(contact);
		return fallback != null ? fallback : uriOf(peer);
	}

	private String requestUri() {
		return getFirstLine().split(" ")[1];
	}

	/**
	 * Digest answer (RFC 2617, MD5; qop=auth when offered) to the 401/407 challenge, or to our
	 * own credentials when challenge is a request already answered once.
	 */
	private void setAuthorization(String method, SipMessage challenge) {
		String header = "Authorization";
		String ch = challenge.findLine("WWW-Authenticate");
		if (ch == null) {
			header = "Proxy-Authorization";
			ch = challenge.findLine("Proxy-Authenticate");
		}
		if (ch == null) {
			header = "Authorization";
			ch = challenge.findLine("Authorization");
		}
		if (ch == null) {
			header = "Proxy-Authorization";
			ch = challenge.findLine("Proxy-Authorization");
		}
		String nonce = param(ch, "nonce");
		if (nonce == null) throw new IllegalStateException("No digest challenge in:\n" + challenge);
		String realm = param(ch, "realm");
		String uri = requestUri();
		String ha1 = md5(_sipAccount.getAuthUsername() + ":" + realm + ":" + _sipAccount.getPassword());
		String ha2 = md5(method + ":" + uri);
		String value = "Digest username=\"" + _sipAccount.getAuthUsername() + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", algorithm=MD5";
		String qop = param(ch, "qop");
		if (qop != null && (", " + qop + ",").matches("(?i).*[ ,]auth *,.*")) {
			// our own credentials count on from their nc
			String nc = param(ch, "nc");
			nc = String.format("%08x", nc == null ? 1 : Integer.parseInt(nc, 16) + 1);
			String cnonce = newToken();
			value += ", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\", response=\"" + md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2) + "\"";
		} else {
			value += ", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
		}
		if (param(ch, "opaque") != null) value += ", opaque=\"" + param(ch, "opaque") + "\"";
		setHeader("Authorization", null);
		setHeader("Proxy-Authorization", null);
		setHeader(header, value);
	}

	/**
	 * Next CSeq number and a new Via (branch) and Contact for a request sent again.
	 */
	private void nextRequest() {
		setHeader("CSeq", (getCSeqNumber() + 1) + " " + getCSeqRequest());
		setHeader("Via", via(_sipAccount));
		setHeader("Contact", contact(_sipAccount));
	}

	/**
	 * Request text. With no via a new one (new branch) is made from the account; the account adds
	 * Contact (not to an ACK) and User-Agent.
	 */
	private static String request(String method, String uri, String via, String from, String to, String callID, int cseq, SipAccount sipAccount, String extraHeaders, String contentType, String body) {
		StringBuilder sb = new StringBuilder();
		sb.append(method).append(' ').append(uri).append(" SIP/2.0").append(CRLF);
		sb.append("Via: ").append(via != null ? via : via(sipAccount)).append(CRLF);
		sb.append("Max-Forwards: 70").append(CRLF);
		sb.append("From: ").append(from).append(CRLF);
		sb.append("To: ").append(to).append(CRLF);
		sb.append("Call-ID: ").append(callID).append(CRLF);
		sb.append("CSeq: ").append(cseq).append(' ').append(method).append(CRLF);
		if (sipAccount != null && !method.equals("ACK")) sb.append("Contact: ").append(contact(sipAccount)).append(CRLF);
		if (extraHeaders != null) sb.append(extraHeaders);
		return finish(sb, sipAccount, contentType, body);
	}

	private static String response(String status, SipMessage req, String to, String cseq, SipAccount sipAccount, String sdp) {
		StringBuilder sb = new StringBuilder();
		sb.append("SIP/2.0 ").append(status).append(CRLF);
		for (String via : req.findLines("Via")) {
			sb.append("Via: ").append(via).append(CRLF);
		}
		sb.append("From: ").append(req.findLine("From")).append(CRLF);
		sb.append("To: ").append(to).append(CRLF);
		sb.append("Call-ID: ").append(req.getCallID()).append(CRLF);
		sb.append("CSeq: ").append(cseq).append(CRLF);
		if (sipAccount != null) sb.append("Contact: ").append(contact(sipAccount)).append(CRLF);
		return finish(sb, sipAccount, sdp != null ? "application/sdp" : null, sdp);
	}

	private static String finish(StringBuilder sb, SipAccount sipAccount, String contentType, String body) {
		if (sipAccount != null && sipAccount.getSipUserAgent() != null) sb.append("User-Agent: ").append(sipAccount.getSipUserAgent()).append(CRLF);
		if (body != null) sb.append("Content-Type: ").append(contentType).append(CRLF);
		sb.append("Content-Length: ").append(body != null ? body.getBytes(UTF8).length : 0).append(CRLF);
		sb.append(CRLF);
		if (body != null) sb.append(body);
		return sb.toString();
	}

	private static String sdp(SipAccount sipAccount, int line, String mode, String callID) {
		String ip = sipAccount.getLocalIP();
		return "v=0" + CRLF
				+ "o=" + sipAccount.getUsername() + " " + (callID.hashCode() & 0x7fffffff) + " " + System.currentTimeMillis() + " IN IP4 " + ip + CRLF
				+ "s=-" + CRLF
				+ "c=IN IP4 " + ip + CRLF
				+ "t=0 0" + CRLF
				+ "m=audio " + sipAccount.getLocalAudioPort(line) + " RTP/AVP 0 101" + CRLF
				+ "a=rtpmap:0 PCMU/8000" + CRLF
				+ "a=rtpmap:101 telephone-event/8000" + CRLF
				+ "a=fmtp:101 0-15" + CRLF
				+ "a=ptime:20" + CRLF
				+ "a=" + mode + CRLF;
	}

	/**
	 * Mode answering the SDP of req (RFC 3264): sendonly gets recvonly and the reverse.
	 */
	private static String answerMode(SipMessage req) {
		String body = req.body();
		if (body.contains("a=sendonly")) return "recvonly";
		if (body.contains("a=recvonly")) return "sendonly";
		if (body.contains("a=inactive")) return "inactive";
		return "sendrecv";
	}

	/**
	 * { address, port } of the audio stream: the c= of its m=audio section, else the session c=.
	 */
	private String[] sdpAudio() {
		String session = null;
		String media = null;
		String port = null;
		boolean inMedia = false;
		for (String line : body().split("\r?\n")) {
			if (line.startsWith("m=")) {
				if (port != null) break;
				inMedia = true;
				if (line.startsWith("m=audio ")) port = line.split(" ")[1];
			} else if (line.startsWith("c=")) {
				String address = line.trim().split(" ")[2];
				if (port != null) media = address;
				else if (!inMedia) session = address;
			}
		}
		if (port == null) throw new IllegalStateException("No SDP audio in: " + getFirstLine());
		return new String[] { media != null ? media : session, port };
	}

	private static String via(SipAccount sipAccount) {
		return "SIP/2.0/UDP " + sipAccount.getLocalIP() + ":" + sipAccount.getLocalPort() + ";branch=z9hG4bK" + newToken() + ";rport";
	}

	private static String contact(SipAccount sipAccount) {
		return "<sip:" + sipAccount.getUsername() + "@" + sipAccount.getLocalIP() + ":" + sipAccount.getLocalPort() + ">";
	}

	private static String nameAddr(SipAccount sipAccount) {
		String uri = "<sip:" + sipAccount.getUsername() + "@" + sipAccount.getDomain() + ">";
		String name = sipAccount.getDisplayName();
		return name == null || name.isEmpty() ? uri : "\"" + name.replace("\"", "") + "\" " + uri;
	}

	/**
	 * The To value with this side's tag for the dialog of callID, unless it has a tag.
	 */
	private static String withTag(String to, String callID) {
		return param(to, "tag") != null ? to : to + ";tag=" + tagOf(callID);
	}

	private static String tagOf(String callID) {
		return md5(callID).substring(0, 10);
	}

	private static String newToken() {
		return Long.toHexString(_random.nextLong() & Long.MAX_VALUE);
	}

	/**
	 * URI of a From/To/Contact value: between < and >, else up to the first ';'.
	 */
	private static String uriOf(String nameAddr) {
		int lt = nameAddr.indexOf('<');
		if (lt >= 0) return nameAddr.substring(lt + 1, nameAddr.indexOf('>', lt));
		return nameAddr.split(";")[0].trim();
	}

	/**
	 * Parameter of a header value (tag, branch, nonce, realm...), quoted or not; null when
	 * absent or when the value is null.
	 */
	private static String param(String value, String name) {
		if (value == null) return null;
		Matcher m = Pattern.compile("(?i)(?:^|[\\s,;])" + name + "\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,;>\"]+))").matcher(value);
		if (!m.find()) return null;
		return m.group(1) != null ? m.group(1) : m.group(2);
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String head() {
		Matcher m = HEAD_END.matcher(_msg);
		return m.find() ? _msg.substring(0, m.start()) : _msg.replaceAll("\\s+$", "");
	}

	private String body() {
		Matcher m = HEAD_END.matcher(_msg);
		return m.find() ? _msg.substring(m.end()) : "";
	}

	private String[] headerLines() {
		return head().split("\r?\n");
	}

	private List<String> findLines(String header) {
		List<String> values = new ArrayList<String>();
		String[] lines = headerLines();
		for (int i = 1; i < lines.length; i++) {
			if (isHeader(lines[i], header)) values.add(lines[i].substring(lines[i].indexOf(':') + 1).trim());
		}
		return values;
	}

	private static boolean isHeader(String line, String header) {
		int colon = line.indexOf(':');
		if (colon <= 0) return false;
		String name = line.substring(0, colon).trim();
		if (name.equalsIgnoreCase(header)) return true;
		for (String[] compact : COMPACT) {
			if (compact[0].equalsIgnoreCase(name) && compact[1].equalsIgnoreCase(header)) return true;
		}
		return false;
	}

	/**
	 * Puts the header in place of the first one of that name (dropping the others), or at the
	 * end of the headers; a null value removes them all.
	 */
	private void setHeader(String header, String value) {
		String[] lines = headerLines();
		StringBuilder sb = new StringBuilder(lines[0]).append(CRLF);
		boolean done = value == null;
		for (int i = 1; i < lines.length; i++) {
			if (isHeader(lines[i], header)) {
				if (!done) sb.append(header).append(": ").append(value).append(CRLF);
				done = true;
			} else {
				sb.append(lines[i]).append(CRLF);
			}
		}
		if (!done) sb.append(header).append(": ").append(value).append(CRLF);
		_msg = sb.append(CRLF).append(body()).toString();
	}
}
