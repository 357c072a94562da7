/*
 * Drives the Android52 bridge of a Robolectric-built MainActivity and checks what it does to the
 * shadowed platform. The areas covered are the permission report, the full-screen-call settings
 * intent, the keep-screen-on flag, proximity-driven audio routing, the ringtone player, saving a
 * QR image into MediaStore and opening the share sheet. Every test starts from the activity,
 * bridge and bundled PNG that open() prepares. Several tests read the bridge's private fields
 * through ReflectionHelpers, so renaming those fields breaks these tests even when behaviour stays
 * the same.
 */
package ru.teltaren.club;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class Native52Test extends ClubTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * The object the page reaches as "Android52", looked up by that name on the activity.
     */
    Native52 android52;
    /**
     * Bytes of the bundled club-round.png asset. They are the expected content for both the
     * gallery save and the shared card.
     */
    byte[] png;

    @Before
    public void open() throws Exception {
        // setup() takes the activity through create, start and resume, so the bridge is registered
        // before it is looked up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        android52 = bridge(activity, "Android52");
        png = activity.getAssets().open("club-round.png").readAllBytes();
    }

    /**
     * Registers a proximity sensor with a maximum range of 5. The voice test sends 0 and then 5,
     * so the two readings fall on opposite sides of the bridge's near/far decision.
     */
    Sensor proximity() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(5f);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    @Test
    public void permissionsWakeAndTheCallScreenSettings() throws Exception {
        JSONObject before = new JSONObject(android52.permissions());
        // Nothing is granted yet and no proximity sensor is registered, so both flags must be
        // false.
        assertFalse(before.getBoolean("microphone") || before.getBoolean("proximity"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        proximity();
        JSONObject after = new JSONObject(android52.permissions());
        // Granting RECORD_AUDIO and adding the sensor turns both flags true. For full_screen_calls
        // only the key's presence is checked here.
        assertTrue(after.getBoolean("microphone") && after.getBoolean("proximity") && after.has("full_screen_calls"));

        android52.callScreenSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.getAction());
        // The data URI names the app's own package, so the settings screen opens for this app.
        assertEquals("package:ru.teltaren.club", settings.getDataString());
        android52.wakeCall(true);
        // Masks out the single keep-screen-on bit. wakeCall(true) must set it, and wakeCall(false)
        // must clear it again.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        android52.wakeCall(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void voiceModeRoutesCallsToTheEarpieceWhileTheSensorIsNear() {
        Sensor sensor = proximity();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        AudioManager audio = app.getSystemService(AudioManager.class);
        android52.voiceMode(true);
        // The bridge itself is the sensor listener, so hasListener is asked about android52.
        assertTrue(shadowOf(sensors).hasListener(android52));
        // A reading of 0 counts as near. The audio mode must switch to in-communication, which
        // routes sound to the earpiece.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0}).build());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // The page learns about the change through evaluated JavaScript. The call only runs if the
        // page defines privateVoiceNear52.
        assertEquals("window.privateVoiceNear52&&window.privateVoiceNear52(true)", shadowOf(web(activity)).getLastEvaluatedJavascript());
        // A reading equal to the sensor's maximum range of 5 must bring the audio mode back to
        // normal.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{5}).build());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        android52.voiceMode(false);
        assertFalse(shadowOf(sensors).hasListener(android52));
    }

    @Test
    public void ringPlaysTheClubRingtoneUnlessACallIsShown() throws Exception {
        android52.ring(true);
        // The player is held in the private field "ring" and read reflectively.
        MediaPlayer ring = ReflectionHelpers.getField(android52, "ring");
        assertTrue(ring.isPlaying());
        // Builds the android.resource URI of raw/rider_call49 from its resource id. The player's
        // data source must be exactly this sound.
        Uri sound = Uri.parse("android.resource://ru.teltaren.club/" + activity.getResources().getIdentifier("rider_call49", "raw", "ru.teltaren.club"));
        assertEquals(DataSource.toDataSource(activity, sound), shadowOf(ring).getDataSource());
        android52.ring(false);
        // Stopping the ring releases the player and leaves the field null.
        assertNull(ReflectionHelpers.getField(android52, "ring"));

        // Once a call notification is shown, ring(true) starts nothing. After dismissCalls()
        // removes it, ringing works again.
        ClubNotifications.process(app, NotificationsTest.page(1, new JSONObject().put("id", 1).put("kind", "call").put("call49", SID)));
        android52.ring(true);
        assertNull(ReflectionHelpers.getField(android52, "ring"));
        android52.dismissCalls();
        assertEquals(0, shown().size());
        android52.ring(true);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(android52, "ring")).isPlaying());
    }

    @Test
    public void saveQrStoresTheServersPngInTheGallery() throws Exception {
        // The stub server holds two QR entries: a real PNG under event/12, and under news/3 a
        // payload whose save is expected to fail.
        serve("qr", new JSONObject().put("event/12", Base64.getEncoder().encodeToString(png)).put("news/3", "bm90IGEgcG5n"));
        android52.saveQr("https://moto-app.example/public/qr52/event/12.png");
        // Saving runs asynchronously, so the test waits for the success toast before it queries
        // MediaStore.
        await(() -> "QR-код сохранён".equals(ShadowToast.getTextOfLatestToast()));
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The stored file's display name is MotoApp-QR- followed by digits, for example
            // MotoApp-QR-17.png.
            assertTrue(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)).matches("MotoApp-QR-[0-9]+\\.png"));
            // IS_PENDING is back to 0, so the insert was completed and the image is visible.
            assertEquals(0, row.getInt(row.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)));
            assertArrayEquals(png, Files.readAllBytes(new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA))).toPath()));
        }
        android52.saveQr("https://moto-app.example/public/qr52/news/3.png");
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Не удалось"));
        // A URL on another host is refused outright, without a toast. The count stays at 2: one
        // toast for success and one for the failed news/3 save.
        android52.saveQr("https://elsewhere.example/public/qr52/event/12.png");
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void shareCardOpensTheShareSheetWithoutEndingVoiceMode() throws Exception {
        proximity();
        android52.voiceMode(true);
        // The card arrives as a base64 PNG data URL, and the link comes along as separate text.
        android52.shareCard("data:image/png;base64," + Base64.getEncoder().encodeToString(png), "https://moto-app.example/events/5");
        await(() -> activity.choosing);
        // The started activity is the chooser. The actual SEND intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://moto-app.example/events/5", send.getStringExtra(Intent.EXTRA_TEXT));
        // EXTRA_STREAM points at a content URI whose bytes are the original PNG.
        assertArrayEquals(png, app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes());
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // The pause caused by showing the share sheet must leave the proximity listener
        // registered, so voice mode survives sharing.
        controller.pause();
        assertTrue(shadowOf(sensors).hasListener(android52));
        // A later ordinary resume and pause, once the main looper has idled, does end voice mode
        // and removes the listener.
        controller.resume().pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(sensors).hasListener(android52));
    }
}
