/*
 * Serves files from the app's cache directory, naming each by the URI's last path segment. Only
 * three name shapes resolve: share- plus 32 hex digits with an allowed extension, install- plus 32
 * hex digits with .apk, and capture- plus letters, digits, underscores or hyphens with .jpg or
 * .mp4. openFile and query both go through that check, getType asks Mime49 and then falls back to
 * suffix matching, and insert, delete and update do nothing.
 */
package ru.teltaren.club;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {
    @Override
    public boolean onCreate() { return true; }

    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Since && binds tighter than ||, a name is rejected when it is null or matches none of
        // the three patterns.
        if (name == null
                || !name.matches("share-[a-f0-9]{32}\\.(jpg|png|webp|gif|mp4|webm|pdf|txt|csv|zip|doc|docx|xls|xlsx|ppt|pptx|bin)")
                && !name.matches("install-[a-f0-9]{32}\\.apk")
                && !name.matches("capture-[a-zA-Z0-9_-]+\\.(jpg|mp4)"))
            throw new FileNotFoundException();
        return new File(getContext().getCacheDir(), name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(uri);
        // Install packages open only in mode "r"; "rw" or "w" is refused.
        if (f.getName().startsWith("install-") && !"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) {
        String type = Mime49.type(uri);
        if (type != null) return type;
        // Used only when Mime49 has no answer; suffixes are tried in order, and anything unmatched
        // is reported as image/jpeg.
        return uri.toString().endsWith(".apk") ? "application/vnd.android.package-archive"
                : uri.toString().endsWith("gif") ? "image/gif"
                : uri.toString().endsWith("webm") ? "video/webm"
                : uri.toString().endsWith("png") ? "image/png"
                : uri.toString().endsWith("webp") ? "image/webp"
                : uri.toString().endsWith("mp4") ? "video/mp4" : "image/jpeg";
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // A rejected name gives an empty cursor with the two columns; an accepted name whose file
        // does not exist reports size 0, because File.length returns 0.
        try { File f = file(uri); cursor.addRow(new Object[]{f.getName(), f.length()}); } catch (Exception ignored) {}
        return cursor;
    }
    /**
     * Writes through the provider are not supported; these return null or 0 changed rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
