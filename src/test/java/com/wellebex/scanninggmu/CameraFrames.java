/*
 * Stands in for the camera hardware the scanners use. surfaceCreated plays the system's part by
 * calling every callback registered on the view's surface holder. camera() reads the Camera held
 * in the private field of the CameraManager singleton; the tests call it after surfaceCreated.
 * frame() builds an NV21 preview at that camera's preview size that shows one QR code per text.
 */
package com.wellebex.scanninggmu;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the scanner's camera and preview frames that show QR codes. */
final class CameraFrames {

    /** The system tells the surface's callbacks that it exists. */
    static void surfaceCreated(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        // The callbacks are copied first, so a callback that registers or removes callbacks cannot
        // upset the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** The camera the scanner opened. */
    static Camera camera() throws Exception {
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(CameraManager.get());
    }

    /** A preview frame (NV21) of camera: white, a QR code of each text side by side in the middle. */
    static byte[] frame(Camera camera, String... texts) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        // NV21 holds w*h luma bytes followed by half as many interleaved chroma bytes; for
        // example, 640x480 gives 307200 + 153600 = 460800.
        byte[] data = new byte[w * h * 3 / 2];
        Arrays.fill(data, 0, w * h, (byte) 0xFF);
        // 0x80 is neutral chroma, so the frame has no colour.
        Arrays.fill(data, w * h, data.length, (byte) 0x80);
        int cell = w / texts.length;
        // Each code gets two fifths of the smaller of its cell and the height; two texts at
        // 640x480 give cell 320 and side 128, so the left codes sit at x 96 and 416 and both at y
        // 176.
        int side = Math.min(cell, h) * 2 / 5;
        for (int i = 0; i < texts.length; i++) {
            BitMatrix code = new QRCodeWriter().encode(texts[i], BarcodeFormat.QR_CODE, side, side);
            int left = cell * i + (cell - side) / 2;
            int top = (h - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) {
                        // Only dark modules are written, as black luma, onto the white background.
                        data[(top + y) * w + left + x] = 0;
                    }
                }
            }
        }
        return data;
    }
}
