/*
 * Turns bytes into text with one String.format per byte.
 */
package com.wellebex.safe_operation;

/**
 * Hex form of the 3DES output.
 */
public class DES3Util {

    /** Upper-case hex, two digits a byte. */
    public static String byte2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask makes the byte unsigned, so -1 prints as FF.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
