/*
 * Looks up a MIME type by file extension through Android's MimeTypeMap, after cutting off any
 * query or anchor.
 */
package com.wellebex.gmubase.utils;

import android.webkit.MimeTypeMap;

/**
 * MIME type of a resource by the extension of its path.
 */
public class MIMEHelper {

    private static final MIMEHelper sInstance = new MIMEHelper();

    public static MIMEHelper getInstance() {
        return sInstance;
    }

    /** MIME type of the path's extension (query and anchor ignored), null if unknown. */
    public String getMimeType(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length();
        int query = path.indexOf('?');
        int anchor = path.indexOf('#');
        if (query != -1) {
            end = query;
        }
        // Whichever of "?" and "#" comes first ends the path: "img/a.PNG?v=2#top" is cut to
        // "img/a.PNG", whose extension "png" gives "image/png".
        if (anchor != -1 && anchor < end) {
            end = anchor;
        }
        String clean = path.substring(0, end);
        int dot = clean.lastIndexOf('.');
        // A dot that appears only in a folder name, as in "a.b/c", gives null.
        if (dot == -1 || dot < clean.lastIndexOf('/')) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(clean.substring(dot + 1).toLowerCase());
    }
}
