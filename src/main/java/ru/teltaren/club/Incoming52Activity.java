/*
 * Shows a full-screen incoming audio call screen, over the lock screen, for the call id passed as
 * the "sid" extra. Answer hands that id to MainActivity in the "call_accept52" extra, and Decline
 * posts to the server's decline endpoint on a background thread. While the screen is up, one
 * main-looper Handler polls the incoming-calls list every 3 seconds and closes the screen once the
 * id is gone; the same Handler also closes it after a 45-second timeout. The Answer, Decline,
 * timeout and poll-close paths cancel call-category notifications through dismiss before
 * finishing.
 */
package ru.teltaren.club;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Incoming52Activity extends Activity {
    /**
     * Runs both the timeout and the poll loop on the UI thread; onDestroy clears it, so neither
     * fires after the activity is destroyed.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private String sid;
    /**
     * Written on the UI thread and read by poll threads, hence volatile; once true, the poll loop
     * stops rescheduling.
     */
    private volatile boolean answering = false;
    /**
     * True while a poll request is in flight, so a slow request (up to 8 s connect plus 8 s read)
     * makes later ticks skip starting a thread instead of stacking them.
     */
    private volatile boolean checking = false;
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        sid = getIntent().getStringExtra("sid");
        // The id is concatenated into request paths, so anything other than exactly 32 lowercase
        // hex characters finishes before any UI, timer or request is set up.
        if (sid == null || !sid.matches("[a-f0-9]{32}")) { finish(); return; }
        // These methods exist from API 27; the window flags below are added on every version as
        // well.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        LinearLayout w = new LinearLayout(this);
        w.setOrientation(LinearLayout.VERTICAL);
        w.setGravity(Gravity.CENTER);
        w.setPadding(40, 50, 40, 50);
        w.setBackgroundColor(Color.rgb(8, 8, 10));
        try {
            ImageView logo = new ImageView(this);
            try (InputStream in = getAssets().open("club-round.png")) { logo.setImageBitmap(BitmapFactory.decodeStream(in)); }
            // Converts 180 dp to pixels, e.g. density 2.0 gives a 360 by 360 px logo.
            int size = (int) (180 * getResources().getDisplayMetrics().density);
            w.addView(logo, new LinearLayout.LayoutParams(size, size));
        } catch (Exception ignored) {}
        TextView subtitle = new TextView(this);
        subtitle.setText("Входящий аудиозвонок");
        subtitle.setTextSize(24);
        subtitle.setTextColor(Color.WHITE);
        subtitle.setGravity(Gravity.CENTER);
        w.addView(subtitle);
        TextView caller = new TextView(this);
        String callerName = getIntent().getStringExtra("caller");
        // A missing name falls back to a fixed label; a 250-character name shows only its first
        // 100 characters.
        caller.setText(callerName == null ? "Ночные Путники" : callerName.substring(0, Math.min(100, callerName.length())));
        caller.setTextSize(18);
        caller.setTextColor(0xffcccccc);
        caller.setGravity(Gravity.CENTER);
        w.addView(caller);
        Button answer = new Button(this);
        answer.setText("Ответить");
        answer.setOnClickListener(unused -> {
            // Set first so the poll loop stops rescheduling and a poll that reads the flag after
            // this point does not post a close.
            answering = true;
            dismiss(this);
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the back stack,
            // delivering the extra to it, instead of stacking a new one.
            startActivity(new Intent().setClassName(this, getPackageName() + ".MainActivity").putExtra("call_accept52", sid).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
        w.addView(answer);
        Button decline = new Button(this);
        decline.setText("Отклонить");
        decline.setOnClickListener(unused -> {
            dismiss(this);
            // Network calls cannot run on the UI thread; finish() does not wait for this request
            // and its errors are dropped, so the screen closes even when the server is
            // unreachable.
            new Thread(() -> { try { api("/api/intercom/" + sid + "/decline", true); } catch (Exception ignored) {} }, "decline52").start();
            finish();
        });
        w.addView(decline);
        setContentView(w);
        // Give up ringing after 45 seconds
        timer.postDelayed(() -> { dismiss(this); finish(); }, 45000);
        // Runs the first check at once; check then reschedules itself.
        timer.post(check);
    }
    // Polls the server every 3 seconds and closes the screen once the call is no longer pending
    private final Runnable check = new Runnable() {
        @Override public void run() {
            // Returning without rescheduling is how the loop ends, apart from onDestroy clearing
            // the Handler.
            if (isFinishing() || answering) return;
            if (!checking) {
                checking = true;
                new Thread(() -> {
                    try {
                        JSONArray calls = api("/api/calls49/incoming", false).optJSONArray("calls");
                        boolean ringing = false;
                        // The call keeps ringing only if some entry's "id" equals sid; a response
                        // without a "calls" array counts as not ringing and closes the screen.
                        if (calls != null) for (int i = 0; i < calls.length(); i++) if (sid.equals(calls.getJSONObject(i).optString("id"))) ringing = true;
                        // Any exception (network error, non-200, bad JSON) skips this, so only a
                        // successful response lacking the id closes the screen.
                        if (!ringing && !answering) runOnUiThread(() -> { dismiss(Incoming52Activity.this); finish(); });
                    } catch (Exception ignored) {}
                    finally { checking = false; }
                }, "incoming52").start();
            }
            timer.postDelayed(this, 3000);
        }
    };
    /**
     * Throws on every failure, leaving it to callers to catch: it loads the stored session JSON,
     * needs its "server" to equal the fixed origin, sends the "token" as a bearer header,
     * optionally POSTs an empty JSON object, and requires status 200 with a JSON object body.
     */
    private JSONObject api(String path, boolean post) throws Exception {
        // The session store is reached by reflection
        Class<?> storeClass = Class.forName("ru.teltaren.club.SessionStore");
        Constructor<?> ctor = storeClass.getDeclaredConstructor(Context.class);
        ctor.setAccessible(true);
        Object store = ctor.newInstance(this);
        Method get = storeClass.getDeclaredMethod("get");
        get.setAccessible(true);
        // The stored session must be a JSON object; a missing "token" makes getString throw below.
        JSONObject session = new JSONObject((String) get.invoke(store));
        if (!"https://app.example".equals(session.optString("server"))) throw new IOException();
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.example" + path).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setRequestProperty("Authorization", "Bearer " + session.getString("token"));
        try {
            if (post) { c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", "application/json"); c.setDoOutput(true); try (OutputStream os = c.getOutputStream()) { os.write("{}".getBytes("UTF-8")); } }
            if (c.getResponseCode() != 200) throw new IOException();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[2048]; int length;
                // The 64 KiB cap is checked before writing, e.g. 65000 bytes buffered plus a
                // 2048-byte read gives 67048 > 65536 and throws.
                while ((length = in.read(buf)) != -1) { if (out.size() + length > 65536) throw new IOException(); out.write(buf, 0, length); }
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally { c.disconnect(); }
    }
    /**
     * Cancels, by tag and id, each of this app's active notifications whose category is call; it
     * is static so callers outside this activity can use it with any Context, and errors are
     * swallowed.
     */
    static void dismiss(Context context) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            for (StatusBarNotification n : manager.getActiveNotifications()) {
                if (Notification.CATEGORY_CALL.equals(n.getNotification().category)) manager.cancel(n.getTag(), n.getId());
            }
        } catch (Exception ignored) {}
    }
    @Override
    protected void onDestroy() { timer.removeCallbacksAndMessages(null); super.onDestroy(); }
}
