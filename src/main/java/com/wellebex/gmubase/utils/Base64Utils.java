package com.wellebex.gmubase.utils;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Base64 (no line breaks) of bytes and of files.
 */
public class Base64Utils {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Base64 of the content of the file at path. */
    public static String encodeFile(String path) throws IOException {
        byte[] data = GmuUtils.readStreamByte(new FileInputStream(path));
        if (data == null) {
            throw new IOException("can't read " + path);
        }
        return encode(data);
    }
}
