// Stand-in for the app's push server (push-*.example:5569) and its UDP ping echo, for loopback tests only.
// One Base64(3DES) command line per TLS connection, plain-text reply, then close; message files as
// "name|size" header lines, an empty line and the raw bytes.
// Its v2tStreaming is a plain stand-in for the speech recogniser behind the push server (see v2tStreaming below).

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class PushStub {

    /** The protocol's command encoding, the same as the app's EncryptorTripleDes. */
    static final SecretKeySpec KEY = new SecretKeySpec("REPLACE_WITH_24_BYTE_KEY".getBytes(StandardCharsets.US_ASCII), "DESede");

    static class Msg {
        String base, from;
        long epoch;
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    }

    static class Conv {
        String id, type, name = "", nameBy = "", creator = "", event = "";
        long created = System.currentTimeMillis();
        boolean onlyCreatorCanAdd;
        List<String> members = new ArrayList<String>();
        List<Msg> msgs = new ArrayList<Msg>();
        Set<String> starred = new HashSet<String>(), muted = new HashSet<String>(), hidden = new HashSet<String>();
        Map<String, Integer> unread = new HashMap<String, Integer>();
    }

    static class Device {
        StubMain.Account acct;
        String cloudId, notificationMode, incomingCalls, smsDid, v2tLang;
        List<String> stats = new ArrayList<String>();
    }

    static Map<String, Conv> convs;
    static Map<String, List<String[]>> favorites;
    static Map<String, Device> devices;
    /** Users' pictures by chat number: extension and bytes ("user setpic"). */
    static Map<String, Object[]> pictures;
    static int nextId;

    static void reset() {
        convs = new LinkedHashMap<String, Conv>();
        favorites = new HashMap<String, List<String[]>>();
        devices = new HashMap<String, Device>();
        pictures = new HashMap<String, Object[]>();
        nextId = 1001;
        clockSkew = 0;
        pingDropPercent = 0;
        // Alice has a direct conversation with Bob (a missed call, then a text) and Bob as favorite.
        Conv c = direct("15145550101", "15145550102");
        long t = System.currentTimeMillis() / 1000 - 3600;
        store(c, peerMsg(t, "15145550102", "15145550101", "type=CALL\nCALL_TYPE=incoming_missed\n", null));
        store(c, peerMsg(t + 60, "15145550102", "15145550101", "type=text\n", "Hello Alice"));
        favs("15145550101").add(new String[] { "15145550102", "Bob Tremblay", "0" });
    }

    static SSLContext tls;
    static SSLServerSocket server;
    static final ExecutorService pool = Executors.newCachedThreadPool();

    /** Listens on 5569 until the control interface takes the server offline (the socket is closed). */
    static void listen() throws IOException {
        final SSLServerSocket srv = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(5569, 50, InetAddress.getByName(StubMain.HOST));
        server = srv;
        thread(() -> {
            while (!srv.isClosed()) {
                try {
                    final Socket s = srv.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    if (!srv.isClosed()) e.printStackTrace();
                }
            }
        });
    }

    /** Control /push/offline: while offline, connections are refused, as when the network is gone. */
    static String setOffline(boolean on) throws IOException {
        if (on && !server.isClosed()) server.close();
        else if (!on && server.isClosed()) listen();
        return String.valueOf(on);
    }

    static void start(SSLContext context) throws IOException {
        tls = context;
        listen();
        for (int port = 19980; port <= 20000; port++) {
            final DatagramSocket udp = new DatagramSocket(new InetSocketAddress(StubMain.HOST, port));
            thread(() -> {
                byte[] buf = new byte[2048];
                while (true) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        udp.receive(p);
                        if (StubMain.RND.nextInt(100) >= pingDropPercent) udp.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    static void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** Control /push/clock: how far (ms) the server's clock is ahead of this machine's. */
    static long clockSkew;

    static void serve(Socket s) {
        try {
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            if (line != null) {
                Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(new byte[8]));
                String cmd = new String(cipher.doFinal(Base64.getMimeDecoder().decode(line)), StandardCharsets.UTF_8);
                System.out.println("push: " + cmd);
                String verb = cmd.split(" ")[0];
                if (verb.equals("leavemessage") || verb.equals("leavemessagePhoneNumber")) {
                    upload(cmd, in, out);
                } else if (verb.equals("v2tStreaming")) {
                    v2t(cmd, in, out);
                } else if (cmd.startsWith("user setpic ")) {
                    setPicture(cmd, in, out);
                } else if (cmd.startsWith("user getpic ")) {
                    getPicture(cmd, out);
                } else if (verb.equals("getmessages") || verb.equals("getPrevMessages") || verb.equals("getmessagefile")) {
                    List<String[]> names = new ArrayList<String[]>();
                    List<byte[]> data = new ArrayList<byte[]>();
                    synchronized (StubMain.LOCK) {
                        download(cmd, names, data);
                    }
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    for (String[] n : names) reply.write((n[0] + "|" + n[1] + "\n").getBytes(StandardCharsets.UTF_8));
                    if (!names.isEmpty()) reply.write('\n');
                    for (byte[] d : data) reply.write(d);
                    out.write(reply.toByteArray());
                } else {
                    String reply;
                    synchronized (StubMain.LOCK) {
                        reply = command(cmd);
                    }
                    out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                }
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
    }

    /** Splits the first n space-separated tokens (runs of spaces count as one); element n holds the trimmed rest. */
    static String[] args(String cmd, int n) {
        String[] r = new String[n + 1];
        String rest = cmd.trim();
        for (int i = 0; i < n; i++) {
            int sp = rest.indexOf(' ');
            r[i] = sp < 0 ? rest : rest.substring(0, sp);
            rest = sp < 0 ? "" : rest.substring(sp + 1).trim();
        }
        r[n] = rest;
        return r;
    }

    static Device device(String id) {
        Device d = devices.get(id);
        if (d == null) devices.put(id, d = new Device());
        return d;
    }

    static String command(String cmd) {
        String[] a = args(cmd, 3);
        switch (a[0]) {
            case "getEpochTimeUTC":
                return String.valueOf(System.currentTimeMillis() + clockSkew);
            case "iscallpushwaiting": {
                Device d = devices.get(a[1]);
                return String.valueOf(SipStub.isCallWaiting(d == null || d.acct == null ? null : d.acct.sipUser()));
            }
            case "firstLoginNotification": {
                String[] f = args(cmd, 7);
                StubMain.Account acct = StubMain.byAuthName(f[3]);
                if (acct == null || !acct.devprov.get("sip-pw").equals(f[4])) return "error bad credentials";
                device(f[5]).acct = acct;
                device(f[5]).cloudId = f[6];
                return "OK";
            }
            case "setNotificationMode":
                device(a[1]).notificationMode = a[2];
                return "OK";
            case "removeCallNotification":
                devices.remove(a[1]);
                return "OK";
            case "stats":
                device(a[1]).stats.add((a[2] + " " + a[3]).trim());
                return "OK";
            case "conversation":
            case "contacts":
            case "channel":
                break;
            default: {
                StubMain.Account u = StubMain.byVmid(a[2]);
                if (u == null) return "error unknown user";
                Device d = device(a[1]);
                d.acct = u;
                if (a[0].equals("setCloudId")) d.cloudId = a[3];
                else if (a[0].equals("setSMSDID")) d.smsDid = a[3];
                else if (a[0].equals("removeSMSDID")) d.smsDid = null;
                else if (a[0].equals("setIncomingCallsNotifications")) d.incomingCalls = a[3];
                else if (a[0].equals("discovery")) return discovery(u, a[3]);
                else if (a[0].equals("deletemessagefile")) return deleteMessage(u, args(a[3], 2));
                else return "error unknown command";
                return "OK";
            }
        }
        String[] b = args(cmd, 4);
        StubMain.Account u = StubMain.byVmid(b[3]);
        if (u == null) return "error unknown user";
        String me = u.chatNumber();
        String sub = a[0] + " " + b[1];
        switch (sub) {
            case "conversation gettimelinefeeds":
                return timeline(u);
            case "conversation opendirectmessage": {
                String n = norm(b[4], u);
                if (n == null || n.equals(me)) return "error invalid number";
                Conv c = direct(me, n);
                c.hidden.remove(me);
                return c.id;
            }
            case "conversation setallread":
                for (Conv c : convs.values()) {
                    if (c.members.contains(me) && (b[4].isEmpty() || ("," + b[4] + ",").contains("," + c.id + ","))) c.unread.put(me, 0);
                }
                return "OK";
            case "conversation star":
            case "conversation mute":
            case "conversation hide": {
                String[] p = args(b[4], 2);
                Conv c = member(p[0], me);
                if (c == null) return "error unknown conversation";
                Set<String> set = b[1].equals("star") ? c.starred : b[1].equals("mute") ? c.muted : c.hidden;
                if (p[1].equals("true")) set.add(me);
                else set.remove(me);
                return "OK";
            }
            case "conversation get10LastEventCallParticipants":
                return lastCallers(u);
            case "conversation getConversationIcon3Participants": {
                Conv c = member(b[4], me);
                return c == null ? "error unknown conversation" : String.join("|", icons(c, me));
            }
            case "contacts getfavorites":   // no argument: the list as it is
            case "contacts setfavorite":
            case "contacts removefavorite": {
                String[] p = b[4].split("\\|");
                // a number is kept and compared in one clean form, as the app's getCleanNumber gives
                String n = norm(p[0], null) == null ? p[0] : norm(p[0], null);
                List<String[]> list = favs(me);
                int at = list.size();
                for (String[] f : new ArrayList<String[]>(list)) {
                    if (f[0].equals(n) || f[0].equals(norm(p[0], u))) {
                        // a favourite already listed goes to the place that the reorder sends; a new one goes last
                        at = Math.min(toInt(p.length > 2 ? p[2] : "0"), list.size() - 1);
                        list.remove(f);
                    }
                }
                if (b[1].equals("setfavorite")) list.add(at, new String[] { n, p.length > 1 ? p[1] : "", "" });
                for (int i = 0; i < list.size(); i++) list.get(i)[2] = String.valueOf(i);
                if (list.isEmpty()) return "empty";
                StringBuilder sb = new StringBuilder();
                for (String[] f : list) sb.append(f[0]).append('|').append(f[1]).append('|').append(f[2]).append('\n');
                return sb.toString().trim();
            }
            default:
                return a[0].equals("channel") ? channel(u, b[1], b[4]) : "error unknown command";
        }
    }

    static String channel(StubMain.Account u, String sub, String rest) {
        String me = u.chatNumber();
        if (sub.equals("create")) {
            String[] p = args(rest, 1);
            if (!p[0].equals("PUBLIC") && !p[0].equals("PRIVATE")) return "error invalid type";
            Conv c = new Conv();
            c.id = "g" + (nextId++) + "@chat";
            c.type = p[0];
            c.name = p[1];
            c.nameBy = c.creator = me;
            c.event = "create";
            c.members.add(me);
            convs.put(c.id, c);
            return c.id;
        }
        String[] p = args(rest, 1);
        Conv c = member(p[0], me);
        if (c == null || c.type.equals("DIRECT")) return "error unknown channel";
        switch (sub) {
            case "addParticipant":
                if (c.onlyCreatorCanAdd && !c.creator.equals(me)) return "error not allowed";
                for (String n : p[1].split("&")) {
                    String nn = norm(n, u);
                    if (nn != null && !c.members.contains(nn)) c.members.add(nn);
                }
                c.event = "addParticipant " + p[1];
                return c.id + "|" + c.name;
            case "removeParticipant":
                c.members.remove(norm(p[1], u));
                c.event = "removeParticipant " + p[1];
                return "OK";
            case "leave":
                c.members.remove(me);
                c.event = "removeParticipant " + me;
                return "OK";
            case "setname":
                c.name = p[1];
                c.nameBy = me;
                c.event = "setName " + c.name;
                return c.id + "|" + c.name;
            case "settype":
                if (!p[1].equals("PUBLIC") && !p[1].equals("PRIVATE")) return "error invalid type";
                c.type = p[1];
                c.event = "setType " + c.type;
                return "OK";
            case "setonlycreatorcanaddparticipant":
                c.onlyCreatorCanAdd = Boolean.parseBoolean(p[1]);
                c.event = "setOnlyCreatorCanAddParticipant " + c.onlyCreatorCanAdd;
                return "OK";
            case "getchannelprops":
                Msg last = c.msgs.isEmpty() ? null : c.msgs.get(c.msgs.size() - 1);
                return "participants=" + String.join("&", c.members) + "\ncreator=" + c.creator + "\nnameby=" + c.nameBy
                        + "\nname=" + c.name + "\ncreationDateCTimeUTCMSec=" + c.created + "\nOnlyCreatorCanAddParticipant=" + c.onlyCreatorCanAdd
                        + "\ntype=" + c.type + "\nlastChatMsg=" + (last == null ? "" : last.base);
            default:
                return "error unknown command";
        }
    }

    /**
     * Control: a member who is not an account here (e.g. "1000,205") runs "channel SUB ID ARG"; returns the push the
     * server then sends the channel's members, "channel ID EVENT BY ARG" (and the channel's name after a participant change).
     */
    static String actAs(String number, String line) {
        StubMain.Account a = new StubMain.Account();
        String[] n = norm(number, null).split(",");
        if (n.length == 2) {
            a.company = n[0];
            a.ext = n[1];
        } else {
            a.phone = n[0].substring(1);
        }
        String[] p = args(line, 1);
        String reply = channel(a, p[0], p[1]);
        if (reply.startsWith("error")) return reply;
        Conv c = convs.get(p[0].equals("create") ? reply : args(p[1], 1)[0]);
        String[] e = args(c.event, 1);
        if (e[0].endsWith("Participant")) {
            List<String> who = new ArrayList<String>();
            for (String w : e[1].split("&")) who.add(norm(w, a));
            return "channel " + c.id + " " + e[0] + " " + a.chatNumber() + " " + String.join("&", who) + " " + c.name;
        }
        return "channel " + c.id + " " + e[0] + " " + a.chatNumber() + " " + e[1];
    }

    static String discovery(StubMain.Account u, String list) {
        StringBuilder sb = new StringBuilder("|");
        for (String n : list.split("\\|")) {
            String nn = norm(n, u);
            if (nn == null || !StubMain.appUsers.containsKey(nn)) continue;
            sb.append(u.isCentrex() && nn.startsWith(u.company + ",") ? nn.substring(u.company.length() + 1) : nn).append('|');
        }
        return sb.toString();
    }

    static String timeline(StubMain.Account u) {
        String me = u.chatNumber();
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Conv c : convs.values()) {
            if (!c.members.contains(me) || c.hidden.contains(me)) continue;
            Msg last = c.msgs.isEmpty() ? null : c.msgs.get(c.msgs.size() - 1);
            boolean direct = c.type.equals("DIRECT");
            String number = direct ? other(c, me) : c.id;
            List<String> ic = icons(c, me);
            long ts = last == null ? c.created : last.epoch * 1000;
            String line = c.id + "|" + (direct ? nameOf(number) : c.name) + "|" + number + "|" + c.type + "|"
                    + (c.starred.contains(me) ? "STAR" : "NOSTAR") + "|" + (c.muted.contains(me) ? "MUTED" : "UNMUTED") + "|"
                    + c.unread.getOrDefault(me, 0) + "|" + ts + "|" + ic.get(2) + "|" + ic.get(1) + "|" + ic.get(0) + "|"
                    + (last == null ? "|" : nameOf(last.from) + "|" + last.from) + "|" + (last == null ? "CONVERSATION_INFO|" + c.event : dataType(last) + "|" + desc(last));
            rows.add(new Object[] { ts, line });
        }
        if (rows.isEmpty()) return "empty";
        rows.sort((x, y) -> Long.compare((Long) y[0], (Long) x[0]));
        StringBuilder sb = new StringBuilder();
        for (Object[] r : rows) sb.append(r[1]).append('\n');
        return sb.toString().trim();
    }

    static String lastCallers(StubMain.Account u) {
        String me = u.chatNumber();
        List<Object[]> calls = new ArrayList<Object[]>();
        for (Conv c : convs.values()) {
            if (!c.members.contains(me)) continue;
            for (Msg m : c.msgs) {
                if (text(m, ".vm").contains("type=CALL")) calls.add(new Object[] { m.epoch, m.from.equals(me) ? other(c, me) : m.from });
            }
        }
        calls.sort((x, y) -> Long.compare((Long) y[0], (Long) x[0]));
        List<String> out = new ArrayList<String>();
        for (Object[] c : calls) if (!out.contains(c[1]) && out.size() < 10) out.add((String) c[1]);
        return out.isEmpty() ? "empty" : String.join("|", out);
    }

    static String deleteMessage(StubMain.Account u, String[] p) {
        Conv c = member(p[0], u.chatNumber());
        if (c != null) c.msgs.removeIf(m -> m.base.equals(p[1]) && m.from.equals(u.chatNumber()));
        return "OK";
    }

    /** leavemessage D V box / leavemessagePhoneNumber D V number: OK, then read "name|size" lines, an empty line, the bytes. */
    static void upload(String cmd, InputStream in, OutputStream out) throws IOException {
        String[] a = args(cmd, 4);
        Conv c;
        StubMain.Account u;
        synchronized (StubMain.LOCK) {
            u = StubMain.byVmid(a[2]);
            String dest = u == null ? null : norm(a[3], u);
            c = u == null ? null : a[0].equals("leavemessage") ? member(a[3], u.chatNumber()) : dest == null ? null : direct(u.chatNumber(), dest);
        }
        if (c == null) {
            out.write("error unknown conversation\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        out.write("OK\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        List<String[]> header = new ArrayList<String[]>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) header.add(line.split("\\|"));
        Map<String, Msg> got = new LinkedHashMap<String, Msg>();
        for (String[] h : header) {
            byte[] data = in.readNBytes(Integer.parseInt(h[1].trim()));
            if (data.length != Integer.parseInt(h[1].trim()) || h[0].contains("/") || !h[0].contains(".")) return;
            String base = h[0].substring(0, h[0].lastIndexOf('.'));
            Msg m = got.get(base);
            if (m == null) {
                got.put(base, m = new Msg());
                m.base = base;
                m.from = u.chatNumber();
                m.epoch = base.matches("\\d+_.*") ? Long.parseLong(base.split("_")[0]) : System.currentTimeMillis() / 1000;
            }
            m.files.put(h[0], data);
        }
        synchronized (StubMain.LOCK) {
            for (Msg m : got.values()) store(c, m);
        }
    }

    // Plain stand-in for the speech recogniser (it recognises nothing): it tells how long each run of sound it heard lasted.
    /**
     * "v2tStreaming D V <lang>": OK, then 16 kHz 16-bit mono PCM until the client closes. Per half second of audio, in
     * the recogniser's text format: while sound lasts, its length so far (stability 0.9); on the quiet after it, the
     * same as final; an empty line while quiet.
     */
    static void v2t(String cmd, InputStream in, OutputStream out) throws IOException {
        String[] a = args(cmd, 3);
        synchronized (StubMain.LOCK) {
            if (StubMain.byVmid(a[2]) == null) {
                out.write("error unknown user\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            device(a[1]).v2tLang = a[3];
        }
        out.write("OK\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        int halves = 0;
        byte[] half;
        while ((half = in.readNBytes(16000)).length == 16000) {
            long sum = 0;
            for (int i = 0; i < half.length; i += 2) sum += Math.abs((short) ((half[i] & 0xff) | (half[i + 1] << 8)));
            boolean loud = sum / 8000 > 300;
            halves += loud ? 1 : 0;
            String said = "results {\n  alternatives {\n    transcript: \"" + (halves / 2.0) + " seconds of sound\"\n  }\n";
            String reply = loud ? said + "  stability: 0.9\n}\n" : halves > 0 ? said + "  is_final: true\n}\n" : "\n";
            if (!loud) halves = 0;
            out.write(reply.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** "user setpic D V <number> <ext>": OK, then the picture's raw bytes until the client closes. */
    static void setPicture(String cmd, InputStream in, OutputStream out) throws IOException {
        String[] a = args(cmd, 5);
        StubMain.Account u;
        synchronized (StubMain.LOCK) {
            u = StubMain.byVmid(a[3]);
        }
        if (u == null || a[5].isEmpty()) {
            out.write("error unknown user\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        out.write("OK\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        byte[] data = in.readAllBytes();
        synchronized (StubMain.LOCK) {
            pictures.put(u.chatNumber(), new Object[] { a[5], data });
        }
    }

    /** For the control interface: "<ext> <size>" of the user's picture, or "none". */
    static String pictureState(String number) {
        Object[] p = pictures.get(number);
        return p == null ? "none" : p[0] + " " + ((byte[]) p[1]).length;
    }

    /** "user getpic D V <number>": "<number>.<ext>|<size>", an empty line and the bytes; just the empty lines when there is none. */
    static void getPicture(String cmd, OutputStream out) throws IOException {
        String[] a = args(cmd, 4);
        Object[] p;
        synchronized (StubMain.LOCK) {
            String n = StubMain.byVmid(a[3]) == null ? null : norm(a[4], StubMain.byVmid(a[3]));
            p = n == null ? null : pictures.get(n);
            if (p != null) a[4] = n;
        }
        if (p == null) {
            out.write("\n\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = (byte[]) p[1];
        out.write((a[4] + "." + p[0] + "|" + data.length + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.write(data);
    }

    static void download(String cmd, List<String[]> names, List<byte[]> data) {
        String[] a = args(cmd, 6);
        StubMain.Account u = StubMain.byVmid(a[2]);
        Conv c = u == null ? null : member(a[3], u.chatNumber());
        if (c == null) return;
        List<Msg> sel = new ArrayList<Msg>();
        if (a[0].equals("getmessagefile")) {
            for (Msg m : c.msgs) {
                if (m.files.containsKey(a[4])) {
                    names.add(new String[] { a[4], String.valueOf(m.files.get(a[4]).length) });
                    data.add(m.files.get(a[4]));
                }
            }
            return;
        }
        if (a[0].equals("getPrevMessages")) {
            for (Msg m : c.msgs) if (m.epoch < Long.parseLong(a[4])) sel.add(m);
            sel = sel.subList(Math.max(0, sel.size() - toInt(a[5])), sel.size());
        } else {
            int cut = -1;
            for (int i = 0; i < c.msgs.size(); i++) if (c.msgs.get(i).base.equals(a[4]) || c.msgs.get(i).base.equals(a[5])) cut = i;
            long after = Math.max(epochOf(a[4]), epochOf(a[5]));
            for (int i = 0; i < c.msgs.size(); i++) if (cut >= 0 ? i > cut : c.msgs.get(i).epoch > after) sel.add(c.msgs.get(i));
            sel = sel.subList(Math.max(0, sel.size() - 25), sel.size());
        }
        for (Msg m : sel) {
            for (Map.Entry<String, byte[]> f : m.files.entrySet()) {
                names.add(new String[] { f.getKey(), String.valueOf(f.getValue().length) });
                data.add(f.getValue());
            }
        }
    }

    /** Control: the share of pings the echo loses (a bad connection), 0 after /reset. */
    static int pingDropPercent;

    /** Control: what the app told the server about one device, as key=value lines. */
    static String deviceState(String id) {
        Device d = devices.get(id);
        if (d == null) return null;
        StringBuilder sb = new StringBuilder("account=" + (d.acct == null ? "" : d.acct.login) + "\ncloudId=" + d.cloudId
                + "\nnotificationMode=" + d.notificationMode + "\nincomingCalls=" + d.incomingCalls + "\nsmsDid=" + d.smsDid + "\nv2tLang=" + d.v2tLang);
        for (String st : d.stats) sb.append("\nstats=").append(st);
        return sb.toString();
    }

    /** Control: one conversation as the server holds it: its lists of members, then "from: text|files" per message. */
    static String convState(String id) {
        Conv c = convs.get(id);
        if (c == null) return null;
        StringBuilder sb = new StringBuilder("name=" + c.name + "\ntype=" + c.type + "\nmembers=" + c.members + "\nmuted=" + c.muted
                + "\nhidden=" + c.hidden + "\nstarred=" + c.starred + "\nunread=" + c.unread);
        for (Msg m : c.msgs) sb.append('\n').append(m.from).append(": ").append(text(m, ".txt")).append(" ").append(m.files.keySet());
        return sb.toString();
    }

    /** Control: the sender deletes a message: its .vm stays, marked deleted, its other files go. */
    static String unsend(String box, String base) {
        Conv c = convs.get(box);
        Msg m = null;
        for (Msg x : c == null ? new ArrayList<Msg>() : c.msgs) if (x.base.equals(base)) m = x;
        if (m == null) return null;
        String vm = text(m, ".vm") + "isDeleted=true\ndeletedTime=" + System.currentTimeMillis() + "\n";
        m.files.clear();
        m.files.put(base + ".vm", vm.getBytes(StandardCharsets.UTF_8));
        return "OK";
    }

    /** Control: a peer sends a text, or a file (name and bytes), to a conversation (box) or directly to a number (to). Returns "convId base". */
    static String injectMessage(String box, String from, String to, String text, String file, byte[] data) {
        String f = from == null ? null : norm(from, null);
        String t = to == null ? null : norm(to, null);
        Conv c = box != null ? convs.get(box) : f != null && t != null ? direct(t, f) : null;
        if (c == null || f == null || !c.members.contains(f)) return null;
        Msg m = peerMsg((System.currentTimeMillis() + clockSkew) / 1000, f, box != null ? box : t,
                file == null ? "type=text\n" : "type=file\nfile0=" + file + "\nfilesize0=" + data.length + "\n", file == null ? text : null);
        if (file != null) m.files.put(m.base + ".file0", data);
        store(c, m);
        return c.id + " " + m.base;
    }

    static Msg peerMsg(long epoch, String from, String dest, String vm, String text) {
        Msg m = new Msg();
        m.epoch = epoch;
        m.from = from;
        StringBuilder rnd = new StringBuilder();
        for (int i = 0; i < 5; i++) rnd.append((char) ('a' + StubMain.RND.nextInt(26)));
        m.base = epoch + "_" + from.split(",")[0] + "_" + rnd;
        String props = vm + "VM_CIDNUMDEST=" + dest + "\nVM_CIDNUM=" + from + "\nVM_CIDNAME=" + nameOf(from) + "\n";
        m.files.put(m.base + ".vm", props.getBytes(StandardCharsets.UTF_8));
        if (text != null) m.files.put(m.base + ".txt", text.getBytes(StandardCharsets.UTF_8));
        return m;
    }

    /** Adds (or, for a resent base name, replaces) a message; it unhides the conversation and counts unread for the others. */
    static void store(Conv c, Msg m) {
        c.msgs.removeIf(x -> x.base.equals(m.base));
        c.msgs.add(m);
        c.hidden.clear();
        for (String n : c.members) if (!n.equals(m.from)) c.unread.put(n, c.unread.getOrDefault(n, 0) + 1);
    }

    static Conv direct(String a, String b) {
        for (Conv c : convs.values()) {
            if (c.type.equals("DIRECT") && c.members.contains(a) && c.members.contains(b)) return c;
        }
        Conv c = new Conv();
        c.id = "c" + (nextId++);
        c.type = "DIRECT";
        c.event = "create";
        c.members.add(a);
        c.members.add(b);
        convs.put(c.id, c);
        return c;
    }

    static Conv member(String id, String me) {
        Conv c = convs.get(id);
        return c != null && c.members.contains(me) ? c : null;
    }

    static String other(Conv c, String me) {
        for (String n : c.members) if (!n.equals(me)) return n;
        return me;
    }

    static List<String> icons(Conv c, String me) {
        List<String> l = new ArrayList<String>();
        for (String n : c.members) if (!n.equals(me) && l.size() < 2) l.add(n);
        l.add(me);
        while (l.size() < 3) l.add("");
        return l;
    }

    static List<String[]> favs(String me) {
        List<String[]> l = favorites.get(me);
        if (l == null) favorites.put(me, l = new ArrayList<String[]>());
        return l;
    }

    static String nameOf(String number) {
        String n = StubMain.appUsers.get(number);
        return n == null ? number : n;
    }

    /** Chat numbers: digits, 10 digits get a leading 1, a short number of a Centrex user becomes "company,ext". */
    static String norm(String n, StubMain.Account ctx) {
        String s = n.replaceAll("[\\s+()\\-]", "");
        if (s.matches("\\d+,\\d+")) return s;
        if (!s.matches("\\d+")) return null;
        if (s.length() == 10) return "1" + s;
        return s.length() <= 5 && ctx != null && ctx.isCentrex() ? ctx.company + "," + s : s;
    }

    static String text(Msg m, String ext) {
        byte[] b = m.files.get(m.base + ext);
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    static String dataType(Msg m) {
        String vm = text(m, ".vm");
        boolean audio = m.files.containsKey(m.base + ".wav") || m.files.containsKey(m.base + ".mp3") || m.files.containsKey(m.base + ".m4a");
        boolean txt = m.files.containsKey(m.base + ".txt");
        if (vm.contains("type=CALL")) return "CALL";
        if (vm.contains("VM_REF")) return txt ? "VOICEMAIL_TEXT" : "VOICEMAIL";
        if (vm.contains("file0=")) return "FILE";
        return txt ? (audio ? "AUDIO_TEXT" : "TEXT") : audio ? "AUDIO" : "UNKNOWN";
    }

    static String desc(Msg m) {
        String t = text(m, ".txt").replaceAll("[|\\r\\n]+", " ").trim();
        return t.length() > 80 ? t.substring(0, 80) : t;
    }

    static long epochOf(String base) {
        return base.matches("\\d+_.*") ? Long.parseLong(base.split("_")[0]) : -1;
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
