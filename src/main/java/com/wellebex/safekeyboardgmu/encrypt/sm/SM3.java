package com.wellebex.safekeyboardgmu.encrypt.sm;

import org.bouncycastle.crypto.digests.SM3Digest;

import java.io.IOException;

/**
 * SM3 digest (32 bytes), with Bouncy Castle.
 */
public class SM3 {

    public static byte[] hash(byte[] data) throws IOException {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
