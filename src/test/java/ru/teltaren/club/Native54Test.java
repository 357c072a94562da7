/*
 * Checks Android54's permission offer. The first offer() shows a dialog and requests camera,
 * microphone and notifications once accepted. After the grant, a second dialog leads to the
 * full-screen-intent settings. A repeated offer() shows nothing, while requestMissing() asks
 * again. accept() clicks each dialog's positive button and resets the dialog shadow, so the next
 * lookup sees only dialogs shown afterwards.
 */
package ru.teltaren.club;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class Native54Test extends ClubTest {
    /**
     * The order matters because assertArrayEquals compares it against the requested permissions
     * element by element.
     */
    static final String[] RUNTIME = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};

    static AlertDialog accept() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting before the click means that a dialog opened by this click becomes the new
        // latest dialog.
        ShadowAlertDialog.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void missingPermissionsAreAskedForOnceThenTheFullScreenCallSetting() throws Exception {
        MainActivity activity = start();
        Native54 android54 = bridge(activity, "Android54");
        JSONObject state = new JSONObject(android54.permissions());
        assertFalse(state.getBoolean("camera") || state.getBoolean("microphone") || state.getBoolean("notifications"));
        // This host, like a phone that has not allowed it, keeps full-screen calls off.
        assertFalse(state.getBoolean("full_screen_calls"));

        android54.offer();
        AlertDialog offer = accept();
        assertEquals("Разрешения приложения", shadowOf(offer).getTitle().toString());
        assertTrue(shadowOf(offer).getMessage().toString().endsWith("Также потребуется разрешить полноэкранные входящие звонки."));
        assertArrayEquals(RUNTIME, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(RUNTIME);
        // Two seconds of looper time let the follow-up full-screen dialog appear after the grant.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Полноэкранные звонки", shadowOf(accept()).getTitle().toString());
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(new JSONObject(android54.permissions()).getBoolean("camera"));

        android54.offer();
        // The offer is made only once, so the second call shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        android54.requestMissing();
        assertTrue(shadowOf(accept()).getMessage().toString().startsWith("Для входящих звонков и уведомлений"));
        // Accepting the requestMissing dialog leads straight to the full-screen-call dialog,
        // without the two-second wait used above.
        assertEquals("Полноэкранные звонки", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
