// Stand-in for the game's server: the APIs the app calls, with records kept in memory. Run: java stubs/server/gsserver/GsServer.java
package gsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GsServer {
    static final String APPID = "sgp0001";
    /** productId -> {price, coin} */
    static final String[][] PRODUCTS = {{"coin100", "120", "100"}, {"coin500", "610", "500"}};

    /** androidId -> device record (androidId, appId, termId, authCode, googleId, facebookId) */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /** termId -> player entry (termId, authCode, invitationCode, status, userType, facebook_id); status above "0" restricts play */
    public final Map<String, Map<String, String>> players = new ConcurrentHashMap<>();
    /** push token -> termId */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** orderId -> productId of each granted purchase */
    public final Map<String, String> granted = new ConcurrentHashMap<>();
    /** When not 0, every request is answered with this status (e.g. 555 maintenance). */
    public volatile int status;

    private HttpServer server;

    public static void main(String[] args) throws Exception {
        start(18080);
        System.out.println("GsServer on 127.0.0.1:18080");
    }

    public static GsServer start(int port) throws Exception {
        GsServer gs = new GsServer();
        gs.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        gs.server.createContext("/", gs::handle);
        gs.server.start();
        return gs;
    }

    public void stop() {
        server.stop(0);
    }

    /** Creates a player, linked to facebookId when it is not empty. */
    public Map<String, String> newPlayer(String facebookId) {
        Map<String, String> p = new ConcurrentHashMap<>();
        p.put("termId", String.valueOf(100001 + players.size()));
        p.put("authCode", UUID.randomUUID().toString().replace("-", ""));
        p.put("invitationCode", UUID.randomUUID().toString().substring(0, 8).toUpperCase());
        p.put("status", "0");
        p.put("userType", "0");
        if (!facebookId.isEmpty()) p.put("facebook_id", facebookId);
        players.put(p.get("termId"), p);
        return p;
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> f = new ConcurrentHashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) f.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        String fb = f.getOrDefault("facebookId", "");
        Map<String, String> me = players.get(f.getOrDefault("termId", ""));
        if (me != null && !me.get("authCode").equals(f.get("authCode"))) me = null;
        int code = 200;
        String out = "{}";
        if (status != 0) {
            code = status;
        } else if (path.equals("/api/deviceuser/get")) {
            Map<String, String> d = devices.get(f.getOrDefault("androidId", ""));
            if (d == null) code = 202;
            else out = "{\"entry\":" + json(d) + "}";
        } else if (path.equals("/api/deviceuser/set")) {
            Map<String, String> d = new ConcurrentHashMap<>();
            for (String k : new String[]{"androidId", "termId", "authCode", "googleId", "facebookId"}) d.put(k, f.getOrDefault(k, ""));
            d.put("appId", APPID);
            devices.put(d.get("androidId"), d);
            code = 201;
        } else if (path.equals("/api/deviceuser/delete")) {
            code = devices.remove(f.getOrDefault("androidId", "")) != null ? 202 : 404;
        } else if (path.equals("/api/create/")) {
            code = 201;
            out = "{\"entry\":" + json(newPlayer(fb)) + "}";
        } else if (path.equals("/api/get/")) {
            Map<String, String> p = fb.isEmpty() ? me : linked(fb);
            if (p == null) code = 404;
            else out = "{\"entry\":" + json(p) + "}";
        } else if (path.equals("/api/link/")) {
            Map<String, String> other = linked(fb);
            if (me == null || fb.isEmpty()) code = 404;
            else if (other != null && other != me) code = 432;
            else {
                me.put("facebook_id", fb);
                code = 201;
                out = "{\"entry\":" + json(me) + "}";
            }
        } else if (path.equals("/api/device_token_regist/")) {
            tokens.put(f.getOrDefault("registrationId", ""), f.getOrDefault("termId", ""));
            code = 201;
        } else if (path.equals("/native/")) {
            out = "{\"data\":{\"tapjoy\":{\"placement\":" + q("[\"offerwall\"]") + "}}}";
        } else if (path.equals("/payment/get")) {
            if (!APPID.equals(str(body, "appId"))) code = 404;
            else {
                StringBuilder sb = new StringBuilder();
                for (String[] p : PRODUCTS)
                    sb.append(sb.length() == 0 ? "" : ",").append(json(Map.of("productId", p[0], "price", p[1], "coin", p[2], "status", "0")));
                out = "{\"entry\":[" + sb + "]}";
            }
        } else if (path.equals("/shop/api/purchase")) {
            String param = f.getOrDefault("param", "");
            String pid = str(param, "product_id"), oid = str(param, "orderId");
            Map<String, String> p = players.get(f.getOrDefault("sgp_term_id", ""));
            String coin = null;
            for (String[] pr : PRODUCTS) if (pr[0].equals(pid)) coin = pr[2];
            if (coin == null || oid == null || p == null || !p.get("authCode").equals(f.get("opensocial_owner_id"))) code = 400;
            else if (granted.containsKey(oid)) code = 430;
            else {
                granted.put(oid, pid);
                code = 201;
                out = "{\"data\":" + q(json(Map.of("productId", pid, "coin", coin, "orderId", oid))) + "}";
            }
        } else if (path.equals("/vm/")) {
            out = "[\"web1\",\"web2\"]";
        } else if (path.equals("/mypage/")) {
            out = "<html><body>My Page</body></html>";
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        } else {
            code = 404;
        }
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + code);
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        if (!ex.getResponseHeaders().containsKey("Content-Type")) ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private Map<String, String> linked(String fb) {
        for (Map<String, String> p : players.values()) if (fb.equals(p.get("facebook_id"))) return p;
        return null;
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The string value of key in a small JSON text, or null. */
    private static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String json(Map<String, String> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : m.entrySet()) sb.append(sb.length() > 1 ? "," : "").append(q(e.getKey())).append(':').append(q(e.getValue()));
        return sb.append('}').toString();
    }
}
