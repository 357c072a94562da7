/*
 * Shared base for the Robolectric tests. Before each test it starts Host with one user, id 7, who
 * holds TOKEN. Helpers sign in, read and write ClubServer state, and start MainActivity. Others
 * reach the activity's WebView and JavaScript bridges, list the active notifications, and wait on
 * work that finishes on other threads.
 */
package ru.teltaren.club;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.teltaren.club.stubs.ClubServer;
import ru.teltaren.club.stubs.Host;

/**
 * Each test starts the host with the server stand-in holding one rider, id 7.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ClubTest {
    static final String TOKEN = "rider-7-0123456789abcdef";
    /**
     * Thirty-two lowercase hex characters, the only form IntercomService accepts.
     */
    static final String SID = "0123456789abcdef0123456789abcdef";
    Application app;

    @Before
    public void host() throws Exception {
        Host.start(new JSONObject().put("users", new JSONArray().put(new JSONObject().put("id", 7).put("token", TOKEN))));
        app = RuntimeEnvironment.getApplication();
    }

    static String session(String server) {
        // Builds JSON in the shape SessionStore documents, pointing at the given server.
        return "{\"server\":\"" + server + "\",\"token\":\"" + TOKEN + "\",\"user\":{\"id\":7}}";
    }

    void signIn(String server) {
        new SessionStore(app).set(session(server));
    }

    /**
     * Puts a value into the server stand-in's state.
     */
    static void serve(String key, Object value) throws Exception {
        // Read, modify, write: other keys in the state are kept, and only `key` is replaced.
        ClubServer.save(ClubServer.state().put(key, value));
    }

    static JSONArray served(String key) throws Exception {
        return ClubServer.state().optJSONArray(key);
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView web(MainActivity activity) {
        // onCreate makes the WebView the content view, so it is the first child of the content
        // frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @SuppressWarnings("unchecked")
    static <T> T bridge(MainActivity activity, String name) {
        // The cast is unchecked, so a mismatch with the registered object's type throws
        // ClassCastException at the caller's assignment.
        return (T) shadowOf(web(activity)).getJavascriptInterface(name);
    }

    /**
     * The notifications on show, by id.
     */
    Map<Integer, Notification> shown() {
        Map<Integer, Notification> out = new HashMap<>();
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) out.put(n.getId(), n.getNotification());
        return out;
    }

    /**
     * Runs the main looper, its clock included, until the condition holds.
     */
    static void await(Callable<Boolean> done) throws Exception {
        // Runs up to 300 rounds, about 15 seconds of looper time. Each round advances the looper
        // clock 50 ms, tests the condition, then sleeps 50 ms of real time so background threads
        // can progress.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) return;
            Thread.sleep(50);
        }
        fail("Timed out");
    }
}
