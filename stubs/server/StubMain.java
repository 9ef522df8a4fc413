// Stand-in for the app's servers (REST, push, ping echo, SIP/RTP), for loopback tests only.
// Main: fixture accounts shared by all parts, the TLS context, and the small control interface.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubMain {

    static final Object LOCK = new Object();
    static final SecureRandom RND = new SecureRandom();
    static final String HOST = System.getProperty("stub.host", "127.0.0.1");
    static final String SIP_DOMAIN = "sip.example";

    /** A login account: residential (phone set) or Centrex (company and ext set). */
    static class Account {
        String login, password, phone, company, ext, accountNo, name;
        Map<String, String> devprov = new LinkedHashMap<String, String>();
        Map<String, String> raw = new LinkedHashMap<String, String>();
        Map<String, String> alis = new LinkedHashMap<String, String>();
        String currentAli;
        List<String[]> opns = new ArrayList<String[]>();
        Set<String> devices = new HashSet<String>();
        int nextOpnPk = 2;

        boolean isCentrex() { return company != null; }
        String chatNumber() { return isCentrex() ? company + "," + ext : "1" + phone; }
        String vmid() { return isCentrex() ? devprov.get("caller-id") + "@" + accountNo : accountNo; }
        String sipUser() { return isCentrex() ? devprov.get("register-as") : phone; }
    }

    static List<Account> accounts;
    /** App users known to the push server, by chat number: the two accounts and two peers. */
    static Map<String, String> appUsers;
    /** Company directory: ext, given name, family name, and for some a cell phone. */
    static String[][] directory = { { "204", "Paul", "Gagnon" }, { "205", "Carole", "Roy", "5145550205" }, { "206", "Denis", "Cote" } };

    static void resetFixture() {
        accounts = new ArrayList<Account>();
        Account a = new Account();
        a.login = "5145550101"; a.password = "secret101"; a.phone = "5145550101"; a.accountNo = "700101"; a.name = "Alice Martin";
        put(a.devprov, "account-no", "700101", "account-id", "700101", "auth-name", "5145550101", "sip-pw", "sip-secret-101",
                "sip-domain", SIP_DOMAIN, "display-name", "Alice Martin", "user-name", "amartin", "sms-no", "5145550101");
        put(a.raw, "givenName", "Alice", "familyName", "Martin", "preferredLanguage", "en", "timeZone", "America/Montreal",
                "telCallFwdMode", "none", "telCallFwdNumber", "5145550199", "telRingCountFwd", "4", "telDoNotDisturb", "false",
                "telCallFwdOnFailureEnabled", "false", "telCallFwdOnFailureNumber", "5145550199", "telDisableTelephoneAnswering", "false",
                "forwardingEmailAddress", "alice@mail.example", "forwardVmToEmail", "false", "telRingCount", "4",
                "telBlockLongDistance", "false", "telBlockInternational", "false", "telBlockDirectoryAssistance", "false");
        put(a.alis, "1", "123 Main St, Montreal QC", "2", "456 Elm St, Laval QC");
        a.currentAli = "1";
        a.opns.add(new String[] { "1", "Mobile", "5145550177" });
        accounts.add(a);

        Account c = new Account();
        c.login = "204@1000"; c.password = "secret204"; c.company = "1000"; c.ext = "204"; c.accountNo = "700200"; c.name = "Paul Gagnon";
        put(c.devprov, "account-no", "700200", "account-id", "700200", "auth-name", "1000x204", "sip-pw", "sip-secret-204",
                "sip-domain", SIP_DOMAIN, "register-as", "1000204", "caller-id", "5145550204", "display-name", "Paul Gagnon", "user-name", "pgagnon");
        put(c.raw, "givenName", "Paul", "familyName", "Gagnon", "lang", "fr", "timeZone", "America/Montreal", "telCallFwdMode", "none",
                "telRingCount", "4", "forwardingEmailAddress", "paul@mail.example", "forwardVmToEmail", "false");
        c.opns.add(new String[] { "1", "Mobile", "5145550178" });
        accounts.add(c);

        appUsers = new LinkedHashMap<String, String>();
        put(appUsers, a.chatNumber(), a.name, c.chatNumber(), c.name, "15145550102", "Bob Tremblay", "1000,205", "Carole Roy");
    }

    static void put(Map<String, String> m, String... kv) {
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
    }

    static Account byLogin(String login) {
        for (Account a : accounts) if (a.login.equals(login)) return a;
        return null;
    }

    static Account byVmid(String vmid) {
        for (Account a : accounts) if (a.vmid().equals(vmid)) return a;
        return null;
    }

    static Account byAuthName(String authName) {
        for (Account a : accounts) if (a.devprov.get("auth-name").equals(authName)) return a;
        return null;
    }

    // ---- small helpers shared by the parts ----

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String randHex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return hex(b);
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    /** Control interface for tests: plain HTTP on 127.0.0.1:8089. */
    static void startControl() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, 8089), 0);
        http.createContext("/", ex -> {
            try {
                Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
                String path = ex.getRequestURI().getPath();
                String out = null;
                synchronized (LOCK) {
                    if (path.equals("/opn/code")) out = RestStub.lastChallengeCode;
                    else if (path.equals("/opn/unreachable")) out = String.valueOf(RestStub.unreachable.add(q.get("pn").replaceAll("\\D", "")));
                    else if (path.equals("/push/pic")) out = PushStub.pictureState(q.get("number"));
                    else if (path.equals("/sip/call")) out = SipStub.callUser(q.get("to"), q.getOrDefault("from", "15145550102"), q.getOrDefault("name", "Bob Tremblay"));
                    else if (path.equals("/sip/bye")) out = SipStub.byeCall(q.get("callid"));
                    else if (path.equals("/sip/log")) out = SipStub.log();
                    else if (path.equals("/sip/echo") && q.containsKey("drop")) out = String.valueOf(SipStub.echoDrop = Integer.parseInt(q.get("drop")));
                    else if (path.equals("/sip/echo")) out = String.valueOf(SipStub.echo = "1".equals(q.get("on")));
                    else if (path.equals("/ping/drop")) out = String.valueOf(PushStub.pingDropPercent = Integer.parseInt(q.get("percent")));
                    else if (path.equals("/sip/password")) {
                        // the account's SIP password changes on the server (the app keeps the one it was given)
                        Account a = byAuthName(q.get("auth"));
                        if (a != null) out = a.devprov.put("sip-pw", q.get("pw"));
                    }
                    else if (path.equals("/push/device")) out = PushStub.deviceState(q.get("id"));
                    else if (path.equals("/push/conv")) out = PushStub.convState(q.get("id"));
                    else if (path.equals("/push/clock")) out = String.valueOf(PushStub.clockSkew = Long.parseLong(q.get("skew")));
                    else if (path.equals("/push/setpic")) {
                        PushStub.pictures.put(PushStub.norm(q.get("number"), null), new Object[] { q.get("ext"), ex.getRequestBody().readAllBytes() });
                        out = "OK";
                    }
                    else if (path.equals("/push/hide")) out = String.valueOf(PushStub.convs.get(q.get("box")).hidden.add(PushStub.norm(q.get("number"), null)));
                    else if (path.equals("/push/act")) out = PushStub.actAs(q.get("as"), q.get("cmd"));
                    else if (path.equals("/push/unsend")) out = PushStub.unsend(q.get("box"), q.get("base"));
                    else if (path.equals("/rest/down")) out = String.valueOf(RestStub.down = Boolean.parseBoolean(q.get("on")));
                    else if (path.equals("/push/offline")) out = PushStub.setOffline(Boolean.parseBoolean(q.get("on")));
                    else if (path.equals("/push/message")) out = PushStub.injectMessage(q.get("box"), q.get("from"), q.get("to"), q.getOrDefault("text", ""), q.get("file"), ex.getRequestBody().readAllBytes());
                    else if (path.equals("/password")) {
                        // the account's web password changes (an expired login), until /reset
                        Account a = byLogin(q.get("login"));
                        if (a != null) {
                            a.password = q.get("to");
                            out = "ok";
                        }
                    }
                    else if (path.equals("/sip/registered")) out = String.valueOf(SipStub.bindings.containsKey(q.get("user")));
                    else if (path.equals("/reset")) {
                        resetFixture();
                        RestStub.reset();
                        PushStub.reset();
                        PushStub.setOffline(false);
                        SipStub.reset();
                        out = "ok";
                    }
                }
                send(ex, out == null ? 404 : 200, out == null ? "not found\n" : out + "\n");
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, e + "\n");
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws Exception {
        String outDir = args.length > 0 ? args[0] : "stubs/out";
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(outDir + "/server.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        resetFixture();
        RestStub.reset();
        PushStub.reset();
        SipStub.reset();
        RestStub.start(tls);
        PushStub.start(tls);
        SipStub.start();
        startControl();
        System.out.println("READY");
    }
}
