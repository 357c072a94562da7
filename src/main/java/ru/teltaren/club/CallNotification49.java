/*
 * Turns a notification builder into a high-priority incoming-call notification when the payload is
 * a JSONObject whose kind is "call". It creates a notification channel with a raw ringtone sound
 * through reflection and points the builder at that channel. It then adds a full-screen intent
 * that opens the incoming-call activity for a 32-hex-digit call id, falling back to the builder's
 * content intent. Any exception is swallowed, leaving the builder as far as it got.
 */
package ru.teltaren.club;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;

import org.json.JSONObject;

public final class CallNotification49 {
    public static void configure(Notification.Builder builder, Context context, Object dataValue) {
        try {
            if (!(dataValue instanceof JSONObject)
                    || !"call".equals(((JSONObject) dataValue).optString("kind"))) return;
            // getIdentifier returns 0 when no raw resource of that name exists, so the URI then
            // ends in "/0".
            Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/"
                    + context.getResources().getIdentifier("rider_call49", "raw", context.getPackageName()));
            // On a platform without these classes Class.forName throws and configure returns
            // before touching the builder.
            Class<?> channelClass = Class.forName("android.app.NotificationChannel");
            Class<?> attributesClass = Class.forName("android.media.AudioAttributes");
            Object attributesBuilder = Class.forName("android.media.AudioAttributes$Builder")
                    .getDeclaredConstructor().newInstance();
            attributesBuilder.getClass().getMethod("setUsage", int.class).invoke(attributesBuilder, AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
            attributesBuilder.getClass().getMethod("setContentType", int.class).invoke(attributesBuilder, AudioAttributes.CONTENT_TYPE_MUSIC);
            Object attributes = attributesBuilder.getClass().getMethod("build").invoke(attributesBuilder);
            Object channel = channelClass.getConstructor(String.class, CharSequence.class, int.class)
                    .newInstance("teltaren-calls52", "Аудиозвонки", NotificationManager.IMPORTANCE_HIGH);
            channelClass.getMethod("setSound", Uri.class, attributesClass).invoke(channel, sound, attributes);
            channelClass.getMethod("enableVibration", boolean.class).invoke(channel, true);
            Object manager = context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.getClass().getMethod("createNotificationChannel", channelClass).invoke(manager, channel);
            builder.getClass().getMethod("setChannelId", String.class).invoke(builder, "teltaren-calls52");
            builder.getClass().getMethod("setCategory", String.class).invoke(builder, "call");
            // The notification is withdrawn after 45000 ms if still shown.
            builder.getClass().getMethod("setTimeoutAfter", long.class).invoke(builder, 45000L);
            String room = ((JSONObject) dataValue).optString("room");
            String sid = ((JSONObject) dataValue).optString("call49");
            // "call49_" is 7 characters, so a room "call49_<id>" yields the id through
            // substring(7) when no explicit id was sent.
            if (sid.isEmpty() && room.startsWith("call49_")) sid = room.substring(7);
            if (sid.matches("[a-f0-9]{32}")) {
                // Using the id's hashCode as request code keeps pending intents for different
                // calls apart, while FLAG_UPDATE_CURRENT refreshes the extras for a repeated call.
                PendingIntent intent = PendingIntent.getActivity(context, sid.hashCode(),
                        new Intent(context, Incoming52Activity.class).putExtra("sid", sid)
                                .putExtra("caller", ((JSONObject) dataValue).optString("body")),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setFullScreenIntent(intent, true);
            } else if (builder.build().contentIntent != null) {
                builder.setFullScreenIntent(builder.build().contentIntent, true);
            }
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setOngoing(false);
        } catch (Exception ignored) {
        }
    }
}
