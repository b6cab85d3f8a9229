/*
 * Each mode carries a fixed code from 1 to 6 in declaration order, so the code is the ordinal plus
 * one.
 */
package com.wellebex.safekeyboardgmu.utils;

/**
 * Encryption modes of the safe keyboard's cipher text; getCode is the number KeyboardManager
 * switches on.
 */
public enum ConstantEnum {
    RSA_ENCYPTION(1),
    MD5_ENCYPTION(2),
    AES_ENCYPTION(3),
    SM2_ENCYPTION(4),
    SM3_ENCYPTION(5),
    SM4_ENCYPTION(6);

    /**
     * Changing a code changes which branch a mode takes wherever the number is compared.
     */
    private final int code;

    ConstantEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
