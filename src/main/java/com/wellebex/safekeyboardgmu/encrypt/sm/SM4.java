/*
 * Encodes the text as UTF-8 and encrypts it with HSGmSSLHelper.sm4Encrypt under the given key.
 */
package com.wellebex.safekeyboardgmu.encrypt.sm;

import com.wellebex.securitygmu.HSGmSSLHelper;

import org.bouncycastle.crypto.InvalidCipherTextException;

import java.nio.charset.Charset;

/**
 * SM4 (SMS4) encryption, ECB with PKCS#7 padding, 16-byte key, as the security module makes it
 * (HSGmSSLHelper).
 */
public class SM4 {

    /**
     * A Chinese character takes three UTF-8 bytes, so the bytes encrypted can outnumber the
     * characters.
     */
    public static byte[] encodeSMS4(String plain, byte[] key) throws InvalidCipherTextException {
        return HSGmSSLHelper.sm4Encrypt(plain.getBytes(Charset.forName("UTF-8")), key);
    }
}
