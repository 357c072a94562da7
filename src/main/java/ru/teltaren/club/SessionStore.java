package ru.teltaren.club;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in session as the page saved it: {"server": base URL, "token": bearer token,
 * "user": {"id": n}}, or "" when nobody is signed in. It lives in the app's private preferences.
 */
public final class SessionStore {
    private final SharedPreferences prefs;

    public SessionStore(Context context) {
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public String get() {
        return prefs.getString("json", "");
    }

    /**
     * Written at once, so every reader sees the new session before the caller goes on.
     */
    public void set(String json) {
        prefs.edit().putString("json", json == null ? "" : json).commit();
    }
}
