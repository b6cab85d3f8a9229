/*
 * Form-encodes text as UTF-8; for example, "a b&c" becomes "a+b%26c".
 */
package com.wellebex.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Text encodings for URLs.
 */
public class EncodingUtil {

    /** text in application/x-www-form-urlencoded form (UTF-8). */
    public static String URLEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms must always support UTF-8, so this branch exists only for the checked
            // exception.
            return text;
        }
    }
}
