// Stand-in for the app's SIP proxy/registrar and its far end (pushapp*.sbc.example:5065), for loopback tests only.
// SIP over UDP on 127.0.0.1:5065, every reply to the datagram's source; PCMU RTP echo on 127.0.0.1:40000.

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipStub {

    static final int PORT = 5065, RTP_PORT = 40000;
    static final String REALM = StubMain.SIP_DOMAIN, ME = StubMain.HOST + ":" + PORT;

    static class Msg {
        String first, body = "";
        List<String[]> hs = new ArrayList<String[]>();

        static Msg parse(String s) {
            Msg m = new Msg();
            int i = s.indexOf("\r\n\r\n"), skip = 4;
            if (i < 0) {
                i = s.indexOf("\n\n");
                skip = 2;
            }
            m.body = i < 0 ? "" : s.substring(i + skip);
            String[] lines = (i < 0 ? s : s.substring(0, i)).split("\r?\n");
            m.first = lines[0].trim();
            for (int k = 1; k < lines.length; k++) {
                int c = lines[k].indexOf(':');
                if (c > 0) m.hs.add(new String[] { full(lines[k].substring(0, c).trim()), lines[k].substring(c + 1).trim() });
            }
            return m;
        }

        static String full(String n) {
            String[] compact = { "v", "Via", "f", "From", "t", "To", "i", "Call-ID", "m", "Contact", "l", "Content-Length", "c", "Content-Type" };
            for (int i = 0; i < compact.length; i += 2) if (compact[i].equalsIgnoreCase(n)) return compact[i + 1];
            return n;
        }

        String h(String n) {
            for (String[] x : hs) if (x[0].equalsIgnoreCase(n)) return x[1];
            return null;
        }

        boolean request() { return !first.startsWith("SIP/2.0"); }
        String method() { return first.split(" ")[0]; }
        int code() { return Integer.parseInt(first.split(" ")[1]); }
        String cseqMethod() { String[] p = h("CSeq").trim().split("\\s+"); return p[p.length - 1]; }
        int cseq() { return Integer.parseInt(h("CSeq").trim().split("\\s+")[0]); }
    }

    static class Binding {
        String user, contact;
        SocketAddress addr;
    }

    /** A dialog. outgoing: the app called the stub; otherwise the stub called the app. */
    static class Call {
        String callId, ourTag, from, to, remoteUri, branch, user, lastKey, lastResponse;
        boolean outgoing, sent200, established;
        int cseq;
        Msg invite;
        SocketAddress addr;
        ScheduledFuture<?> pending200;
    }

    static DatagramSocket sock;
    static ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    static Map<String, Binding> bindings;
    static Map<String, Call> calls;
    static List<String[]> pending;
    static String lastRegistered;
    /** What the app sent, for tests: one line per SIP request, the PCMU packet count and the RFC 2833 digits. */
    static List<String> seen = new ArrayList<String>();
    static int rtpPackets;
    /** Control: whether the far end sends voice back (off: a call whose audio dies). */
    static boolean echo = true;
    /** Control: the share (percent) of PCMU packets the echo loses, spread evenly (a poor connection). */
    static int echoDrop;
    static StringBuilder dtmf = new StringBuilder();
    static long lastDtmfAt;
    static byte lastDtmfEvent = -1;

    static void reset() {
        bindings = new HashMap<String, Binding>();
        calls = new LinkedHashMap<String, Call>();
        pending = new ArrayList<String[]>();
        lastRegistered = null;
        seen.clear();
        rtpPackets = 0;
        dtmf.setLength(0);
        echo = true;
        echoDrop = 0;
    }

    static void start() throws Exception {
        sock = new DatagramSocket(new InetSocketAddress(StubMain.HOST, PORT));
        final DatagramSocket rtp = new DatagramSocket(new InetSocketAddress(StubMain.HOST, RTP_PORT));
        PushStub.thread(() -> {
            byte[] buf = new byte[4096];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    sock.receive(p);
                    String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    System.out.println("sip < " + p.getSocketAddress() + "\n" + text);
                    synchronized (StubMain.LOCK) {
                        handle(Msg.parse(text), p.getSocketAddress());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        PushStub.thread(() -> {
            byte[] buf = new byte[2048];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    rtp.receive(p);
                    // Echo RTP version 2 packets with payload type 0 (PCMU) to their sender.
                    if (p.getLength() > 12 && (buf[0] & 0xC0) == 0x80 && (buf[1] & 0x7F) == 0) {
                        boolean lost;
                        synchronized (StubMain.LOCK) { rtpPackets++; lost = rtpPackets * echoDrop / 100 != (rtpPackets - 1) * echoDrop / 100; }
                        if (echo && !lost) rtp.send(new DatagramPacket(buf, p.getLength(), p.getSocketAddress()));
                    }
                    // telephone-event (101): one digit per event, i.e. per burst of its packets (some may be lost)
                    if (p.getLength() >= 16 && (buf[1] & 0x7F) == 101) {
                        synchronized (StubMain.LOCK) {
                            long now = System.currentTimeMillis();
                            if (now - lastDtmfAt > 200 || buf[12] != lastDtmfEvent) dtmf.append("0123456789*#".charAt(Math.min(buf[12] & 0xFF, 11)));
                            lastDtmfAt = now;
                            lastDtmfEvent = buf[12];
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    static void handle(Msg m, SocketAddress src) {
        String cid = m.h("Call-ID");
        Call c = calls.get(cid);
        if (!m.request()) {
            response(m, c);
            return;
        }
        Matcher mode = Pattern.compile("a=(sendonly|recvonly|sendrecv|inactive)").matcher(m.body);
        seen.add(m.first + (mode.find() ? " " + mode.group(1) : "") + (m.h("Refer-To") != null ? " Refer-To: " + m.h("Refer-To") : ""));
        switch (m.method()) {
            case "REGISTER":
                register(m, src);
                break;
            case "INVITE":
                invite(m, c, src);
                break;
            case "ACK":
                if (c != null && c.sent200) c.established = true;
                break;
            case "BYE":
                // A BYE also gets 200 OK when its Call-ID matches no dialog here, whereas a
                // standard SIP endpoint answers a BYE outside any dialog with 481 Call/Transaction
                // Does Not Exist.
                send(reply(m, 200, "OK", null, "", null), src);
                calls.remove(cid);
                break;
            case "CANCEL":
                // A CANCEL is answered 200 OK even when no INVITE with that Call-ID is pending,
                // whereas a standard SIP endpoint answers a CANCEL that matches no transaction
                // with 481.
                send(reply(m, 200, "OK", null, "", null), src);
                if (c != null && c.outgoing && !c.sent200) {
                    c.pending200.cancel(false);
                    send(reply(c.invite, 487, "Request Terminated", c.ourTag, "", null), src);
                    calls.remove(cid);
                }
                break;
            case "REFER":
                // The REFER is accepted and the call is dropped at once, and no NOTIFY about the
                // transfer is ever sent, whereas a standard REFER recipient reports the transfer's
                // progress with NOTIFY requests.
                send(reply(m, 202, "Accepted", null, "", null), src);
                calls.remove(cid);
                break;
            default:
                send(reply(m, 200, "OK", null, "", null), src);
        }
    }

    static void register(Msg m, SocketAddress src) {
        String auth = authHeader(m);
        if (auth == null) {
            send(reply(m, 401, "Unauthorized", tag(), "WWW-Authenticate: " + challenge() + "\r\n", null), src);
            return;
        }
        StubMain.Account a = verify(m, auth);
        String user = uriUser(m.h("To"));
        if (a == null || !a.sipUser().equals(user)) {
            send(reply(m, 403, "Forbidden", tag(), "", null), src);
            return;
        }
        Matcher e = Pattern.compile("expires=(\\d+)").matcher(String.valueOf(m.h("Contact")));
        String exp = m.h("Expires") != null ? m.h("Expires").trim() : e.find() ? e.group(1) : "3600";
        if (exp.equals("0")) {
            bindings.remove(user);
            send(reply(m, 200, "OK", tag(), "Expires: 0\r\n", null), src);
            return;
        }
        Binding b = new Binding();
        b.user = user;
        b.addr = src;
        b.contact = uri(m.h("Contact"));
        bindings.put(user, b);
        lastRegistered = user;
        // The binding is always granted 60 seconds, whatever expiry the app asked for; a standard
        // registrar may shorten a requested expiry but never lengthens it.
        send(reply(m, 200, "OK", tag(), "Contact: <" + b.contact + ">;expires=60\r\nExpires: 60\r\n", null), src);
        // A call armed before the user registered (the "Incoming" push flow) goes out now.
        for (final String[] p : new ArrayList<String[]>(pending)) {
            if (!p[0].equals(user)) continue;
            pending.remove(p);
            timer.schedule(() -> {
                synchronized (StubMain.LOCK) {
                    Binding now = bindings.get(p[0]);
                    if (now != null) sendInvite(now, p[1], p[2]);
                }
            }, 300, TimeUnit.MILLISECONDS);
        }
    }

    static void invite(Msg m, Call c, SocketAddress src) {
        String cid = m.h("Call-ID");
        String auth = authHeader(m);
        Matcher br = Pattern.compile("branch=([^;,\\s]+)").matcher(String.valueOf(m.h("Via")));
        String key = m.cseq() + (br.find() ? br.group(1) : "") + (auth != null);
        if (c != null && key.equals(c.lastKey) && c.lastResponse != null) {
            send(c.lastResponse, src);
            return;
        }
        if (c != null && (c.sent200 || !c.outgoing)) {
            // re-INVITE (hold/resume): answer with our SDP in the mirrored mode
            c.lastKey = key;
            send(c.lastResponse = reply(m, 200, "OK", null, "", sdp(answerMode(m.body))), src);
            return;
        }
        if (c == null) {
            c = new Call();
            c.callId = cid;
            c.outgoing = true;
            c.ourTag = tag();
            calls.put(cid, c);
        }
        c.addr = src;
        c.invite = m;
        c.lastKey = key;
        if (auth == null) {
            send(c.lastResponse = reply(m, 407, "Proxy Authentication Required", c.ourTag, "Proxy-Authenticate: " + challenge() + "\r\n", null), src);
            return;
        }
        StubMain.Account a = verify(m, auth);
        if (a == null) {
            send(reply(m, 403, "Forbidden", c.ourTag, "", null), src);
            calls.remove(cid);
            return;
        }
        c.user = a.sipUser();
        send(reply(m, 100, "Trying", null, "", null), src);
        send(c.lastResponse = reply(m, 180, "Ringing", c.ourTag, "", null), src);
        final Call call = c;
        c.pending200 = timer.schedule(() -> {
            synchronized (StubMain.LOCK) {
                if (calls.get(call.callId) != call) return;
                call.sent200 = true;
                // This 200 OK goes out once; a SIP endpoint on UDP keeps resending its 2xx until
                // the ACK arrives, so here a lost datagram leaves the app with no answer.
                send(call.lastResponse = reply(call.invite, 200, "OK", call.ourTag, "", sdp("sendrecv")), call.addr);
            }
        }, 500, TimeUnit.MILLISECONDS);
    }

    /** Responses from the app to the stub's INVITE, CANCEL or BYE. */
    static void response(Msg m, Call c) {
        if (c == null || c.outgoing) return;
        if (m.cseqMethod().equals("INVITE") && m.code() >= 200) {
            c.to = m.h("To");
            if (m.code() < 300) {
                if (m.h("Contact") != null) c.remoteUri = uri(m.h("Contact"));
                c.established = true;
                send(request("ACK", c, newBranch(), 1, "", null), c.addr);
            } else {
                send(request("ACK", c, c.branch, 1, "", null), c.addr);
                calls.remove(c.callId);
            }
        }
    }

    /** Control: the stub calls a registered app user (or queues the call until that user registers). */
    static String callUser(String to, String from, String name) {
        String user = to != null ? to : lastRegistered;
        if (user == null) return null;
        Binding b = bindings.get(user);
        if (b == null) {
            pending.add(new String[] { user, from, name });
            return "queued";
        }
        return sendInvite(b, from, name);
    }

    static String sendInvite(Binding b, String from, String name) {
        Call c = new Call();
        c.callId = StubMain.randHex(8) + "@" + StubMain.HOST;
        c.ourTag = tag();
        c.user = b.user;
        c.addr = b.addr;
        c.remoteUri = b.contact;
        c.branch = newBranch();
        c.cseq = 1;
        c.from = "\"" + name + "\" <sip:" + from + "@" + REALM + ">;tag=" + c.ourTag;
        c.to = "<sip:" + b.user + "@" + REALM + ">";
        calls.put(c.callId, c);
        // The INVITE is sent once and never resent; a SIP client on UDP retransmits its INVITE
        // until a response comes back.
        send(request("INVITE", c, c.branch, 1, "Contact: <sip:" + from + "@" + ME + ">\r\n", sdp("sendrecv")), c.addr);
        return c.callId;
    }

    /** Control: BYE on a connected call (the given one, else the latest), CANCEL while the app still rings. */
    static String byeCall(String callId) {
        Call c = callId != null ? calls.get(callId) : null;
        if (callId == null) for (Call x : calls.values()) if (x.established || !x.outgoing) c = x;
        if (c == null) return null;
        if (!c.outgoing && !c.established) {
            send(request("CANCEL", c, c.branch, 1, "", null), c.addr);
            return c.callId;
        }
        if (c.outgoing) {
            c.from = c.invite.h("To") + (c.invite.h("To").contains(";tag=") ? "" : ";tag=" + c.ourTag);
            c.to = c.invite.h("From");
            c.remoteUri = c.invite.h("Contact") != null ? uri(c.invite.h("Contact")) : c.invite.first.split(" ")[1];
        }
        send(request("BYE", c, newBranch(), ++c.cseq, "", null), c.addr);
        calls.remove(c.callId);
        return c.callId;
    }

    /** Whether a call for this SIP user (any user when null) is armed or ringing, for iscallpushwaiting. */
    static boolean isCallWaiting(String user) {
        for (String[] p : pending) if (user == null || p[0].equals(user)) return true;
        for (Call c : calls.values()) if (!c.outgoing && !c.established && (user == null || c.user.equals(user))) return true;
        return false;
    }

    /** Control: what the app sent so far. */
    static String log() {
        return String.join("\n", seen) + "\nrtp " + rtpPackets + "\ndtmf " + dtmf;
    }

    static String authHeader(Msg m) {
        return m.h("Authorization") != null ? m.h("Authorization") : m.h("Proxy-Authorization");
    }

    static String challenge() {
        return "Digest realm=\"" + REALM + "\", nonce=\"" + StubMain.randHex(16) + "\", algorithm=MD5";
    }

    /** Checks the MD5 digest against the SIP password of the account named by the digest username. */
    static StubMain.Account verify(Msg m, String auth) {
        Map<String, String> d = new HashMap<String, String>();
        // Any nonce passes, because the nonces issued by challenge() are not stored, and nc and
        // cnonce are not tracked; a standard digest check rejects nonces the server never issued
        // or has already seen used.
        Matcher p = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,]+))").matcher(auth.replaceFirst("(?i)^\\s*Digest\\s+", ""));
        while (p.find()) d.put(p.group(1).toLowerCase(), p.group(2) != null ? p.group(2) : p.group(3));
        StubMain.Account a = d.get("username") == null ? null : StubMain.byAuthName(d.get("username"));
        if (a == null || !REALM.equals(d.get("realm"))) return null;
        String ha1 = StubMain.md5(d.get("username") + ":" + REALM + ":" + a.devprov.get("sip-pw"));
        String ha2 = StubMain.md5(m.method() + ":" + d.get("uri"));
        String expected = d.containsKey("qop") ? StubMain.md5(ha1 + ":" + d.get("nonce") + ":" + d.get("nc") + ":" + d.get("cnonce") + ":" + d.get("qop") + ":" + ha2)
                : StubMain.md5(ha1 + ":" + d.get("nonce") + ":" + ha2);
        return expected.equalsIgnoreCase(d.get("response")) ? a : null;
    }

    static String reply(Msg req, int code, String reason, String toTag, String extra, String sdp) {
        StringBuilder sb = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
        for (String[] x : req.hs) if (x[0].equalsIgnoreCase("Via")) sb.append("Via: ").append(x[1]).append("\r\n");
        String to = req.h("To");
        if (toTag != null && !to.contains(";tag=")) to += ";tag=" + toTag;
        sb.append("From: ").append(req.h("From")).append("\r\nTo: ").append(to).append("\r\nCall-ID: ").append(req.h("Call-ID"))
                .append("\r\nCSeq: ").append(req.h("CSeq")).append("\r\n");
        if (sdp != null) sb.append("Contact: <sip:stub@").append(ME).append(">\r\n");
        return sb.append(extra).append("Server: loopback-stub\r\n").append(body(sdp)).toString();
    }

    static String request(String method, Call c, String branch, int cseq, String extra, String sdp) {
        return method + " " + c.remoteUri + " SIP/2.0\r\nVia: SIP/2.0/UDP " + ME + ";branch=" + branch + "\r\nMax-Forwards: 70\r\nFrom: " + c.from
                + "\r\nTo: " + c.to + "\r\nCall-ID: " + c.callId + "\r\nCSeq: " + cseq + " " + method + "\r\n" + extra + "User-Agent: loopback-stub\r\n" + body(sdp);
    }

    static String body(String sdp) {
        if (sdp == null) return "Content-Length: 0\r\n\r\n";
        return "Content-Type: application/sdp\r\nContent-Length: " + sdp.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + sdp;
    }

    static String sdp(String mode) {
        return "v=0\r\no=stub 1 1 IN IP4 " + StubMain.HOST + "\r\ns=stub\r\nc=IN IP4 " + StubMain.HOST + "\r\nt=0 0\r\nm=audio " + RTP_PORT
                + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=ptime:20\r\na=" + mode + "\r\n";
    }

    /** The answer's mode for an offer: sendonly gets recvonly and back, the rest is echoed. */
    static String answerMode(String offer) {
        Matcher m = Pattern.compile("a=(sendonly|recvonly|sendrecv|inactive)").matcher(offer);
        String mode = m.find() ? m.group(1) : "sendrecv";
        return mode.equals("sendonly") ? "recvonly" : mode.equals("recvonly") ? "sendonly" : mode;
    }

    static String uri(String header) {
        Matcher m = Pattern.compile("<([^>]+)>").matcher(header);
        return m.find() ? m.group(1) : header.split(";")[0].trim();
    }

    static String uriUser(String header) {
        Matcher m = Pattern.compile("sips?:([^@;>]+)@").matcher(String.valueOf(header));
        return m.find() ? m.group(1) : null;
    }

    static String tag() {
        return StubMain.randHex(4);
    }

    static String newBranch() {
        return "z9hG4bK" + StubMain.randHex(6);
    }

    static void send(String msg, SocketAddress to) {
        try {
            System.out.println("sip > " + to + "\n" + msg);
            byte[] b = msg.getBytes(StandardCharsets.UTF_8);
            sock.send(new DatagramPacket(b, b.length, to));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
