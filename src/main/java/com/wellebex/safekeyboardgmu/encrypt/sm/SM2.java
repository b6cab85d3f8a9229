/*
 * Encrypts text with SM2 over the sm2p256v1 curve through Bouncy Castle. CreatePoint turns the hex
 * coordinates of a public key into a wrapped curve point. encrypt feeds that point, the curve's
 * domain and a fresh SecureRandom into an SM2Engine. The curve parameters are looked up once and
 * shared by both methods.
 */
package com.wellebex.safekeyboardgmu.encrypt.sm;

import com.wellebex.safekeyboardgmu.encrypt.sm.sm2util.ECPoint;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;

/**
 * SM2 public-key encryption of the old standard (cipher text C1C2C3, C1 with its 04 prefix), with
 * Bouncy Castle.
 */
public class SM2 {

    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");

    /** The public key of its coordinates x and y (hex). */
    public static ECPoint CreatePoint(String x, String y) {
        // Text that is not hex throws NumberFormatException here, and nothing catches it.
        return new ECPoint(CURVE.getCurve().createPoint(new BigInteger(x, 16), new BigInteger(y, 16)));
    }

    /** The cipher text of the UTF-8 bytes of text; null when it can't be made. */
    public byte[] encrypt(String text, ECPoint publicKey) {
        try {
            ECDomainParameters domain = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
            // Sets the order of the output: point C1, then cipher C2, then digest C3.
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
            // The SecureRandom gives a new random value on every call, so the same text encrypts
            // differently each time.
            engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(publicKey.getPoint(), domain), new SecureRandom()));
            byte[] plain = text.getBytes(Charset.forName("UTF-8"));
            // The output is 65 + text length + 32 bytes: an uncompressed C1 of 65, C2 as long as
            // the text, and C3 an SM3 digest of 32. So "abc" gives 100 bytes.
            return engine.processBlock(plain, 0, plain.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
