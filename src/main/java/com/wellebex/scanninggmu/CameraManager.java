/*
 * Keeps one camera session for the scanner pages in a static instance that init replaces and get
 * returns, so init must run before get. A page opens the driver on its surface, starts the
 * preview, then asks for frames one at a time through a one-shot callback. buildLuminanceSource
 * crops each frame to the scan rectangle scaled from screen pixels to frame pixels.
 */
package com.wellebex.scanninggmu;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * The back camera of the scanner pages: opens it on a preview surface, hands single preview frames
 * to the decode thread, and knows the scan rectangle on the screen (set by init), which is the
 * part of each frame that is decoded.
 */
public final class CameraManager {

    /**
     * Null until the first init, and every init makes a new instance.
     */
    private static CameraManager cameraManager;

    private final Rect framingRect;
    /**
     * The screen size at init, whose shape decides the portrait handling and the preview size.
     */
    private final Point screenResolution;
    private final PreviewCallback previewCallback = new PreviewCallback();
    private Camera camera;
    /**
     * True between startPreview and stopPreview, and frame requests outside that span are dropped.
     */
    private boolean previewing;

    /** Sets the scan rectangle in screen pixels for the camera that the next page opens. */
    public static void init(Context context, int left, int top, int width, int height) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        cameraManager = new CameraManager(new Rect(left, top, left + width, top + height),
                new Point(dm.widthPixels, dm.heightPixels));
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Rect framingRect, Point screenResolution) {
        this.framingRect = framingRect;
        this.screenResolution = screenResolution;
    }

    /** Opens the camera and shows its preview on the holder's surface (the preview starts with startPreview). */
    public void openDriver(SurfaceHolder holder) throws IOException {
        // A second call while the camera is open does nothing, so the first call's holder stays.
        if (camera != null) {
            return;
        }
        // Camera.open() opens the first back-facing camera and returns null when there is none.
        camera = Camera.open();
        if (camera == null) {
            throw new IOException("no back camera");
        }
        camera.setPreviewDisplay(holder);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = bestPreviewSize(parameters);
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
        }
        // Turns the preview on a portrait screen to match the quarter turn that
        // buildLuminanceSource gives frames.
        if (isPortrait()) {
            camera.setDisplayOrientation(90);
        }
    }

    public void closeDriver() {
        if (camera != null) {
            // The preview stops first, so no frame callback arrives for a released camera.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the callback and its handler keeps a pending request from delivering after
            // the stop.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewCallback.handler = null;
            previewing = false;
        }
    }

    /** The next preview frame goes to handler as message what: obj the NV21 data, arg1/arg2 its width/height. */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewCallback.handler = handler;
            previewCallback.what = what;
            // Only the next frame is sent, so each frame to decode must be asked for again.
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /** The scan rectangle in screen pixels. */
    public Rect getFramingRect() {
        return framingRect;
    }

    public void openLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void offLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * The scan rectangle of a preview frame as ZXing reads it. The camera delivers landscape
     * frames; on a portrait screen the frame is first turned a quarter clockwise, as the preview
     * shows it, then the screen rectangle is scaled to the frame.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        if (isPortrait()) {
            // Only the first width*height bytes are turned, which is the luminance plane of NV21,
            // and the colour bytes are dropped.
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixel (x, y) moves to row x, column height-1-y, so the top-left pixel of a
                    // 1280×720 frame lands at the top-right of the 720×1280 result.
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            data = rotated;
            int w = width;
            width = height;
            height = w;
        }
        // Scales by frame size over screen size. With a 1080×1920 screen and a turned 720×1280
        // frame, left 140 becomes 140*720/1080 = 93 and top 480 becomes 480*1280/1920 = 320.
        Rect rect = new Rect(framingRect.left * width / screenResolution.x, framingRect.top * height / screenResolution.y,
                framingRect.right * width / screenResolution.x, framingRect.bottom * height / screenResolution.y);
        // intersect clips the rectangle to the frame, and when they don't overlap the whole frame
        // is decoded.
        if (!rect.intersect(0, 0, width, height)) {
            rect.set(0, 0, width, height);
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
    }

    private boolean isPortrait() {
        return screenResolution.x < screenResolution.y;
    }

    private void setFlashMode(String mode) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /** The supported preview size whose shape is nearest the screen's, the largest of those. */
    private Camera.Size bestPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null) {
            return null;
        }
        // Each ratio is the long side over the short side, so orientation doesn't matter and
        // 1920×1080 gives 1.78.
        float screenRatio = (float) Math.max(screenResolution.x, screenResolution.y) / Math.min(screenResolution.x, screenResolution.y);
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float diff = Math.abs((float) Math.max(size.width, size.height) / Math.min(size.width, size.height) - screenRatio);
            // A size wins if its ratio is more than 0.01 closer, or within 0.01 and larger in
            // area. For a 1.78 screen, 1280×720 and 1920×1080 tie and 1920×1080 is kept.
            if (best == null || diff < bestDiff - 0.01f
                    || (Math.abs(diff - bestDiff) <= 0.01f && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private static final class PreviewCallback implements Camera.PreviewCallback {
        Handler handler;
        int what;

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            if (handler != null) {
                handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                // Cleared after one message, so a repeated callback sends nothing until the next
                // request.
                handler = null;
            }
        }
    }
}
