/*
 * Wraps a Bouncy Castle point, fixed at construction, under the same simple name, so SM2's callers
 * pass this type.
 */
package com.wellebex.safekeyboardgmu.encrypt.sm.sm2util;

/**
 * An SM2 public key: a point of the curve sm2p256v1 (Bouncy Castle's point inside).
 */
public class ECPoint {

    /**
     * The name is fully qualified because this class is also called ECPoint.
     */
    private final org.bouncycastle.math.ec.ECPoint point;

    public ECPoint(org.bouncycastle.math.ec.ECPoint point) {
        this.point = point;
    }

    public org.bouncycastle.math.ec.ECPoint getPoint() {
        return point;
    }
}
