/*
 * The start command (see the README): the server stand-in on stubs/club-data.json, then the app's
 * launcher activity under Robolectric, as the page would use it, printing what the app shows.
 */
package ru.teltaren.club.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import ru.teltaren.club.MainActivity;
import ru.teltaren.club.NotificationJob;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        JSONObject state = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/club-data.json")), StandardCharsets.UTF_8));
        Host.start(state);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf((android.webkit.WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        System.out.println("Page loaded: " + web.getLastLoadedUrl());
        for (String bridge : new String[]{"Android", "Android52", "Android53", "Android54"}) {
            System.out.println("Bridge " + bridge + ": " + (web.getJavascriptInterface(bridge) == null ? "missing" : "attached"));
        }
        // The page signs in the seed user, as the club's site does after login.
        JSONObject user = state.getJSONArray("users").getJSONObject(0);
        Object android = web.getJavascriptInterface("Android");
        Method session = android.getClass().getMethod("session", String.class);
        session.setAccessible(true);
        session.invoke(android, new JSONObject().put("server", "https://app.example")
                .put("token", user.getString("token")).put("user", new JSONObject().put("id", user.getLong("id"))).toString());
        // The system runs the scheduled notification job.
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        Robolectric.buildService(NotificationJob.class).create().get().onStartJob(null);
        for (int i = 0; i < 100 && notifications.getActiveNotifications().length == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (StatusBarNotification shown : notifications.getActiveNotifications()) {
            System.out.println("Notification: " + shown.getNotification().extras.getCharSequence("android.title") + " — " + shown.getNotification().extras.getCharSequence("android.text"));
        }
    }
}
