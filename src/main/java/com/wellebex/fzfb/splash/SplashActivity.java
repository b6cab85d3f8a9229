/*
 * Runs the app's startup chain behind a splash screen and then opens the main page or a guide
 * screen. Starting from onCreate, each step calls the next: signature check, root and emulator
 * refusal, privacy consent, network check, proxy check, shutdown-maintenance query, asset copy,
 * update check, birthday or dynamic start-page images, and finally a skip countdown. Server
 * responses are fetched with OkHttp on background threads and posted back to the UI thread. Later
 * steps read fields that earlier steps fill, such as the update fields set by netHandler, the
 * timeout flag, and the countdown in time. Every path that leaves the splash goes through
 * entryNextPage, and failures along the chain mostly skip ahead rather than stop.
 */
package com.wellebex.fzfb.splash;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.com.jrj.easyrich.R;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellebex.appsecuritygmu.AppsecurityManager;
import com.wellebex.base.BaseActivity;
import com.wellebex.base.BaseApplication;
import com.wellebex.bean.DynamicStartPageBean;
import com.wellebex.bean.ShutdownMaintainBean;
import com.wellebex.cache.ACache;
import com.wellebex.common.Values;
import com.wellebex.common.download.UpdateAPP;
import com.wellebex.common.download.UpdateH5;
import com.wellebex.common.download.UpdateThread;
import com.wellebex.common.download.service.UpdateNewDialog;
import com.wellebex.common.download.update.update.AssetsManager;
import com.wellebex.common.download.update.update.UpdateAndCheckService;
import com.wellebex.common.util.GeneralUtil;
import com.wellebex.extend.module.CustomStreamModule;
import com.wellebex.extend.module.WXCommonModule;
import com.wellebex.extend.module.WXDialogModule;
import com.wellebex.extend.module.WXGlobalDataModule;
import com.wellebex.extend.module.WxTabbarModule;
import com.wellebex.fzfb.GuardActivity;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.AppInitServices;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.Encrypt3Des;
import com.wellebex.gmubase.utils.SignCheck;
import com.wellebex.jsnative.JsNativeManager;
import com.wellebex.view.NoXDialog;
import com.wellebex.view.PrivacyAskDialog;
import com.wellebex.view.ProxyPopActivity;
import com.wellebex.view.ShutdownMaintainDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.weex.WXSDKEngine;
import org.apache.weex.common.WXException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    //    总控制 倒计时
    private static int IMAG_FAIL = 3;
    /**
     * Seconds left on the skip countdown; it starts at IMAG_FAIL and can be replaced by the
     * start-page timeout from the server.
     */
    private int time = IMAG_FAIL;

    /**
     * Static flag kept in step with onResume and onPause, so other code can check whether this
     * screen is in front.
     */
    public static boolean isForeground = false;
    private SharedPreferences sp;
    /**
     * The fields from here to isPrompt are filled from netHandler's message map and read later by
     * showDialog, its "later" button and the permission callbacks, so they must be set before a
     * dialog is shown.
     */
    private String version = "";
    private String appurl = "";
    private String updateMessage = "";
    private String androidchecksum = "";
    private String clientResourceVersion = "";
    private String serviceResourceVersion = "";
    private String lastForceResourceVersion = "";
    private String h5url = "";
    private String h5UpdateMessage = "";
    private String isPrompt = "";
    /**
     * Set only when the shutdown-maintenance request fails; copyFileandUpdate then skips the
     * update check and goes straight to nextMain.
     */
    private boolean timeout = false;
//    版本升级内容
    private Handler netHandler = new Handler() {

        // Handles the update check result: what 1 shows a forced app update, 2 an optional one, 3
        // and 4 start the H5 resource update, and any other value continues to initTask. The map
        // in obj is copied into the fields first, so both dialogs and the H5 update see the latest
        // values.
        public void handleMessage(Message msg) {

            if (msg.obj != null) {
                HashMap<String, String> urlResult = (HashMap<String, String>) msg.obj;
                version = urlResult.get("version");
                appurl = urlResult.get("appUrl");
//                更新提示
                updateMessage = urlResult.get("updateMessage");
                androidchecksum = urlResult.get("androidchecksum");

                clientResourceVersion = urlResult.get("clientResourceVersion");
                serviceResourceVersion = urlResult.get("serviceResourceVersion");
                lastForceResourceVersion = urlResult.get("lastForceResourceVersion");
                h5url = urlResult.get("h5url");
//            h5提示语
                h5UpdateMessage = urlResult.get("h5UpdateMessage");
                isPrompt = urlResult.get("isPrompt");
            }
            switch (msg.what) {
//                强制升级
                case 1:
                    showDialog(version, updateMessage, true, true);
                    break;
//                非强制升级
                case 2:
                    showDialog(version, updateMessage, false, true);
                    break;
//                h5升级
                case 3:
                case 4:
                    UpdateH5.init(SplashActivity.this, h5url, serviceResourceVersion, h5UpdateMessage);
                    break;
                default:
                    initTask();
            }
        }

        ;
    };

    //  启动倒计时 跳转主页面
    private Handler handler = new Handler() {

        // Drives the skip countdown by passing the seconds left as msg.what. With time 3: what 3
        // shows "跳过 3" and sends what 2 after one second, then "跳过 2" sends 1, then "跳过 1" sends
        // 0, and what 0 calls entryNextPage. The null check on the outer field stops pending
        // messages once entryNextPage clears it.
        public void handleMessage(Message msg) {
            if(handler == null){
                return;
            }
            if (msg.what == 0) {
                entryNextPage();
            } else {
                if (time == 0) {
                    // Reached only if the countdown starts at zero; it goes straight to the next
                    // page without showing the button.
                    handler.sendEmptyMessage(0);
                } else {
                    bt_next.setVisibility(View.VISIBLE);
                    bt_next.setText("跳过 " + time);
                    time--;
                    if(handler != null) {
                        handler.sendEmptyMessageDelayed(time, 1000);
                    }
                }
            }
        }

        ;
    };
    //    广播 升级成功 / 失败
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Local broadcasts sent when a resource update ends: on success the chain resumes at
            // initTask, and on an unzip failure a dialog is shown instead.
            String action = intent.getAction();
            if (action.equals("UPDATE_OVER")) {
                initTask();
            } else if (action.equals("UPDATE_FAIL_UNZIP")) {
                showUpdateFailTip("升级文件解压失败，请退出APP后重试");
            }
        }
    };
//  动态启动图
    private SplashViewPagerAdapter splashViewPagerAdapter;
    /**
     * Parsed start-page response; its data list drives the dots, the pager images and the link
     * written on a tap.
     */
    private DynamicStartPageBean dynamicStartPageBean;
    private List<DynamicStartPageBean.ConfigDatasBean.DataBean> dataBeanList;
    private ImageView iv_ad;
    private ViewPager vp_start;
    private TextView bt_next;

    /**
     * One dot per start-page image, indexed like dataBeanList; currentIndex marks the enabled one.
     */
    private ImageView[] dots;

    private int currentIndex;
    private List<View> views;

    /**
     * Stops early when the launcher brings an existing task forward, so a second splash does not
     * run the chain again. The whole chain starts only when the manifest meta-data holds a
     * non-empty realCer, but the update receiver is registered in every case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        AppConfig.setPrivacyPage(true);
        Intent intent = getIntent();
        int flags = getIntent().getFlags();
//        判断启动
        if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            String action = intent.getAction();
            boolean isMainAction = action != null && action.equals(Intent.ACTION_MAIN);
            boolean hasCategoryLauncher = intent.hasCategory(Intent.CATEGORY_LAUNCHER);
            if (hasCategoryLauncher && isMainAction) {
                finish();
                return;
            }
        }
        // Sets the two static Encrypt3Des keys before any step that encrypts or decrypts;
        // entryNextPage sets them again.
        Encrypt3Des.sEncryptKey1 = "<ENCRYPT_KEY_1>";
        Encrypt3Des.sEncryptKey2 = "<ENCRYPT_KEY_2>";
        iv_ad = findViewById(R.id.im_splash);
        scaleImage(this, iv_ad, R.drawable.splash_bg);
        bt_next = findViewById(R.id.bt_next);
        iv_ad.setOnClickListener(this);
        bt_next.setOnClickListener(this);
        ApplicationInfo info = null;
        try {
            // If the package lookup fails, info stays null and none of the checks or the chain
            // below run.
            info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sp = getSharedPreferences("config", MODE_PRIVATE);
        if (info != null) {
            String realCer = info.metaData.getString("realCer");
            if (!TextUtils.isEmpty(realCer)) {
                SignCheck signCheck = new SignCheck(SplashActivity.this, realCer);
                // A failed signature check shows a dialog that cannot be cancelled, and its only
                // button kills the process; the chain goes on only when the check passes.
                boolean check = signCheck.check();
                if (!check) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                    builder.setCancelable(false);
                    builder.setTitle("非正版APP");
                    builder.setMessage("请前往官方渠道下载正版APP！！！");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // Root
                    if (GeneralUtil.isRoot()) {
                        // Root and emulator devices get a toast and the process ends two seconds
                        // later through exitApp.
                        exitApp("禁止在root设备上运行!");
                    } else if (GeneralUtil.isEmulator(SplashActivity.this)) {
                        exitApp("禁止在模拟器运行!");
                    } else if (!sp.getBoolean("YLB_AGREE_PRIVACY_FLAG", false)) {
                        // 第一次安装启动是否同意接受隐私协议弹框
//                        隐私框
                        PrivacyAskDialog.Builder privateBuilder = new PrivacyAskDialog.Builder(SplashActivity.this);
                        privateBuilder.setBtnClickListener(new PrivacyAskDialog.Builder.OnBtnClickListener() {
                            @Override
                            public void onBtnLeftClick() {
                                finish();
                                System.exit(0);
                            }

                            @Override
                            public void onBtnRightClick() {
                                // commit writes the flag at once, so consent is stored before the
                                // init and network steps that follow.
                                sp.edit().putBoolean("YLB_AGREE_PRIVACY_FLAG", true).commit();
                                // The framework reads the consent as the privacy version (push and file viewer).
                                HybridCore.getInstance().writeConfig("S_PRIVACY_VERSION", GeneralUtil.getSysVersion(SplashActivity.this));
                                // Runs only on the consent path; later launches skip the dialog
                                // and go straight to checkNetWork.
                                AppInitServices.getInstance().invokeInitAfterPrivacy();
                                checkNetWork();
                            }
                        });
                        privateBuilder.create().show();
                    } else {
                        checkNetWork();
                    }
                }
            }
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach
        // updateReceiver; onDestroy unregisters it.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UPDATE_OVER");
        intentFilter.addAction("UPDATE_FAIL_UNZIP");
        broadcastManager.registerReceiver(updateReceiver, intentFilter);
    }

    /**
     * Shows the message, then after a 2000 ms delay on the main looper finishes and ends the
     * process, so the toast can be seen first.
     */
    private void exitApp(String msg) {
        Toast.makeText(SplashActivity.this, msg, Toast.LENGTH_LONG).show();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                System.exit(0);
            }
        }, 2000);
    }

    /**
     * 检测网络
     */
    private void checkNetWork() {
        // With no connection, a dialog that cannot be cancelled either retries this check or
        // exits; the chain continues only once a network is found.
        if (NetworkManager.getInstance().isNetworkConnected()) {
            checkProxy();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
            builder.setCancelable(false);
            builder.setTitle("无网络连接");
            builder.setMessage("请检查网络连接后再试");
            builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    checkNetWork();
                }
            });
            builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    GeneralUtil.exitSystem(SplashActivity.this);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * 检测代理
     */
    private void checkProxy() {
        // The proxy check runs only when the isProxy string resource is "Y". A detected Wi-Fi
        // proxy hands over to ProxyPopActivity and returns without calling shutdownMaintain, so
        // this chain stops here.
        String isProxy = getResources().getString(R.string.isProxy);
        if ("Y".equals(isProxy)) {
            boolean isWifiProxy = GeneralUtil.isWifiProxy(this);
            if (isWifiProxy) {
                Intent intent = new Intent(this, ProxyPopActivity.class);
                intent.putExtra("isFromSplash", true);
                startActivity(intent);
                return;
            }
        }
        shutdownMaintain();
    }

    /**
     * Asks the server whether the app is under maintenance, and picks up the cipher and
     * mourning-mode switches from the same reply. Every outcome except a shutdown calls
     * shutdownMaintainNext once.
     */
    private void shutdownMaintain() {
        String urlBase = getResources().getString(R.string.nw_component_server_url);
        // 未配置地址时跳过停机维护检查
        if(TextUtils.isEmpty(urlBase)){
            shutdownMaintainNext();
            return;
        }
        // A value with the "cfzd@" prefix has the prefix removed and the rest Base64-decoded into
        // the base URL; any other value is used as it is.
        if (urlBase.startsWith("cfzd@")) {
            urlBase = urlBase.replace("cfzd@", "");
            byte[] bt = Base64.decode(urlBase, Base64.NO_WRAP);
            urlBase = new String(bt);
        }

        String appno = getResources().getString(R.string.appno);
        String merId = getResources().getString(R.string.merId);
        String mode = getResources().getString(R.string.mode);

        // Query parameters come from string resources and are appended without URL encoding.
        String url = urlBase + Values.SHOTDOWN_MAINTAIN + "?" + "appno=" + appno + "&merId=" + merId + "&mode=" + mode;

        // Connect and read timeouts are three seconds each, so a slow server moves startup to the
        // failure path quickly.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .method("GET", null)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure( Call call, IOException e) {
                // Recording the failure makes copyFileandUpdate skip the update check and go
                // straight to nextMain.
                timeout = true;
                shutdownMaintainNext();
            }

            @Override
            public void onResponse( Call call,  Response response) throws IOException {
                // The body is read on the OkHttp thread, and all parsing and UI work is posted to
                // the UI thread. A body that fails to arrive is handled as a failed request.
                final String result;
                try {
                    result = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }

                SplashActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A parse error or null body falls into the catch below, which still
                            // continues the chain.
                            final ShutdownMaintainBean shutdownMaintainBean = new GsonBuilder().create().fromJson(result, ShutdownMaintainBean.class);

//                            设置国密状态全局参数
                            if (shutdownMaintainBean != null && shutdownMaintainBean.getDomesticCipher() != null) {
                                // This global flag must be set before nextMain, because
                                // initJsnNative reads it to decide whether to register the stream
                                // module.
                                BaseApplication.DOMESTICCIPHER_ENABLE = shutdownMaintainBean.getDomesticCipher().isEnabled();
                            }

//                            设置哀悼模式全局参数
                            if (shutdownMaintainBean != null && shutdownMaintainBean.getLament() != null) {
                                Values.LAMENT_ENABLE = shutdownMaintainBean.getLament().isEnabled();
                            }
                                // Runs even when the reply has no lament block, using whatever
                                // value LAMENT_ENABLE already held. Saturation 0 in a hardware
                                // layer paint turns the whole window grey.
                                if (Values.LAMENT_ENABLE) {
                                    Paint paint = new Paint();
                                    ColorMatrix colorMatrix = new ColorMatrix();
                                    colorMatrix.setSaturation(0);
                                    paint.setColorFilter( new ColorMatrixColorFilter(colorMatrix));
                                    getWindow().getDecorView().setLayerType( View.LAYER_TYPE_HARDWARE, paint);
                                }

//                           停机维护提示
                            if (shutdownMaintainBean != null && shutdownMaintainBean.isEnable()) {
                                ShutdownMaintainDialog.Builder builder = new ShutdownMaintainDialog.Builder(SplashActivity.this);
                                builder.setTitle(shutdownMaintainBean.getTitle());
                                builder.setContent(shutdownMaintainBean.getContent());
                                builder.setPositiveButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        if (shutdownMaintainBean.isShutdown()) {
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finish();
                                                    System.exit(0);
                                                }
                                            });
                                            return;
                                        }

                                        shutdownMaintainNext();
                                    }
                                });
                                builder.create().show();
                            } else {
                                shutdownMaintainNext();
                            }

                        } catch (Exception e) {
                            shutdownMaintainNext();
                        }

                    };

                        });
                    }
                });
    }

    /**
     * Single next step after the maintenance check, called from the no-URL, failure, parse-error
     * and no-maintenance paths.
     */
    private void shutdownMaintainNext(){
        copyFileandUpdate();
    }

    /**
     * copy files and update
     */
    private void copyFileandUpdate() {

        // Copies bundled resources off the UI thread when the app version is newer than the stored
        // resource version, then either starts the update check or enters directly. Example: app
        // "2.1" against stored "2.0" copies, and "2.0" against "2.0" does not. Both strings must
        // parse as decimals.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                String versionString = GeneralUtil.getSysVersion(SplashActivity.this);
                SharedPreferences Version = getSharedPreferences("Version", MODE_PRIVATE);
                // A missing or blank stored version counts as "0.0", so any parsable app version
                // above zero triggers a copy.
                String rvBackup = Version.getString("resourceVersion", "0.0");
                if (TextUtils.isEmpty(rvBackup.trim())) {
                    rvBackup = "0.0";
                }

                boolean isFirstStart = Version.getBoolean("isFirstStart", true);
                //首次启动时强制覆盖资源文件
                if (isFirstStart) {
                    rvBackup = "0.0";
                }
                // The first-start flag is cleared before the compare, so only the very first run
                // forces the copy.
                Version.edit().putBoolean("isFirstStart", false).commit();
                boolean isCopy = Double.parseDouble(versionString) > Double.parseDouble(rvBackup);
                //Update resource files directory：
                if (isCopy) {
                    copyFiles(Version);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

//                超时直接进入应用
                if (timeout) {
                    // After a failed maintenance request the update check is skipped and the
                    // countdown starts at once.
                    nextMain();
                } else {
                    // The update result comes back through netHandler, which shows a dialog or
                    // moves on to initTask.
                    new UpdateThread(SplashActivity.this, netHandler).run();
                }
            }
        }.execute();
    }

    //Update tip dialog
    private void showDialog(String v, String updateMes, boolean isforce, final boolean isAPPUpdate) {
        // Builds the update dialog. A forced update has no negative button, so the only way out is
        // to update. Both calls in netHandler pass isAPPUpdate true; only false would start the H5
        // update from the positive button.
        UpdateNewDialog.Builder builder = new UpdateNewDialog.Builder(SplashActivity.this);
        builder.setMessage(updateMes);
        builder.setTitle("发现新版本v" + v);
        builder.setPositiveButton("立即体验", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isAPPUpdate) {
                    //   8.0 需要安装未知应用安装
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        //判断是否安装权限
                        boolean b = getPackageManager().canRequestPackageInstalls();
                        if (b) {
                            UpdateAPP.init(SplashActivity.this, appurl);
                        } else {
                            ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 1);
                        }
                    } else {
                        UpdateAPP.init(SplashActivity.this, appurl);
                    }
                } else {
                    UpdateH5.init(SplashActivity.this, h5url, serviceResourceVersion, h5UpdateMessage);
                }
            }
        });
        if (!isforce) {
            builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    //         当点击以后再说保存当前的安卓校验值
                    SharedPreferences.Editor editor = getSharedPreferences("Version", MODE_PRIVATE).edit();
                    editor.putString("androidchecksum", androidchecksum);
                    editor.commit();

                    dialog.dismiss();
                    // H5判断更新
                    new UpdateThread(SplashActivity.this, netHandler).h5UpdateCheck(clientResourceVersion, serviceResourceVersion, lastForceResourceVersion, h5url, h5UpdateMessage, isPrompt);
                }
            });
        }
        builder.create().show();
    }


    //    进入下一页面
    private void entryNextPage() {
        // Clearing the field ends the countdown, since its handleMessage returns when the field is
        // null. This method is reached from the countdown, the skip button, an image tap and a
        // swipe past the last image.
        handler = null;

        Encrypt3Des.sEncryptKey1 = "<ENCRYPT_KEY_1>";
        Encrypt3Des.sEncryptKey2 = "<ENCRYPT_KEY_2>";

        // Drops the cached "fundlist" entry each time the app enters.
        ACache.get(this).remove("fundlist");
        List<Integer> guide_resIDs = new ArrayList<Integer>();
        // Counts guide drawables guide_1, guide_2, ... until the first missing id; with guide_1
        // and guide_2 present the list holds two ids.
        int i = 1;
        while (true) {
            int resid = GeneralUtil.getResid("guide_" + i, this);
            if (resid != 0) {
                guide_resIDs.add(resid);
            } else {
                break;
            }
            i++;
        }
        // The guide screen opens only when guide images exist and either the "isFirst" flag is
        // still true or the stored version differs from the current one; otherwise the main GMU
        // page opens. This method reads those keys but does not write them.
        if (guide_resIDs.size() > 0) {
            // 当前版本是否第一次启动
            boolean isFirst = sp.getBoolean("isFirst", true);
            // 最后一次使用的版本(默认是版本0)
            String oldVersion = sp.getString("version", "0");
            String newVerison = GeneralUtil.getSysVersion(this);
            if (isFirst || !oldVersion.equals(newVerison)) {
                startActivity(new Intent(this, GuardActivity.class));
            } else {
                GmuManager.getInstance().openGmu(this, "gmu://main", null, null);
            }
        } else {
            GmuManager.getInstance().openGmu(this, "gmu://main", null, null);
        }
        // The splash always finishes after handing off.
        finish();
    }

    /**
     * 进入主页面的代码
     */
    public void nextMain() {
        //Initialize Gmu
        GmuManager.getInstance();

        // 初始化注册jsnative
        initJsnNative();
        //Check security library
        AppsecurityManager.getInstance().checkAppsecurity();
        //Start the countdown
        if (handler != null) {
            // Sends the first countdown message with the current seconds left. This runs after GMU
            // set-up, JS native registration and the security library check, so everything those
            // steps configure is ready before the page changes.
            handler.sendEmptyMessage(time);
        }
    }

    /**
     * Tracks the foreground state in the static flag before the superclass call.
     */
    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    /**
     * Unregisters the update receiver registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }


    /**
     * The fast double-click check drops quick repeated taps. Only bt_next is handled, so taps on
     * iv_ad or on the dots, which also use this listener, do nothing.
     */
    @Override
    public void onClick(View v) {
        if (GeneralUtil.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.bt_next:
                entryNextPage();
                break;
        }
    }

    /**
     * Background work is empty; onPostExecute posts to the UI thread with zero delay. If the saved
     * login account, decrypted and parsed, has an 8-character birthday whose last four characters
     * match today's MMdd, the birthday background is shown. Example: "19900315" on 15 March gives
     * "0315" on both sides. Otherwise, and on any exception, the dynamic start page is fetched.
     */
    private void initTask() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SharedPreferences sharedPreferences = getSharedPreferences("hybrid-config", MODE_PRIVATE);
                            String en = sharedPreferences.getString("S_LOGINACCOUNT", null);
                            String decrypt = Encrypt3Des.decrypt(en, "<CONFIG_DECRYPT_KEY>");
                            if (!TextUtils.isEmpty(decrypt)) {
                                JSONObject accountObject = new JSONObject(decrypt);
                                JSONObject value = accountObject.optJSONObject("value");
                                String birthday = value.optString("birthday");
                                Date nowDate = new Date();
                                SimpleDateFormat format = new SimpleDateFormat("MMdd");
                                String today = format.format(nowDate);
                                if (!TextUtils.isEmpty(birthday) && birthday.length() == 8 && today.equals(birthday.substring(4, birthday.length()))) {
                                    showBirthdayBg();
                                } else {
                                    dynamicStartPage();
                                }
                            } else {
                                dynamicStartPage();
                            }
                        } catch (Exception e) {
                            dynamicStartPage();
                            e.printStackTrace();
                        }
                    }
                }, 0);
            }
        }.execute();
    }

    /**
     * Replaces the splash image and starts the countdown directly, so a birthday launch skips the
     * dynamic start-page request and keeps the default countdown.
     */
    private void showBirthdayBg() {
        scaleImage(this, iv_ad, R.drawable.birthday_bg);
        nextMain();
    }

    /**
     * Called from the background task in copyFileandUpdate. The resource version is saved only
     * after all three copies return, so a copy that throws leaves the old version in place for the
     * next launch.
     */
    private void copyFiles(SharedPreferences Version) {
        String versionString = GeneralUtil.getSysVersion(this);
        //Copy the GMU files
        AssetsManager.copyAssetFiles(getAssets(), "gmu", AppConfig.QII_LOCAL_GMU_PATH);
        //Copy the stream files
        AssetsManager.copyAssetFiles(getAssets(), "stream", AppConfig.QII_LOCAL_STREAM_PATH);
        //Copy the remaining asset files
        UpdateAndCheckService.copyAssetsFile(this);

        //Backup the current resource version number
        SharedPreferences.Editor edit = Version.edit();
        edit.putString("resourceVersion", versionString);
        edit.commit();
    }

    /**
     * The SUBMIT event ends the process, while cancel and dismiss only close the dialog, leaving
     * the splash where it is.
     */
    private void showUpdateFailTip(String content) {

        final NoXDialog mDialog = new NoXDialog(this);
        mDialog.setNoShow(false);
        mDialog.setContext(content);
        mDialog.setSubmitTxt("确定");
        mDialog.setListener(new NoXDialog.DialogListener() {

            @Override
            public void onDlgEvent(NoXDialog dialog, int eventWhat, int eventCode, Object... args) {
                switch (eventCode) {
                    case NoXDialog.DialogListener.CANCEL:
                        mDialog.dismiss();
                        break;
                    case NoXDialog.DialogListener.SUBMIT:
                        System.exit(0);
                        mDialog.dismiss();
                        break;
                    case NoXDialog.DialogListener.DISMISS:
                        mDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        mDialog.show();

    }

    /**
     * Request code 1 comes from showDialog. A grant starts the APK update; a denial opens the
     * system settings page for unknown sources, whose result arrives in onActivityResult with code
     * 10086.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 授权成功，开始安装
                    UpdateAPP.init(this, appurl);
                } else {
                    //没有开启未知安装权限则跳转指定页面授权
                    Uri packageURI = Uri.parse("package:" + getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    startActivityForResult(intent, 10086);
                }
                break;
            default:
                break;
        }
    }


    /**
     * RESULT_OK from the unknown-sources settings starts the install when appurl is set; any other
     * result reruns the update check, which reports to netHandler again. A result for code 10000
     * ends the process.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10086) {
            if (resultCode == RESULT_OK) {
                //授权成功，开始安装
                if (!TextUtils.isEmpty(appurl))
                    UpdateAPP.init(this, appurl);
            } else {
                //用户拒绝授权
                new UpdateThread(SplashActivity.this, netHandler).run();
            }
        }

        if (requestCode == 10000) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    System.exit(0);
                }
            });
        }

    }

    /**
     * Sets up JS native and registers the Weex modules before the next page opens. The stream
     * module is added only when the server's cipher flag is set and the GM_ENABLE resource is
     * "true". A WXException stops the remaining registrations and is ignored.
     */
    private void initJsnNative() {

        JsNativeManager.getInstance().init(getApplication());

        try {
            WXSDKEngine.registerModule("tabbar", WxTabbarModule.class);
            WXSDKEngine.registerModule("dialog", WXDialogModule.class);
            WXSDKEngine.registerModule("globalData", WXGlobalDataModule.class);
            WXSDKEngine.registerModule("nativeCommon", WXCommonModule.class);

            String gmEnable = getResources().getString(R.string.GM_ENABLE);
            if (BaseApplication.DOMESTICCIPHER_ENABLE && "true".equals(gmEnable)) {
                WXSDKEngine.registerModule("stream", CustomStreamModule.class);
            }
        } catch (WXException e) {

        }
        // Passes the status bar height to Weex pages as a custom option.
        WXSDKEngine.addCustomOptions("statusBarHeight", String.valueOf(GeneralUtil.getStatusBarHeight(this)));
        // A non-empty S_LAUNCH_RM_CLIENTID clears the stored client id, session, login state and
        // customer types, so the app starts logged out.
        if (!TextUtils.isEmpty(HybridCore.getInstance().readConfig("S_LAUNCH_RM_CLIENTID"))) {
            HybridCore.getInstance().deleteConfig("S_CLIENTID");
            HybridCore.getInstance().deleteConfig("hssessionid");
            HybridCore.getInstance().deleteConfig("S_LOGIN_STATE");
            HybridCore.getInstance().deleteConfig("S_CUSTTYPES");
        }
        HybridCore.getInstance().writeConfig("S_APP_LAUNCH", "{\"value\": \"1\"}");
        // Clears any guide-image tap left from before; a tap on a start-page image writes this key
        // again after nextMain has run.
        HybridCore.getInstance().deleteConfig("S_APP_GUIDEIMG_CLICK");
    }

    /**
     * Fetches the configured start-page images and countdown, then always calls nextMain. On
     * success it runs from the finally block on the UI thread; on a network failure it runs on the
     * OkHttp thread.
     */
    private void dynamicStartPage() {
        // Resets the start-page click option before the request.
        WXSDKEngine.addCustomOptions("startPageQueryClick", "");
        String urlBase = getResources().getString(R.string.app_url);
        // Same prefix handling as in shutdownMaintain: "cfzd@" is removed and the rest
        // Base64-decoded.
        if (urlBase.startsWith("cfzd@")) {
            urlBase = urlBase.replace("cfzd@", "");
            byte[] bt = Base64.decode(urlBase, Base64.NO_WRAP);
            urlBase = new String(bt);
        }
        String appno = getResources().getString(R.string.appno);
        String merId = getResources().getString(R.string.merId);

        SharedPreferences version = getSharedPreferences("Version", MODE_PRIVATE);
        String rvBackup = version.getString("resourceVersion", "0.0");

        String mode = getResources().getString(R.string.mode);

        // The stored resource version is sent as the version parameter, so the server can answer
        // for the resources this device has.
        String url = urlBase + Values.DYNAMIC_STARTPAGE + "?" + "appno=" + appno + "&merId=" + merId + "&version=" + rvBackup + "&mode=" + mode;

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .method("GET", null)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                nextMain();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String result;
                try {
                    result = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }


                SplashActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Gson gson = new GsonBuilder().create();
                            dynamicStartPageBean = gson.fromJson(result, DynamicStartPageBean.class);
                            if (dynamicStartPageBean != null && dynamicStartPageBean.isSuccessful() && dynamicStartPageBean.getConfigDatas() != null) {

                                dataBeanList = dynamicStartPageBean.getConfigDatas().getData();

                                if (dataBeanList != null && dataBeanList.size() > 0) {

                                    // The server's timeout string sets the countdown seconds; "5"
                                    // gives five, while zero or a negative value falls back to
                                    // IMAG_FAIL. A non-numeric value throws, so the images are not
                                    // shown, but nextMain still runs.
                                    time = Integer.parseInt(dynamicStartPageBean.getConfigDatas().getTimeout());
                                    if (time <= 0) time = IMAG_FAIL;

                                    initDots();
                                    initImages();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            nextMain();
                        }

                    }
                });
            }

        });
    }

    /**
     * Adds one 30 by 30 pixel dot per image to ll_dot. Only the first dot starts enabled, and the
     * row is hidden when there is just one image. Each dot's tag holds its index.
     */
    private void initDots() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_dot);
        dots = new ImageView[dataBeanList.size()];
        for (int i = 0; i < dataBeanList.size(); i++) {

            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(30, 30));

            imageView.setPadding(10, 10, 10, 10);
            imageView.setImageResource(R.drawable.dot_selector);
            ll.addView(imageView);
            dots[i] = imageView;
            dots[i].setEnabled(false);
            dots[i].setOnClickListener(this);
            dots[i].setTag(i);
        }

        currentIndex = 0;
        if (dots[currentIndex] != null) {
            dots[currentIndex].setEnabled(true);
        }

        if (dots.length > 1) {
            ll.setVisibility(View.VISIBLE);
        } else {
            ll.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one full-size image view per entry and shows them in vp_start. Images are loaded only
     * when the adapter creates a page. A tap writes the entry's link, escaped by JSONObject.quote,
     * under S_APP_GUIDEIMG_CLICK and enters the next page; an entry without a link ignores taps.
     */
    private void initImages() {
        views = new ArrayList<>();

        for (int i = 0; i < dataBeanList.size(); i++) {
            final ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setBackgroundColor(Color.WHITE);
            final String link = dataBeanList.get(i).getLink();
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (GeneralUtil.isFastDoubleClick()) {
                        return;
                    }

                    if (!TextUtils.isEmpty(link)) {
                        HybridCore.getInstance().writeConfig("S_APP_GUIDEIMG_CLICK", "{\"value\": " + JSONObject.quote(link) + "}");
                        entryNextPage();
                    }
                }
            });
            views.add(imageView);
        }

        vp_start = (ViewPager) findViewById(R.id.vp_start);
        splashViewPagerAdapter = new SplashViewPagerAdapter(views);
        vp_start.setAdapter(splashViewPagerAdapter);
        vp_start.setOnPageChangeListener(new PageChangeListener());
    }

    /**
     * Serves the prepared image views by position; the view itself is the page object, which is
     * why isViewFromObject compares identity.
     */
    class SplashViewPagerAdapter extends PagerAdapter {

        private List<View> views;

        public SplashViewPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            if (views != null) {
                return views.size();
            }
            return 0;
        }

        /**
         * Removes the same view instantiateItem added, so the view can be added again when the
         * page returns.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Loads the image URL for this position with Glide into the prepared view and adds it at
         * index 0. The position must be valid in both views and dataBeanList, which have the same
         * size.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ImageView iv = (ImageView) views.get(position);
            Glide.with(SplashActivity.this).load(dataBeanList.get(position).getImg_filename()).into(iv);

            ((ViewPager) container).addView(iv, 0);

            return iv;
        }

    }


    /**
     * Treats a finished drag on the last image that did not move to another page, which is a swipe
     * past the end, as a request to enter the next page. The dot follows onPageSelected.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        boolean isScrolled = false;

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                // Values 1, 2 and 0 are the ViewPager dragging, settling and idle states. A drag
                // clears the flag and settling sets it, so the flag is false at idle only when the
                // pager did not change page.
                case 1://开始滑动页面
                    isScrolled = false;
                    break;
                case 2:
                    isScrolled = true;
                    break;
                case 0://滑动结束
                    //判断是否已经到了最后一个pager且未发生翻页
                    if (vp_start.getCurrentItem() == vp_start.getAdapter().getCount() - 1 && !isScrolled) {
                        entryNextPage();
                    }

                    if (vp_start.getCurrentItem() == 0) {
                        if (isScrolled) {

                        }
                    }
                    // Setting the flag after handling idle means a later idle without a new drag
                    // does not fire again.
                    isScrolled = true;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            setCurDot(position);
        }
    }

    /**
     * Enables the dot for the new page and disables the old one. Example: going from page 0 to 2
     * enables dots[2], disables dots[0] and sets currentIndex to 2.
     */
    private void setCurDot(int positon) {
        // Rejects an index outside the images and repeats of the current dot.
        if (positon < 0 || positon >= dataBeanList.size() || currentIndex == positon) {
            return;
        }
        dots[positon].setEnabled(true);
        dots[currentIndex].setEnabled(false);
        currentIndex = positon;
    }

}
