/*
 * Hashes text to a 16-byte MD5 digest with the platform MessageDigest.
 */
package com.wellebex.safekeyboardgmu.encrypt;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of the typed text (its UTF-8 bytes).
 */
public class MD5Method {

    public static byte[] encrypt(String text) {
        try {
            // UTF-8 fixes the bytes whatever the device's default charset is, and a missing MD5
            // provider becomes an unchecked exception.
            return MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
