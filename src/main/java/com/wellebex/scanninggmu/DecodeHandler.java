/*
 * Lives on the decode thread's looper and turns each request into exactly one answer to the result
 * handler. A frame is cropped to the scan rectangle by CameraManager, and a picture is read whole
 * from its pixels. Both go through the same ZXing decode with hints fixed at construction, and a
 * quit request ends the thread's loop.
 */
package com.wellebex.scanninggmu;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.Map;

/**
 * Decodes on the decode thread. Requests: scangmu_decode (a camera frame: obj NV21 data,
 * arg1/arg2 its size), decode_withoutrec / decode_local_withcrop (obj a picture Bitmap),
 * scangmu_quit. Answers to the result handler: scangmu_decode_succeeded (obj the Result, or all
 * Results as Result[] when reading several codes; for a frame arg1/arg2 give the size of the
 * decoded part, which the result points lie in), scangmu_decode_failed for a frame,
 * scangmu_decode_local_failed for a picture.
 */
final class DecodeHandler extends Handler {

    private final Handler resultHandler;
    private final Map<DecodeHintType, Object> hints;
    private final boolean multiple;
    /**
     * One reader serves every request and is reset after each decode.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    DecodeHandler(Handler resultHandler, Map<DecodeHintType, Object> hints, boolean multiple) {
        this.resultHandler = resultHandler;
        this.hints = hints;
        this.multiple = multiple;
        // The hints are set once here, and decodeWithState reuses them without setting them again.
        reader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.scangmu_decode) {
            LuminanceSource source = CameraManager.get().buildLuminanceSource((byte[]) message.obj, message.arg1, message.arg2);
            answer(decode(source), R.id.scangmu_decode_failed, source);
        } else if (message.what == R.id.decode_withoutrec || message.what == R.id.decode_local_withcrop) {
            Bitmap picture = (Bitmap) message.obj;
            // Both picture requests are handled the same way, over the whole Bitmap without
            // cropping.
            int width = picture.getWidth();
            int height = picture.getHeight();
            int[] pixels = new int[width * height];
            // Copies ARGB ints row by row with stride width, so a 100×50 picture needs 5000 ints.
            picture.getPixels(pixels, 0, width, 0, 0, width, height);
            answer(decode(new RGBLuminanceSource(width, height, pixels)), R.id.scangmu_decode_local_failed, null);
        } else if (message.what == R.id.scangmu_quit) {
            // Ends Looper.loop in DecodeThread.run, so the thread finishes and join returns.
            Looper.myLooper().quit();
        }
    }

    private void answer(Object result, int failed, LuminanceSource frame) {
        if (result != null) {
            Message message = Message.obtain(resultHandler, R.id.scangmu_decode_succeeded, result);
            if (frame != null) {
                // The source has the crop's size, so a 500×400 scan rectangle gives arg1 500 and
                // arg2 400.
                message.arg1 = frame.getWidth();
                message.arg2 = frame.getHeight();
            }
            message.sendToTarget();
        } else {
            // A failure carries only its id, which tells a frame from a picture.
            Message.obtain(resultHandler, failed).sendToTarget();
        }
    }

    /** The Result (or Result[]) read from source, null when it holds no code. */
    private Object decode(LuminanceSource source) {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            if (multiple) {
                return new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints);
            }
            return reader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so no reader state carries into the next request.
            reader.reset();
        }
    }
}
