/*
 * One static helper that percent-encodes text for signed query strings.
 */
package com.wellebex.gmubase.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Text encodings of the framework's requests.
 */
public class EncodingUtil {

    /**
     * Percent-encoding of RFC 3986 (UTF-8) as signed query strings use it: only A-Z a-z 0-9 - _ . ~
     * stay as they are; a space becomes %20.
     */
    public static String percentEncode(String text) {
        if (text == null) {
            // Null becomes "", so a missing value is signed as empty.
            return "";
        }
        try {
            // URLEncoder does form encoding, turning a space into + , keeping * and encoding ~;
            // the three replacements correct that, e.g. "a b*~" goes "a+b*%7E" to "a%20b%2A~".
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
