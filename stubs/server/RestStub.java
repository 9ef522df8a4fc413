// Stand-in for the app's REST servers (api.example, dev-api.example), for loopback tests only.
// HTTPS on 127.0.0.1:443, paths under /srv/ws/v5/ as RESTFulHelper sends them.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class RestStub {

    static final String BASE = "/srv/ws/v5/";
    static final String[] KNOWN_SETTINGS = { "telCallFwdNumber", "telRingCountFwd", "telCallFwdMode", "telDoNotDisturb",
            "telCallFwdOnFailureEnabled", "telCallFwdOnFailureNumber", "telDisableTelephoneAnswering", "forwardingEmailAddress",
            "forwardVmToEmail", "telRingCount", "telBlockLongDistance", "telBlockInternational", "telBlockDirectoryAssistance",
            "preferredLanguage", "lang", "timeZone" };

    /** An OPN verification job: owner, number, label, code, state. */
    static class Job {
        StubMain.Account owner;
        String phoneNo, label, code;
        boolean verified;
    }

    static Map<String, Job> jobs;
    static int nextJob;
    static String lastChallengeCode;
    /** Numbers the server's verification call cannot reach (digits only; control /opn/unreachable?pn=). */
    static java.util.Set<String> unreachable;
    /** Control /rest/down: while down, every request gets 503, as when the server can't be reached. */
    static boolean down;

    static void reset() {
        jobs = new HashMap<String, Job>();
        nextJob = 1;
        lastChallengeCode = null;
        unreachable = new java.util.HashSet<String>();
        down = false;
    }

    static void start(SSLContext tls) throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(StubMain.HOST, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", ex -> {
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String[] r;
                synchronized (StubMain.LOCK) {
                    r = handle(ex, body);
                }
                if (r[1] != null) ex.getResponseHeaders().set("Location", r[1]);
                ex.getResponseHeaders().set("Content-Type", r[2] == null ? "application/xml; charset=utf-8" : r[2]);
                StubMain.send(ex, Integer.parseInt(r[0]), r[3]);
            } catch (Exception e) {
                e.printStackTrace();
                StubMain.send(ex, 500, "");
            }
        });
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    /** Returns { status, location, content type, body }. */
    static String[] handle(HttpExchange ex, String body) {
        if (down) return reply(503, "");
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StubMain.parseForm(ex.getRequestURI().getRawQuery());
        String host = ex.getRequestHeaders().getFirst("Host");
        StubMain.Account acct = authenticate(ex.getRequestHeaders().getFirst("Authorization"), host != null && host.startsWith("dev-api."));
        if (acct == null) return reply(401, "");
        if (!path.startsWith(BASE)) return reply(404, "");
        String[] p = path.substring(BASE.length()).split("/");

        // pstn/{phone}/account  or  pstn/{company}/account/users/x{ext}
        if (p[0].equals("pstn") && p.length >= 3 && p[2].equals("account")) {
            boolean mine = acct.isCentrex() ? p.length == 5 && p[1].equals(acct.company) && p[4].equals("x" + acct.ext)
                    : p.length == 3 && p[1].equals(acct.phone);
            if (!mine) return reply(401, "");
            if (method.equals("PUT")) return saveSettings(acct, StubMain.parseForm(body));
            if (!acct.isCentrex() && "devprov".equals(q.get("view"))) return reply(200, settingsXml(acct.devprov));
            return reply(200, settingsXml(acct.raw));
        }
        // sip/devices/{deviceId}/mobile?account={company}&user=x{ext}
        if (p[0].equals("sip") && p.length == 4 && p[1].equals("devices") && p[3].equals("mobile")) {
            if (!acct.isCentrex() || !acct.company.equals(q.get("account")) || !("x" + acct.ext).equals(q.get("user"))) return reply(401, "");
            if (method.equals("PUT")) {
                acct.devices.add(p[2]);
                return reply(200, settingsXml(new HashMap<String, String>()));
            }
            return acct.devices.contains(p[2]) ? reply(200, settingsXml(acct.devprov)) : reply(404, "");
        }
        // accounts/{pk}/...
        if (p[0].equals("accounts") && p.length >= 3) {
            if (!p[1].equals(acct.accountNo)) return reply(401, "");
            int i = 2;
            if (p[i].equals("users") && p.length > 3) {
                if (!p[3].equals("x" + acct.ext)) return reply(401, "");
                i = 4;
            }
            String rest = String.join("/", java.util.Arrays.copyOfRange(p, i, p.length));
            if (rest.equals("alis") && !acct.isCentrex()) {
                if (method.equals("PUT")) {
                    if (!acct.alis.containsKey(q.get("current"))) return reply(400, "<error locDesc=\"Unknown location\"/>");
                    acct.currentAli = q.get("current");
                }
                return reply(200, alisXml(acct));
            }
            if (rest.equals("users") && i == 2 && acct.isCentrex()) return json(200, directoryJson(acct));
            if (rest.equals("opns") && method.equals("GET")) return json(200, opnsJson(acct));
            if (rest.equals("opns") && method.equals("DELETE")) {
                for (String[] o : acct.opns) {
                    if (o[0].equals(q.get("pk"))) {
                        acct.opns.remove(o);
                        return reply(200, "");
                    }
                }
                return reply(404, "");
            }
            if (rest.equals("opns/jobs") && method.equals("POST")) {
                Map<String, String> f = StubMain.parseForm(body);
                Job j = new Job();
                j.owner = acct;
                j.phoneNo = f.get("phoneNo");
                j.label = f.get("label");
                if (j.phoneNo == null || !j.phoneNo.replaceAll("\\D", "").matches("1?\\d{10}")) return reply(400, "");
                String id = String.valueOf(nextJob++);
                jobs.put(id, j);
                String loc = "https://" + (host == null ? "api.example" : host) + path + "/" + id;
                return new String[] { "201", loc, "application/json", "{\"id\":\"" + id + "\"}" };
            }
            if (rest.startsWith("opns/jobs/")) return jobStep(acct, method, rest.substring("opns/jobs/".length()).split("/"), body);
        }
        return reply(404, "");
    }

    static String[] jobStep(StubMain.Account acct, String method, String[] p, String body) {
        Job j = jobs.get(p[0]);
        if (j == null || j.owner != acct || p.length != 2) return reply(404, "");
        if (p[1].equals("challenge") && method.equals("POST")) {
            // The real server phones the number with this code; tests read it from the control port.
            String digits = j.phoneNo.replaceAll("\\D", "");
            if (unreachable.contains(digits) || unreachable.contains(digits.replaceFirst("^1", ""))) return new String[] { "200", null, "text/plain", "false" };
            j.code = String.format("%04d", StubMain.RND.nextInt(10000));
            lastChallengeCode = j.code;
            return new String[] { "200", null, "text/plain", "true" };
        }
        if (p[1].equals("verification") && method.equals("PUT")) {
            if (j.code == null || !j.code.equals(StubMain.parseForm(body).get("answer"))) return reply(406, "");
            j.verified = true;
            return reply(200, "");
        }
        if (p[1].equals("action") && method.equals("POST")) {
            if (!j.verified) return reply(403, "");
            acct.opns.add(new String[] { String.valueOf(acct.nextOpnPk++), j.label, j.phoneNo });
            jobs.remove(p[0]);
            return reply(200, "");
        }
        return reply(404, "");
    }

    /** Basic "user;ucode:password;pcode", as RESTFulHelper builds it. */
    static StubMain.Account authenticate(String header, boolean dev) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String s;
        try {
            s = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = s.indexOf(':');
        if (colon < 0) return null;
        String left = s.substring(0, colon), right = s.substring(colon + 1);
        int l = left.lastIndexOf(';'), r = right.lastIndexOf(';');
        if (l < 0 || r < 0) return null;
        if (!left.substring(l + 1).equals(dev ? "DEV_USER_CODE" : "PROD_USER_CODE")) return null;
        if (!right.substring(r + 1).equals(dev ? "DEV_PASS_CODE" : "PROD_PASS_CODE")) return null;
        StubMain.Account a = StubMain.byLogin(left.substring(0, l));
        String pw = right.substring(0, r);
        if (a == null) return null;
        // The password part is unescaped leniently ("\x" gives x); the fixture passwords hold no ';' or '\'.
        return a.password.equals(pw) || a.password.equals(pw.replaceAll("\\\\(.)", "$1")) ? a : null;
    }

    static String[] saveSettings(StubMain.Account acct, Map<String, String> form) {
        List<String> known = java.util.Arrays.asList(KNOWN_SETTINGS);
        for (String k : form.keySet()) {
            if (!known.contains(k)) return reply(400, "<error locDesc=\"Unknown setting: " + xml(k) + "\"/>");
            if (form.get(k).isEmpty()) return reply(400, "<error locDesc=\"Empty value: " + xml(k) + "\"/>");
        }
        acct.raw.putAll(form);
        return reply(200, settingsXml(acct.raw));
    }

    static String settingsXml(Map<String, String> m) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n");
        for (Map.Entry<String, String> e : m.entrySet()) {
            sb.append("<setting name=\"").append(xml(e.getKey())).append("\" value=\"").append(xml(e.getValue())).append("\"/>\n");
        }
        return sb.append("</settings>\n").toString();
    }

    static String alisXml(StubMain.Account a) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<alis current=\"" + a.currentAli + "\">\n");
        for (Map.Entry<String, String> e : a.alis.entrySet()) {
            sb.append("<ali id=\"").append(e.getKey()).append("\" caption=\"").append(xml(e.getValue())).append("\"/>\n");
        }
        return sb.append("</alis>\n").toString();
    }

    static String opnsJson(StubMain.Account a) {
        return "{\"opns\":" + opnsArray(a) + "}";
    }

    static String opnsArray(StubMain.Account a) {
        List<String> items = new ArrayList<String>();
        for (String[] o : a.opns) items.add("{\"pk\":\"" + o[0] + "\",\"label\":" + js(o[1]) + ",\"pn\":" + js(o[2]) + "}");
        return "[" + String.join(",", items) + "]";
    }

    static String directoryJson(StubMain.Account a) {
        List<String> items = new ArrayList<String>();
        for (String[] u : StubMain.directory) {
            // the account's own OPNs; another user's cell phone (a fourth field) as its one OPN
            String opns = u[0].equals(a.ext) ? opnsArray(a) : u.length > 3 ? "[{\"pk\":\"0\",\"label\":\"cellLabelId\",\"pn\":" + js(u[3]) + "}]" : "[]";
            items.add(js("x" + u[0]) + ":{\"ext\":" + js(u[0]) + ",\"givenName\":" + js(u[1]) + ",\"familyName\":" + js(u[2]) + ",\"opns\":" + opns + "}");
        }
        return "{" + String.join(",", items) + "}";
    }

    static String[] reply(int code, String body) {
        return new String[] { String.valueOf(code), null, null, body };
    }

    static String[] json(int code, String body) {
        return new String[] { String.valueOf(code), null, "application/json", body };
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String js(String s) {
        return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }
}
