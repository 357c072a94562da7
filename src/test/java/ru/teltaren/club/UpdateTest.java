/*
 * Checks in-app updates against a real release APK and keystore, whose paths come from system
 * properties. offer() has the stub server announce version code 2 with the APK inline and sets the
 * installed package's signer. It then signs in, starts the activity and waits until AppUpdates is
 * no longer checking. The tests expect a sound release from the same signer to be staged and
 * installed through a content URI. A wrong digest, a wrong size or another signer must leave
 * nothing staged.
 */
package ru.teltaren.club;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import ru.teltaren.club.stubs.ClubServer;

public class UpdateTest extends ClubTest {
    byte[] apk;

    /**
     * The server offers the release APK, and the installed app carries the release key's signer.
     */
    MainActivity offer(boolean sameSigner) throws Exception {
        // club.release names the APK file that the stub server hands out.
        apk = Files.readAllBytes(new File(System.getProperty("club.release")).toPath());
        serve("release", new JSONObject().put("version_code", 2).put("version_name", "2.0").put("apk", Base64.getEncoder().encodeToString(apk)));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("club.releaseKeys"))) { keys.load(in, System.getProperty("club.storepass").toCharArray()); }
        // The release certificate's encoding stands as the signer of the installed app.
        byte[] signer = keys.getCertificate("release").getEncoded();
        // Flipping the lowest bit of the last byte makes the signer differ from the APK's, which
        // the third test uses.
        if (!sameSigner) signer[signer.length - 1] ^= 1;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature(signer)};
        signIn("https://app.example");
        MainActivity activity = start();
        checked();
        return activity;
    }

    /**
     * Waits until the static checking flag in AppUpdates is false, meaning the background check
     * has ended.
     */
    static void checked() throws Exception {
        await(() -> !ReflectionHelpers.<Boolean>getStaticField(AppUpdates.class, "checking"));
    }

    @Test
    public void aNewReleaseIsDownloadedCheckedStagedAndHandedToTheInstaller() throws Exception {
        MainActivity activity = offer(true);
        MainActivity.Bridge android = bridge(activity, "Android");
        assertEquals("Обновление готово — установить", android.updateStatus());
        Native52 android52 = bridge(activity, "Android52");
        // Progress reports the downloaded byte count, which equals the whole APK's length.
        assertEquals("{\"bytes\":" + apk.length + "}", android52.updateProgress());

        android.installUpdate();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The installer reads from the app's media provider through a file named install- plus 32
        // hex characters.
        assertTrue(install.getData().toString().matches("content://ru\\.teltaren\\.club\\.media/install-[a-f0-9]{32}\\.apk"));
        assertArrayEquals(apk, app.getContentResolver().openInputStream(install.getData()).readAllBytes());
        // The attempted preference records that an install was handed off.
        assertTrue(AppUpdates.prefs(app).getBoolean("attempted", false));

        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Once the installed version code matches the offered 2, the status is empty and no update
        // stays staged.
        installed.setLongVersionCode(2);
        assertEquals("", android.updateStatus());
        assertNull(AppUpdates.ready(app));
    }

    @Test
    public void aTamperedReleaseIsDroppedUntilARetryFindsItSound() throws Exception {
        MainActivity activity = offer(true);
        AppUpdates.clear(app);
        // A digest that does not match the APK must make the retried download be dropped.
        serve("release", ClubServer.state().getJSONObject("release").put("sha256", "0".repeat(64)));
        ((Native52) bridge(activity, "Android52")).retryUpdate();
        checked();
        assertNull(AppUpdates.ready(app));
        // The partial download file update.part is also removed.
        assertFalse(new File(app.getCacheDir(), "update.part").exists());

        // A size one byte larger than the APK must also be rejected.
        serve("release", ClubServer.state().getJSONObject("release").put("size", apk.length + 1));
        // The stored checked value is zeroed before check() is called again directly.
        AppUpdates.prefs(app).edit().putLong("checked", 0).commit();
        AppUpdates.check(app);
        checked();
        assertNull(AppUpdates.ready(app));
    }

    @Test
    public void aReleaseFromAnotherSignerIsNotStaged() throws Exception {
        offer(false);
        // An APK from another signer must not be staged.
        assertNull(AppUpdates.ready(app));
    }
}
