/*
 * Builds end-to-end encrypted message notices the way a sending client would, and checks whether
 * Android53 shows their text decrypted in notifications. A notice encrypts a JSON body with
 * AES-GCM and signs a header with ECDSA. The AES key is wrapped with RSA-OAEP for this device's
 * preview key and covered by a second signature. show() publishes the preview key, has the stub
 * server hold the notices and runs FCM081.received as a push would. Further tests check rejected
 * previews, preview-key persistence and the ringback stop.
 */
package ru.teltaren.club;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class Native53Test extends ClubTest {
    /**
     * A 64-character fingerprint, the length of a hex SHA-256 digest. previewIdentity accepts it,
     * while "not-a-fingerprint" is rejected.
     */
    static final String DEVICE = "d".repeat(64);
    static final Base64.Encoder B64 = Base64.getEncoder();

    static String sign(KeyPair ec, String text) throws Exception {
        // P1363 format yields the raw r||s pair instead of a DER structure, which is 64 bytes for
        // P-256.
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(ec.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return B64.encodeToString(signer.sign());
    }

    /**
     * A message as rider 8's client sends it: encrypted, signed, with a preview key for this device.
     */
    static JSONObject notice(String recipientKey, String text) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ec = generator.generateKeyPair();
        byte[] rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), ecPublic = ec.getPublic().getEncoded();
        byte[] joined = new byte[rsa.length + ecPublic.length];
        System.arraycopy(rsa, 0, joined, 0, rsa.length);
        System.arraycopy(ecPublic, 0, joined, rsa.length, ecPublic.length);
        // The sender's device id is the hex SHA-256 of the RSA public key encoding followed by the
        // EC public key encoding. The receiver can recompute it from the sender's rsa and ec
        // fields.
        String id = PreviewCrypto53.hex(MessageDigest.getInstance("SHA-256").digest(joined));
        // A 32-byte key gives AES-256. The 12-byte IV is the standard GCM nonce size.
        byte[] key = new byte[32], iv = new byte[12];
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // The associated data binds the ciphertext to room club-news, user 8 and client-1.
        // Decryption with any other values fails the GCM tag check.
        aes.updateAAD("TeltaRen/message/v1\nclub-news\n8\nclient-1".getBytes(StandardCharsets.UTF_8));
        // The plaintext is {"text":…,"files":[]}. doFinal appends the 128-bit tag to the
        // ciphertext.
        String cipher = B64.encodeToString(aes.doFinal(new JSONObject().put("text", text).put("files", new JSONArray()).toString().getBytes(StandardCharsets.UTF_8)));
        // Only the sender's own copy goes in keys. This device gets its key through previews53
        // instead.
        JSONObject keys = new JSONObject().put("8", "sender-copy");
        // Signs newline-joined fields: the BR49/v1 tag, room, user, client id, device id, 0, IV,
        // ciphertext and the key lines. Changing any of them, as the forged test does with the
        // ciphertext, must make verification fail.
        String signature = sign(ec, "BR49/v1\nclub-news\n8\nclient-1\n" + id + "\n0\n" + B64.encodeToString(iv) + "\n" + cipher + "\n" + PreviewCrypto53.lines(keys));
        Cipher wrap = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // The OAEP parameters are given explicitly, so both the digest and MGF1 use SHA-256.
        wrap.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(recipientKey))),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        // The wrapped AES key is filed under this device's fingerprint, which previewIdentity
        // registers in show().
        JSONObject previews = new JSONObject().put(DEVICE, B64.encodeToString(wrap.doFinal(key)));
        // preview_signature53 covers the packet signature plus the preview lines. This ties the
        // wrapped key to the one signed message.
        JSONObject packet = new JSONObject().put("once", false).put("device", id).put("client_id", "client-1").put("iv", B64.encodeToString(iv))
                .put("cipher", cipher).put("keys", keys).put("signature", signature).put("previews53", previews)
                .put("preview_signature53", sign(ec, "BR53/preview/v1\n" + signature + "\n" + PreviewCrypto53.lines(previews)));
        return new JSONObject().put("message", new JSONObject().put("room", "club-news").put("user_id", 8)).put("packet", packet)
                .put("sender", new JSONObject().put("id", id).put("user_id", 8).put("rsa", B64.encodeToString(rsa)).put("ec", B64.encodeToString(ecPublic)));
    }

    /**
     * Publishes this device's preview key, has the server hold the notices, and syncs their
     * notifications as a push does.
     */
    Map<Integer, Notification> show(JSONObject... notices) throws Exception {
        signIn("https://app.example");
        Native53 android53 = bridge(start(), "Android53");
        String publicKey = android53.previewPublic(7);
        android53.previewIdentity(7, DEVICE);
        JSONArray stored = new JSONArray(), items = new JSONArray();
        for (int i = 0; i < notices.length; i++) {
            // A null argument becomes a valid notice for the published key. Notices and
            // notifications share ids 1, 2, …, and each notification points at its notice. The
            // placeholder title and body are what stays visible when a preview cannot be
            // decrypted.
            stored.put(new JSONObject().put("id", i + 1).put("user_id", 7).put("body", notices[i] != null ? notices[i] : notice(publicKey, "Встречаемся у моста")));
            items.put(new JSONObject().put("id", i + 1).put("user_id", 7).put("title", "Сообщение").put("body", "Зашифрованное сообщение").put("notice", i + 1));
        }
        serve("notices", stored);
        serve("notifications", items);
        assertEquals(200, FCM081.received(app, notices.length));
        return shown();
    }

    @Test
    public void anEncryptedPreviewIsShownDecryptedInItsNotification() throws Exception {
        // The single null argument yields notification id 1, whose text must be the decrypted
        // message.
        assertEquals("Встречаемся у моста", show((JSONObject) null).get(1).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void previewsThatFailTheirChecksStayEncrypted() throws Exception {
        signIn("https://app.example");
        // Notices are encrypted to this key before show() republishes it. The test relies on the
        // key for user 7 staying the same across activities.
        String publicKey = ((Native53) bridge(start(), "Android53")).previewPublic(7);
        JSONObject forged = notice(publicKey, "Подмена"), once = notice(publicKey, "Один раз");
        // Takes the ciphertext of an unrelated notice. The signature no longer matches, so the
        // preview must stay encrypted.
        forged.getJSONObject("packet").put("cipher", notice(publicKey, "Другое").getJSONObject("packet").getString("cipher"));
        // A message marked once must not be previewed, even though all its checks pass.
        once.getJSONObject("packet").put("once", true);
        Map<Integer, Notification> kept = show(forged, once);
        assertEquals(2, kept.size());
        for (Notification note : kept.values()) assertEquals("Зашифрованное сообщение", note.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void previewKeysAreTheSignedInUsersAndSurviveARestartWrappedByTheKeyStore() throws Exception {
        signIn("https://app.example");
        Native53 android53 = bridge(start(), "Android53");
        // keyCache is the bridge's static in-memory key map. Clearing it forces the next call to
        // load keys from storage.
        Map<?, ?> keysInMemory = ReflectionHelpers.getStaticField(Native53.class, "keyCache");
        keysInMemory.clear();
        // User 8 is not the signed-in user, so no key is handed out.
        assertEquals("", android53.previewPublic(8));
        String publicKey = android53.previewPublic(7);
        assertNotEquals("", publicKey);
        keysInMemory.clear();
        // After the cache is cleared, the same public key must come back, which proves it was
        // stored persistently.
        assertEquals(publicKey, android53.previewPublic(7));
        android53.previewIdentity(7, "not-a-fingerprint");
        // The malformed fingerprint is not saved under device:7 in the preview53 preferences.
        assertEquals("", app.getSharedPreferences("preview53", 0).getString("device:7", ""));
    }

    @Test
    public void ringbackStopsOnceTheOtherSideJoins() throws Exception {
        signIn("https://app.example");
        // An active call in which user 7 is connected and callee 8 has not joined yet.
        JSONObject call = new JSONObject().put("id", SID).put("callee", 8).put("status", "active").put("participants", new JSONArray()
                .put(new JSONObject().put("user_id", 7).put("connected", true)).put(new JSONObject().put("user_id", 8)));
        serve("calls", new JSONArray().put(call));
        Native53 android53 = bridge(start(), "Android53");
        android53.ringback(true, SID);
        // Three rounds of four seconds of looper time plus short real sleeps let several
        // background polls run. The ringback must continue while the callee is still absent.
        for (int tick = 0; tick < 3; tick++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
            Thread.sleep(300);
        }
        assertEquals(SID, ReflectionHelpers.getField(android53, "ringSid"));
        // Marks the callee as connected. The next poll must stop the ringback, which clears
        // ringSid to an empty string.
        call.getJSONArray("participants").getJSONObject(1).put("connected", true);
        serve("calls", new JSONArray().put(call));
        await(() -> "".equals(ReflectionHelpers.getField(android53, "ringSid")));
    }
}
