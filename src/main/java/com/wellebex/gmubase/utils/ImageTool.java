/*
 * Loads bitmaps from a URL, files, the GMU icon folder, content URIs, Base64 text and the live
 * window, and turns a bitmap back into Base64 PNG. Each loader returns null instead of throwing
 * when the source is missing or is not an image, so callers test only for null.
 */
package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import com.wellebex.gmubase.manager.GmuManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bitmaps from the net, files, the GMU icon folder, Base64 text and the screen.
 */
public class ImageTool {

    /** Downloads and decodes the image at url on the calling thread; null when that fails. */
    public static Bitmap getImageFromUrl(String url) {
        HttpURLConnection conn = null;
        try {
            // This is blocking network I/O, which Android rejects on the main thread, so callers
            // must run it on a worker thread. The timeouts cap a dead server at 5 s to connect and
            // 10 s per read.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            // An HTTP error status makes getInputStream throw an IOException, which also gives
            // null.
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) {
                // Runs after the stream is closed, on success and failure alike.
                conn.disconnect();
            }
        }
    }

    /** The bitmap as PNG in Base64 (no line breaks); "" for no bitmap. */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 has no effect; NO_WRAP keeps the Base64 text on one
        // line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The image of Base64 text; null when it is no image. */
    public static Bitmap base64ToBitmap(String base64) {
        try {
            // DEFAULT decoding accepts line breaks. Malformed padding throws
            // IllegalArgumentException, and bytes that decode but are no image give null from
            // decodeByteArray.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The GMU icon &lt;name&gt;.png; null when there is none. */
    public static Bitmap getImageFromGmuIconFolder(Context context, String name) {
        // decodeFile returns null when no file exists at the path GmuManager gives for name.
        return BitmapFactory.decodeFile(GmuManager.getInstance().getGMUIconDirectory(name));
    }

    /** The image file at path; null when there is none. */
    public static Bitmap getImageFromDir(Context context, String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** The image at uri, scaled down by a power of two until it fits maxWidth x maxHeight; null if unreadable. */
    public static Bitmap decodeUriAsBitmap(Context context, Uri uri, int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size and allocates no pixels. The stream is reopened
            // afterwards because that decode has used it up.
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int sample = 1;
            // Doubles until both sides fit: 4000x3000 into 1080x1920 tries 1, 2 and 4, giving
            // 1000x750. Powers of two match what inSampleSize honours.
            while (options.outWidth / sample > maxWidth || options.outHeight / sample > maxHeight) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    /** What the activity's window shows now. */
    public static Bitmap getScreenShot(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a zero size, so a window not yet laid out gives a 1x1 bitmap
        // instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }
}
