/*
 * Stateless wrappers over Bouncy Castle's Chinese national algorithms: SM2 public-key encryption
 * on the sm2p256v1 curve, SM3 hashing and SM4 block encryption. Each call builds its own engine,
 * so calls share nothing except the curve parameters loaded once.
 */
package com.wellebex.securitygmu;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;

import java.security.SecureRandom;

/**
 * The Chinese national (GM) algorithms of the security module, to the current standard
 * (GM/T 0003-2012: SM2 cipher text C1C3C2), with Bouncy Castle. CryptoManager uses them.
 */
public class HSGmSSLHelper {

    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");

    /** SM2 encryption with the public key given as the hex of its encoded point (04|x|y, or compressed). */
    public static byte[] sm2Encrypt(byte[] plain, String publicKey) throws InvalidCipherTextException {
        ECDomainParameters domain = new ECDomainParameters(SM2_CURVE.getCurve(), SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());
        // Malformed hex, or a point not on the curve, fails here with a runtime exception rather
        // than the declared InvalidCipherTextException.
        ECPublicKeyParameters key = new ECPublicKeyParameters(SM2_CURVE.getCurve().decodePoint(Hex.decode(publicKey)), domain);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // A fresh random value per call makes each cipher text differ, even for the same input.
        engine.init(true, new ParametersWithRandom(key, new SecureRandom()));
        // The output is C1, a 65-byte uncompressed point, then C3, the 32-byte SM3 hash, then C2
        // of the plain text's length. So 16 bytes of plain text give 113 bytes.
        return engine.processBlock(plain, 0, plain.length);
    }

    public static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        // SM3 digests are 32 bytes.
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    /** SM4 encryption, ECB with PKCS#7 padding, 16-byte key. */
    public static byte[] sm4Encrypt(byte[] plain, byte[] key) throws InvalidCipherTextException {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        // SM4 takes only a 16-byte key; any other length fails here.
        cipher.init(true, new KeyParameter(key));
        // PKCS#7 always adds padding: 0 bytes become 16, 16 become 32 and 20 become 32.
        byte[] out = new byte[cipher.getOutputSize(plain.length)];
        int length = cipher.processBytes(plain, 0, plain.length, out, 0);
        // doFinal writes the padded last block after what processBytes wrote. On encryption the
        // buffer is sized to exactly that total, so it is returned whole.
        cipher.doFinal(out, length);
        return out;
    }
}
