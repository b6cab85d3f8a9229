/*
 * Downloads a replacement for a local file and writes it to disk. getRemoteUrlResource opens a GET
 * and returns the body stream only on HTTP 200. reCoverFileSync reads the whole body into memory
 * through GmuUtils.readStreamByte, creates the parent folders, writes the bytes and returns the
 * path, or "" on any failure. reCoverFileAsync runs the same steps on a new thread and posts the
 * outcome to the main thread as code 0 or -1.
 */
package com.wellebex.gmubase.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.IInterceptListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Recovers offline-package files that are missing or broken locally: fetches the copy at the
 * package's fallback address and stores it where the local file belongs.
 */
public class ResourceReCoverUtil {

    private static final String TAG = "ResourceReCoverUtil";
    /**
     * The connect and read timeout in milliseconds (10 s), applied to the download connection.
     */
    private static final int TIMEOUT = 10000;

    /** Body of a GET of url, null if it fails or the answer is not 200. The caller closes it. */
    public static InputStream getRemoteUrlResource(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // getResponseCode sends the request. Any status other than 200, such as 404 or 304,
            // disconnects and yields null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return conn.getInputStream();
            }
            conn.disconnect();
        } catch (Exception e) {
            LogUtils.e(TAG, "getRemoteUrlResource " + url + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Fetches url and stores it at the local path filePath, on the calling thread.
     *
     * @return filePath when the file was stored, "" otherwise
     */
    public static String reCoverFileSync(String url, String filePath) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath)) {
            return "";
        }
        InputStream in = getRemoteUrlResource(url);
        if (in == null) {
            return "";
        }
        // The body is fully read before the file is opened. A download that fails up to this point
        // therefore leaves any existing file at filePath untouched.
        byte[] data = GmuUtils.readStreamByte(in);
        if (data == null) {
            return "";
        }
        File file = new File(filePath);
        FileOutputStream out = null;
        try {
            // Creates any missing parent folders. If that fails, opening the stream throws and the
            // method logs and returns "".
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            out.write(data);
            return filePath;
        } catch (Exception e) {
            LogUtils.e(TAG, "reCoverFileSync " + filePath + ": " + e.getMessage());
            return "";
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Does reCoverFileSync on a background thread, then tells listener on the main thread:
     * code 0 with the local path when the file was stored, -1 otherwise.
     */
    public static void reCoverFileAsync(final String url, final String filePath, final IInterceptListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String path = reCoverFileSync(url, filePath);
                // With no listener the file is still recovered; only the notification is skipped.
                if (listener == null) {
                    return;
                }
                // The result is posted to the main looper so listeners may touch views; the worker
                // thread ends right after posting.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(path)) {
                            listener.onComplete(-1, "recover failed: " + url);
                        } else {
                            listener.onComplete(0, path);
                        }
                    }
                });
            }
        }, "ResourceReCover").start();
    }
}
