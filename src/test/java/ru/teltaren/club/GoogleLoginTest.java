/*
 * Tests the googleLogin bridge. On success the page receives an ID token whose payload carries the
 * page's nonce and an empty error. A bad nonce or a closed sheet gives an empty token with an
 * error word.
 */
package ru.teltaren.club;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

import ru.teltaren.club.stubs.GoogleAccounts;

public class GoogleLoginTest extends ClubTest {
    static final String NONCE = "nonce-0123456789abcdefghijklmnopqrstuvwxyz_";

    static String login(MainActivity activity, String nonce) {
        MainActivity.Bridge android = bridge(activity, "Android");
        android.googleLogin(nonce);
        // Runs the task posted with runOnUiThread, and the callback it triggers, before the last
        // evaluated script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web(activity)).getLastEvaluatedJavascript();
    }

    @Test
    public void theIdTokenForThePagesNonceGoesBackToThePage() throws Exception {
        String script = login(start(), NONCE);
        assertTrue(script, script.startsWith("window.googleLogin081&&window.googleLogin081(\"") && script.endsWith("\",\"\")"));
        // Splitting on double quotes puts the token, the first quoted argument, at index 1.
        String token = script.split("\"")[1];
        // The JWT payload is the second dot-separated segment, in base64url.
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
        assertEquals(NONCE, claims.getString("nonce"));
        assertEquals("rider@example.com", claims.getString("email"));
    }

    @Test
    public void aClosedSheetIsCancelledAndABadNonceUnavailable() {
        MainActivity activity = start();
        // "short" is refused as "unavailable". Clearing GoogleAccounts.picked makes the next
        // sign-in report "cancelled".
        assertTrue(login(activity, "short").endsWith("(\"\",\"unavailable\")"));
        GoogleAccounts.picked = null;
        assertTrue(login(activity, NONCE).endsWith("(\"\",\"cancelled\")"));
    }
}
