/*
 * Tests IntercomService through the "Android" bridge. Starting it with SID joins the room, and the
 * server then marks user 7 connected and the call "active". Native53.callQuality reports "poor"
 * while the call runs. Stopping it makes callQuality return "{}" and the later "leave" clears user
 * 7's connection.
 */
package ru.teltaren.club;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class IntercomTest extends ClubTest {
    static boolean connected(long user) throws Exception {
        // Looks up the participant by user id. An absent user or a missing "connected" flag counts
        // as not connected.
        JSONArray participants = served("calls").getJSONObject(0).getJSONArray("participants");
        for (int i = 0; i < participants.length(); i++) {
            if (participants.getJSONObject(i).getLong("user_id") == user) return participants.getJSONObject(i).optBoolean("connected");
        }
        return false;
    }

    @Test
    public void aCallJoinsItsRoomReportsItsQualityAndLeavesWhenStopped() throws Exception {
        signIn("https://app.example");
        serve("calls", new JSONArray().put(new JSONObject().put("id", SID).put("callee", 7).put("status", "ringing").put("participants", new JSONArray()
                .put(new JSONObject().put("user_id", 7).put("quality", "GOOD"))
                .put(new JSONObject().put("user_id", 8).put("quality", "POOR").put("connected", true)))));
        MainActivity activity = start();
        // Signing in makes onCreate start RealtimeService. Clearing the list makes the next
        // started service the intercom one.
        shadowOf(app).clearStartedServices();
        MainActivity.Bridge android = bridge(activity, "Android");
        Native53 android53 = bridge(activity, "Android53");
        assertEquals("{}", android53.callQuality());

        android.intercom(SID);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IntercomService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records startService, so the service is built from the captured intent
        // and its start command is run by hand.
        ServiceController<IntercomService> call = Robolectric.buildService(IntercomService.class, started).create().startCommand(0, 1);
        // Joining runs on an IO coroutine, so the test waits until a quality appears.
        await(() -> !android53.callQuality().equals("{}"));
        assertEquals("{\"quality\":\"poor\"}", android53.callQuality());
        assertEquals(true, connected(7));
        assertEquals("active", served("calls").getJSONObject(0).getString("status"));

        android.intercomStop();
        assertEquals(IntercomService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        call.destroy();
        // onDestroy clears the instance at once, so the quality is "{}" immediately, while "leave"
        // is posted on its own coroutine and needs awaiting.
        assertEquals("{}", android53.callQuality());
        await(() -> !connected(7));
    }
}
