/*
 * AES-CBC encryption and decryption with Base64 ciphertext, plus an HMAC-SHA1 signer, all taking
 * text keys. The AES pair share cipher for setup and throw every failure to the caller, while
 * hmacSHA1 swallows errors and returns "".
 */
package com.wellebex.gmubase.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a text key (its UTF-8 bytes, 16/24/32 of them) and a 16-character IV;
 * the encrypted side is Base64.
 */
public class EncryptUtils {

    /** Base64 of the encrypted UTF-8 bytes of data. */
    public static String encryptAES(String data, String key, String iv) throws Exception {
        // Padding fills whole 16-byte blocks: 20 bytes become 32, then 44 Base64 characters.
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data.getBytes("UTF-8"));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** The UTF-8 text of the Base64 data decrypted. */
    public static String decryptAES(String data, String key, String iv) throws Exception {
        // A wrong key or IV usually throws a padding error, but it can also yield garbled text, so
        // the caller must check the result.
        byte[] out = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(data, Base64.DEFAULT));
        return new String(out, "UTF-8");
    }

    /** HMAC-SHA1 of the UTF-8 bytes of data with the UTF-8 bytes of key, as lower-case hex; "" on failure. */
    public static String hmacSHA1(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
                // Two digits per byte, so SHA-1's 20 bytes give 40 hex characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Key bytes must number 16, 24 or 32 and the IV 16, or init throws; a non-ASCII character
        // takes more than one UTF-8 byte, so a 16-character IV with "é" becomes 17 bytes and
        // fails.
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv.getBytes("UTF-8")));
        return cipher;
    }
}
