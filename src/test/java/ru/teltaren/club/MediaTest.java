/*
 * Tests media staging through the bridge: mediaBegin, base64 chunks through mediaAppend, then
 * mediaFinish to the share sheet or the gallery. The ".media" provider must hand staged files to
 * other apps with their type, name and size. Staging refuses oversize chunks, a further item and
 * ids from another session. The provider serves only staged names and keeps update files
 * read-only.
 */
package ru.teltaren.club;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MediaTest extends ClubTest {
    /**
     * 27 bytes, sent as a 10-byte chunk and a 17-byte chunk.
     */
    static final byte[] PHOTO = "photo bytes of a night ride".getBytes();
    MainActivity activity;
    MainActivity.Bridge android;

    /**
     * Stages the photo in two chunks, as the page sends it.
     */
    String stage(String name, String mime) {
        // The first call signs in and starts the activity; later calls in the same test reuse it.
        if (activity == null) {
            signIn("https://app.example");
            activity = start();
            android = bridge(activity, "Android");
        }
        String id = android.mediaBegin(name, mime);
        assertTrue(android.mediaAppend(id, Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(PHOTO, 10))));
        assertTrue(android.mediaAppend(id, Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(PHOTO, 10, PHOTO.length))));
        return id;
    }

    Uri shared(String id) {
        // `gallery` false takes the share path, which opens a chooser wrapping an ACTION_SEND.
        android.mediaFinish(id, false);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void sharedMediaReachesOtherAppsThroughTheShareSheet() throws Exception {
        Uri photo = shared(stage("ride.jpg", "image/jpeg"));
        assertTrue(activity.choosing);
        // Staged shares are named "share-" plus 32 hex characters and keep the file's extension.
        assertTrue(photo.toString().matches("content://ru\\.teltaren\\.club\\.media/share-[a-f0-9]{32}\\.jpg"));
        ContentResolver other = app.getContentResolver();
        assertArrayEquals(PHOTO, other.openInputStream(photo).readAllBytes());
        assertEquals("image/jpeg", other.getType(photo));
        try (Cursor row = other.query(photo, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(photo.getLastPathSegment(), row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(PHOTO.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The extension comes from the lower-cased name, so "Report.DOCX" shared as
        // application/octet-stream still ends in ".docx".
        assertTrue(shared(stage("Report.DOCX", "application/octet-stream")).toString().endsWith(".docx"));
    }

    @Test
    public void savedMediaLandsInTheGallery() throws Exception {
        String id = stage("clip.mp4", "video/mp4");
        android.mediaFinish(id, true);
        assertEquals("Сохранено в галерею", ShadowToast.getTextOfLatestToast());
        // Saving to the gallery leaves no share copy in the cache.
        assertFalse(new File(app.getCacheDir(), "share-" + id + ".mp4").exists());
        try (Cursor row = app.getContentResolver().query(Uri.parse("content://media/external_primary/video/media"), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The item is filed under Movies/TeltaRen, and IS_PENDING 0 shows it has been
            // published.
            assertEquals("Movies/TeltaRen", row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(0, row.getInt(row.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)));
            assertArrayEquals(PHOTO, Files.readAllBytes(new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA))).toPath()));
        }
    }

    @Test
    public void stagingRefusesOtherSessionsOversizeChunksAndAFourthItem() {
        String id = stage("a.png", "image/png");
        // A 65,537-character chunk is refused. After that, the same id refuses even a valid
        // four-character chunk.
        assertFalse(android.mediaAppend(id, "A".repeat(65537)));
        assertFalse(android.mediaAppend(id, "AAAA"));
        String first = stage("b.png", "image/png"), second = stage("c.png", "image/png"), third = stage("d.png", "image/png");
        // With b, c and d staged, one more mediaBegin returns "".
        assertEquals("", android.mediaBegin("e.png", "image/png"));
        android.mediaCancel(second);
        android.mediaCancel(third);
        // A different token in the session makes appends to an id staged earlier fail.
        new SessionStore(app).set(session("https://app.example").replace(TOKEN, "another-rider-token-01"));
        assertFalse(android.mediaAppend(first, "AAAA"));
        // A session whose token is "short" cannot begin staging.
        new SessionStore(app).set("{\"server\":\"https://app.example\",\"token\":\"short\"}");
        assertEquals("", android.mediaBegin("f.png", "image/png"));
        android.mediaCancel(first);
    }

    @Test
    public void theProviderServesOnlyStagedNamesAndKeepsUpdatesReadOnly() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        String base = "content://ru.teltaren.club.media/";
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(base + "notes.txt")));
        // An encoded "../" name is refused just like an unstaged one.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(base + "..%2Fshared_prefs%2Fsession.xml")));
        try (Cursor none = resolver.query(Uri.parse(base + "notes.txt"), null, null, null, null)) {
            // A query for an unknown name returns an empty cursor rather than throwing.
            assertEquals(0, none.getCount());
        }
        Uri update = Uri.parse(base + "install-" + SID + ".apk");
        // Writes an "install-" file straight into the cache directory, as the update flow stages
        // it.
        Files.write(new File(app.getCacheDir(), update.getLastPathSegment()).toPath(), PHOTO);
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(update));
        assertArrayEquals(PHOTO, resolver.openInputStream(update).readAllBytes());
        // The type follows the name: "install-" gives the package-archive type, a ".bin" share
        // gives application/octet-stream, and "capture-" gives image/jpeg.
        assertEquals("application/vnd.android.package-archive", resolver.getType(update));
        assertEquals("application/octet-stream", resolver.getType(Uri.parse(base + "share-" + SID + ".bin")));
        assertEquals("image/jpeg", resolver.getType(Uri.parse(base + "capture-x")));
    }
}
