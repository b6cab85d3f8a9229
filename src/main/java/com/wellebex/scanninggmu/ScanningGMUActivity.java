/*
 * Runs a camera barcode scanner page. Page setup sizes a square scan window from page input, the
 * "scanning" configuration or defaults, and passes its screen rectangle to CameraManager. onResume
 * either uses the existing preview surface or waits for surfaceCreated to open the camera and
 * create a CaptureActivityHandler. A decoded Result reaches handleDecode, which beeps and
 * vibrates, posts the text to mHandler on the main thread, and stores it in the SQLite history
 * kept by DBHelper. Gallery images take a second path: onActivityResult reads the image,
 * downsamples it and posts it to the decode thread. The static result callback is shared by all
 * instances, and each instance remembers the one it took so that onDestroy clears only its own.
 */
package com.wellebex.scanninggmu;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.scanninggmu.JSAPI.LightJSAPI;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONObject;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly
 * and hands the decoded text to the registered callback or the result page.
 */
public class ScanningGMUActivity extends PageBaseActivity implements SurfaceHolder.Callback {

    /**
     * Sent as the "goto_page" extra when the result page is opened.
     */
    private final static String TAG = ScanningGMUActivity.class.getName();
    /**
     * False only for a JS launch whose navigationbarisShow flag is false or missing;
     * setScanningRect reads it to shift the scan window down by the header height.
     */
    private boolean navigationbarisShow = true;
    /**
     * Set to false in onResume and to true in onPause; surfaceCreated opens the camera only while
     * this is false.
     */
    private boolean ispaused = false;
    /**
     * Stays null until the camera opens or a gallery decode needs it; onPause stops and clears it,
     * so the next initCamera builds a new one.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    private boolean hasSurface;
    /**
     * Filled lazily by getDecodeFormats; an empty vector is rebuilt on each call.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    /**
     * Reset in onResume: playBeep follows the ringer mode, while vibrate is always set to true
     * there.
     */
    private boolean playBeep;
    private static final float BEEP_VOLUME = 0.10f;
    private boolean vibrate;
    /**
     * Holds the last bitmap decoded from the gallery; it is recycled after a decode, after a
     * failed decode and on the back key.
     */
    private Bitmap bitmap;
    public static final int REQUEST_CODE_CHOOSE_IMAGE = 111;
    private LinearLayout scanLL;
    private LinearLayout mBottomMenu;
    private ImageView scanningBackbutton;

    private static final long VIBRATE_DURATION = 200L;

    /**
     * Shared by every instance. It is set by setScanningResultCallback or onInitPage, and cleared
     * after one result is delivered or when the instance that took it is destroyed.
     */
    private static IScanningGMUCallback mScanningGMUCallback = null;
    /** The callback this scanner took when its page was made; its teardown clears only that one. */
    private IScanningGMUCallback mTakenScanningGMUCallback;
    private GmuConfig mGmuConfig;

    /**
     * The value is read when a page initialises, and onInitPage overrides it whenever GmuManager
     * holds a callback of the right type for this GMU name.
     */
    public static void setScanningResultCallback(IScanningGMUCallback callback) {
        mScanningGMUCallback = callback;
    }

    /**
     * Checks the camera permission for the application's own package through PackageManager rather
     * than the activity.
     */
    private boolean checkCameraPermission() {
        PackageManager pm = getApplication().getPackageManager();
        boolean permission = (PackageManager.PERMISSION_GRANTED ==
                pm.checkPermission("android.permission.CAMERA", getApplication().getPackageName()));
        if (permission) {

            return true;
        } else {
            return false;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onSetContentView(Context context, ViewGroup parent) {
        // scanLL must be found here because setScanningRect, called from onInitPage, reads its
        // layout params.
        View.inflate(context, R.layout.scanning_gmu_activity, mLayout.getContent());
        // LinearLayout reference
        scanLL = (LinearLayout) findViewById(R.id.scanLL);

    }

    @Override
    public void onInitPage() {
        // There are three cases: a JS launch with the bar hidden (also the case when the flag is
        // missing), a JS launch with the bar shown and an optional title, and a non-JS launch that
        // shows a history button instead.
        if (mInputParam.has(LightJSAPI.JSON_KEY_START_FROM_JS) && !mInputParam.optBoolean("navigationbarisShow", false)) {
            getHeader().setVisibility(View.GONE);
            getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
            navigationbarisShow = false;
        } else if (mInputParam.has(LightJSAPI.JSON_KEY_START_FROM_JS) && mInputParam.optBoolean("navigationbarisShow", false)) {
            getHeader().setVisibility(View.VISIBLE);
            getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(mInputParam.optString("title", ""))) {
                getHeader().setTitle(mInputParam.optString("title", ""));
            }
            navigationbarisShow = true;

        } else {
            getHeader().getRightBtn1().setVisibility(View.VISIBLE);
            getHeader().getRightBtn1().setText("历史");
        }
        if (mInputParam != null) {
            // A callback registered with GmuManager under getGMUName() takes precedence over one
            // set through the static setter, but only if it implements IScanningGMUCallback.
            Object gmuCallback = GmuManager.getInstance().getGMUCallback(getGMUName());
            if (gmuCallback instanceof IScanningGMUCallback) {
                mScanningGMUCallback = (IScanningGMUCallback) gmuCallback;
            }
        }
        // Recorded so that onDestroy clears the static callback only while it is still this page's
        // own callback.
        mTakenScanningGMUCallback = mScanningGMUCallback;

        // 扫描框参数优先取页面入参，其次取GMU配置，都没有时使用默认值
        JSONObject gmuConfig = GmuManager.getInstance().loadGmuConfig("scanning");
        // optDouble with no fallback returns NaN when a key is missing or not numeric, so the
        // presence of any one of sideLength, offsetX or offsetY selects that source. For example,
        // {"offsetY":0.3} alone selects the page input.
        boolean useTempConfig = false;
        boolean useDeConfig = false;
        if (mInputParam!=null){
            if(!Double.isNaN(mInputParam.optDouble("sideLength"))||!Double.isNaN(mInputParam.optDouble("offsetX"))||!Double.isNaN(mInputParam.optDouble("offsetY"))){
                useTempConfig =true;
            }
        }
        if (gmuConfig!=null&&gmuConfig.has("config")){
            if (!Double.isNaN(gmuConfig.optJSONObject("config").optDouble("sideLength"))||!Double.isNaN(gmuConfig.optJSONObject("config").optDouble("offsetX"))||!Double.isNaN(gmuConfig.optJSONObject("config").optDouble("offsetY"))){
                useDeConfig =true;
            }
        }
        if(useTempConfig){
            // A missing offset falls back to 0.5, which centres the window. A missing sideLength
            // stays NaN and setScanningRect replaces it with 0.75.
            double offsetX = mInputParam.optDouble("offsetX",0.5f);
            double offsetY = mInputParam.optDouble("offsetY",0.5f);
            setScanningRect(mInputParam.optDouble("sideLength"),offsetX,offsetY);
        } else if(useDeConfig){
            double offsetX = gmuConfig.optJSONObject("config").optDouble("offsetX",0.5f);
            double offsetY = gmuConfig.optJSONObject("config").optDouble("offsetY",0.5f);
            double sideLength = gmuConfig.optJSONObject("config").optDouble("sideLength");
            // Configured values must lie within (0,1] for sideLength and [0,1] for both offsets;
            // otherwise the stack trace is logged and finish() is called.
            if (sideLength <= 0 || sideLength > 1 || offsetX < 0 || offsetX > 1 || offsetY < 0 || offsetY > 1) {
                try {
                    throw new Exception("Invalid parameter");
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }
            setScanningRect(sideLength,offsetX,offsetY);
        }else{
            // Without any source, the window is 75% of the shorter screen side and centred both
            // ways.
            setScanningRect(0.75d, 0.5d, 0.5d);
        }
        viewfinderView = (ViewfinderView) findViewById(R.id.scanninggmu_viewfinder_view);
        scanningBackbutton=(ImageView) findViewById(R.id.scanningBackbutton);
        // Cleared so that the first onResume installs the surface callback instead of opening the
        // camera directly.
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
    }
    /* sideLength为扫描框边长与屏幕短边的比值，offsetX、offsetY为扫描框在水平、垂直方向剩余空间中的位置比例。*/
    public void setScanningRect(double sideLength, double offsetX, double offsetY){
        // The screen size is read from GmuUtils. Example: a 1080x1920 screen, a 60px status bar
        // and 44dp = 132px give height1 = 1728. With a 50px hint plus 10dp = 80 and sideLength
        // 0.75, the window is 810px. With offsets 0.5, width = (1080-810)*0.5 = 135 and height =
        // (1728-810-80)*0.5*sqrt(0.5) ≈ 296.
        if(Double.isNaN(sideLength)){
            sideLength=0.75d;
        }
        Point size= GmuUtils.getScreenSize(this);
        int height2=0;
        // This is the vertical space below the status bar and the 44dp header that the window and
        // the hint text share.
        final double height1 =size.y-getStatusHeight()-GmuUtils.dip2px(this,44);
        if (navigationbarisShow) {
        } else {
            // When the header is hidden, its 44dp is added to the top margin of scanLL only.
            height2 = GmuUtils.dip2px(this, 44);

        }
        TextView textView = (TextView)findViewById(R.id.text_hint);
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measuring the hint with UNSPECIFIED specs gives its natural height, which is kept free
        // below the window.
        final int textHeight=textView.getMeasuredHeight()+GmuUtils.dip2px(this,10);
        final int width1=size.x;
//计算扫描区域的宽
        final int scanningGMURectWidth=(int) (Math.min(size.x,size.y)*sideLength);
        // The left margin is offsetX times the free horizontal space: 0 is flush left, 1 is flush
        // right.
        final int width=(int) ((width1*1.0d-scanningGMURectWidth)*offsetX);
        // The vertical position is scaled by offsetY^1.5, so 0 is the top, 1 is the bottom of the
        // free space, and 0.5 gives about 0.354 of it.
        int height=(int) ((height1-scanningGMURectWidth-textHeight)*offsetY*Math.sqrt(offsetY))+height2;
        double height3 = Math.sqrt(1-offsetY);


        // The camera rectangle is in screen coordinates. Subtracting height2 cancels the shift
        // added to height, so the top is always status bar + 44dp + the unshifted offset,
        // 60+132+296 = 488 in the example.
        CameraManager.init(this,width,getStatusHeight()+height+GmuUtils.dip2px(this,44)-height2,scanningGMURectWidth,scanningGMURectWidth);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scanLL.getLayoutParams();
        // The right margin is whatever width remains, so scanLL spans exactly the window's width
        // (135, 296, 135 in the example).
        params.setMargins((int)(width),(int)(height),(int)(width1*1.0d-scanningGMURectWidth-width),0);
        scanLL.setLayoutParams(params);
    }
    /**
     * Reads the framework's status_bar_height dimension id through reflection and converts it to
     * pixels; any exception gives 0.
     */
    private int getStatusHeight() {
        int statusHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusHeight = getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }

    @Override
    public void onRight1ButtonClicked(View view) {
        // Opens QRCodeHistoryActivity and passes on this activity's intent extras.
        Intent intent = new Intent();
        Bundle bundle = getIntent().getExtras();
        intent.setClass(this, QRCodeHistoryActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        // Cleared before super.onResume so that a surfaceCreated arriving during resume opens the
        // camera.
        ispaused = false;
        super.onResume();

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.scanninggmu_preview_view);
        TextView  textView = (TextView)findViewById(R.id.textalbum);
        // For a JS launch that shows the bar, the album entry moves to the header's right button
        // and the in-layout album text is hidden.
        if(mInputParam.has(LightJSAPI.JSON_KEY_START_FROM_JS)&&mInputParam.optBoolean("navigationbarisShow", false)){
            textView.setVisibility(View.GONE);
            getHeader().getRightBtn1().setVisibility(View.VISIBLE);
            getHeader().getRightBtn1().setText("相册");
            getHeader().getRightBtn1().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImagePicker();
                }
            });
        }
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface&&!ispaused) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // This charset is used for camera decoding; getBmpAndDecode uses GB2312 when it has to
        // create the handler itself.
        characterSet = "utf-8";
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The beep plays only in normal ringer mode.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        // Builds the player only once, and only if playBeep is true at this point.
        initBeepSound();
        vibrate = true;

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });
        // 当导航栏隐藏时
        if(getHeader().getVisibility() == View.GONE&& scanningBackbutton !=null){
            // With the header hidden, this floating button is the only way back, and it goes
            // through the page manager.
            scanningBackbutton.setVisibility(View.VISIBLE);
            scanningBackbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HybridCore.getInstance().getPageManager().back();
                }
            });
        }

    }

    @Override
    protected void onPause() {
        // Set before the camera is torn down so that a surfaceCreated during the pause does not
        // reopen it.
        ispaused = true;
        super.onPause();
        // The handler is stopped and dropped before the driver closes, and initCamera then creates
        // a fresh one on the next resume.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the inactivity timer that handleDecode and decodeLocalFail report activity to.
        inactivityTimer.shutdown();
        // Clears the callback only if it is still the one this page took, so a callback registered
        // for a newer scanner is kept.
        if (mScanningGMUCallback == mTakenScanningGMUCallback) {
            mScanningGMUCallback = null;
        }
        super.onDestroy();
    }

    public static final int REQUEST_CODE_CROP = 333;

    /**
     * The permission is checked on HybridCore's context. If granted, the image picker opens at
     * once; otherwise the permission is requested through PermissionsHelper, with the picker
     * opening on success and a toast shown on failure. The picked image comes back in
     * onActivityResult as REQUEST_CODE_CHOOSE_IMAGE.
     */
    private void openImagePicker() {
        Context context = HybridCore.getInstance().getContext();

        PackageManager pm = context.getPackageManager();
        boolean permission = (PackageManager.PERMISSION_GRANTED ==
                pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", context.getPackageName()));
        if (permission) {

            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, REQUEST_CODE_CHOOSE_IMAGE);

        } else {
            String[] permission1 = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionsHelper.checkPermission(HybridCore.getInstance().getPageManager().getCurrentActivity(), permission1, new PermissionCallBack() {
                @Override
                public void onSucessed(Bundle bundle) {

                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, REQUEST_CODE_CHOOSE_IMAGE);

                }

                @Override
                public void onFailed(Bundle bundle) {
                    Toast.makeText(HybridCore.getInstance().getCurrentActivity(), "获取存储权限失败!", Toast.LENGTH_LONG).show();

                }
            });
        }
    }

    /**
     * If the driver fails to open with an IOException or RuntimeException, a toast is shown and
     * the method returns without a handler, so no frames are decoded.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Toast.makeText(ScanningGMUActivity.this, "无法获取摄像头数据，请检查是否已经打开摄像头权限", Toast.LENGTH_LONG).show();
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            Toast.makeText(ScanningGMUActivity.this, "无法获取摄像头数据，请检查是否已经打开摄像头权限", Toast.LENGTH_LONG).show();
            return;
        }
        // An existing handler is kept, including one created earlier by getBmpAndDecode with
        // GB2312.
        if (handler == null) {
            handler = new CaptureActivityHandler(this, getDecodeFormats(),
                    characterSet);

        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }


    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // Runs only for the first surface of a resumed page. On a permission failure the page
        // finishes; on success the camera opens with the same holder.
        if (!hasSurface&&!ispaused) {
            hasSurface = true;
            boolean checkPermission = checkCameraPermission();
            if (!checkPermission) {
                PermissionsHelper.checkPermission(this, new String[]{Manifest.permission.CAMERA}, new PermissionCallBack() {
                    @Override
                    public void onSucessed(Bundle bundle) {
                        initCamera(holder);
                    }

                    @Override
                    public void onFailed(Bundle bundle) {
                        Toast.makeText(ScanningGMUActivity.this, "获取相机权限失败,退出扫码组件!", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });


            } else {
                initCamera(holder);
            }
        }
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that the next onResume waits for surfaceCreated again.
        hasSurface = false;

    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return handler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();

    }

    /**
     * Returns null for a null result, missing metadata, or missing or empty BYTE_SEGMENTS.
     * Otherwise the text is encoded with the platform default charset and cut at the first zero
     * byte, so "AB\0C" becomes "AB".
     */
    String getScanText(Result result) {
        if (result == null) {
            return null;
        }
        Object obj = result.getResultMetadata();
        if (obj != null && result.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS) != null) {
            ArrayList<?> mResultList = (ArrayList<?>) result.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS);
            if (mResultList == null || mResultList.size() == 0) {
                return null;
            } else {
                // getBytes() and new String() both use the default charset, so text without a zero
                // byte comes back unchanged.
                byte[] bytes = result.getText().getBytes();
                // 截取到第一个0字节为止
                int i = 0;
                int lenght = 0;
                while (i < bytes.length && bytes[i] != 0) {
                    i++;
                    lenght++;
                }

                String str = new String(bytes, 0, lenght);

                LogUtils.d("", str);

                return str;
            }
        }

        return null;
    }

    /**
     * @param result The contents of the barcode.
     */
    public void handleDecode(Result result, Bitmap bitmap) {
        // 当解析出二维码时(播放声音 震动  结束)
        inactivityTimer.onActivity();
        // Each successful decode gives feedback before delivery.
        playBeepSoundAndVibrate();

        // The bitmap is recycled but the field is not cleared.
        if (null != this.bitmap) {
            this.bitmap.recycle();
        }

        // Posting to mHandler moves delivery onto the main looper, whichever thread calls
        // handleDecode. A null or empty getScanText result falls back to the raw text.
        Message lMsg = new Message();
        lMsg.what = 256;
        String ss = getScanText(result);
        if(TextUtils.isEmpty(ss)){
            lMsg.obj = result.getText();
        }else{
            lMsg.obj = ss;
        }
        mHandler.sendMessage(lMsg);

        // The raw text is stored with type 1 and an empty label; insertData skips a value/type
        // pair that already exists.
        DBHelper.getInstance(this).insertData(result.getText(),1,"");

    }

    /**
     * With a registered callback, the text goes to it (once: it is cleared then, or when the
     * scanner that took it goes) and the scanner closes. Without one, the result page opens and this activity
     * stays on the stack.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 256:
                    if (mScanningGMUCallback!=null){
                        mScanningGMUCallback.scanResultCallback((String)msg.obj);
                        mScanningGMUCallback = null;
                        finish();
                    }else {
                        Intent intent = new Intent();
                        intent.setClass(ScanningGMUActivity.this, QRCodeResultActivity.class);
                        // The result page gets this activity's extras plus the page tag, the
                        // decoded text and an empty label.
                        Bundle bundle = getIntent().getExtras();

                        intent.putExtras(bundle);
                        intent.putExtra("goto_page", TAG);
                        intent.putExtra("scan_bar_code_result", (String) msg.obj);
                        intent.putExtra("scan_bar_code_label", "");
                        startActivity(intent);
                    }
                    break;
            }
        }
    };
    /**
     * 本地图片解码失败时，结束当前Activity
     */
    public void decodeLocalFail() {
        // Still beeps and vibrates, then recycles the bitmap and closes the scanner.
        inactivityTimer.onActivity();
        playBeepSoundAndVibrate();
        if (null != bitmap) {
            bitmap.recycle();
        }
        finish();
    }

    /**
     * Initialize the {@code mediaPlayer} to play the "beep" sound when the barcode is decoded.
     */
    private void initBeepSound() {
        // STREAM_MUSIC makes the volume keys control the beep. If the resource cannot be loaded,
        // mediaPlayer stays null and playBeepSoundAndVibrate then only vibrates.
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    /**
     * 播放声音 震动
     */
    private void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * 声音 完成播放监听
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinds the player so the next start() plays from the beginning.
            mediaPlayer.seekTo(0);
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends a local broadcast with an empty "launchresult", then the normal back handling
        // continues through super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent("com.wellebex.lanuchzxing");
            if (null != bitmap) {
                bitmap.recycle();
            }
            intent.putExtra("launchresult", "");
            LocalBroadcastManager.getInstance(ScanningGMUActivity.this).sendBroadcast(intent);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Set by cropPhoto and read when a REQUEST_CODE_CROP result arrives.
     */
    private File imageCropFile = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results and a null data intent are ignored. A picked image is decoded with
        // decode_withoutrec, and a cropped image, read from imageCropFile, with
        // decode_local_withcrop.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_CHOOSE_IMAGE) {
                if (data != null) {
                    getBmpAndDecode(data.getData(), R.id.decode_withoutrec);

                }
            } else if (requestCode == REQUEST_CODE_CROP) {
                if (data != null) {
                    getBmpAndDecode(Uri.fromFile(imageCropFile), R.id.decode_local_withcrop);

                }
            }
        }
    }

    /**
     * Reads the whole image into memory in 1024-byte chunks and decodes it twice: first for bounds
     * only, then downsampled. The bitmap is posted to the decode thread only if it is at most
     * 800*800 pixels. Any exception is logged and ignored.
     */
    private void getBmpAndDecode(Uri uri, int what) {

        ContentResolver cr = getContentResolver();
        InputStream is;
        try {
            is = cr.openInputStream(uri);
            byte[] mContent;
            byte[] buffer = new byte[1024];
            int count = 0;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // read returns -1 at the end of the stream, and each chunk writes only the count bytes
            // actually read.
            while ((count = is.read(buffer)) != -1) {
                outStream.write(buffer, 0, count);
            }
            mContent = outStream.toByteArray();
            outStream.close();
            is.close();
            if (mContent != null && mContent.length > 0) {
                // 最多800*800 像素的图片
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true; // / 这个值是设置是否只读取图片的大小
                BitmapFactory.decodeByteArray(mContent,0,mContent.length,options); //此时只读取尺寸，返回null
                // Example: a 4000x3000 image gives a sample size of 8, so it decodes to 500x375 =
                // 187,500 pixels, within the limit.
                options.inSampleSize = computeSampleSize(options,800,800*800);
                options.inJustDecodeBounds = false;
                options.inInputShareable=true;
                options.inPurgeable = true;
                try {
                    bitmap = BitmapFactory.decodeByteArray(mContent,0,mContent.length,options);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // onActivityResult can run after onPause has cleared the handler, in which case
                // one is created here with GB2312, and initCamera later keeps it.
                if (handler == null) {
                    handler = new CaptureActivityHandler(this, getDecodeFormats(),
                            "GB2312");
                }
                // A failed decode (null bitmap) or a result still over the limit shows a toast,
                // and decodeLocalFail closes the page.
                if(null!= bitmap && bitmap.getWidth()*bitmap.getHeight() <= 800*800){
                    // The message goes to the decode thread's handler. what selects the decode
                    // mode, obj carries the bitmap, and "cropuri" carries the source URI.
                    Message localMessage = handler.decodeThread.getHandler().obtainMessage();
                    localMessage.what = what;
                    Bundle bundle = new Bundle();
                    bundle.putString("cropuri",uri.toString());
                    localMessage.setData(bundle);
                    localMessage.obj = bitmap;
                    localMessage.sendToTarget();
                }else{
                    Toast.makeText(this, "您选取的图片过大，无法正常解码", Toast.LENGTH_LONG).show();
                    decodeLocalFail();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If createImageFile returns null, nothing happens. Otherwise the crop is started from the
     * current activity for REQUEST_CODE_CROP. Above Android Q the output goes to android11Uri;
     * otherwise it goes to the file's URI.
     */
    public void cropPhoto(Uri uri) {

        imageCropFile = createImageFile(HybridCore.getInstance().getCurrentActivity(), true);
        if (imageCropFile != null) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 9998);// 这里控制是否强制按正方形截图
            intent.putExtra("aspectY", 9999);
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);
            intent.putExtra("return-data", false);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                if (android11Uri != null) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, android11Uri);
                }
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageCropFile));
            }

            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

            HybridCore.getInstance().getCurrentActivity().startActivityForResult(intent, REQUEST_CODE_CROP);
        }
    }

    /**
     * Written by createImageFile on API levels above Q and read by cropPhoto.
     */
    public static Uri android11Uri;

    /**
     * Returns null if any step throws.
     */
    public static File createImageFile(Context context, boolean isCrop) {

        try {
            // 创建一个图片名称
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
            // Names use second precision, so two calls in the same second give the same name;
            // createNewFile then leaves the existing file and the same File is returned.
            String imageFileName = isCrop ? "IMG_" + timeStamp + "_CROP.jpg" : "IMG_" + timeStamp + ".jpg";
            // 获取app外部文件存储的地址 (Android/data/package_name/files)
            File tempFile = new File(getAppRootDirPath(context) + File.separator + "capture");
            // 如果该文件夹不存在，则进行创建
            if (!tempFile.exists()) {
                // 创建文件夹
                tempFile.mkdirs();
            }
            // 根据 图片名称、图片的后缀名、文件夹目录 创建一个图片文件
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {

                // Above Q the file is placed in the public Pictures directory and registered
                // through MediaStore; the capture directory made above is not used on this path.
                File mMediaFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator +
                        imageFileName);
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Images.ImageColumns.DATA, mMediaFile.getCanonicalPath());
                contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageFileName);
                contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                ContentResolver cr = context.getContentResolver();
                // Records the inserted content URI statically so that cropPhoto can pass it as the
                // crop output.
                android11Uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                mMediaFile.createNewFile();
                return mMediaFile;
            } else {
                // Otherwise the file is created in the app-specific capture directory.
                File result = new File(tempFile.getCanonicalPath() + File.separator + imageFileName);
                result.createNewFile();
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the absolute form of the app-specific external files directory.
     */
    private static File getAppRootDirPath(Context context) {
        File externalStoreDir = context.getExternalFilesDir(null);
        return externalStoreDir.getAbsoluteFile();
    }

    private File createImageCropFile() throws IOException {
        String imagePath = getPhotoCropPath();
        int index = imagePath.indexOf("file://");
        if (index > -1) {
            imagePath = imagePath.substring(index + 7);
        }
        File imageFile = new File(imagePath);
        imageFile.createNewFile();
        return imageFile;
    }

    private String cropPhotoname = "";

    /**
     * Builds a file-URI string under the external storage root.
     */
    public String getPhotoCropPath() {
        return "file://" + Environment.getExternalStorageDirectory() + "/" + cropPhotoname;
    }

    /**
     * Powers of two are used up to 8, and multiples of 8 above that. Example: an initial size of 5
     * rounds up to 8, while 13 becomes (13+7)/8*8 = 16.
     */
    public int computeSampleSize(BitmapFactory.Options options,
                                 int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength,
                maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * lowerBound is the smallest factor that brings the pixel count under maxNumOfPixels.
     * upperBound is the largest factor that keeps both sides at least minSideLength. -1 disables
     * either limit.
     */
    private int computeInitialSampleSize(BitmapFactory.Options options,
                                         int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        // For 4000x3000 and 640,000 pixels: ceil(sqrt(18.75)) = 5.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
                .sqrt(w * h / maxNumOfPixels));
        // For 4000x3000 and a side of 800: min(floor(5.0), floor(3.75)) = 3.
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
                .floor(w / minSideLength), Math.floor(h / minSideLength));

        // When the two bounds conflict, the pixel cap wins: 3 < 5 returns 5. For a 1000x1000
        // image, 1 < 2 returns 2.
        if (upperBound < lowerBound) {
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * The page's "type" takes precedence over the configured one. "qrcode" gives QR plus
     * DataMatrix, "barcode" gives one-dimensional formats, and any other value leaves the vector
     * empty.
     */
    private Vector<BarcodeFormat> getDecodeFormats() {
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<>();
            JSONObject gmuConfig = GmuManager.getInstance().loadGmuConfig("scanning");
            String type = "";
            try {
                if(mInputParam!=null&&mInputParam.has("type")){
                    type =  mInputParam.optString("type","");
                }else if(gmuConfig!=null&&gmuConfig.has("config")&&gmuConfig.optJSONObject("config").has("type")){
                    type = gmuConfig.optJSONObject("config").optString("type","");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ("qrcode".equals(type)) {
                decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
                // 增加DataMatrix格式条码识别
                decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
            } else if ("barcode".equals(type)) {
                decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);
            }
        }
        return decodeFormats;
    }

    private void startPermissionsActivity() {
    }
    /**
     * The key used to look up the registered result callback in GmuManager.
     */
    public static String getGMUName() {
        return "barcode";
    }

    /**
     * A singleton over the history database "qr_code". Each row holds a value, a numeric type, a
     * label, an auto-increment _id and an insertion timestamp.
     */
    public static class DBHelper {
        static final String DATABASE_NAME = "qr_code";
        static final String DBTABLE = "qii_db";
        static final int DB_VERSION = 100;
        //创建表
        static final String CREATETABLESTR = "CREATE TABLE %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s  TEXT, %s TEXT , %s TEXT DEFAULT '' ,timestamp DATETIME DEFAULT CURRENT_TIMESTAMP )";

        /**
         * Column names, filled in order into the %s placeholders of CREATETABLESTR after the table
         * name.
         */
        static final String KEY_KEY = "_id";
        static final String KEY_VALUE = "value";
        static final String KEY_TYPE = "qr_type";
        static final String KEY_LABEL = "qr_label";


        /**
         * Created and opened by the first getInstance call that receives a non-null context.
         */
        private static DBHelper instance;

        private SQLiteOpenHelper mSqlOpenHelper;
        private Context mContext;
        private SQLiteDatabase mSQLiteDatabase = null;

        private DBHelper(Context ctx) {
            mContext = ctx;
        }

        /**
         * Returns null if no instance exists yet and the context is null. Later contexts are
         * ignored, and the first context is kept for the lifetime of the process.
         */
        public static DBHelper getInstance(Context contextOrNull) {
            if (instance == null) {
                if (contextOrNull != null) {
                    instance = new DBHelper(contextOrNull);
                    instance.open();
                }
            }
            return instance;
        }

        // 打开数据库，可读写，如果只读的操作也可用该方法打开
        public void open() throws SQLException {
            // open must run before any query, because every other method uses mSQLiteDatabase.
            mSqlOpenHelper = new QiiSQLHelper(mContext);
            mSQLiteDatabase = mSqlOpenHelper.getWritableDatabase();
            mSQLiteDatabase.setLocale(Locale.CHINESE);
            checkDb();
        }

        /**
         * If the stored version is below DB_VERSION, onUpgrade is run directly. This rebuilds the
         * table while keeping each row's value, type and label.
         */
        public void checkDb() {
            int version = mSQLiteDatabase.getVersion();
            if (version < DB_VERSION) {
                mSqlOpenHelper.onUpgrade(mSQLiteDatabase,
                        mSQLiteDatabase.getVersion(),
                        DB_VERSION);
            }
        }

        public void close() {
            mSqlOpenHelper.close();
        }

        /**
         * Returns the qr_label column, not _id, of the first row matching value and type, or ""
         * for empty input, no match or an exception.
         */
        public String getRowId(String value, int type) {
            if (TextUtils.isEmpty(value)) {
                return "";
            }
            try {
                // Uses the same normalisation as insertData so lookups match the stored text; for
                // example, "abc\0" becomes "abc".
                value = value.replace('\0', ' ').trim();
                Cursor cursor = mSQLiteDatabase.query(true, DBTABLE, new String[]{
                                KEY_LABEL}, KEY_VALUE + "=?" + " AND " + KEY_TYPE + "=" + type, new String[]{value},
                        null, null, null, null);
                if (null != cursor && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String id = cursor.getString(0);
                    cursor.close();
                    return id;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Returns 0 for an empty value, an existing value/type pair or an exception; otherwise it
         * returns the result of SQLiteDatabase.insert, which is the new row id or -1.
         */
        public long insertData(String value, int type, String label) {
            if (TextUtils.isEmpty(value)) {
                return 0;
            }
            try {
                value = value.replace('\0', ' ').trim();
                Cursor cursor = mSQLiteDatabase.query(true, DBTABLE, new String[]{KEY_KEY,
                                KEY_VALUE, KEY_TYPE}, KEY_VALUE +
                                "=?" + " AND " + KEY_TYPE + "=" + type, new String[]{value}, null, null,
                        null, null);
                // A matching row means a duplicate, so nothing is inserted.
                if (null != cursor && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return 0;
                }
                ContentValues initialValues = new ContentValues();
                initialValues.put(KEY_VALUE, value);
                initialValues.put(KEY_TYPE, type);
                initialValues.put(KEY_LABEL, label);
                return mSQLiteDatabase.insert(DBTABLE, KEY_KEY, initialValues);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;

        }

        /**
         * Returns true only if a row with that _id was removed.
         */
        public boolean deleteData(int rowId) {
            return mSQLiteDatabase.delete(DBTABLE, KEY_KEY + "=" + rowId, null) > 0;
        }

        public boolean deleteAllData() {
            return mSQLiteDatabase.delete(DBTABLE, null, null) > 0;
        }

        /**
         * Newest rows come first because of the descending _id order.
         */
        public Cursor fetchAllData() {
            return mSQLiteDatabase.query(DBTABLE, new String[]{KEY_KEY, KEY_VALUE,
                    KEY_TYPE, KEY_LABEL}, null, null, null, null, KEY_KEY + " DESC ");
        }

        /**
         * Returns distinct rows of the given type, already moved to the first row.
         */
        public Cursor fetchData(int type) throws SQLException {
            Cursor cursor = mSQLiteDatabase.query(true, DBTABLE, new String[]{KEY_KEY,
                            KEY_VALUE, KEY_TYPE, KEY_LABEL}, KEY_TYPE + "=" + type, null, null,
                    null, null, null);
            if (null != cursor) {
                cursor.moveToFirst();
            }
            return cursor;
        }

        /**
         * Writes the given rowId back into _id along with the new value and type; returns true if
         * any row changed.
         */
        public boolean updateData(String rowId, String value, String type) {
            ContentValues updateValues = new ContentValues();
            updateValues.put(KEY_KEY, rowId);
            updateValues.put(KEY_VALUE, value);
            updateValues.put(KEY_TYPE, type);
            return mSQLiteDatabase.update(DBTABLE, updateValues, KEY_KEY + "=?", new String[]{rowId}) > 0;
        }

        /**
         * Returns the value column of the first row of that type, or null when there is none; the
         * cursor is closed before returning.
         */
        public String getContent(int type) {
            Cursor cursor = fetchData(type);
            String content = null;
            if (cursor.moveToFirst()) {
                content = cursor.getString(1);
            }
            cursor.close();
            return content;

        }

        /**
         * Opens "qr_code" at version DB_VERSION, using the default cursor factory.
         */
        public static final class QiiSQLHelper extends SQLiteOpenHelper {
            public QiiSQLHelper(Context context) {
                // 参数：上下文，数据库名称，游标工厂，数据库版本号
                super(context, DATABASE_NAME, null, DB_VERSION);
            }

            /**
             * 这个方法是创建还没有的表
             * execSQL方法可以执行任意的sql语句
             */
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Also stores DB_VERSION so that checkDb does not rebuild a freshly created table.
                db.execSQL(String.format(CREATETABLESTR, DBTABLE, KEY_KEY, KEY_VALUE, KEY_TYPE, KEY_LABEL));
                db.setVersion(DB_VERSION);
            }

            /**
             * 数据库版本号的管理，程序升级的时候会去调用该方法，
             * 每次更改数据库版本号的时候就会调用这个方法
             * 当表有升级的时候可以删除然后重新创建
             */
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Copies value and type from every row, and the label too, using the value when no
                // label column exists. It then drops and recreates the table and reinserts the
                // rows, so _id and timestamp are assigned anew.
                ArrayList<String[]> mList = new ArrayList<String[]>();
                Cursor cursor = db.query(DBTABLE, null, null,
                        null, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            String[] result = new String[3];
                            result[0] = cursor.getString(cursor.getColumnIndex(KEY_VALUE));
                            result[1] = cursor.getString(cursor.getColumnIndex(KEY_TYPE));
                            // getColumnIndex returns -1 for a missing column, which happens with
                            // tables created before the label column existed.
                            int labelIndex = cursor.getColumnIndex(KEY_LABEL);
                            if (-1 != labelIndex) {
                                result[2] = cursor.getString(labelIndex);
                            } else {
                                result[2] = result[0];
                            }
                            mList.add(result);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
                // The table is dropped only after all rows have been read into memory.
                db.execSQL("DROP TABLE IF EXISTS " + DBTABLE);
                onCreate(db);
                if (!mList.isEmpty()) {
                    // The reinserts are committed together in a single transaction.
                    db.beginTransaction();
                    for (String[] result : mList) {
                        ContentValues initialValues = new ContentValues();
                        initialValues.put(KEY_VALUE, result[0]);
                        initialValues.put(KEY_TYPE, result[1]);
                        initialValues.put(KEY_LABEL, result[2]);
                        db.insert(DBTABLE, KEY_KEY, initialValues);
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }

        }

        /**
         * Exposes the open database to callers that need queries not covered here.
         */
        public SQLiteDatabase getDataBase() {
            return mSQLiteDatabase;
        }
    }


}
