/*
 * Links this device's Firebase push token to the signed-in club session and pulls new
 * notifications when a push arrives. bind or a new token leads to register, which posts the device
 * and token on one background thread and records the binding in the "fcm081" preferences. A push
 * leads to enqueueSync, and its WorkManager job calls received, which pages through notifications
 * after the cursor stored in "notify-v3" and passes each page to ClubNotifications.process. Each
 * network step re-reads the session, and a 401 from the server wipes the stored binding.
 */
package ru.teltaren.club;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FCM081 {
    /**
     * Registrations run one at a time on this thread, so the binding check and its write in
     * register cannot interleave between two token callbacks.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * This is true only after a registration POST has succeeded and been recorded; clear resets it
     * to false.
     */
    static boolean ready(Context context) { return context.getSharedPreferences("fcm081", Context.MODE_PRIVATE).getBoolean("registered", false); }
    static void bind(Context context) {
        Context c = context.getApplicationContext();
        // Token failures and initialization errors are only logged, so nothing is retried here; a
        // later token reaches register through FCMService081.onNewToken.
        try { FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> register(c, t)).addOnFailureListener(e -> Log.w("ClubPush", "FCM token unavailable")); } catch (Exception e) { Log.w("ClubPush", "FCM initialization unavailable"); }
    }
    static void register(Context context, String token) {
        Context c = context.getApplicationContext();
        // An empty session means nobody is signed in, so no request is made.
        IO.execute(() -> { try { String s = new SessionStore(c).get(); if (s.isEmpty()) return;
            // The fingerprint covers the push token, server and session token, so signing in to
            // another account changes it and forces a fresh POST despite the one-hour window.
            String fp = fingerprint(token, s); var p = c.getSharedPreferences("fcm081", Context.MODE_PRIVATE);
            // Skip re-registering the same token/session pair within an hour.
            if (fp.equals(p.getString("binding", "")) && System.currentTimeMillis() - p.getLong("boundAt", 0) < 3_600_000L) return;
            // The binding is saved only if the session is unchanged after the POST, so a logout or
            // account switch during the request is not recorded. Any exception leaves the binding
            // unsaved, so the next call tries again.
            if (post(c, s, "/api/push/android/device", new JSONObject().put("device", DeviceIdentity.get(c)).put("token", token)) && s.equals(new SessionStore(c).get())) { p.edit().putBoolean("registered", true).putString("binding", fp).putLong("boundAt", System.currentTimeMillis()).apply(); c.stopService(new Intent(c, RealtimeService.class)); }
        } catch (Exception e) { Log.w("ClubPush", "FCM registration deferred"); } });
    }
    /**
     * This wipes registered, binding and boundAt, so ready turns false and the next register posts
     * again.
     */
    static void clear(Context context) { context.getSharedPreferences("fcm081", Context.MODE_PRIVATE).edit().clear().apply(); }
    static void enqueueSync(Context context, long notificationId) {
        // The unique name uses the id with KEEP, so repeated pushes for one id collapse into a
        // single pending job, and every id-0 sync shares one name.
        Context c = context.getApplicationContext(); Data data = new Data.Builder().putLong("notification_id", notificationId).build();
        // The job waits for a network connection, and retries back off exponentially starting at
        // 10 seconds.
        var req = new OneTimeWorkRequest.Builder(FCMSyncWorker081.class).setInputData(data).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS);
        // On API 31 and up the job asks to run expedited and falls back to a normal run when the
        // expedited quota is used up.
        if (Build.VERSION.SDK_INT >= 31) req.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        WorkManager.getInstance(c).enqueueUniqueWork("teltaren-fcm-" + notificationId, ExistingWorkPolicy.KEEP, req.build());
    }
    /**
     * The result tells the worker what to do: 200 means done, 204 means there is no session or it
     * changed, another HTTP status is passed through, and 0 means retry later.
     */
    static int received(Context context, long notificationId) {
        Context c = context.getApplicationContext(); String session = new SessionStore(c).get(); if (session.isEmpty()) return 204;
        HttpURLConnection con = null; try {
            JSONObject s = new JSONObject(session); String server = s.optString("server");
            // Only known club servers receive the session token.
            if (!server.equals("https://app.example") && !server.equals("https://203.0.113.10")) return 403;
            // At most five pages are fetched per run; if more remain, the loop ends and returns 0
            // so the job runs again from the saved cursor.
            for (int page = 0; page < 5; page++) {
                if (!sameSession(session, new SessionStore(c).get())) return 204;
                // The cursor is re-read on each page because ClubNotifications.process moves it
                // forward.
                long cursor = c.getSharedPreferences("notify-v3", Context.MODE_PRIVATE).getLong("cursor", 0);
                con = (HttpURLConnection) new URL(server + "/api/notifications?after=" + cursor).openConnection();
                con.setInstanceFollowRedirects(false); con.setConnectTimeout(5000); con.setReadTimeout(10000);
                con.setRequestProperty("Authorization", "Bearer " + s.getString("token")); con.setRequestProperty("X-Device-ID", DeviceIdentity.get(c));
                // A 401 removes the push binding, and any status other than 200 ends the sync with
                // that status.
                int status = con.getResponseCode(); if (status == 401) clear(c); if (status != 200) return status;
                ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[8192];
                // The body is capped at 4,194,304 bytes; a larger one throws, and the catch turns
                // it into 0.
                try (var in = con.getInputStream()) { for (int n; (n = in.read(buf)) != -1;) { out.write(buf, 0, n); if (out.size() > 4_194_304) throw new IOException(); } }
                // The connection is closed and nulled here, so the finally block does not close it
                // a second time.
                JSONObject payload = new JSONObject(out.toString("UTF-8")); con.disconnect(); con = null;
                if (!sameSession(session, new SessionStore(c).get())) return 204;
                ClubNotifications.process(c, payload); long next = payload.optLong("cursor", cursor);
                // The stored cursor must have caught up with the server's one.
                if (c.getSharedPreferences("notify-v3", Context.MODE_PRIVATE).getLong("cursor", 0) < next) return 0;
                JSONArray a = payload.optJSONArray("notifications");
                // Without has_more, a full page of 100 or a pushed id beyond the cursor means
                // more. For example, cursor 50, 100 items and next 150 loops again; next staying
                // at 50 stops instead of looping without progress.
                boolean more = payload.optBoolean("has_more", a != null && a.length() >= 100 || notificationId > next);
                if (more && next > cursor) continue;
                // Only a push with a real id is acknowledged. The acknowledgement's result is
                // ignored, so 200 is returned even if it fails.
                if (notificationId > 0) post(c, session, "/api/push/android/received", new JSONObject().put("device", DeviceIdentity.get(c)).put("notification_id", notificationId));
                return 200;
            }
            return 0;
        } catch (Exception e) { Log.w("ClubPush", "FCM sync deferred"); } finally { if (con != null) con.disconnect(); } return 0;
    }
    /**
     * Sends a JSON POST and returns true on any 2xx status. It returns false without a request if
     * the server is not one of the two allowed or the token is empty.
     */
    private static boolean post(Context context, String session, String path, JSONObject body) throws Exception {
        JSONObject s = new JSONObject(session); String server = s.optString("server");
        if (!server.equals("https://app.example") && !server.equals("https://203.0.113.10")) return false;
        String token = s.optString("token"); if (token.isEmpty()) return false;
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(5000); c.setReadTimeout(7000); c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json"); c.setRequestProperty("Authorization", "Bearer " + token); c.setRequestProperty("X-Device-ID", DeviceIdentity.get(context)); c.setDoOutput(true);
        // Fixed-length streaming sends the exact byte count, so the body is not buffered in
        // chunks.
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(data.length);
        try { try (var out = c.getOutputStream()) { out.write(data); } int status = c.getResponseCode(); if (status == 401) clear(context); return status >= 200 && status < 300; } finally { c.disconnect(); }
    }
    /**
     * Only the server and token fields are compared, and a value that does not parse counts as a
     * different session.
     */
    static boolean sameSession(String oldValue, String newValue) {
        try { var a = new JSONObject(oldValue); var b = new JSONObject(newValue); return a.optString("server").equals(b.optString("server")) && a.optString("token").equals(b.optString("token")); }
        catch (Exception e) { return false; }
    }
    private static String fingerprint(String token, String session) throws Exception {
        // The digest is SHA-256 over the push token, server and session token joined by newlines,
        // written as 64 lowercase hex characters.
        JSONObject s = new JSONObject(session); byte[] d = MessageDigest.getInstance("SHA-256").digest((token + "\n" + s.optString("server") + "\n" + s.optString("token")).getBytes(StandardCharsets.UTF_8));
        StringBuilder r = new StringBuilder(); for (byte b : d) r.append(String.format(Locale.ROOT, "%02x", b)); return r.toString();
    }
}
