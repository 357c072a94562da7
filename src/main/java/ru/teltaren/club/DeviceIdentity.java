/*
 * Derives a stable device identifier: SHA-256 over a fixed prefix and the ANDROID_ID, or over a
 * random UUID kept in private preferences when ANDROID_ID is null or shorter than 8 characters.
 * The result is 64 lowercase hex digits, or an empty string on any exception.
 */
package ru.teltaren.club;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

public final class DeviceIdentity {
    public static String get(Context c) {
        try {
            String android =
                    Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (android == null || android.length() < 8) {
                android = c.getSharedPreferences("device-v05", Context.MODE_PRIVATE)
                        .getString("id", null);
                if (android == null) {
                    android = UUID.randomUUID().toString();
                    c.getSharedPreferences("device-v05", Context.MODE_PRIVATE)
                            .edit().putString("id", android).apply();
                }
            }

            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(("ru.teltaren.club|" + android).getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();

            // Masking with 255 maps each signed byte to 0–255, so every byte gives exactly two hex
            // digits.
            for (byte b : hash)
                out.append(String.format(Locale.ROOT, "%02x", b & 255));

            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
