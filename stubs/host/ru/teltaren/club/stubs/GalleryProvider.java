/*
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric lacks:
 * insert makes a row, openOutputStream writes its file under external storage at the row's
 * RELATIVE_PATH, update changes the row, delete drops both, query lists a collection's rows.
 */
package ru.teltaren.club.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rows live only in this instance's map under ids counted up from 1, and each row's file is found
 * by its RELATIVE_PATH and DISPLAY_NAME.
 */
public final class GalleryProvider extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.DATA};
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long next;

    @Override public boolean onCreate() { return true; }

    /**
     * content://media/VOLUME/images|video/media[/id]: the collection is the third segment.
     */
    private static String collection(Uri uri) { return uri.getPathSegments().get(1); }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("collection", collection(uri));
        rows.put(++next, row);
        return ContentUris.withAppendedId(uri, next);
    }

    private synchronized File file(Uri uri) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) throw new FileNotFoundException(uri.toString());
        File dir = new File(Environment.getExternalStorageDirectory(), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        dir.mkdirs();
        return new File(dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] args) {
        try {
            file(uri).delete();
        } catch (FileNotFoundException missing) {
            return 0;
        }
        rows.remove(ContentUris.parseId(uri));
        return 1;
    }

    /**
     * This stub ignores the projection, selection, arguments and sort order and returns every row
     * of the collection with fixed columns, while MediaStore applies them.
     */
    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Map.Entry<Long, ContentValues> entry : rows.entrySet()) {
            ContentValues row = entry.getValue();
            if (!row.getAsString("collection").equals(collection(uri))) continue;
            Uri item = ContentUris.withAppendedId(uri, entry.getKey());
            try {
                cursor.addRow(new Object[]{entry.getKey(), row.get(COLUMNS[1]), row.get(COLUMNS[2]), row.get(COLUMNS[3]), row.get(COLUMNS[4]), file(item).getPath()});
            } catch (FileNotFoundException gone) {
                // Deleted meanwhile.
            }
        }
        return cursor;
    }

    @Override public synchronized String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}
