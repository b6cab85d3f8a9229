/*
 * Static helpers with no state. Two turn bytes into hex text and back, two test a key's value with
 * regular expressions, and one counts the kinds of characters in a password.
 */
package com.wellebex.safekeyboardgmu.utils;

/**
 * Helpers of the safe keyboard: hex text of cipher bytes, the kind of a key's value and the
 * strength of a password.
 */
public class KeyboardUtil {

    /** Lower-case hex text of bytes. */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two digits, high nibble first, and the masks drop the sign, so -1
            // gives "ff".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /** The bytes of hex text. */
    public static byte[] toByte(String hex) {
        // The length halves and rounds down, so "abc" gives the one byte 0xab, and a pair that is
        // not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Values above 127 wrap on the cast: "ff" parses to 255 and is stored as -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** True for digits only (the value of a number key). */
    public static boolean isNumber(String text) {
        // The whole text must match and + needs at least one character, so an empty string gives
        // false.
        return text.matches("[0-9]+");
    }

    /** True for Latin letters only (the value of a letter key). */
    public static boolean isAlphabet(String text) {
        return text.matches("[a-zA-Z]+");
    }

    /**
     * Strength of a password by the kinds of characters in it (digits, lower-case letters,
     * upper-case letters, others): 1 weak (one kind), 2 medium (two kinds), 3 strong (three or more).
     */
    public static int checkPassword(String password) {
        boolean digit = false;
        boolean lower = false;
        boolean upper = false;
        boolean other = false;
        // Only ASCII digits and letters count as their kinds, and everything else, including
        // letters of other scripts, counts as other.
        for (char c : password.toCharArray()) {
            if (c >= '0' && c <= '9') {
                digit = true;
            } else if (c >= 'a' && c <= 'z') {
                lower = true;
            } else if (c >= 'A' && c <= 'Z') {
                upper = true;
            } else {
                other = true;
            }
        }
        int kinds = (digit ? 1 : 0) + (lower ? 1 : 0) + (upper ? 1 : 0) + (other ? 1 : 0);
        // Four kinds are capped at 3, an empty password gives 0, and "abc123" gives 2.
        return Math.min(kinds, 3);
    }
}
