/*
 * Runs the OCR camera screen. onCreate reads the engine config and builds the recognizer; onResume
 * starts a decode thread and opens the camera once the preview surface exists; onPause releases
 * both. A picture goes from the camera callback to the decode thread, where recognize crops it to
 * the finder frame and calls the recognizer. The outcome then goes back to the main thread, where
 * the subclass's decodeSuccess, decodeFail or decodeException receives it. In scan mode each
 * outcome that does not stop scanning asks for exactly one more preview frame, so one frame is
 * read at a time; in take mode the button triggers a photo and the preview restarts after a
 * failure.
 */
package com.evrozo.android.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.evrozo.android.cameraview.BeepManager;
import com.evrozo.android.cameraview.CameraView;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.PhotoSize;
import com.evrozo.android.cameraview.R;
import com.evrozo.android.cameraview.RecognitionResult;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;
import com.evrozo.engine.Recognizer;
import com.evrozo.engine.RecognizerFactory;
import com.idcard.TengineID;
import com.wellebex.native_ocr.JSAPI.IOCRCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The OCR camera: reads the EngineConfig extra (key "EngineConfig"), shows the preview with the
 * finder frame and has the document's recognizer read it, in the scan mode frame by frame, in the
 * take mode from a photo (button "拍照"). Subclasses lay out the screen and get the outcome.
 */
public abstract class CameraActivity extends Activity implements SurfaceHolder.Callback {

    /** Gets what the camera read (the OCR JS-API sets itself here). */
    public static IOCRCallback gmuCallback;

    /** File type of saveBitmapToData. */
    protected enum Extension {
        /**
         * The constant's name becomes the file suffix in saveBitmapToData.
         */
        png
    }

    /**
     * Found by the id camera_view in the subclass layout; holds the preview surface and the finder
     * overlay.
     */
    protected CameraView cameraView;
    /**
     * The document kind from the config; it picks which recognizer the factory builds.
     */
    protected TengineID tengineID;
    /**
     * Comes from the start intent; onCreate closes the activity when it is missing.
     */
    protected EngineConfig engineConfig;
    /** The picture read and the picture of a field (e.g. the face), set before decodeSuccess. */
    protected Bitmap takeBitmap;
    /**
     * Null when the recognizer gives no field picture; only a result with code 200 sets these two.
     */
    protected Bitmap smallBitmap;
    protected BeepManager beepManager;
    /**
     * Shown while a photo is read and dismissed after a failure; on success this class leaves it
     * to the subclass.
     */
    protected TipDialog tipDialog;

    /**
     * Made once in onCreate and called only on the decode thread.
     */
    private Recognizer recognizer;
    /**
     * Starts as the config's mode and is toggled by the mode button; a read already started keeps
     * the mode it began with.
     */
    private EngineConfig.EngingModeType modeType;
    private Camera camera;
    /**
     * True between surfaceCreated and surfaceDestroyed, so onResume knows whether it can open the
     * camera at once.
     */
    private boolean hasSurface;
    /**
     * Recreated in every onResume and quit in onPause; recognize runs here so the OCR does not
     * block the UI.
     */
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    /**
     * Brings outcomes back to the UI thread; onPause clears the posts pending at that moment.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The layout, with a CameraView camera_view and the buttons btn_take and btn_mode_change. */
    protected abstract int getCustomContentView();

    /**
     * Called on the main thread when the camera cannot open or a recognizer throws.
     */
    protected abstract void decodeException(EngineConfig.EngingModeType type, Exception e);

    protected abstract FinderView setTipText(FinderView finderView);

    /** A document was read (its pictures are in takeBitmap/smallBitmap). */
    protected abstract boolean decodeSuccess(EngineConfig.EngingModeType type, InfoCollection info);

    /** Reading failed; true when handled (scanning then stops). */
    protected abstract boolean decodeFail(EngineConfig.EngingModeType type);

    public abstract Point getScreenResolution(Context context);

    /**
     * Called once in initBaseView, before setTipText, to size the finder frame.
     */
    protected abstract FinderView setWidthHeight(FinderView finderView);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key is EngineConfig's simple name; without the config nothing below can run, so the
        // activity closes.
        engineConfig = (EngineConfig) getIntent().getSerializableExtra(EngineConfig.class.getSimpleName());
        if (engineConfig == null) {
            finish();
            return;
        }
        tengineID = engineConfig.getTengineID();
        modeType = engineConfig.getEngingModeType();
        recognizer = new RecognizerFactory().createRecognizer(tengineID);
        setContentView(getCustomContentView());
        cameraView = (CameraView) findViewById(R.id.camera_view);
        beepManager = new BeepManager(this);
        tipDialog = new TipDialog(this);
        // Needs cameraView and engineConfig, both set above.
        initBaseView();
    }

    protected void initBaseView() {
        FinderView finderView = cameraView.getFinderView();
        setWidthHeight(finderView);
        setTipText(finderView);
        finderView.setShowAboutInfo(engineConfig.isShowAboutInfo());
        final View take = findViewById(R.id.btn_take);
        // Hidden in scan mode, where frames are read without a button.
        take.setVisibility(modeType == EngineConfig.EngingModeType.SCAN ? View.GONE : View.VISIBLE);
        take.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        View change = findViewById(R.id.btn_mode_change);
        change.setVisibility(engineConfig.isShowModeChange() ? View.VISIBLE : View.GONE);
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // scan is the new mode: a press in take mode switches to scan, and the other way
                // round.
                boolean scan = modeType != EngineConfig.EngingModeType.SCAN;
                modeType = scan ? EngineConfig.EngingModeType.SCAN : EngineConfig.EngingModeType.TAKE;
                take.setVisibility(scan ? View.GONE : View.VISIBLE);
                // Starts the frame loop when switching to scan; in take mode requestFrame returns
                // at once.
                requestFrame();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh thread on each resume, since onPause quits the old one and a quit HandlerThread
        // cannot start again.
        decodeThread = new HandlerThread("ocr-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        // A surface that outlived the pause will not call surfaceCreated again, so the camera
        // opens here; otherwise surfaceCreated opens it.
        if (hasSurface) {
            openCamera(cameraView.getSurfaceView().getHolder());
        } else {
            cameraView.getSurfaceView().getHolder().addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The one-shot callback is cleared first so no frame arrives for a released camera.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Drops decode work not yet started; a read already running still finishes and posts its
        // outcome.
        decodeThread.quit();
        mainHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against opening the camera twice for one surface.
        if (!hasSurface) {
            hasSurface = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera itself is released in onPause, not here.
        hasSurface = false;
    }

    private void openCamera(SurfaceHolder holder) {
        try {
            // Any failure to open or start the preview goes to the subclass, and no frame is
            // requested.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            decodeException(modeType, e);
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        cameraView.getFinderView().setScanPhotoSize(new PhotoSize(size.width, size.height));
        // Starts the scan loop; in take mode this does nothing.
        requestFrame();
    }

    /** In the scan mode, the next preview frame is read. */
    private void requestFrame() {
        // No camera after onPause or a failed open, and no frames outside scan mode.
        if (camera == null || modeType != EngineConfig.EngingModeType.SCAN) {
            return;
        }
        // A one-shot callback delivers a single frame, so the next one is asked for only after
        // this frame's outcome allows it.
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, Camera camera) {
                // Preview frames are NV21 unless the format is changed, which is what YuvImage is
                // told below.
                final Camera.Size size = camera.getParameters().getPreviewSize();
                decodeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Turns the raw frame into a JPEG at quality 90 and decodes it, so the
                        // recognizer gets a Bitmap; this stays off the UI thread.
                        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                        new YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
                                .compressToJpeg(new Rect(0, 0, size.width, size.height), 90, jpeg);
                        recognize(EngineConfig.EngingModeType.SCAN, BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size()));
                    }
                });
            }
        });
    }

    private void takePicture() {
        if (camera == null) {
            return;
        }
        tipDialog.show();
        tipDialog.setTipText("正在识别...");
        // Captured now so a mode switch before the photo arrives does not change how it is read.
        final EngineConfig.EngingModeType type = modeType;
        // takePicture stops the preview; it is restarted only after a failed read.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera camera) {
                decodeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        recognize(type, BitmapFactory.decodeByteArray(data, 0, data.length));
                    }
                });
            }
        });
    }

    /** On the decode thread: reads picture, then hands the outcome to the screen. */
    private void recognize(final EngineConfig.EngingModeType type, Bitmap picture) {
        final FinderView finderView = cameraView.getFinderView();
        RecognitionResult read;
        try {
            // Maps the finder frame from view pixels to picture pixels edge by edge, or uses the
            // whole picture when the frame is unset or the finder not yet laid out. Example: left
            // 100 in a 720-wide view over a 1440-wide picture gives 100 * 1440 / 720 = 200.
            Rect frame = finderView.getmFramingRect() == null || finderView.getWidth() == 0
                    ? new Rect(0, 0, picture.getWidth(), picture.getHeight())
                    : new Rect(finderView.getmFramingRect().left * picture.getWidth() / finderView.getWidth(),
                    finderView.getmFramingRect().top * picture.getHeight() / finderView.getHeight(),
                    finderView.getmFramingRect().right * picture.getWidth() / finderView.getWidth(),
                    finderView.getmFramingRect().bottom * picture.getHeight() / finderView.getHeight());
            if (type == EngineConfig.EngingModeType.SCAN) {
                read = recognizer.recognizeScan(picture, frame, finderView, this, engineConfig.getEngine(), engineConfig);
            } else if (type == EngineConfig.EngingModeType.TAKE) {
                read = recognizer.recognizeTake(picture, frame, finderView, this, engineConfig.getEngine(), engineConfig);
            } else {
                read = new RecognitionResult();
                read.setBitmap(picture);
                read.getInfo().setCode(200);
            }
        } catch (final Exception e) {
            // The camera and the dialog are touched only on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    decodeException(type, e);
                    // In take mode the dialog closes and the preview restarts for another photo;
                    // in scan mode only the next frame is asked for.
                    if (type != EngineConfig.EngingModeType.SCAN && camera != null) {
                        tipDialog.dismiss();
                        camera.startPreview();
                    }
                    requestFrame();
                }
            });
            return;
        }
        final RecognitionResult result = read;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Code 200 means success on both recognizer paths.
                if (result != null && result.getInfo().getCode() == 200) {
                    takeBitmap = result.getBitmap();
                    smallBitmap = result.getFieldBitmap();
                    decodeSuccess(type, result.getInfo());
                    return;
                }
                // a scan frame that read nothing just goes on to the next frame
                boolean handled = (result != null || type != EngineConfig.EngingModeType.SCAN) && decodeFail(type);
                // When the subclass does not handle the failure, reading goes on: the take preview
                // restarts, or the next scan frame is asked for.
                if (!handled && camera != null) {
                    if (type != EngineConfig.EngingModeType.SCAN) {
                        tipDialog.dismiss();
                        camera.startPreview();
                    }
                    requestFrame();
                }
            }
        });
    }

    /** Writes bitmap to the app's files folder as name.extension. */
    protected void saveBitmapToData(Context context, Bitmap bitmap, String name, Extension extension, int quality) {
        // An existing file of that name is overwritten.
        File file = new File(context.getFilesDir(), name + "." + extension.name());
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Always PNG, the only Extension; Android ignores quality for PNG, which is
                // lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A write error is only logged, so the caller cannot tell whether the file was
            // written.
            e.printStackTrace();
        }
    }
}
