/*
 * Checks the session lifecycle through the Android bridge. Setting a session stores it, starts
 * RealtimeService and begins push binding. An empty session clears the store and the push
 * registration, clears the Google account stub once and stops polling. Native53.session accepts
 * only a session for the app server that carries a non-empty token.
 */
package ru.teltaren.club;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.security.GeneralSecurityException;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import ru.teltaren.club.stubs.GoogleAccounts;

public class SessionTest extends ClubTest {
    @Test
    public void signInStoresTheSessionAndPollsAndSignOutDropsPushGoogleAndPolling() throws Exception {
        MainActivity activity = start();
        MainActivity.Bridge android = bridge(activity, "Android");
        android.session(session("https://app.example"));
        assertEquals(session("https://app.example"), new SessionStore(app).get());
        assertEquals(RealtimeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Any ClubPush log entry shows that push binding was attempted after sign-in.
        await(() -> ShadowLog.getLogsForTag("ClubPush").size() > 0);

        app.getSharedPreferences("fcm081", 0).edit().putBoolean("registered", true).commit();
        android.session("");
        assertEquals("", new SessionStore(app).get());
        assertFalse(FCM081.ready(app));
        // The GoogleAccounts stub counts clear calls, and sign-out must clear exactly once.
        assertEquals(1, GoogleAccounts.cleared);
        assertEquals(RealtimeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void onlyASessionOfTheAppServerWithATokenIsUsed() throws Exception {
        signIn("https://app.example");
        assertEquals(7, Native53.session(app).getJSONObject("user").getLong("id"));
        signIn("https://other.example");
        // A session for another server is refused with GeneralSecurityException.
        assertThrows(GeneralSecurityException.class, () -> Native53.session(app));
        new SessionStore(app).set("{\"server\":\"https://app.example\",\"token\":\"\"}");
        // The right server with an empty token is refused the same way.
        assertThrows(GeneralSecurityException.class, () -> Native53.session(app));
    }
}
