/*
 * Stages a file that arrives in base64 chunks in the app cache directory, then either copies it
 * into the shared gallery or offers it through the system share sheet. A caller opens an upload
 * with begin, which returns an id, feeds chunks to append, and ends with finish or cancel. All
 * four are synchronized on the class and share the static items map. Each step checks the owner
 * token captured at begin against the current session token, and any failure deletes the cache
 * file. begin calls sweep first, which drops uploads and matching cache files older than one hour.
 */
package ru.teltaren.club;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class DecryptedMedia49 {
    /**
     * One pending upload: the owner token captured at begin, the declared MIME type, its cache
     * file, the bytes written so far, and the creation time in epoch milliseconds that sweep
     * compares against.
     */
    private static final class Item {
        String owner;
        String mime;
        File file;
        long size;
        long created;
    }

    /**
     * Upper bound on decoded bytes per upload: 200 MiB, i.e. 209,715,200 bytes.
     */
    private static final long MAX = 200L * 1024 * 1024;
    /**
     * Pending uploads keyed by the id from begin; only touched from synchronized methods, and at
     * most three are open at once because begin refuses a fourth.
     */
    private static final Map<String, Item> items = new HashMap<>();

    // Session token of the current user, read through SessionStore by reflection.
    private static String owner(Activity a) {
        try {
            Object s = Class.forName("ru.teltaren.club.SessionStore").getConstructor(Context.class).newInstance(a);
            String j = (String) s.getClass().getMethod("get").invoke(s);
            return new JSONObject(j).optString("token");
        } catch (Exception e) {
            // Any failure, or a missing token key, yields an empty string, which begin rejects
            // through its length check and which never equals an owner stored by begin.
            return "";
        }
    }

    private static void sweep(Activity a) {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Item>> it = items.entrySet().iterator();

        while (it.hasNext()) {
            Item i = it.next()
                    .getValue();

            // 3600000 ms is one hour; an expired upload loses both its file and its map entry.
            if (now - i.created > 3600000L) {
                i.file.delete();
                it.remove();
            }
        }

        File[] list = a.getCacheDir()
                .listFiles();

        if (list == null) {
            return;
        }

        // This second pass catches cache files from this class that no longer have a map entry;
        // the pattern matches names built by begin: share-, 32 lowercase hex digits, and one of
        // the extensions begin can choose.
        for (File f : list) {
            if (f.getName()
                    .matches("share-[a-f0-9]{32}\\.(jpg|png|webp|gif|mp4|webm|pdf|txt|csv|zip|doc|docx|xls|xlsx|ppt|pptx|bin)") && now - f.lastModified() > 3600000L) {
                f.delete();
            }
        }
    }

    public static synchronized String begin(Activity a, String name, String mime) {
        try {
            sweep(a);

            String owner = owner(a);

            // Refuses when the token is shorter than 16 characters, when three uploads are already
            // open, or when the activity window has FLAG_SECURE set.
            if (owner.length() < 16 || items.size() >= 3 || (a.getWindow()
                    .getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                return "";
            }

            // The extension comes from the MIME type first, then from the name for document types,
            // else bin: image/jpeg gives jpg, video/quicktime gives mp4, application/pdf named
            // Report.PDF gives pdf, and a.exe gives bin.
            String ext = mime.equals("image/png") ? "png" : mime.equals("image/webp") ? "webp" :
                    mime.equals("image/gif") ? "gif" :
                            mime.equals("video/webm") ? "webm" : mime.startsWith("video/") ? "mp4" :
                                    mime.startsWith("image/") ? "jpg" :
                                            name.toLowerCase()
                                                    .matches(".*\\.(pdf|txt|csv|zip|doc|docx|xls|xlsx|ppt|pptx)") ? name.substring(name.lastIndexOf('.') + 1)
                                                    .toLowerCase() : "bin";

            if (ext.isEmpty()) {
                return "";
            }

            // A UUID without dashes is 32 lowercase hex digits, the shape sweep's pattern expects.
            String id = UUID.randomUUID()
                    .toString()
                    .replace("-", "");
            Item i = new Item();
            i.owner = owner;
            i.mime = mime;
            i.created = System.currentTimeMillis();

            i.file = new File(a.getCacheDir(), "share-" + id + "." + ext);

            // createNewFile returns false if the name already exists, so an existing file is never
            // reused.
            if (!i.file.createNewFile()) {
                return "";
            }

            items.put(id, i);
            return id;
        } catch (Exception e) {
            return "";
        }
    }

    public static synchronized boolean append(Activity a, String id, String b64) {
        Item i = items.get(id);

        try {
            // A chunk of at most 65536 base64 characters decodes to at most 49152 bytes; an
            // unknown id, a changed session token or an oversized chunk all go to the catch block.
            if (i == null || !i.owner.equals(owner(a)) || b64.length() > 65536) {
                throw new IOException();
            }

            // Malformed base64 makes decode throw IllegalArgumentException, which is caught the
            // same way.
            byte[] b = Base64.decode(b64, Base64.DEFAULT);

            if (i.size + b.length > MAX) {
                throw new IOException();
            }

            // Append mode makes chunks land in call order.
            try (FileOutputStream o = new FileOutputStream(i.file, true)) {
                o.write(b);
            }

            i.size += b.length;
            return true;
        } catch (Exception e) {
            // Any failure abandons the whole upload: the entry is removed and the partial file
            // deleted, so later append calls with this id return false.
            cancel(a, id);
            return false;
        }
    }

    public static synchronized void cancel(Activity a, String id) {
        Item i = items.remove(id);

        if (i != null) {
            i.file.delete();
        }
    }

    public static synchronized void finish(Activity a, final String id, final boolean gallery) {
        // Removing first consumes the id whatever happens next; a second finish or cancel for it
        // does nothing.
        final Item i = items.remove(id);

        if (i == null) {
            return;
        }

        // An empty upload, or one whose session token changed, is discarded without touching the
        // UI.
        if (!i.owner.equals(owner(a)) || i.size == 0) {
            i.file.delete();
            return;
        }

        // Toast and startActivity run on the UI thread; the token is checked again because the
        // session can change before the runnable runs.
        a.runOnUiThread(new Runnable() {
            public void run() {
                Uri inserted = null;

                try {
                    if (!i.owner.equals(owner(a))) {
                        throw new IOException();
                    }

                    if (gallery) {
                        // MediaStore RELATIVE_PATH and IS_PENDING need API 29; below that the
                        // thrown message becomes the toast text in the catch block.
                        if (Build.VERSION.SDK_INT < 29) {
                            throw new IOException("На Android 8–9 используйте «Поделиться».");
                        }

                        ContentValues v = new ContentValues();
                        v.put(MediaStore.MediaColumns.DISPLAY_NAME, i.file.getName());
                        v.put(MediaStore.MediaColumns.MIME_TYPE, i.mime);
                        v.put(MediaStore.MediaColumns.RELATIVE_PATH, i.mime.startsWith("video/") ? Environment.DIRECTORY_MOVIES + "/TeltaRen" : Environment.DIRECTORY_PICTURES + "/TeltaRen");
                        // IS_PENDING 1 keeps the entry hidden from other apps until the copy ends
                        // and the flag is cleared below.
                        v.put(MediaStore.MediaColumns.IS_PENDING, 1);

                        ContentResolver resolver = a.getContentResolver();

                        // The collection uses the same video/ test as RELATIVE_PATH, so folder and
                        // collection agree.
                        inserted = resolver.insert(Uri.parse("content://media/external_primary/" + (i.mime.startsWith("video/") ? "video" : "images") + "/media"), v);

                        if (inserted == null) {
                            throw new IOException();
                        }

                        try (InputStream in = new FileInputStream(i.file); OutputStream out = resolver.openOutputStream(inserted)) {
                            if (out == null) {
                                throw new IOException();
                            }

                            byte[] buf = new byte[65536];
                            int n;

                            while ((n = in.read(buf)) != -1) {
                                out.write(buf, 0, n);
                            }
                        }

                        v.clear();
                        v.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        resolver.update(inserted, v, null, null);

                        i.file.delete();
                        Toast.makeText(a, "Сохранено в галерею", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Share path: the URI names the cache file under the authority package name
                    // plus .media; the file is left in place here and sweep deletes it once it is
                    // over an hour old.
                    Uri uri = Uri.parse("content://" + a.getPackageName() + ".media/" + i.file.getName());

                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType(i.mime);
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    send.setClipData(ClipData.newRawUri("TeltaRen", uri));
                    // ClipData together with FLAG_GRANT_READ_URI_PERMISSION passes read access for
                    // the URI to the app the user picks.
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    a.startActivity(Intent.createChooser(send, "Поделиться"));
                } catch (Exception e) {
                    // Removes a half-written gallery entry so no pending row is left behind;
                    // errors from that cleanup are ignored.
                    if (inserted != null) {
                        try {
                            a.getContentResolver()
                                    .delete(inserted, null, null);
                        } catch (Exception ignore) {
                        }
                    }

                    i.file.delete();

                    // A null message, as from the bare IOException checks, falls back to a generic
                    // failure text.
                    Toast.makeText(a, e.getMessage() == null ? "Не удалось сохранить файл" : e.getMessage(), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

}
