/*
 * Links the camera preview surface to a DecodeThread. Each requested preview frame goes to the
 * decode thread, and its answer comes back to resultHandler on the main thread. A failed decode
 * requests the next frame at once, so frames are decoded one at a time in a loop. A success ends
 * the loop and shows the results, and only restartScan requests frames again. The camera starts
 * only once onResume has been called and the surface exists, whichever happens last; onPause tears
 * down the thread and closes the shared CameraManager driver.
 */
package com.wellebex.scanninggmu.fullscreenmode.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.scanninggmu.CameraManager;
import com.wellebex.scanninggmu.DecodeFormatManager;
import com.wellebex.scanninggmu.DecodeThread;
import com.wellebex.scanninggmu.R;
import com.wellebex.scanninggmu.fullscreenmode.callback.OnScanCallback;
import com.wellebex.scanninggmu.fullscreenmode.model.GMUScanConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The full-screen scanner: camera preview with the sweeping scan line, every frame decoded whole.
 * One code read is marked and reported; with several, scanning stops and each is marked for the
 * user to tap the one wanted.
 */
public class ScanSurfaceView extends FrameLayout implements SurfaceHolder.Callback {

    private final ResizeAbleSurfaceView surfaceView;
    private final MutiViewfinderView finderView;
    private final FrameLayout resultPointView;
    private final TextView resultHintView;
    private OnScanCallback onScanCallback;
    /**
     * The scan type is read when the camera starts, so a new config changes the formats only at
     * the next start.
     */
    private GMUScanConfig scanConfig = new GMUScanConfig.Builder().builder();
    private DecodeThread decodeThread;
    /**
     * The camera starts only when both this flag and resumed are true; the two are set by
     * independent events.
     */
    private boolean hasSurface;
    private boolean resumed;

    /**
     * Bound to the main looper, so result handling can touch views directly.
     */
    private final Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == R.id.scangmu_decode_failed) {
                requestFrame();
            } else if (message.what == R.id.scangmu_decode_succeeded) {
                // arg1 and arg2 carry the width and height of the frame that the result points are
                // measured in.
                showResults((Result[]) message.obj, message.arg1, message.arg2);
            }
        }
    };

    public ScanSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.scanning_gmu_scan_surface_view, this);
        surfaceView = (ResizeAbleSurfaceView) findViewById(R.id.scan_preview);
        finderView = (MutiViewfinderView) findViewById(R.id.scan_finder);
        resultPointView = (FrameLayout) findViewById(R.id.scan_result_points);
        resultHintView = (TextView) findViewById(R.id.scan_result_hint);
    }

    /** The whole screen of the activity is the scan area. */
    public void init(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        CameraManager.init(activity, 0, 0, dm.widthPixels, dm.heightPixels);
    }

    public void setOnScanCallback(OnScanCallback onScanCallback) {
        this.onScanCallback = onScanCallback;
    }

    public void setScanConfig(GMUScanConfig scanConfig) {
        this.scanConfig = scanConfig;
        finderView.setScanConfig(scanConfig);
    }

    public CameraManager getCameraManager() {
        return CameraManager.get();
    }

    /** Starts the camera once the preview surface exists (and the camera may be used). */
    public void onResume() {
        resumed = true;
        if (hasSurface) {
            startCamera();
        } else {
            // The surface is not ready yet; surfaceCreated will start the camera later.
            surfaceView.getHolder().addCallback(this);
        }
    }

    public void onPause() {
        resumed = false;
        // stopCamera also closes the driver when no decode thread is running.
        stopCamera();
    }

    public void onDestroy() {
        finderView.destroyView();
    }

    public boolean isResultPointViewShow() {
        return resultPointView.getVisibility() == VISIBLE;
    }

    public void hideResultPointView() {
        resultPointView.setVisibility(GONE);
        // Removes the marks from the end backwards so the indexes stay valid, and keeps the hint
        // view, which lives in the same container.
        for (int i = resultPointView.getChildCount() - 1; i >= 0; i--) {
            if (resultPointView.getChildAt(i) != resultHintView) {
                resultPointView.removeViewAt(i);
            }
        }
    }

    public void restartScan() {
        // Redraws the viewfinder, then restarts the frame loop that a successful decode ended. The
        // marks are not hidden here.
        finderView.drawViewfinder();
        requestFrame();
        if (onScanCallback != null) {
            onScanCallback.onRestartScan();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guarded so that a repeated surfaceCreated does not start the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            if (resumed) {
                startCamera();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; the next onResume registers again and waits for a new surface.
        hasSurface = false;
    }

    private void startCamera() {
        // Returns when already running, so a repeated start does nothing. Without camera
        // permission nothing starts and no failure is reported.
        if (decodeThread != null
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            CameraManager.get().openDriver(surfaceView.getHolder());
        } catch (Exception e) {
            if (onScanCallback != null) {
                // The failure is reported with a fixed Chinese message.
                onScanCallback.onFail("初始化相机失败");
            }
            return;
        }
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        if ("barcode".equals(scanConfig.getScanType())) {
            formats.addAll(DecodeFormatManager.ONE_D_FORMATS);
        } else {
            formats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
            formats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
        }
        // The decode thread must exist before requestFrame, which does nothing without it. The
        // preview is started before the first frame request.
        decodeThread = new DecodeThread(resultHandler, formats, "utf-8", true);
        decodeThread.start();
        CameraManager.get().startPreview();
        requestFrame();
    }

    private void stopCamera() {
        if (decodeThread != null) {
            CameraManager.get().stopPreview();
            // The quit message is sent through the thread's own handler. The join then waits up to
            // 500 ms so the thread can finish before the driver is closed.
            Message.obtain(decodeThread.getHandler(), R.id.scangmu_quit).sendToTarget();
            try {
                decodeThread.join(500L);
            } catch (InterruptedException ignored) {
            }
            decodeThread = null;
            // Drops any result the thread posted before quitting, so no stale success appears
            // after a pause.
            resultHandler.removeCallbacksAndMessages(null);
        }
        // Runs even when no thread was started, for example after openDriver failed.
        CameraManager.get().closeDriver();
    }

    private void requestFrame() {
        if (decodeThread != null) {
            // Requests one frame per call: the next preview frame goes to the decode thread's
            // handler under the decode message.
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.scangmu_decode);
        }
    }

    /** results lie in a frame of frameWidth x frameHeight, which the preview shows over the whole view. */
    private void showResults(Result[] results, int frameWidth, int frameHeight) {
        finderView.cleanCanvas();
        resultPointView.setVisibility(VISIBLE);
        // A single code is reported at once, and the frame loop stays stopped until restartScan.
        if (results.length == 1) {
            resultHintView.setVisibility(GONE);
            addPoint(results[0], scanConfig.getResultSignlePointImage(), frameWidth, frameHeight);
            if (onScanCallback != null) {
                onScanCallback.onScanSuccess(results[0].getText(), null);
            }
            return;
        }
        if (onScanCallback != null) {
            onScanCallback.onStopScan();
        }
        resultHintView.setVisibility(VISIBLE);
        resultHintView.setText(scanConfig.getScanResultHintText());
        for (final Result result : results) {
            // Each mark reports its own code when tapped; scanning stays stopped meanwhile.
            addPoint(result, scanConfig.getResultMultiPointImage(), frameWidth, frameHeight).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onScanCallback != null) {
                        onScanCallback.onScanSuccess(result.getText(), null);
                    }
                }
            });
        }
    }

    /** A mark with image at the middle of the code's points. */
    private View addPoint(Result result, int image, int frameWidth, int frameHeight) {
        float x = 0;
        float y = 0;
        ResultPoint[] points = result.getResultPoints();
        // The mark's centre is the mean of the result points: points (100,100), (300,100) and
        // (100,300) give (166.7, 166.7).
        for (ResultPoint point : points) {
            x += point.getX() / points.length;
            y += point.getY() / points.length;
        }
        int size = GmuUtils.dip2px(getContext(), 40);
        ImageView mark = new ImageView(getContext());
        mark.setImageResource(image);
        LayoutParams params = new LayoutParams(size, size);
        // Scales frame coordinates to the view's size and centres the 40 dp mark on them. For
        // example, x 240 in a 480-wide frame on a 1080-wide view lands at 540, minus half the mark
        // size. Math.max keeps a zero frame size from dividing by zero.
        params.leftMargin = (int) (x * getWidth() / Math.max(frameWidth, 1)) - size / 2;
        params.topMargin = (int) (y * getHeight() / Math.max(frameHeight, 1)) - size / 2;
        resultPointView.addView(mark, params);
        return mark;
    }
}
