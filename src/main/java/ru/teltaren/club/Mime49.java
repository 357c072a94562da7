/*
 * Maps the URI's last path segment to a MIME type by its lowercased extension: "bin" is fixed to
 * octet-stream, others go to MimeTypeMap.
 */
package ru.teltaren.club;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;

public final class Mime49 {
    public static String type(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null || name.lastIndexOf('.') < 0) return null;
        // For example, "a.PDF" yields "pdf".
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (ext.equals("bin")) return "application/octet-stream";
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
}
