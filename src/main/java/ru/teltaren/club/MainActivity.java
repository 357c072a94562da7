/*
 * Hosts the club's web app in a WebView: requests for files listed in `assets` on the exact BASE
 * origin are answered from the APK, and everything else goes to the network. onCreate wires the
 * WebView, hands it to Native52 and Native54, and adds the "Android" bridge before the first load.
 * It then checks for updates, binds push when a session is already stored, schedules a periodic
 * job and routes the launch intent. Notification taps queue a room and post in NotificationRoute,
 * which the page reads with route() and clears with routeDone(serial). While `choosing` is set,
 * onPause skips Native52.pause.
 */
package ru.teltaren.club;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The club's web app in a WebView, with the native parts handed to the page as bridges.
 */
public class MainActivity extends Activity {
    private static final String BASE = "https://app.example";
    /**
     * Filled by ExtraAssets49.install in onCreate before any request is made; only paths in this
     * set are looked for in the APK.
     */
    private final Set<String> assets = new HashSet<>();
    private final NotificationRoute route = new NotificationRoute();
    /**
     * One instance, so googleCancel reaches the sign-in that googleLogin started.
     */
    private final GoogleLogin081 google = new GoogleLogin081();
    private WebView web;
    /**
     * True while a chooser or share sheet this activity opened is up, so onPause leaves calls alone.
     */
    boolean choosing;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ExtraAssets49.install(assets);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            // Bundled copies of the site's files are served from the APK; the rest, and any
            // listed file the APK lacks, come from the network.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Maps the URL path to an asset name. A missing path or "/" becomes "index.html",
                // and any other path loses its leading slash, so "/js/app.js" becomes "js/app.js".
                String path = url.getPath() == null || url.getPath().equals("/") ? "index.html" : url.getPath().substring(1);
                // Scheme plus authority must equal BASE exactly, so another host, plain http or an
                // explicit port all return null and load normally.
                if (!BASE.equals(url.getScheme() + "://" + url.getAuthority()) || !assets.contains(path)) return null;
                try {
                    // The encoding is left null. AssetManager.open throws for a listed file that
                    // is absent, and the catch then falls back to the network.
                    return new WebResourceResponse(Mime49.type(Uri.parse(path)), null, getAssets().open(path));
                } catch (Exception missing) {
                    return null;
                }
            }
        });
        setContentView(web);
        Native52.installNow(this, web);
        Native54.attach(this, web);
        // Interfaces take effect from the next page load, so adding this before loadUrl makes it
        // present on the first page.
        web.addJavascriptInterface(new Bridge(), "Android");
        web.loadUrl(BASE + "/");
        AppUpdates.check(this);
        // An empty stored session means signed out, so push is bound at start only for a signed-in
        // user.
        if (!new SessionStore(this).get().isEmpty()) bindPush();
        // Scheduling again with the same job id 49 replaces the pending job rather than adding
        // another. Fifteen minutes is the shortest periodic interval JobScheduler allows.
        getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(49, new ComponentName(this, NotificationJob.class))
                .setPeriodic(15 * 60 * 1000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        // On a cold start from a notification tap, the launch intent itself carries room and post.
        routeFrom(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent returns it from here on. Routing runs before
        // Native52.handleIntent.
        setIntent(intent);
        routeFrom(intent);
        Native52.handleIntent(this);
    }

    /**
     * Binds push for the signed-in user and polls until it is registered.
     */
    private void bindPush() {
        FCM081.bind(this);
        // Polling starts only while FCM081 reports push as not ready.
        if (!FCM081.ready(this)) startService(new Intent(this, RealtimeService.class));
    }

    /**
     * A notification tap carries the room and post to open.
     */
    private void routeFrom(Intent intent) {
        // Either extra is enough. A missing room is queued as null and a missing post as 0.
        if (intent.hasExtra("room") || intent.hasExtra("post")) route.enqueue(intent.getStringExtra("room"), intent.getIntExtra("post", 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from a chooser or share sheet clears the flag, so a later pause reaches
        // Native52 again.
        choosing = false;
    }

    @Override
    protected void onPause() {
        // A share sheet covering the activity pauses it; the flag keeps that pause from reaching
        // Native52.
        if (!choosing) Native52.pause(this);
        super.onPause();
    }

    /**
     * The page's own bridge, "Android".
     */
    final class Bridge {
        /**
         * Saves the session, or clears it when empty: sign-in binds push and polls until push is
         * registered, sign-out drops the push binding, the Google credential state and polling.
         */
        @JavascriptInterface
        public void session(String json) {
            // SessionStore.set commits synchronously and stores null as "". Both branches below
            // therefore see the new session.
            new SessionStore(MainActivity.this).set(json);
            if (json != null && !json.isEmpty()) {
                bindPush();
                return;
            }
            // Reached for null or "", which is sign-out.
            FCM081.clear(MainActivity.this);
            GoogleLogin081.clear(MainActivity.this);
            stopService(new Intent(MainActivity.this, RealtimeService.class));
        }

        /**
         * The result goes to window.googleLogin081(idToken, error).
         */
        @JavascriptInterface
        public void googleLogin(String nonce) {
            // Bridge methods run off the UI thread, so sign-in is posted to it. JSONObject.quote
            // turns each argument into a JavaScript string literal. The `window.googleLogin081&&`
            // guard skips the call when the page defines no handler.
            runOnUiThread(() -> google.start(MainActivity.this, nonce, (idToken, error) ->
                    web.evaluateJavascript("window.googleLogin081&&window.googleLogin081(" + JSONObject.quote(idToken) + "," + JSONObject.quote(error) + ")", null)));
        }

        @JavascriptInterface
        public void googleCancel() {
            runOnUiThread(google::cancel);
        }

        @JavascriptInterface
        public String mediaBegin(String name, String mime) {
            return DecryptedMedia49.begin(MainActivity.this, name, mime);
        }

        @JavascriptInterface
        public boolean mediaAppend(String id, String b64) {
            return DecryptedMedia49.append(MainActivity.this, id, b64);
        }

        @JavascriptInterface
        public void mediaFinish(String id, boolean gallery) {
            // Only the share path opens a chooser, so the flag is raised only when `gallery` is
            // false.
            choosing = !gallery;
            DecryptedMedia49.finish(MainActivity.this, id, gallery);
        }

        @JavascriptInterface
        public void mediaCancel(String id) {
            DecryptedMedia49.cancel(MainActivity.this, id);
        }

        @JavascriptInterface
        public String updateStatus() {
            return AppUpdates.status(MainActivity.this);
        }

        /**
         * Hands the staged update to the package installer through MediaProvider.
         */
        @JavascriptInterface
        public void installUpdate() {
            File file = AppUpdates.ready(MainActivity.this);
            if (file == null) return;
            AppUpdates.prefs(MainActivity.this).edit().putBoolean("attempted", true).apply();
            // Points at the staged file under the "<package>.media" authority. The read grant lets
            // the installer open it.
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse("content://" + getPackageName() + ".media/" + file.getName()), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }

        @JavascriptInterface
        public String route() {
            NotificationRoute.Target target = route.peek();
            try {
                // Gives "" when nothing is queued. JSONObject.put can throw JSONException, which
                // is also turned into "". The serial is what the page passes back to routeDone.
                return target == null ? "" : new JSONObject().put("room", target.room).put("post", target.post).put("serial", target.serial).toString();
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface
        public void routeDone(long serial) {
            route.acknowledge(serial);
        }

        @JavascriptInterface
        public void intercom(String sid) {
            // The sid goes through unchecked; IntercomService accepts only 32 lowercase hex
            // characters and ignores a second start while a call runs.
            startService(new Intent(MainActivity.this, IntercomService.class).putExtra("sid", sid));
        }

        @JavascriptInterface
        public void intercomStop() {
            // Stopping the service runs its onDestroy, which leaves the room and posts "leave".
            stopService(new Intent(MainActivity.this, IntercomService.class));
        }
    }
}
