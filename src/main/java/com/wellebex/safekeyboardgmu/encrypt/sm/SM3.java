/*
 * Passes the data straight to HSGmSSLHelper.sm3, and its IOException reaches the caller unchanged.
 */
package com.wellebex.safekeyboardgmu.encrypt.sm;

import com.wellebex.securitygmu.HSGmSSLHelper;

import java.io.IOException;

/**
 * SM3 digest (32 bytes), as the security module makes it (HSGmSSLHelper).
 */
public class SM3 {

    public static byte[] hash(byte[] data) throws IOException {
        return HSGmSSLHelper.sm3(data);
    }
}
