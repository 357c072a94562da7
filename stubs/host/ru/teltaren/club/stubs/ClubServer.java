/*
 * Stand-in for the club's server (app.example, and moto-app.example for public QR images): HTTPS
 * on 127.0.0.1:443 with the key in the JVM's trust store. Its state is a JSON data file that it
 * reads and writes on every request:
 *   users [{id, token}], notifications [{id, user_id, title, body, room, post, kind, call49, notice}],
 *   calls [{id, callee, status, participants [{user_id, connected, quality}]}],
 *   release {version_code, version_name, apk (base64), and optionally file_id, sha256, size},
 *   notices [{id, user_id, body}], qr {"kind/id": base64 PNG}, secret;
 * and what the app sent: devices [{user_id, device, token}], received [{user_id, device, notification_id}].
 */
package ru.teltaren.club.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves HTTPS on loopback with a PKCS12 key loaded from the trust-store file and the
 * club.storepass property; a start call after the first only points the server at a new data file.
 * Each request reads its body, then under the class lock loads the state from the file, lets
 * answer change it, and writes it back, so requests run one at a time and tests can use state and
 * save between them; a failing request answers 400 and its changes are not saved. QR images,
 * signed notice previews and /rtc need no bearer token, while every other route needs one matching
 * a user's token or gets 401. Notification pages hold at most 100 of the user's items with ids
 * above the cursor, and a notice becomes a preview URL signed by HMAC-SHA256 with a secret made on
 * first use and kept in the state, valid for 600 seconds. An intercom join marks the caller
 * connected, sets the call active and returns a "callId:uid" token, which /rtc accepts to list the
 * connected participants.
 */
public final class ClubServer {
    private static HttpsServer server;
    private static File data;

    /**
     * Serves the state in the given data file; the server itself starts once per JVM.
     */
    public static synchronized void start(File file) throws Exception {
        data = file;
        if (server != null) return;
        char[] password = System.getProperty("club.storepass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ClubServer::exchange);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized JSONObject state() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    public static synchronized void save(JSONObject state) throws Exception {
        Files.write(data.toPath(), state.toString(1).getBytes(StandardCharsets.UTF_8));
    }

    private static void exchange(HttpExchange x) throws IOException {
        Object answer;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            synchronized (ClubServer.class) {
                JSONObject state = state();
                answer = answer(state, x, body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)));
                save(state);
            }
        } catch (Exception e) {
            answer = 400;
        }
        if (answer instanceof Integer) {
            x.sendResponseHeaders((Integer) answer, -1);
            x.close();
            return;
        }
        byte[] out = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json");
        x.sendResponseHeaders(200, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }

    /**
     * A JSONObject or byte[] is a 200 answer; an Integer is a status without a body.
     */
    private static Object answer(JSONObject state, HttpExchange x, JSONObject body) throws Exception {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        Map<String, String> query = query(x.getRequestURI().getRawQuery());
        if (path.matches("/public/qr52/[a-z]+/[0-9]+\\.png")) {
            String png = state.optJSONObject("qr") == null ? "" : state.getJSONObject("qr").optString(path.substring(13, path.length() - 4));
            return png.isEmpty() ? 404 : Base64.getDecoder().decode(png);
        }
        if (path.startsWith("/public/crypto53/notice/")) {
            long id = Long.parseLong(path.substring(24)), until = Long.parseLong(query.get("until"));
            JSONObject notice = find(state.optJSONArray("notices"), "id", id);
            if (notice == null || !sign(state, id, notice.getLong("user_id"), until).equals(query.get("sig"))
                    || !query.get("uid").equals(String.valueOf(notice.getLong("user_id"))) || until < System.currentTimeMillis() / 1000) return 404;
            return notice.getJSONObject("body");
        }
        if (path.equals("/rtc")) return room(state, query.get("access_token"));
        String authorization = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        JSONObject user = find(state.optJSONArray("users"), "token", authorization.replaceFirst("^Bearer ", ""));
        if (user == null) return 401;
        long uid = user.getLong("id");
        String route = method + " " + path;
        if (route.equals("GET /api/app-update")) return release(state);
        if (route.equals("GET /api/app-update/apk")) return state.has("release") ? Base64.getDecoder().decode(state.getJSONObject("release").getString("apk")) : 404;
        if (route.equals("POST /api/push/android/device")) {
            JSONArray devices = list(state, "devices");
            for (int i = devices.length() - 1; i >= 0; i--) if (devices.getJSONObject(i).getString("device").equals(body.getString("device"))) devices.remove(i);
            devices.put(new JSONObject().put("user_id", uid).put("device", body.getString("device")).put("token", body.getString("token")));
            return new JSONObject();
        }
        if (route.equals("POST /api/push/android/received")) {
            list(state, "received").put(new JSONObject().put("user_id", uid).put("device", body.getString("device")).put("notification_id", body.getLong("notification_id")));
            return new JSONObject();
        }
        if (route.equals("GET /api/notifications")) return notifications(state, uid, Long.parseLong(query.getOrDefault("after", "0")));
        if (route.equals("GET /api/calls49/incoming")) {
            JSONArray calls = new JSONArray();
            for (JSONObject c : each(state.optJSONArray("calls"))) {
                if (c.getLong("callee") == uid && c.getString("status").equals("ringing")) calls.put(new JSONObject().put("id", c.getString("id")));
            }
            return new JSONObject().put("calls", calls);
        }
        if (path.startsWith("/api/intercom/")) return intercom(state, uid, method, path.substring(14).split("/"));
        return 404;
    }

    private static Object release(JSONObject state) throws Exception {
        JSONObject release = state.optJSONObject("release");
        if (release == null) return new JSONObject();
        byte[] apk = Base64.getDecoder().decode(release.getString("apk"));
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        return new JSONObject().put("release", new JSONObject()
                .put("version_code", release.getLong("version_code")).put("version_name", release.optString("version_name"))
                .put("sha256", release.optString("sha256", hash))
                .put("file_id", release.optString("file_id", hash.substring(0, 32)))
                .put("size", release.optLong("size", apk.length)));
    }

    private static JSONObject notifications(JSONObject state, long uid, long after) throws Exception {
        JSONArray page = new JSONArray();
        long cursor = after;
        boolean more = false;
        for (JSONObject item : each(state.optJSONArray("notifications"))) {
            JSONObject n = new JSONObject(item.toString());
            if (n.getLong("user_id") != uid || n.getLong("id") <= after) continue;
            if (page.length() == 100) {
                more = true;
                break;
            }
            if (n.has("notice")) {
                long until = System.currentTimeMillis() / 1000 + 600, id = n.getLong("notice");
                n.put("preview53", new JSONObject().put("url", "/public/crypto53/notice/" + id + "?uid=" + uid + "&until=" + until + "&sig=" + sign(state, id, uid, until)));
                n.remove("notice");
            }
            page.put(n);
            cursor = n.getLong("id");
        }
        return new JSONObject().put("notifications", page).put("cursor", cursor).put("has_more", more);
    }

    private static Object intercom(JSONObject state, long uid, String method, String[] parts) throws Exception {
        JSONObject call = find(state.optJSONArray("calls"), "id", parts[0]);
        JSONObject me = call == null ? null : find(call.getJSONArray("participants"), "user_id", uid);
        if (me == null) return 404;
        if (parts.length == 1 && method.equals("GET")) {
            JSONArray participants = new JSONArray();
            for (JSONObject p : each(call.getJSONArray("participants"))) participants.put(new JSONObject().put("connected", p.optBoolean("connected")));
            return new JSONObject().put("session", new JSONObject().put("status", call.getString("status")).put("participants", participants));
        }
        if (parts.length != 2 || !method.equals("POST")) return 404;
        switch (parts[1]) {
            case "join":
                me.put("connected", true);
                call.put("status", "active");
                return new JSONObject().put("url", "wss://app.example").put("token", call.getString("id") + ":" + uid);
            case "leave":
                me.put("connected", false);
                boolean anyone = false;
                for (JSONObject p : each(call.getJSONArray("participants"))) anyone |= p.optBoolean("connected");
                if (!anyone) call.put("status", "ended");
                return new JSONObject();
            case "decline":
                call.put("status", "declined");
                return new JSONObject();
            default:
                return 404;
        }
    }

    /**
     * The media server's view of a call: its connected participants, the token's own one local.
     */
    private static Object room(JSONObject state, String token) throws Exception {
        String[] parts = String.valueOf(token).split(":");
        JSONObject call = parts.length == 2 ? find(state.optJSONArray("calls"), "id", parts[0]) : null;
        if (call == null) return 401;
        JSONArray participants = new JSONArray();
        for (JSONObject p : each(call.getJSONArray("participants"))) {
            if (!p.optBoolean("connected")) continue;
            String identity = String.valueOf(p.getLong("user_id"));
            participants.put(new JSONObject().put("identity", identity).put("quality", p.optString("quality", "UNKNOWN")).put("local", identity.equals(parts[1])));
        }
        return new JSONObject().put("participants", participants);
    }

    private static String sign(JSONObject state, long id, long uid, long until) throws Exception {
        if (!state.has("secret")) {
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            state.put("secret", Base64.getEncoder().encodeToString(secret));
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(state.getString("secret")), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal((id + "|" + uid + "|" + until).getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject find(JSONArray items, String key, Object value) throws Exception {
        for (JSONObject item : each(items)) if (String.valueOf(value).equals(item.optString(key))) return item;
        return null;
    }

    private static List<JSONObject> each(JSONArray items) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) out.add(items.getJSONObject(i));
        return out;
    }

    private static JSONArray list(JSONObject state, String key) throws Exception {
        if (!state.has(key)) state.put(key, new JSONArray());
        return state.getJSONArray(key);
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> query = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }
}
