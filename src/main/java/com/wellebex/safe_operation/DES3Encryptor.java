/*
 * Encrypts bytes with Triple DES through the platform Cipher, making a new Cipher on every call
 * and turning every failure into null.
 */
package com.wellebex.safe_operation;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES (DESede/ECB/PKCS5Padding) with the caller's key bytes as the key.
 */
public class DES3Encryptor {

    /** The encrypted data, or null when the key is not a 3DES key or the cipher fails. */
    public static byte[] encrypt(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            // A key the cipher rejects fails here and ends in the null return.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
            // PKCS5 padding rounds the output up to the next multiple of 8, so 10 bytes give 16.
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
