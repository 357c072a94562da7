/*
 * Exposes a JavaScript bridge named "Android54" that web pages use to read camera, microphone,
 * notification and full-screen-call status as JSON and to trigger a permission prompt. setup runs
 * on the UI thread and stores an "offered" flag in SharedPreferences, so the automatic offer
 * appears only once. It then collects the missing runtime permissions and shows one of two
 * dialogs: an all-granted notice (manual calls only), or a dialog that requests permissions, opens
 * notification settings or leads to openFull. After a request, a main-looper Handler polls the
 * grant state and opens the full-screen-call dialog once every requested permission is held.
 */
package ru.teltaren.club;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Only attach creates instances, so each bridge object is bound to the one activity it was
 * attached with.
 */
public final class Native54 {
    private final Activity activity;

    private Native54(Activity activity) {
        this.activity = activity;
    }

    public static void attach(Activity activity, WebView webView) {
        webView.addJavascriptInterface(new Native54(activity), "Android54");
    }

    /**
     * Any result of checkSelfPermission other than PERMISSION_GRANTED counts as not granted.
     */
    static boolean granted(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 34 no special grant is checked and the result is true; from 34 on it asks
     * NotificationManager.canUseFullScreenIntent.
     */
    private static boolean full(Activity activity) {
        return Build.VERSION.SDK_INT < 34 ||
            ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).canUseFullScreenIntent();
    }

    /**
     * "notifications" is true only when POST_NOTIFICATIONS is held (or the API is below 33) and
     * the app's notifications are enabled. For example, on API 33 with the permission granted but
     * notifications switched off in settings, the value is false.
     */
    @JavascriptInterface
    public String permissions() {
        try {
            return new JSONObject()
                .put("camera", granted(activity, Manifest.permission.CAMERA))
                .put("microphone", granted(activity, Manifest.permission.RECORD_AUDIO))
                .put("notifications", (Build.VERSION.SDK_INT < 33 || granted(activity, Manifest.permission.POST_NOTIFICATIONS))
                    && ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled())
                .put("full_screen_calls", full(activity))
                .toString();
        } catch (Exception e) {
            // JSONObject.put declares JSONException, so any failure yields an empty object and
            // scripts still receive parseable JSON.
            return "{}";
        }
    }

    /**
     * The manual path ignores the "offered" flag and also shows the all-granted dialog.
     */
    @JavascriptInterface
    public void requestMissing() {
        setup(activity, true);
    }

    /**
     * The automatic path returns silently on every call after the first offer.
     */
    @JavascriptInterface
    public void offer() {
        setup(activity, false);
    }

    public static void setup(Activity activity, boolean manual) {
        // Dialogs must be built on the UI thread, and bridge calls arrive off it.
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            SharedPreferences prefs = activity.getSharedPreferences("permissions54", Context.MODE_PRIVATE);
            if (!manual && prefs.getBoolean("offered", false)) return;
            // The flag is written before any check, so a manual call also marks the automatic
            // offer as done.
            prefs.edit().putBoolean("offered", true).apply();
            ArrayList<String> missing = new ArrayList<>();
            for (String p : new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
                if (!granted(activity, p)) missing.add(p);
            }
            if (Build.VERSION.SDK_INT >= 33 && !granted(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                missing.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            // Nothing is left to ask for; the automatic path ends without a dialog.
            if (missing.isEmpty() && full(activity) &&
                ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled()) {
                if (manual) {
                    new AlertDialog.Builder(activity)
                        .setMessage("Все необходимые разрешения для работы приложения предоставлены. Чтобы ограничить доступ, перейдите в настройки телефона.")
                        .setPositiveButton("Открыть настройки приложения", (d, w) ->
                            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()))))
                        .setNegativeButton("Закрыть", null)
                        .show();
                }
                return;
            }
            // Reaching here with nothing missing means only the full-screen grant or the system
            // notification switch is off.
            String message = missing.isEmpty()
                ? "Для входящих звонков и уведомлений проверьте специальные разрешения в настройках телефона."
                : "Камера нужна для фото и видеокружочков, микрофон — для голосовых и звонков, уведомления — для сообщений. Можно продолжить пользоваться приложением без этих функций.";
            if (!full(activity)) {
                message += " Также потребуется разрешить полноэкранные входящие звонки.";
            }
            new AlertDialog.Builder(activity)
                .setTitle("Разрешения приложения")
                .setMessage(message)
                .setNegativeButton("Позже", null)
                .setPositiveButton(missing.isEmpty() ? "Открыть настройки" : "Разрешить", (d, w) -> {
                if (!missing.isEmpty()) {
                    // Results go to the activity's onRequestPermissionsResult, which is not used
                    // here, so the runnable below checks grant state directly.
                    activity.requestPermissions(missing.toArray(new String[0]), 540);
                    // Poll until the requested permissions are granted, then offer the full-screen call setting.
                    if (!full(activity)) new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        // The same runnable instance reposts itself, so this counter persists
                        // across runs.
                        int attempt;
                        public void run() {
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            boolean ready = true;
                            for (String permission : missing) {
                                // A single ungranted permission keeps ready false.
                                ready &= granted(activity, permission);
                            }
                            if (ready) {
                                openFull(activity);
                            } else if (++attempt < 45) {
                                new Handler(Looper.getMainLooper()).postDelayed(this, 1000);
                            }
                        }
                    }, 1500);
                } else if (!full(activity)) {
                    openFull(activity);
                } else {
                    // The remaining case is notifications disabled at system level.
                    activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                }
            })
                .show();
        });
    }

    /**
     * Explains the setting before the app is left; the positive button opens the per-app
     * full-screen-intent settings screen.
     */
    static void openFull(Activity activity) {
        new AlertDialog.Builder(activity)
            .setTitle("Полноэкранные звонки")
            .setMessage("Разрешите показывать входящий звонок на заблокированном экране. После изменения вернитесь в приложение.")
            .setPositiveButton("Открыть настройки", (d, w) -> {
                // If no activity handles the intent, startActivity throws; the exception is
                // dropped and the user stays in the app.
                try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception ignored) {
                }
            })
            .setNegativeButton("Позже", null)
            .show();
    }
}
