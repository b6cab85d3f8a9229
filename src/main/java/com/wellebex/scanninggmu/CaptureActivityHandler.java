/*
 * Runs on the main looper, so results reach the activity on the UI thread. The constructor starts
 * the decode thread and the preview and asks for the first frame. Each failed frame asks for
 * another, a loop that a success ends, and quitSynchronously tears it down.
 */
package com.wellebex.scanninggmu;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

/**
 * Runs the scanning of ScanningGMUActivity: asks the camera for a frame, has the decode thread
 * read it, asks for the next frame until a code is read, then gives the code to the activity.
 * Pictures the activity sends to the decode thread are answered here too.
 */
public final class CaptureActivityHandler extends Handler {

    private final ScanningGMUActivity activity;
    final DecodeThread decodeThread;

    public CaptureActivityHandler(ScanningGMUActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        decodeThread = new DecodeThread(this, decodeFormats, characterSet, false);
        decodeThread.start();
        // The preview must run before the request, because CameraManager drops requests while it
        // is not previewing.
        CameraManager.get().startPreview();
        // getHandler waits until the new thread has made its handler.
        CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.scangmu_decode);
        activity.drawViewfinder();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.scangmu_decode_succeeded) {
            // No next frame is asked for here, so scanning pauses once a code is read.
            activity.handleDecode((Result) message.obj, null);
        } else if (message.what == R.id.scangmu_decode_failed) {
            // no code in this frame: decode the next one
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.scangmu_decode);
        } else if (message.what == R.id.scangmu_decode_local_failed) {
            activity.decodeLocalFail();
        }
    }

    /** Stops the preview and the decode thread; no answer arrives afterwards. */
    public void quitSynchronously() {
        // Stopping the preview first means no new frame reaches the decode thread.
        CameraManager.get().stopPreview();
        Message.obtain(decodeThread.getHandler(), R.id.scangmu_quit).sendToTarget();
        try {
            // Waits at most half a second for the thread to end, and an interrupt is ignored.
            decodeThread.join(500L);
        } catch (InterruptedException ignored) {
        }
        // Drops answers already queued, so none reaches the activity after this.
        removeMessages(R.id.scangmu_decode_succeeded);
        removeMessages(R.id.scangmu_decode_failed);
        removeMessages(R.id.scangmu_decode_local_failed);
    }
}
