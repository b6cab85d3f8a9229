/*
 * Computes MD5 digests of text or of a file's content as lower-case hex through one shared
 * instance. Both methods hash with MessageDigest and format the result through toHex, and both
 * return "" rather than throwing on failure.
 */
package com.wellebex.gmubase.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests as lower-case hex strings.
 */
public class MD5Utils {

    private static final MD5Utils sInstance = new MD5Utils();

    public static MD5Utils getInstance() {
        return sInstance;
    }

    /** MD5 of the UTF-8 bytes of text; "" for null text. */
    public String getStringMD5(String text) throws IOException {
        if (text == null) {
            return "";
        }
        try {
            // Any failure, including a platform without an MD5 provider, gives "".
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    /** MD5 of the content of file; "" if it can't be read. */
    public String getProtectFileMD5String(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // The file is hashed in 8 KB chunks, so a large file is never held in memory whole.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking gives the unsigned value, so byte -1 becomes 255 and prints "ff". %02x pads
            // 10 to "0a", so the 16 digest bytes always give 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
