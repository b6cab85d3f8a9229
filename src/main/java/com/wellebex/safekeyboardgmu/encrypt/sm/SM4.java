package com.wellebex.safekeyboardgmu.encrypt.sm;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.Charset;

/**
 * SM4 (SMS4) encryption, ECB with PKCS#7 padding, 16-byte key, with Bouncy Castle.
 */
public class SM4 {

    public static byte[] encodeSMS4(String plain, byte[] key) throws InvalidCipherTextException {
        byte[] input = plain.getBytes(Charset.forName("UTF-8"));
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(true, new KeyParameter(key));
        byte[] out = new byte[cipher.getOutputSize(input.length)];
        int length = cipher.processBytes(input, 0, input.length, out, 0);
        cipher.doFinal(out, length);
        return out;
    }
}
