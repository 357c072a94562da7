/*
 * Bridges a WebView page to native features: a JavaScript interface exposes per-user RSA preview
 * keys, device fingerprint storage, call quality and a ringback tone, and decorate rewrites
 * incoming message objects with decrypted preview text. Every user-scoped action first reads the
 * stored session through session and requires the server to match BASE and a non-empty token. The
 * private key is wrapped with an AndroidKeyStore AES-GCM key and cached per process. Ringing state
 * lives on the main looper and is changed only inside handler posts, while a background thread
 * polls the call status.
 */
package ru.teltaren.club;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Native53 {
  private static final String BASE = "https://app.example";
  /**
   * Static, so all bridge instances share one cache; pair holds the class lock while reading and
   * writing it.
   */
  private static final Map<String, KeyPair> keyCache = new HashMap<>();
  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private ToneGenerator tone;
  private long ringStart;
  /**
   * Empty means not ringing; volatile because the polling thread compares it after its request
   * returns.
   */
  private volatile String ringSid = "";
  private volatile boolean polling = false;
  /**
   * Reschedules itself every 4 s while a call rings: each pass plays a 1 s tone and starts one
   * status poll unless the previous poll is still running, which the polling flag prevents.
   */
  private final Runnable tick = new Runnable() {
    public void run() {
      String sid = ringSid;
      if (sid.isEmpty()) return;
      // Gives up after 60 s, about fifteen ticks; the stop goes through ringback, so it is posted
      // and runs after this pass returns.
      if (SystemClock.elapsedRealtime() - ringStart > 60000L) {
        ringback(false, sid);
        return;
      }
      try { if (tone != null) tone.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1000); } catch (Exception error) {}
      if (!polling) {
        polling = true;
        new Thread(() -> {
          try {
            JSONObject session = request(context, "/api/intercom/" + sid, true).getJSONObject("session");
            int joined = 0;
            JSONArray participants = session.optJSONArray("participants");
            if (participants != null)
              for (int i = 0; i < participants.length(); i++)
                if (participants.getJSONObject(i).optBoolean("connected")) joined++;
            // Stop ringing once the session is over or a second participant has connected.
            if ((!"active".equals(session.optString("status")) || joined >= 2) && sid.equals(ringSid)) ringback(false, sid);
          } catch (Exception error) {
          } finally { polling = false; }
        }, "ringback53").start();
      }
      handler.postDelayed(this, 4000);
    }
  };

  private Native53(Context context) { this.context = context.getApplicationContext(); }

  public static void attach(Activity activity, WebView webView) {
    webView.addJavascriptInterface(new Native53(activity), "Android53");
  }

  /**
   * Builds SessionStore by reflection, calls get and parses its string as JSON; a session for
   * another server or without a token fails with GeneralSecurityException, which callers treat as
   * no user.
   */
  static JSONObject session(Context context) throws Exception {
    Class<?> type = Class.forName("ru.teltaren.club.SessionStore");
    Constructor<?> constructor = type.getDeclaredConstructor(Context.class);
    constructor.setAccessible(true);
    Object store = constructor.newInstance(context);
    Method method = type.getDeclaredMethod("get");
    method.setAccessible(true);
    JSONObject session = new JSONObject((String) method.invoke(store));
    if (!BASE.equals(session.optString("server")) || session.optString("token").isEmpty()) throw new GeneralSecurityException();
    return session;
  }

  /**
   * The key is created on first use under a fixed alias and is then returned from the keystore on
   * later calls.
   */
  static SecretKey master(Context context) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    String alias = "teltaren-preview53-aes";
    if (!keyStore.containsAlias(alias)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
      generator.generateKey();
    }
    return (SecretKey) keyStore.getKey(alias, null);
  }

  /**
   * Returns the cached pair, else unwraps the stored one, else generates and stores a new one; for
   * user 42 the entries are "private:42" and "public:42".
   */
  static synchronized KeyPair pair(Context context, long userId) throws Exception {
    String key = BASE + "|" + userId;
    if (keyCache.containsKey(key)) return keyCache.get(key);
    SharedPreferences prefs = context.getSharedPreferences("preview53", Context.MODE_PRIVATE);
    String wrapped = prefs.getString("private:" + userId, "");
    KeyPair pair = null;
    if (!wrapped.isEmpty()) {
      try {
        byte[] blob = PreviewCrypto53.decode(wrapped);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The stored blob is the IV followed by the ciphertext; this read takes the first 12 bytes
        // as the IV.
        cipher.init(Cipher.DECRYPT_MODE, master(context), new GCMParameterSpec(128, Arrays.copyOfRange(blob, 0, 12)));
        // The AAD binds the blob to server and user id, so a blob moved to another user's entry
        // fails authentication.
        cipher.updateAAD(PreviewCrypto53.utf(key));
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(cipher.doFinal(Arrays.copyOfRange(blob, 12, blob.length))));
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(PreviewCrypto53.decode(prefs.getString("public:" + userId, ""))));
        pair = new KeyPair(publicKey, privateKey);
      } catch (Exception error) {}
    }
    // Any load failure, including a missing public entry, leads here; the new pair overwrites both
    // entries, so a public key handed out earlier no longer matches.
    if (pair == null) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(3072);
      pair = generator.generateKeyPair();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, master(context));
      cipher.updateAAD(PreviewCrypto53.utf(key));
      byte[] encrypted = cipher.doFinal(pair.getPrivate().getEncoded()), iv = cipher.getIV(), blob = new byte[iv.length + encrypted.length];
      System.arraycopy(iv, 0, blob, 0, iv.length);
      System.arraycopy(encrypted, 0, blob, iv.length, encrypted.length);
      // commit writes synchronously, so the stored pair exists before the method returns.
      prefs.edit().putString("private:" + userId, PreviewCrypto53.encode(blob)).putString("public:" + userId, PreviewCrypto53.encode(pair.getPublic().getEncoded())).commit();
    }
    keyCache.put(key, pair);
    return pair;
  }

  @JavascriptInterface
  public String previewPublic(long userId) {
    try {
      // The page can only get the key of the signed-in user; every other id or failure yields an
      // empty string.
      if (session(context).getJSONObject("user").getLong("id") != userId) return "";
      return PreviewCrypto53.encode(pair(context, userId).getPublic().getEncoded());
    } catch (Exception error) {
      return "";
    }
  }

  @JavascriptInterface
  public void previewIdentity(long userId, String fingerprint) {
    try {
      // Accepts only 64 lowercase hex characters for the current user; apply saves asynchronously.
      if (!fingerprint.matches("[a-f0-9]{64}") || session(context).getJSONObject("user").getLong("id") != userId) return;
      context.getSharedPreferences("preview53", Context.MODE_PRIVATE).edit().putString("device:" + userId, fingerprint).apply();
    } catch (Exception error) {}
  }

  static JSONObject request(Context context, String path, boolean authorized) throws Exception {
    // Only the two path prefixes may be fetched, and always from BASE.
    if (!path.startsWith("/api/intercom/") && !path.startsWith("/public/crypto53/notice/")) throw new GeneralSecurityException();
    HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
    try {
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(7000);
      // Redirects are not followed, so a redirect response ends up as a non-200 failure.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      if (authorized) connection.setRequestProperty("Authorization", "Bearer " + session(context).getString("token"));
      if (connection.getResponseCode() != 200) throw new IOException();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // Caps the body at 524288 bytes: with 8192-byte reads, 516096 + 8192 still passes and
          // the next read throws.
          if (output.size() + read > 524288) throw new IOException();
          output.write(buffer, 0, read);
        }
      }
      return new JSONObject(output.toString("UTF-8"));
    } finally { connection.disconnect(); }
  }

  /**
   * Silently leaves the message unchanged unless it has a preview53 object, belongs to the
   * signed-in user, names a notice URL for that same uid and a fingerprint is stored.
   */
  public static void decorate(Context context, Object value) {
    if (!(value instanceof JSONObject)) return;
    JSONObject message = (JSONObject) value;
    try {
      JSONObject preview = message.optJSONObject("preview53");
      if (preview == null) return;
      JSONObject session = session(context);
      long userId = session.getJSONObject("user").getLong("id");
      if (message.optLong("user_id") != userId) return;
      String url = preview.getString("url");
      // For user 42 a match looks like "/public/crypto53/notice/7?uid=42&until=99&sig=" plus 64
      // hex characters.
      if (!url.matches("/public/crypto53/notice/[0-9]+[?]uid=" + userId + "&until=[0-9]+&sig=[a-f0-9]{64}")) return;
      String fingerprint = context.getSharedPreferences("preview53", Context.MODE_PRIVATE).getString("device:" + userId, "");
      if (!fingerprint.matches("[a-f0-9]{64}")) return;
      String clear = PreviewCrypto53.summary(PreviewCrypto53.decrypt(request(context, url, false), pair(context, userId).getPrivate(), fingerprint));
      // Re-reads the session after the network fetch; if the token changed meanwhile, the
      // decrypted text is not written into the message.
      if (!session.getString("token").equals(session(context).getString("token"))) return;
      message.put("body", clear); message.put("message_text", clear);
    } catch (Exception error) {}
  }

  @JavascriptInterface
  public String callQuality() {
    JSONObject out = new JSONObject();
    try {
      Class<?> type = Class.forName("ru.teltaren.club.IntercomService");
      Field instanceField = type.getDeclaredField("instance");
      instanceField.setAccessible(true);
      Object service = instanceField.get(null);
      // No service or no connection gives "{}"; an exception also gives "{}", because nothing was
      // put yet.
      if (service == null) return "{}";
      Field connectionField = type.getDeclaredField("connection");
      connectionField.setAccessible(true);
      Object connection = connectionField.get(service);
      if (connection == null) return "{}";
      Object local = connection.getClass().getMethod("getLocalParticipant").invoke(connection);
      String quality = String.valueOf(local.getClass().getMethod("getConnectionQuality").invoke(local)).toLowerCase(Locale.ROOT);
      Object peers = connection.getClass().getMethod("getRemoteParticipants").invoke(connection);
      if (peers instanceof Map)
        for (Object peer : ((Map<?, ?>) peers).values()) {
          String value = String.valueOf(peer.getClass().getMethod("getConnectionQuality").invoke(peer)).toLowerCase(Locale.ROOT);
          if (value.equals("poor") || value.equals("lost")) quality = value;
        }
      out.put("quality", quality);
    } catch (Exception error) {}
    return out.toString();
  }

  @JavascriptInterface
  public void ringback(boolean active, String sid) {
    // All ring state changes run on the main looper, so they are ordered with tick and with stops
    // that come from the polling thread.
    handler.post(() -> {
      boolean valid = sid != null && sid.matches("[a-f0-9]{32}");
      // A stop that names another call leaves the current ring alone, so an end seen for an
      // earlier call cannot cancel a ring started after it.
      if (!active && valid && !sid.equals(ringSid)) return;
      // Every call that gets past the check above first stops any current ring, so starting a new
      // call replaces the old one instead of running two ticks.
      handler.removeCallbacks(tick);
      if (tone != null) { tone.stopTone(); tone.release(); tone = null; }
      ringSid = "";
      // Only a 32-character lowercase hex sid restarts ringing; any other call that gets here just
      // stops it.
      if (active && valid) {
        ringSid = sid;
        ringStart = SystemClock.elapsedRealtime();
        // If the generator cannot be created, tone stays null and tick still polls and times out,
        // just silently.
        try { tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 45); } catch (Exception error) {}
        handler.post(tick);
      }
    });
  }
}
