/*
 * Checks a server for a newer build of the app, downloads its APK into the cache directory and
 * records it as ready to install. check starts at most one worker thread at a time, gated by the
 * checking flag and a one-minute throttle kept in the "checked" preference. The thread fetches
 * release metadata and downloads to update.part. Only after validate confirms the SHA-256, package
 * name, signers and version code does it rename the file to install-<fileId>.apk. ready, status
 * and clear read and reset the preferences the thread writes, and clear also runs whenever the
 * offered release is no newer than the installed one.
 */
package ru.teltaren.club;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class AppUpdates {
    private static final String BASE = "https://app.example";
    private static final String PREF = "updates057";
    /**
     * Set under the class lock before the thread starts and reset in the thread's finally, so
     * overlapping calls to check return early instead of starting a second download.
     */
    private static volatile boolean checking;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    static void afterBackground(Context context) {
    }

    static void check(Context caller) {
        // The worker thread may outlive the caller, so it holds the application context rather
        // than the one passed in.
        Context context = caller.getApplicationContext();
        synchronized (AppUpdates.class) {
            if (checking || !prefs(context).getBoolean("enabled", true)) return;
            // If the last metadata fetch was 30000 ms ago, 30000 < 60000 and check returns; at
            // 61000 ms it proceeds. "checked" is written only after a 200 response is read, so
            // failed requests do not start the throttle.
            if (System.currentTimeMillis() - prefs(context).getLong("checked", 0) < 60000) return;
            checking = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File partFile = new File(context.getCacheDir(), "update.part");
                try {
                    JSONObject store = new JSONObject(new SessionStore(context).get());
                    // Skips the check unless the saved session's server equals BASE, the host both
                    // requests below are sent to with that session's token.
                    if (!BASE.equals(store.optString("server"))) return;
                    HttpURLConnection connection = connection(context, store, "/api/app-update");
                    JSONObject release;
                    try {
                        if (connection.getResponseCode() != 200) return;
                        InputStream stream = connection.getInputStream();
                        try {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            byte[] buffer = new byte[4096];
                            while (true) {
                                int read = stream.read(buffer);
                                if (read == -1) break;
                                // Caps the metadata body at 16000 bytes; a longer response throws
                                // and ends the check through the catch below.
                                if (output.size() + read > 16_000) throw new IOException();
                                output.write(buffer, 0, read);
                            }
                            release = new JSONObject(output.toString("UTF-8")).optJSONObject("release");
                        } finally {
                            if (stream != null) stream.close();
                        }
                    } finally {
                        connection.disconnect();
                    }
                    prefs(context).edit().putLong("checked", System.currentTimeMillis()).apply();
                    if (release == null) return;
                    long version = release.getLong("version_code");
                    // A release whose version_code is at or below the installed one removes any
                    // earlier download and its preferences.
                    if (version <= installed(context)) {
                        clear(context);
                        return;
                    }
                    String fileId = release.getString("file_id");
                    String hash = release.getString("sha256");
                    // Rejects metadata whose id or hash is not lowercase hex of 32 or 64
                    // characters, or whose declared size exceeds 50 MiB (52428800 bytes). The id
                    // check also keeps the target name within the pattern ready accepts.
                    if (!fileId.matches("[a-f0-9]{32}") || !hash.matches("[a-f0-9]{64}") || release.getLong("size") > 50L * 1024 * 1024) throw new IOException();
                    File target = new File(context.getCacheDir(), "install-" + fileId + ".apk");
                    // An already downloaded file with the same stored hash is validated again and
                    // kept, and no preferences are written on this path.
                    if (target.isFile() && prefs(context).getString("hash", "").equals(hash)) {
                        validate(context, target, version, hash);
                        return;
                    }

                    HttpURLConnection download = connection(context, store, "/api/app-update/apk");
                    try {
                        if (download.getResponseCode() != 200) throw new IOException();
                        long total = 0;
                        InputStream stream = download.getInputStream();
                        try {
                            OutputStream output = new FileOutputStream(partFile);
                            try {
                                byte[] buffer = new byte[32768];
                                while (true) {
                                    int read = stream.read(buffer);
                                    if (read == -1) break;
                                    total += read;
                                    Native52.progress(total);
                                    // Counting bytes as they arrive stops a stream longer than 50
                                    // MiB even when no length is declared.
                                    if (total > 50L * 1024 * 1024) throw new IOException();
                                    output.write(buffer, 0, read);
                                }
                            } finally {
                                output.close();
                            }
                        } finally {
                            if (stream != null) stream.close();
                        }
                        // The byte count must equal the declared size exactly, or the catch
                        // discards the partial file.
                        if (total != release.getLong("size")) throw new IOException();
                    } finally {
                        download.disconnect();
                    }
                    // The session must still be the one the download was made with
                    if (!store.optString("token").equals(new JSONObject(new SessionStore(context).get()).optString("token"))) throw new IOException();
                    // Validating before the rename means the install-*.apk name is only given to a
                    // file that passed the hash, signer and version checks.
                    validate(context, partFile, version, hash);
                    if (target.exists() && !target.delete()) throw new IOException();
                    if (!partFile.renameTo(target)) throw new IOException();
                    // Records the file name, hash, version code and version name that ready and
                    // status read back.
                    prefs(context).edit().putString("ready", target.getName()).putString("hash", hash).putLong("code", version).putString("name", release.optString("version_name")).putBoolean("attempted", false).apply();
                } catch (Exception ignored) {
                    // Any exception discards update.part; an existing target file and its
                    // preferences stay as they were.
                    partFile.delete();
                } finally {
                    // Runs on every exit path, including the early returns, so a later call can
                    // start a new check.
                    checking = false;
                }
            }
        }, "community-update-download").start();
    }

    /**
     * Redirects are not followed, so a 3xx arrives as a non-200 code, which both callers treat as
     * failure.
     */
    static HttpURLConnection connection(Context context, JSONObject store, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(45000);
        connection.setRequestProperty("Authorization", "Bearer " + store.getString("token"));
        connection.setRequestProperty("X-Device-ID", DeviceIdentity.get(context));
        return connection;
    }

    static long installed(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // getLongVersionCode exists from API 28; older platforms only offer the int versionCode.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Throws unless the file's SHA-256 in lowercase hex equals hash, the archive is this app's
     * package with the same signers in the same order, and its version code equals version and
     * exceeds the installed one.
     */
    static void validate(Context context, File file, long version, String hash) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder();
        // Masking turns each signed byte into 0..255 so it formats as exactly two hex digits, e.g.
        // byte -1 becomes "ff".
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        if (!actual.toString().equals(hash)) throw new IOException("Integrity");
        PackageInfo candidate = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo current = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        // An empty signer list is rejected too, so the loop below always compares at least one
        // signature.
        if (candidate == null || !context.getPackageName().equals(candidate.packageName) || candidate.signatures == null || current.signatures == null || candidate.signatures.length != current.signatures.length || candidate.signatures.length == 0) {
            throw new IOException("Package");
        }
        for (int i = 0; i < candidate.signatures.length; i++) {
            if (!candidate.signatures[i].equals(current.signatures[i])) throw new IOException("Signer");
        }
        long candidateVersion = Build.VERSION.SDK_INT >= 28 ? candidate.getLongVersionCode() : candidate.versionCode;
        if (candidateVersion != version || candidateVersion <= installed(context)) throw new IOException("Version");
    }

    static File ready(Context context) {
        String name = prefs(context).getString("ready", "");
        // Accepts only names in the form the download thread writes, so a stored value cannot name
        // some other file.
        if (!name.matches("install-[a-f0-9]{32}\\.apk")) return null;
        File file = new File(context.getCacheDir(), name);
        return file.isFile() ? file : null;
    }

    static String status(Context context) {
        try {
            // When the recorded code is not newer than the installed version, including a missing
            // "code" read as 0, clear removes the stale file and keys.
            if (prefs(context).getLong("code", 0) <= installed(context)) {
                clear(context);
                return "";
            }
            File file = ready(context);
            // The label is returned only while the file still exists; any exception yields an
            // empty string.
            return file != null ? "Обновление готово — установить" : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Deletes the file only if ready still resolves it, and removes the download keys while
     * leaving "checked", "enabled" and "name" in place.
     */
    static void clear(Context context) {
        File file = ready(context);
        if (file != null) file.delete();
        prefs(context).edit().remove("ready").remove("code")
                .remove("hash").putBoolean("attempted", false).apply();
    }

}
