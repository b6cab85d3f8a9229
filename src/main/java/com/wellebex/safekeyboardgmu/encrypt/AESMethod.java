/*
 * Wraps the platform AES Cipher with one transformation for both directions, making a fresh Cipher
 * on each call.
 */
package com.wellebex.safekeyboardgmu.encrypt;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * AES (ECB, PKCS#5 padding) of the safe keyboard: it keeps the typed text only in this form, and
 * the old standard hands this cipher text out as the AES result.
 */
public class AESMethod {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * Any cipher failure becomes an unchecked IllegalStateException that keeps its message, so
     * callers need no try. The output is the plain length rounded up to the next 16 bytes, so 5
     * bytes give 16 and 16 give 32.
     */
    public static byte[] encrypt(byte[] plain, SecretKey key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(plain);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encrypt: " + e.getMessage(), e);
        }
    }

    /**
     * Unlike encrypt, failures such as bad padding from a wrong key reach the caller as
     * GeneralSecurityException.
     */
    public static byte[] decrypt(byte[] cipherText, SecretKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(cipherText);
    }
}
