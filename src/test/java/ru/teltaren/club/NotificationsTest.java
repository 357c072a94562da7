/*
 * Feeds server-shaped pages into ClubNotifications.process and checks three things. Items at or
 * below the stored cursor are skipped, the cursor never moves back, and a tap on a notification
 * hands its room and post to the page through the Android bridge. Each route carries a serial,
 * which routeDone must acknowledge before the next route appears.
 */
package ru.teltaren.club;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NotificationsTest extends ClubTest {
    static JSONObject page(long cursor, JSONObject... items) throws Exception {
        return new JSONObject().put("notifications", new org.json.JSONArray(java.util.Arrays.asList(items))).put("cursor", cursor).put("has_more", false);
    }

    static JSONObject item(long id, String room, int post) throws Exception {
        return new JSONObject().put("id", id).put("title", "Клуб").put("body", "Новость " + id).put("room", room).put("post", post);
    }

    @Test
    public void newItemsAreShownAndATapHandsTheirRoomAndPostToThePage() throws Exception {
        // A stored cursor of 2 makes item 2 count as already seen, so only item 3 is shown.
        app.getSharedPreferences("notify-v3", 0).edit().putLong("cursor", 2).commit();
        ClubNotifications.process(app, page(3, item(2, "old", 1), item(3, "club-news", 12)));
        assertEquals(1, shown().size());
        Notification note = shown().get(3);
        assertEquals("Новость 3", note.extras.getString(Notification.EXTRA_TEXT));
        // An empty page with cursor 1 must not move the stored cursor back from 3.
        ClubNotifications.process(app, page(1));
        assertEquals(3, app.getSharedPreferences("notify-v3", 0).getLong("cursor", 0));

        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        MainActivity.Bridge android = bridge(controller.get(), "Android");
        // The first tap route gets serial 1. routeDone(1) acknowledges it, and then the second
        // tap's route appears with serial 2.
        assertEquals("{\"room\":\"club-news\",\"post\":12,\"serial\":1}", android.route());
        ClubNotifications.process(app, page(4, item(4, "rides", 0)));
        // newIntent delivers the second tap to the already running activity.
        controller.newIntent(shadowOf(shown().get(4).contentIntent).getSavedIntent());
        android.routeDone(1);
        assertEquals("{\"room\":\"rides\",\"post\":0,\"serial\":2}", android.route());
        android.routeDone(2);
        // After serial 2 is acknowledged, no route is pending, which is reported as an empty
        // string.
        assertEquals("", android.route());
    }
}
