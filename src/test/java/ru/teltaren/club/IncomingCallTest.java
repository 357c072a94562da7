/*
 * Tests the incoming-call screen. ring() seeds a ringing call for user 7 and a call notification
 * with id 9, then lets FCM081.received deliver it. It opens Incoming52Activity from the
 * notification's full-screen intent. The tests cover answering, which hands the call to
 * MainActivity and then the page, and declining, which is posted to the server. They also cover
 * the screen closing when the call stops ringing, after 45 seconds, or for a bad id.
 */
package ru.teltaren.club;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class IncomingCallTest extends ClubTest {
    /**
     * The call rings for rider 7 and is synced as a push does; the call notification's full-screen
     * intent opens the screen.
     */
    Incoming52Activity ring() throws Exception {
        signIn("https://app.example");
        // ClubNotifications skips ids at or below the stored cursor. Clearing it lets id 9 show
        // again each time ring() runs, which happens twice in the decline test.
        app.getSharedPreferences("notify-v3", 0).edit().clear().commit();
        serve("calls", new JSONArray().put(new JSONObject().put("id", SID).put("callee", 7).put("status", "ringing")
                .put("participants", new JSONArray().put(new JSONObject().put("user_id", 7)).put(new JSONObject().put("user_id", 8)))));
        serve("notifications", new JSONArray().put(new JSONObject().put("id", 9).put("user_id", 7).put("kind", "call").put("call49", SID).put("title", "Звонок").put("body", "Алексей")));
        assertEquals(200, FCM081.received(app, 9));
        Notification call = shown().get(9);
        assertEquals(Notification.CATEGORY_CALL, call.category);
        Intent screen = shadowOf(call.fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(Incoming52Activity.class, screen).setup().get();
    }

    static View child(Incoming52Activity screen, int index) {
        // Children of the screen's root layout: index 2 is the caller's name, 3 answers and 4
        // declines.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    static String state() throws Exception {
        return served("calls").getJSONObject(0).getString("status");
    }

    @Test
    public void answeringOpensTheAppAndHandsTheCallToThePage() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Incoming52Activity screen = ring();
        assertEquals("Алексей", ((TextView) child(screen, 2)).getText().toString());
        ((Button) child(screen, 3)).performClick();
        assertTrue(screen.isFinishing());
        // Answering also removes the call notification.
        assertEquals(0, shown().size());
        Intent answer = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals(SID, answer.getStringExtra("call_accept52"));

        // Delivers the answer intent through onNewIntent; 300 ms of looper time lets the follow-up
        // script run.
        main.newIntent(answer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        org.robolectric.shadows.ShadowWebView web = shadowOf(web(main.get()));
        // The page is first probed for window.acceptPrivate52. Reporting "true" back makes the app
        // call it with the sid.
        assertEquals("Boolean(window.acceptPrivate52)", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("window.acceptPrivate52('" + SID + "')", web.getLastEvaluatedJavascript());
    }

    @Test
    public void declineIsPostedAndTheScreenClosesOnceTheCallStopsRinging() throws Exception {
        Incoming52Activity screen = ring();
        ((Button) child(screen, 4)).performClick();
        assertTrue(screen.isFinishing());
        // The decline reaches the server from another thread, so the test waits for the stored
        // status.
        await(() -> state().equals("declined"));

        Incoming52Activity again = ring();
        // Four seconds pass with the call still ringing and the screen stays open. Emptying
        // "calls" then makes it close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(!again.isFinishing());
        serve("calls", new JSONArray());
        await(() -> again.isFinishing());
    }

    @Test
    public void theScreenGivesUpAfter45SecondsAndRefusesABadId() throws Exception {
        Incoming52Activity screen = ring();
        serve("users", new JSONArray());
        // At 44 seconds the screen is still up, and one more second closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertTrue(!screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
        Intent bad = new Intent(app, Incoming52Activity.class).putExtra("sid", "../calls");
        // "../calls" is not a valid id, so the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(Incoming52Activity.class, bad).setup().get().isFinishing());
    }
}
