package com.wellebex.share.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads of the files a page shares by URL.
 */
public class DownFileUtil {

    /** The file name of url: its last path segment, still URL-encoded ("" when it has none). */
    public static String getReallyFileName(String url) {
        String path = Uri.parse(url).getEncodedPath();
        return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Downloads url to path on the calling thread; when done, handler gets a message whose obj is
     * path. A failed download sends nothing.
     */
    public static void downloadFileFromServer(String url, String path, Handler handler) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            File file = new File(path);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            Message message = handler.obtainMessage();
            message.obj = path;
            handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
