/*
 * Runs a full-screen code scanner page. It inflates the layout, turns the page's input params into
 * a GMUScanConfig that it hands to the scan surface and the action menu, starts the light sensor
 * if the torch control is enabled, and asks for camera permission. A result arrives in one of two
 * ways: from live scanning through OnScanCallback, or from an album image decoded on a worker
 * thread. Both paths end in finishSuccess, finishFailed or finishCancle, which report through the
 * static callback and then call finishFinal. finishFinal clears that callback, turns off the torch
 * and goes back one page.
 */
package com.wellebex.scanninggmu.fullscreenmode.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.scanninggmu.IScanningGMUCallback;
import com.wellebex.scanninggmu.R;
import com.wellebex.scanninggmu.fullscreenmode.callback.LightSensorCallback;
import com.wellebex.scanninggmu.fullscreenmode.callback.OnScanCallback;
import com.wellebex.scanninggmu.fullscreenmode.manager.LightSensorManager;
import com.wellebex.scanninggmu.fullscreenmode.model.GMUScanConfig;
import com.wellebex.scanninggmu.fullscreenmode.utils.ImageUtils;
import com.wellebex.scanninggmu.fullscreenmode.utils.ZXingUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class FullScreenScanActivity extends PageBaseActivity {

    private static final String TAG = FullScreenScanActivity.class.getSimpleName();
    private ScanSurfaceView scanSurfaceView;
    /**
     * Set in onSetContentView and set to null in finishFinal.
     */
    private static WeakReference<FullScreenScanActivity> sActivityRef;
    private Context context;


    //#################### 权限申请 ######################
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 10011;

    /**
     * Request codes: the two permission codes are matched in onRequestPermissionsResult, and the
     * pick-image code in onActivityResult.
     */
    private static final int REQUEST_CODE_PERMISSION_STORAGE = 10012;
    private static final int REQUEST_CODE_PICK_IMAGE = 10010;
    //#################### 手电筒 ######################
    private boolean is_light_on = false;
    /**
     * Tracks whether the torch is on. Only openLight and closeLight change it, and their guards
     * use it to avoid repeating an off or on call to the camera or menu.
     */
    private LightSensorManager lightSensorManager;


    //#################### 顶部菜单 ######################
    private ScanActionMenuView mActionMenuView;
    /**
     * Looked up in initView but not used again in this class.
     */
    private View fakeStatusBar;


    //#################### 配置参数 ######################
    private static GMUScanConfig gmuScanConfig;
    //#################### 返回值 ######################
    private static IScanningGMUCallback mScanningGMUCallback;

    /**
     * Bound to the main looper so delayed result delivery runs on the UI thread. onDestroy empties
     * it so a pending finish cannot run after teardown.
     */
    private Handler UIHandler = new Handler(Looper.getMainLooper());

    /**
     * Static, so the callback set here is shared with whichever instance later finishes.
     * finishFinal sets it to null, so each callback set here receives at most one result.
     */
    public static void setScanningResultCallback(IScanningGMUCallback callback) {

        mScanningGMUCallback = callback;

    }

    @Override
    protected void onSetContentView(Context context, ViewGroup parent) {
        // The order of the init calls matters. initView must come first because initIntent passes
        // the config to scanSurfaceView and mActionMenuView. initIntent must run before
        // initLightSenor, which reads the gmuScanConfig it builds.
        View.inflate(context, R.layout.scanning_gmu_full_activity,
                mLayout.getContent());
        sActivityRef = new WeakReference<>(this);
        this.context = context;
        initView();
        initIntent();
        initLightSenor();
        initPermission();

    }

    @Override
    protected void onInitPage() {
        // 隐藏header
        getHeader().setVisibility(View.GONE);
        // 顶部推到NAVIBAR 之下
        getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);

    }

    // 初始化光线感输器
    private void initLightSenor() {
        // The sensor only runs when the config enables the torch control. Otherwise
        // lightSensorManager stays null and onDestroy skips stopping it.
        if (gmuScanConfig!=null&&gmuScanConfig.isShowLightController()) {
            lightSensorManager = LightSensorManager.getInstance();
            lightSensorManager.setLightSensorCallback(new LightSensorCallback() {
                @Override
                public void checkLight() {
                    // Bright light hides the torch button only while the torch is off, so a lit
                    // torch can still be switched off from the button.
                    if (!is_light_on)
                        hideLightBtn();
                }

                @Override
                public void checkDark() {
                    showLightBtn();
                }
            });
            lightSensorManager.start(this);
        }
    }

    private void initPermission() {
        // Camera permission is checked at runtime only from Android M on. A grant or denial is
        // handled in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION_CAMERA);
            }
        }
    }

    private void initView() {


        //fake status bar
        fakeStatusBar = findViewById(R.id.fakeStatusBar);
        //scan surface view
        scanSurfaceView = findViewById(R.id.scan_surface_view);
        scanSurfaceView.init(this);
        scanSurfaceView.setOnScanCallback(new OnScanCallback() {
            @Override
            public void onScanSuccess(final String resultTxt, Bitmap barcode) {
                // The 200 ms delay runs before finishing on a successful scan. onDestroy removes
                // any pending post of this runnable.
                UIHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishSuccess(resultTxt);
                    }
                }, 200);


            }

            @Override
            public void onStopScan() {
                // The action menu is hidden while scanning is stopped and shown again when
                // scanning restarts.
                mActionMenuView.setVisibility(View.GONE);
            }

            @Override
            public void onRestartScan() {
                mActionMenuView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFail(String e) {
                // The failure message goes through the same scanResultCallback as a success
                // result.
                finishFailed(e);
            }
        });


        //顶部菜单
        mActionMenuView = findViewById(R.id.action_menu_view);
        mActionMenuView.setOnScanActionMenuListener(new ScanActionMenuView.OnScanActionMenuListener() {
            @Override
            public void onBack() {
                finishFinal();

            }

            @Override
            public void onLight() {

                // Turning the torch off also hides its button, and the sensor's checkDark shows it
                // again. Turning it on leaves the button visible so the user can turn it off.
                if (is_light_on) {
                    closeLight();
                    hideLightBtn();
                } else {
                    openLight();
                }

            }

            @Override
            public void onPhoto() {

                getImageFromAlbum();

            }
        });


    }


    // 打开手电筒
    private void openLight() {
        // Both light methods guard on is_light_on, so calling them again in the same state does
        // nothing. This is why finishFinal can call closeLight without a check.
        if (!is_light_on) {
            is_light_on = true;
            scanSurfaceView.getCameraManager().openLight();
            mActionMenuView.openLight();
        }
    }

    private void closeLight() {
        if (is_light_on) {
            is_light_on = false;
            scanSurfaceView.getCameraManager().offLight();
            mActionMenuView.closeLight();
        }
    }

    // 显示手电开关图标
    private void showLightBtn() {
        // The visibility checks here and in hideLightBtn avoid repeated show or hide calls when
        // the sensor reports the same state again.
        if (!mActionMenuView.isScanLightBtVisible()) {
            mActionMenuView.showLightBtn();
        }
    }

    //隐藏手电开关图标
    private void hideLightBtn() {
        if (mActionMenuView.isScanLightBtVisible()) {
            mActionMenuView.hideLightBtn();
        }
    }

    private void setScanTip(String text) {
        mActionMenuView.setScanTip(text);
    }

    // 接收配置参数
    private void initIntent() {

        // optString returns an empty string for a missing key, so each TextUtils.isEmpty check
        // leaves the builder's default in place. For example, params {"scanType":"qrcode"} set
        // only the scan type. Both booleans then fall back to true, so the torch and album buttons
        // stay enabled.
        JSONObject params = getGMUConfig().getInputParams();

        String scanType = params.optString("scanType");
        String scanTip = params.optString("scanTip");
        boolean isShowTorch = params.optBoolean("isShowTorch", true);
        String torchOpenTips = params.optString("torchOpenTips");
        String torchCloseTips = params.optString("torchCloseTips");
        boolean isShowPhotoButton = params.optBoolean("isShowPhotoButton", true);

        // A default of -1 and the > 0 checks below mean that a missing, zero or negative image id
        // leaves the builder default unchanged.
        int mutliCodeTagImage = params.optInt("mutliCodeTagImage", -1);
        int singleCodeTagImage = params.optInt("singleCodeTagImage", -1);
        String mutliCodeTips = params.optString("mutliCodeTips");

        GMUScanConfig.Builder builder = new GMUScanConfig.Builder();
        if (!TextUtils.isEmpty(scanType)) {
            builder.setScanType(scanType);
        }

        if (!TextUtils.isEmpty(scanTip)) {
            builder.setScanHintText(scanTip);
        }

        builder.isShowLightController(isShowTorch);

        if (!TextUtils.isEmpty(torchOpenTips)) {
            builder.setTorchOpenTips(torchOpenTips);
        }

        if (!TextUtils.isEmpty(torchCloseTips)) {
            builder.setTorchCloseTips(torchCloseTips);
        }

        builder.isShowPhotoAlbum(isShowPhotoButton);

        if (mutliCodeTagImage > 0) {
            builder.setResultMultiPointImage(mutliCodeTagImage);
        }

        if (singleCodeTagImage > 0) {
            builder.setResultSignlePointImage(singleCodeTagImage);
        }
        if (!TextUtils.isEmpty(mutliCodeTips)) {
            builder.setScanResultHintText(mutliCodeTips);
        }


        // The built config is stored in a static field and shared with both views. onBackPressed
        // and the album decode path read it later.
        gmuScanConfig = builder.builder();
        scanSurfaceView.setScanConfig(gmuScanConfig);
        mActionMenuView.setScanConfig(gmuScanConfig);
    }

    /**
     * 从相册获取图片
     */
    public void getImageFromAlbum() {
        // Without permission, the call returns after requesting it. A grant in
        // onRequestPermissionsResult calls this method again, and that second call finds the
        // permission granted and opens the picker.
        if (checkStoragePermission()) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.PICK");
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        }


    }

    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the write permission is checked, but both are requested. The write permission
            // comes first in the array, so grantResults[0] in onRequestPermissionsResult reports
            // on it.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION_STORAGE);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns without any effect.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
            // 如果是直接从相册获取
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            // The picked image's path is resolved on the UI thread. Only the decode runs on the
            // worker thread below.
            final String picturePath = ImageUtils.getImageAbsolutePath(context, uri);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // The decode runs off the main thread, and its result is handed back with
                    // runOnUiThread before any toast or finish.
                    final String decodeQRCodeFromBitmap = ZXingUtils.syncDecodeQRCode(picturePath);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // An empty decode result keeps the page open. A toast appears only for
                            // the "qrcode" and "barcode" scan types; any other type gets no
                            // message.
                            if (TextUtils.isEmpty(decodeQRCodeFromBitmap)) {
                                if ("qrcode".equals(gmuScanConfig.getScanType())) {
                                    Toast.makeText(FullScreenScanActivity.this,"未发现二维码", Toast.LENGTH_SHORT).show();
                                }
                                if ("barcode".equals(gmuScanConfig.getScanType())) {
                                    Toast.makeText(FullScreenScanActivity.this,"未发现条形码", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                finishSuccess(decodeQRCodeFromBitmap);
                            }

                        }
                    });

                }
            }).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null checks cover lifecycle calls that arrive before onSetContentView has assigned
        // the view.
        if (scanSurfaceView != null) {
            scanSurfaceView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scanSurfaceView != null) {
            scanSurfaceView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        if (scanSurfaceView != null) {
            scanSurfaceView.onDestroy();
        }
        if (lightSensorManager != null) {
            lightSensorManager.stop();
        }
        // 清空Handler callback 和message
        UIHandler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        // While result points are shown, back dismisses them and resumes scanning instead of
        // leaving the page. It also restores the configured hint text in place of any result tip.
        if (scanSurfaceView != null && scanSurfaceView.isResultPointViewShow()) {
            scanSurfaceView.hideResultPointView();
            scanSurfaceView.restartScan();
            mActionMenuView.setScanTip(gmuScanConfig.getScanHintText());
        } else {
            finishCancle();
        }
    }

    //结束activity
    private void finishFailed(String result) {
        // Both branches end in finishFinal; the callback is only told the result when one is set.
        if (mScanningGMUCallback != null) {
            mScanningGMUCallback.scanResultCallback(result);
            finishFinal();
        } else {
            finishFinal();
        }
    }

    private void finishCancle() {
        if (mScanningGMUCallback != null) {
            finishFinal();
        } else {
            finishFinal();
        }
    }


    private void finishSuccess(String result) {
        if (mScanningGMUCallback != null) {
            mScanningGMUCallback.scanResultCallback(result);
            finishFinal();
        } else {
            finishFinal();
        }
    }

    private void finishFinal() {
        // Clearing the static callback keeps a later finish from reporting a second result.
        // closeLight turns the torch off before the page is left.
        sActivityRef = null;
        mScanningGMUCallback = null;
        closeLight();
        HybridCore.getInstance().getPageManager().back();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_CAMERA:
                // An empty grantResults means the request was interrupted; nothing is decided.
                if (grantResults.length == 0) {
                    break;
                }
                // A granted camera permission calls onResume directly so the scan surface starts
                // now, without waiting for another lifecycle pass. A denial shows a toast and ends
                // the page through finishFailed.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.onResume();
                } else {
                    Toast.makeText(context, "初始化相机失败,相机权限被拒绝", Toast.LENGTH_SHORT).show();
                    finishFailed("初始化相机失败,相机权限被拒绝");

                }
                break;
            case REQUEST_CODE_PERMISSION_STORAGE:
                if (grantResults.length == 0) {
                    break;
                }
                // A granted storage permission goes back to getImageFromAlbum to open the picker.
                // A denial only shows a toast and the scanner stays open.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getImageFromAlbum();
                } else {
                    Toast.makeText(context, "打开相册失败,读写权限被拒绝", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
