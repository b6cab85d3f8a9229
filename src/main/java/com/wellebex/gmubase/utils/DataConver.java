/*
 * One static helper that formats bytes as colon-separated upper-case hex.
 */
package com.wellebex.gmubase.utils;

/**
 * Byte/text conversions.
 */
public class DataConver {

    /** The bytes as upper-case hex pairs joined by ':', e.g. {0x89,0x50,0x4E} gives "89:50:4E". */
    public static String byte2HexFormatted(byte[] bytes) {
        // Three characters per byte covers two digits plus a separator; an empty array gives "".
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            // The & 0xff keeps negative bytes to two digits: (byte) 0x89 is -119 and prints 89,
            // not FFFFFF89.
            sb.append(String.format("%02X", bytes[i] & 0xff));
        }
        return sb.toString();
    }
}
