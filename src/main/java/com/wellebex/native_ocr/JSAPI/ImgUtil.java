/*
 * Static helpers that turn a picker result into a file path, decode that file downsampled, and
 * shrink a bitmap's JPEG to a size limit.
 */
package com.wellebex.native_ocr.JSAPI;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.wellebex.scanninggmu.fullscreenmode.utils.ImageUtils;

import java.io.ByteArrayOutputStream;

/**
 * Pictures for the OCR: the file of a picked picture, reading it scaled, compressing it.
 */
public class ImgUtil {

    /** File path of the picture a picker returned (document, media or file uri). */
    public static String handleImagePathOnKitKat(Activity activity, Intent data) {
        return ImageUtils.getImageAbsolutePath(activity, data.getData());
    }

    /** File path of the picture a picker returned before document uris existed (media or file uri). */
    public static String handleImagePathBeforeKitKat(Activity activity, Intent data) {
        return ImageUtils.getImageAbsolutePath(activity, data.getData());
    }

    /** The picture at path, read at a power-of-two scale whose longest side is at most maxSize. */
    public static Bitmap getImage(String path, float maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this decode only fills outWidth and outHeight, so the size
        // is known without allocating pixels.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the longest side, after integer division, fits; e.g.
        // 4000x3000 with maxSize 1024 stops at 4 and decodes about 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** JPEG of bitmap at the highest quality (in steps of 10) that fits in kb kilobytes. */
    public static byte[] compressImage2(Bitmap bitmap, int kb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // The limit is kb * 1024 bytes; at quality 10 the loop stops, and that result is returned
        // even if it is still too large.
        while (out.size() > kb * 1024 && quality > 10) {
            // reset discards the previous attempt; without it each new JPEG would be appended
            // after the bytes of the last one.
            out.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }
}
