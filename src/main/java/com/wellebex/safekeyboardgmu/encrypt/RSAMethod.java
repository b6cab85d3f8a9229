/*
 * Rebuilds an RSA public key from Base64 text and encrypts bytes with it through the platform
 * Cipher. encrypt needs the non-null key that restorePublicKey returns.
 */
package com.wellebex.safekeyboardgmu.encrypt;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 v1.5 padding) with the page's public key.
 */
public class RSAMethod {

    /** The public key of the Base64 text of its X.509 form (a PEM body); null when it is not one. */
    public static RSAPublicKey restorePublicKey(String base64Key) {
        try {
            // Base64.DEFAULT accepts line breaks in the text, and bad Base64 throws
            // IllegalArgumentException, which is caught below.
            byte[] encoded = Base64.decode(base64Key, Base64.DEFAULT);
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One block takes at most the modulus length less 11 bytes, so a 1024-bit key takes 117 and
     * longer input throws. The output is always the modulus length, 128 bytes here.
     */
    public static byte[] encrypt(byte[] plain, RSAPublicKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(plain);
    }
}
