/*
 * Verifies and decrypts a message preview addressed to this device, then turns it into
 * notification text. decrypt first binds the sender id to its keys, then verifies the message
 * signature and the preview signature (which covers the message signature). Only then does it
 * unwrap this device's AES key with RSA-OAEP and decrypt the payload with AES-GCM. summary turns
 * the decrypted JSON into text.
 */
package ru.teltaren.club;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PreviewCrypto53 {

    static byte[] decode(String value) { return Base64.getDecoder().decode(value); }
    static String encode(byte[] value) { return Base64.getEncoder().encodeToString(value); }
    static byte[] utf(String value) { return value.getBytes(StandardCharsets.UTF_8); }

    /**
     * Gives two lowercase hex digits per byte, e.g. {0x0A, (byte) 0xFF} → "0aff"; the & 0xff stops
     * negative bytes from sign-extending.
     */
    static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }

    /**
     * Builds the canonical form used in signed strings: keys sorted by String order, each written
     * as "key:value", joined by newlines with no trailing newline. For example, {"b":"2","a":"1"}
     * → "a:1\nb:2", and an empty object → "".
     */
    static String lines(JSONObject object) throws Exception {
        java.util.TreeSet<String> keys = new java.util.TreeSet<>();
        java.util.Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) keys.add(iterator.next());
        StringBuilder result = new StringBuilder();
        for (String key : keys) {
            if (result.length() > 0) result.append('\n');
            result.append(key).append(':').append(object.getString(key));
        }
        return result.toString();
    }

    /**
     * Converts a raw 64-byte r||s signature into the DER SEQUENCE of two INTEGERs that Signature
     * expects. BigInteger with signum 1 reads each half as unsigned. toByteArray drops leading
     * zeros and adds a 0x00 when the high bit is set, so each integer takes 1 to 33 bytes. The +4
     * covers both tag and length pairs, and the largest total, 70, fits a one-byte length.
     */
    static byte[] der(byte[] signature) throws Exception {
        if (signature.length != 64) throw new java.security.GeneralSecurityException();
        byte[] r = new java.math.BigInteger(1, Arrays.copyOfRange(signature, 0, 32)).toByteArray();
        byte[] s = new java.math.BigInteger(1, Arrays.copyOfRange(signature, 32, 64)).toByteArray();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(0x30); out.write(r.length + s.length + 4);
        out.write(2); out.write(r.length); out.write(r);
        out.write(2); out.write(s.length); out.write(s);
        return out.toByteArray();
    }

    /**
     * Throws instead of returning false, so any failed check aborts decrypt.
     */
    static void verify(java.security.PublicKey key, String payload, String signature) throws Exception {
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(utf(payload));
        if (!verifier.verify(der(decode(signature)))) throw new java.security.GeneralSecurityException("Invalid signature");
    }

    public static JSONObject decrypt(JSONObject response, PrivateKey privateKey, String deviceId) throws Exception {
        JSONObject message = response.getJSONObject("message"), packet = response.getJSONObject("packet"), sender = response.getJSONObject("sender");
        // Rejects packets flagged once, packets whose device differs from the sender id, and
        // mismatched user ids.
        if (packet.getBoolean("once") || !packet.getString("device").equals(sender.getString("id")) ||
            message.getLong("user_id") != sender.getLong("user_id")) throw new java.security.GeneralSecurityException();
        byte[] rsa = decode(sender.getString("rsa")), ec = decode(sender.getString("ec"));
        byte[] joined = new byte[rsa.length + ec.length];
        System.arraycopy(rsa, 0, joined, 0, rsa.length);
        System.arraycopy(ec, 0, joined, rsa.length, ec.length);
        // The sender id must equal the hex SHA-256 of the RSA key bytes followed by the EC key
        // bytes.
        if (!hex(java.security.MessageDigest.getInstance("SHA-256").digest(joined)).equals(sender.getString("id"))) throw new java.security.GeneralSecurityException();
        java.security.PublicKey publicKey = java.security.KeyFactory.getInstance("EC").generatePublic(new java.security.spec.X509EncodedKeySpec(ec));
        // The signed string is a fixed tag, room, user id, client id, device, a literal 0, iv,
        // cipher and the canonical keys lines, joined by newlines. Any change to the fields, their
        // order or the separators fails verification.
        verify(publicKey, "BR49/v1\n" + message.getString("room") + "\n" + message.getLong("user_id") + "\n" +
            packet.getString("client_id") + "\n" + packet.getString("device") + "\n0\n" + packet.getString("iv") + "\n" +
            packet.getString("cipher") + "\n" + lines(packet.getJSONObject("keys")), packet.getString("signature"));
        JSONObject previews = packet.getJSONObject("previews53");
        verify(publicKey, "BR53/preview/v1\n" + packet.getString("signature") + "\n" + lines(previews), packet.getString("preview_signature53"));
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsaCipher.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        // The previews map is keyed by device id; a missing entry makes getString throw.
        byte[] content = rsaCipher.doFinal(decode(previews.getString(deviceId)));
        // Only a 32-byte unwrapped key, i.e. AES-256, is accepted.
        if (content.length != 32) throw new java.security.GeneralSecurityException();
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(content, "AES"), new GCMParameterSpec(128, decode(packet.getString("iv"))));
        // This AAD must match the AAD used at encryption; otherwise doFinal throws
        // AEADBadTagException and nothing is returned.
        aes.updateAAD(utf("TeltaRen/message/v1\n" + message.getString("room") + "\n" + message.getLong("user_id") + "\n" + packet.getString("client_id")));
        JSONObject data = new JSONObject(new String(aes.doFinal(decode(packet.getString("cipher"))), StandardCharsets.UTF_8));
        // Caps the text at 4000 characters and the attachments at 10.
        if (data.getString("text").length() > 4000 || data.getJSONArray("files").length() > 10) throw new java.security.GeneralSecurityException();
        return data;
    }

    /**
     * Non-empty text is returned as is. Otherwise each file adds one line with a label chosen by
     * its kind, and an unknown or missing kind gets the generic file label. For example, an image
     * followed by a document named "a.pdf" gives two lines, the second being the file label plus "
     * · a.pdf".
     */
    public static String summary(JSONObject data) throws Exception {
        String text = data.getString("text");
        if (!text.isEmpty()) return text;
        JSONArray files = data.getJSONArray("files");
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < files.length(); index++) {
            if (result.length() > 0) result.append('\n');
            JSONObject file = files.getJSONObject(index);
            String kind = file.optString("kind");
            result.append("image".equals(kind) ? "Фотография" : "video".equals(kind) ? "Видео" : "circle".equals(kind) ? "Видеокружочек" : "voice".equals(kind) ? "Голосовое сообщение" : "audio".equals(kind) ? "Аудиозапись" : "Файл");
            if ("document".equals(kind)) {
                // Only document entries get their name appended, truncated to 300 characters.
                result.append(" · ").append(file.optString("name").substring(0, Math.min(300, file.optString("name").length())));
            }
        }
        // No text and no files yields the generic message label.
        return result.length() > 0 ? result.toString() : "Сообщение";
    }
}
