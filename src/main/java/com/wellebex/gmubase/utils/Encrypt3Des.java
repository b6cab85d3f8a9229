/*
 * Encrypts and decrypts text with DESede and carries the ciphertext as Base64. Both directions get
 * their cipher from cipher, which derives the same 24-byte key from the key text, so decrypt
 * succeeds only with the key text that encrypt used. Any failure, including a null key, gives null
 * instead of an exception.
 */
package com.wellebex.gmubase.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES (DESede/ECB/PKCS5Padding) of text, Base64 on the outside. The 24-byte key is taken from the
 * SHA-256 of the key passed to the call, so a text written in one start (e.g. the framework config)
 * reads back in the next whatever key parts the app sets in sEncryptKey1/sEncryptKey2.
 */
public class Encrypt3Des {

    public static String sEncryptKey1 = "";
    public static String sEncryptKey2 = "";

    /** Base64 of the encrypted UTF-8 bytes of data; null if data is null or the cipher fails. */
    public static String encrypt(String data, String key) {
        if (data == null) {
            return null;
        }
        try {
            // Padding fills whole 8-byte blocks: 5 ASCII characters become 8 bytes, then 12 Base64
            // characters.
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes("UTF-8"));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** The text encrypt gave data for; null if data is null or does not decrypt with these keys. */
    public static String decrypt(String data, String key) {
        if (data == null) {
            return null;
        }
        try {
            // DEFAULT decoding also accepts line breaks; a wrong key usually ends in a padding
            // error, which is caught and gives null.
            byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(out, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // SHA-256 gives 32 bytes, and the first 24 are kept as the three 8-byte DES keys; a null
        // key throws here and the callers turn it into null.
        byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), 24);
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "DESede"));
        return cipher;
    }
}
