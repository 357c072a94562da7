/*
 * Checks activity start-up for a signed-in user. The site loads from the server root, and all four
 * bridges are present along with the bundled call sound. Bundled assets are intercepted from the
 * APK, a periodic NotificationJob is scheduled, RealtimeService starts and push binding is tried.
 * The second test shows that polling starts only when a user is signed in and push is not
 * registered.
 */
package ru.teltaren.club;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends ClubTest {
    /**
     * A minimal GET request with no headers, enough for shouldInterceptRequest to choose between
     * the APK and the network.
     */
    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void startsTheSiteWithItsBridgesAssetsAndBackgroundWork() throws Exception {
        signIn("https://app.example");
        MainActivity activity = start();
        WebView web = web(activity);
        assertEquals("https://app.example/", shadowOf(web).getLastLoadedUrl());
        for (String name : new String[]{"Android", "Android52", "Android53", "Android54"}) assertNotNull(name, bridge(activity, name));
        assertNotEquals(0, activity.getResources().getIdentifier("rider_call49", "raw", activity.getPackageName()));

        // A bundled file is served from the APK with its type; what the APK lacks goes to the network.
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse logo = client.shouldInterceptRequest(web, get("https://app.example/club-round.png"));
        assertEquals("image/png", logo.getMimeType());
        assertArrayEquals(activity.getAssets().open("club-round.png").readAllBytes(), logo.getData().readAllBytes());
        // Returning null lets the WebView fetch the file from the network, because app.js is not
        // bundled.
        assertNull(client.shouldInterceptRequest(web, get("https://app.example/app.js")));
        // The same asset path on another host is not intercepted.
        assertNull(client.shouldInterceptRequest(web, get("https://other.example/club-round.png")));

        // The first pending job must be the periodic NotificationJob.
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(NotificationJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        assertEquals(RealtimeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Google's push service cannot be reached here, so binding ends in its failure listener.
        await(() -> ShadowLog.getLogsForTag("ClubPush").stream().anyMatch(log -> log.msg.equals("FCM token unavailable")));
    }

    @Test
    public void pollsOnlyForASignedInUserWithoutPush() {
        start();
        // With no session, start-up starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        signIn("https://app.example");
        app.getSharedPreferences("fcm081", 0).edit().putBoolean("registered", true).commit();
        start();
        // With a session but push registered, polling is also skipped.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
