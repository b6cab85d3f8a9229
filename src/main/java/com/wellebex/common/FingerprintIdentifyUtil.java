package com.wellebex.common;

/**
 * 指纹验证
 */
public class FingerprintIdentifyUtil {
}
