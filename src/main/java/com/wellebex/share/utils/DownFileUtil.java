/*
 * URL helpers for shared files: one takes the file name from a URL, and the other blocks while
 * fetching a URL to a path and then messages a handler.
 */
package com.wellebex.share.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.wellebex.gmubase.utils.ResourceReCoverUtil;

/**
 * Downloads of the files a page shares by URL.
 */
public class DownFileUtil {

    /** The file name of url: its last path segment, still URL-encoded ("" when it has none). */
    public static String getReallyFileName(String url) {
        String path = Uri.parse(url).getEncodedPath();
        // A path of /files/b%20c.pdf gives b%20c.pdf, and a path ending in / gives an empty
        // string.
        return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Downloads url to path on the calling thread; when done, handler gets a message whose obj is
     * path. A failed download sends nothing.
     */
    public static void downloadFileFromServer(String url, String path, Handler handler) {
        // A null or empty result from the fetch counts as a failure.
        if (TextUtils.isEmpty(ResourceReCoverUtil.reCoverFileSync(url, path))) {
            return;
        }
        // obtainMessage targets this handler, so the message is handled on that handler's thread
        // with what 0.
        Message message = handler.obtainMessage();
        message.obj = path;
        handler.sendMessage(message);
    }
}
