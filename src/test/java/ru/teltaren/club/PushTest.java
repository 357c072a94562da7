/*
 * Covers Firebase push for the club app. It checks token registration with the server (repeated at
 * most once an hour per token), pushes carrying a notification id that sync through WorkManager,
 * catch-up after dropped messages, and FCM081.received's status codes and paging. A successful
 * registration stops RealtimeService polling. A rejected session clears the registration, so
 * FCM081.ready turns false.
 */
package ru.teltaren.club;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class PushTest extends ClubTest {
    /**
     * Builds count notifications for user 7 with ids 1 through count.
     */
    static JSONArray notifications(int count) throws Exception {
        JSONArray items = new JSONArray();
        for (int id = 1; id <= count; id++) items.put(new JSONObject().put("id", id).put("user_id", 7).put("title", "Клуб").put("body", "Новость " + id));
        return items;
    }

    /**
     * A push whose data payload holds only notification_id.
     */
    static RemoteMessage message(String id) {
        Bundle data = new Bundle();
        data.putString("notification_id", id);
        return new RemoteMessage(data);
    }

    /**
     * Waits for every registration submitted so far.
     */
    static void registered() throws Exception {
        // get() blocks until the empty task submitted to the same IO executor has run.
        ReflectionHelpers.<ExecutorService>getStaticField(FCM081.class, "IO").submit(() -> { }).get();
    }

    @Test
    public void aNewTokenRegistersTheDeviceOnceAnHourAndStopsPolling() throws Exception {
        signIn("https://app.example");
        FCMService081 push = Robolectric.buildService(FCMService081.class).create().get();
        push.onNewToken("fcm-token-1");
        registered();
        assertTrue(FCM081.ready(app));
        JSONObject device = served("devices").getJSONObject(0);
        assertEquals("fcm-token-1", device.getString("token"));
        assertEquals(DeviceIdentity.get(app), device.getString("device"));
        // Once push is registered, polling is no longer needed and RealtimeService is stopped.
        assertEquals(RealtimeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Clearing the devices list shows whether the next call posts anything. The same token
        // again within the hour posts nothing, while a new token posts at once.
        serve("devices", new JSONArray());
        push.onNewToken("fcm-token-1");
        registered();
        assertEquals(0, served("devices").length());
        push.onNewToken("fcm-token-2");
        registered();
        assertEquals("fcm-token-2", served("devices").getJSONObject(0).getString("token"));
    }

    @Test
    public void anUnknownTokenClearsTheBindingAndNoSessionPostsNothing() throws Exception {
        FCM081.register(app, "fcm-token-1");
        registered();
        // No session is stored, so registration posts nothing.
        assertNull(served("devices"));
        // A session whose token the server rejects must clear the stored registered flag.
        new SessionStore(app).set("{\"server\":\"https://app.example\",\"token\":\"revoked-token-000000\"}");
        app.getSharedPreferences("fcm081", 0).edit().putBoolean("registered", true).commit();
        FCM081.register(app, "fcm-token-1");
        registered();
        assertFalse(FCM081.ready(app));
    }

    @Test
    public void aPushedIdSyncsThroughWorkManagerAndIsAcknowledged() throws Exception {
        serve("notifications", notifications(5));
        signIn("https://app.example");
        Robolectric.buildService(FCMService081.class).create().get().onMessageReceived(message("5"));
        await(() -> served("received") != null);
        // The pushed id 5 is acknowledged, all five items are shown and the cursor moves to 5.
        assertEquals(5, served("received").getJSONObject(0).getLong("notification_id"));
        assertEquals(5, shown().size());
        assertEquals(5, app.getSharedPreferences("notify-v3", 0).getLong("cursor", 0));
    }

    @Test
    public void droppedMessagesCatchUpWithoutAcknowledgingAndBadIdsAreIgnored() throws Exception {
        serve("notifications", notifications(2));
        signIn("https://app.example");
        FCMService081 push = Robolectric.buildService(FCMService081.class).create().get();
        // The ids "x" and "-3" are ignored. onDeletedMessages alone triggers a catch-up sync,
        // which posts no acknowledgement.
        push.onMessageReceived(message("x"));
        push.onMessageReceived(message("-3"));
        push.onDeletedMessages();
        await(() -> shown().size() == 2);
        // Exactly one sync work item carries the worker's tag, so the three calls did not queue
        // three separate syncs.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(FCMSyncWorker081.class.getName()).get().size());
        assertNull(served("received"));
    }

    @Test
    public void syncPagesThroughAndRefusesOtherServersAndLostSessions() throws Exception {
        serve("notifications", notifications(150));
        // Without a session the sync returns 204, and a session for another server gets 403. Only
        // the matching server yields 200 and pages through all 150 items, so the cursor, shown
        // count and acknowledged id all reach 150.
        assertEquals(204, FCM081.received(app, 150));
        signIn("https://other.example");
        assertEquals(403, FCM081.received(app, 150));
        signIn("https://app.example");
        assertEquals(200, FCM081.received(app, 150));
        assertEquals(150, app.getSharedPreferences("notify-v3", 0).getLong("cursor", 0));
        assertEquals(150, shown().size());
        assertEquals(150, served("received").getJSONObject(0).getLong("notification_id"));

        app.getSharedPreferences("fcm081", 0).edit().putBoolean("registered", true).commit();
        new SessionStore(app).set("{\"server\":\"https://app.example\",\"token\":\"revoked-token-000000\"}");
        // A revoked token returns 401 and also drops the push registration.
        assertEquals(401, FCM081.received(app, 0));
        assertFalse(FCM081.ready(app));
    }
}
