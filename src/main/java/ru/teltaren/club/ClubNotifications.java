package ru.teltaren.club;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the club's notifications. The cursor in "notify-v3" is the last id shown; FCM081.received
 * checks that it caught up with each page.
 */
public final class ClubNotifications {
    private static final String CHANNEL = "teltaren-messages";

    /**
     * The payload is {"notifications": [items], "cursor": n, "has_more": b}. Items at or below the
     * stored cursor were shown before and are skipped; the cursor never moves back.
     */
    static synchronized void process(Context context, JSONObject payload) {
        SharedPreferences prefs = context.getSharedPreferences("notify-v3", Context.MODE_PRIVATE);
        long cursor = prefs.getLong("cursor", 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Сообщения", NotificationManager.IMPORTANCE_HIGH));
        JSONArray items = payload.optJSONArray("notifications");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || item.optLong("id") <= cursor) continue;
            int id = (int) item.optLong("id");
            Native53.decorate(context, item);
            Intent open = new Intent(context, MainActivity.class).putExtra("room", item.optString("room")).putExtra("post", item.optInt("post"));
            Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(item.optString("title"))
                    .setContentText(item.optString("body"))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            CallNotification49.configure(builder, context, item);
            manager.notify(id, builder.build());
        }
        prefs.edit().putLong("cursor", Math.max(cursor, payload.optLong("cursor", cursor))).apply();
    }

    /**
     * Fetches and shows what came after the stored cursor; id 0 acknowledges nothing.
     */
    static void poll(Context context) {
        FCM081.received(context, 0);
    }
}
