/*
 * Decodes one code from an image file. It first reads the image size, then loads the image
 * downsampled by a power of two so that its longest side is at most 1024. The ARGB pixels are then
 * handed to ZXing's MultiFormatReader with the try-harder and UTF-8 hints.
 */
package com.wellebex.scanninggmu.fullscreenmode.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads codes from picture files with ZXing.
 */
public class ZXingUtils {

    /** Longest side a picture is decoded at; larger pictures are read scaled down. */
    private static final int MAX_SIDE = 1024;

    /** The text of the code in the picture at path (read on the calling thread), null when there is none. */
    public static String syncDecodeQRCode(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. For an
        // unreadable file the size is not positive, so the loop below does not run and the second
        // decode returns null.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Example: for 4000x3000, 4000/1 and 4000/2 exceed 1024 but 4000/4 = 1000 does not, so
        // inSampleSize is 4 and about 1000x750 is decoded.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel, about 4 MB at 1024x1024.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        try {
            // Only one code is returned. A missing code, a checksum error or a format error all
            // arrive as a ReaderException and give null.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
