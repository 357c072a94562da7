/*
 * Passes Firebase messaging events on: a new token goes to registration, while pushes and
 * dropped-message notices become notification sync jobs.
 */
package ru.teltaren.club;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class FCMService081 extends FirebaseMessagingService {
    @Override public void onNewToken(String token) { FCM081.register(this, token); }
    @Override public void onDeletedMessages() { FCM081.enqueueSync(this, 0); }
    @Override public void onMessageReceived(RemoteMessage message) {
        // A message without a positive numeric notification_id is ignored, and a parse failure is
        // silently swallowed.
        try { long id = Long.parseLong(message.getData().get("notification_id")); if (id > 0) FCM081.enqueueSync(this, id); } catch (Exception ignored) { }
    }
}
