package com.wellebex.appsecuritygmu;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.wellebex.appsecuritygmu.utils.AntiHijackingUtil;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;

import org.json.JSONObject;

public class AppsecurityManager {

    /**
     * Created lazily by getInstance and shared, so the exit flag and hijack text persist between
     * checkAppsecurity calls.
     */
    private static AppsecurityManager appsecurityManager;
    private boolean exitWhenUnsafe = false;
    /**
     * Text for the anti-hijack toast. When it is empty, the listener falls back to the config
     * text, and then to a default built from the app name.
     */
    private String mAntiHijackContentString = "";

    public static AppsecurityManager getInstance() {
        if (appsecurityManager == null) {
            appsecurityManager = new AppsecurityManager();
        }
        return appsecurityManager;
    }

    public void setAntiHijackContent(String antiHijackContentString) {
        this.mAntiHijackContentString = antiHijackContentString;
    }

    public void checkAppsecurity() {
        // Returns early when there is no config or no config object, so no check runs and no
        // callback or listener is installed.
        GmuConfig config = GmuManager.getInstance().parseGmuConfig("gmu://appsecurity");
        if (config == null) {
            return;
        }
        final JSONObject configObject = config.getConfig();
        if (configObject == null) {
            return;
        }

        try {
            // 是否退出APP
            if (configObject.has("exitWhenUnsafe") && configObject.opt("exitWhenUnsafe") instanceof Boolean) {
                exitWhenUnsafe = configObject.optBoolean("exitWhenUnsafe");
            }

            // root 提示.
            if (configObject.has("rootAlert") && configObject.getBoolean("rootAlert") && isDeviceRoot()) {
                if (HybridCore.getInstance().getCurrentActivity() != null) {
                    Toast.makeText(HybridCore.getInstance().getCurrentActivity(), "请勿在Root的设备上使用该应用!", Toast.LENGTH_LONG).show();
                    if (exitWhenUnsafe) {
                        // The runnable looks up the current activity again when it runs three
                        // seconds later, which need not be the one that showed the toast.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HybridCore.getInstance().getCurrentActivity().finish();
                                System.exit(0);
                            }
                        }, 3000);
                        // Returning skips the hook, proxy, emulator and anti-hijack steps. Without
                        // exitWhenUnsafe, the method falls through to them.
                        return;
                    }
                }
            }

            // hook检测提示.
            if (configObject.has("hookAlert") && configObject.getBoolean("hookAlert") && HybridCore.getInstance().getCurrentActivity() != null && isHook()) {
                Toast.makeText(HybridCore.getInstance().getCurrentActivity(), "当前手机不安全，存在被Hook风险", Toast.LENGTH_SHORT).show();
                if (exitWhenUnsafe){
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HybridCore.getInstance().getCurrentActivity().finish();
                            System.exit(0);
                        }
                    }, 3000);
                    return;
                }
            }

            // 网络代理
            if (configObject.has("checkProxy") && configObject.getBoolean("checkProxy")) {
                if (NetworkManager.getInstance().isWifiProxy() && HybridCore.getInstance().getCurrentActivity() != null) {
                    Toast.makeText(HybridCore.getInstance().getCurrentActivity(), "当前手机不安全，检测到网络被代理", Toast.LENGTH_SHORT).show();
                    if (exitWhenUnsafe){
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HybridCore.getInstance().getCurrentActivity().finish();
                                System.exit(0);
                            }
                        }, 3000);
                        return;
                    }
                }
                // Registered whenever checkProxy is true and no exit was scheduled, even if no
                // proxy is found now, so later activations recheck it.
                HybridCore.getInstance().registerAppStateCallbacks(mAppStateCallback);
            }


            //模拟器检测
            if (configObject.has("simulatorEnable") && !configObject.getBoolean("simulatorEnable") && HybridCore.getInstance().getCurrentActivity() != null && isRunInSimulator()) {
                Toast.makeText(HybridCore.getInstance().getCurrentActivity(), "请勿在模拟器上使用该应用!", Toast.LENGTH_LONG).show();
                if (exitWhenUnsafe){
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HybridCore.getInstance().getCurrentActivity().finish();
                            System.exit(0);
                        }
                    }, 3000);
                    return;
                }
            }

            // The listener chooses its toast text when it fires, not when it is installed.
            if(configObject.has("antiHijack") && configObject.getBoolean("antiHijack")) {
                AntiHijackingUtil.setEnable(true, new AntiHijackingUtil.AntiHijackListener() {
                    @Override
                    public void checkedAntiHijack() {
                        if (HybridCore.getInstance().getCurrentActivity() != null) {
                            if(!TextUtils.isEmpty(mAntiHijackContentString)) {
                                Toast.makeText(HybridCore.getInstance().getCurrentActivity(), mAntiHijackContentString, Toast.LENGTH_SHORT).show();
                            }
                            else if (configObject.has("antiHijackContent") && !TextUtils.isEmpty(configObject.optString("antiHijackContent", ""))){
                                // Caching the config text in the field makes later callbacks take
                                // the first branch.
                                mAntiHijackContentString = configObject.optString("antiHijackContent", "");
                                Toast.makeText(HybridCore.getInstance().getCurrentActivity(), mAntiHijackContentString, Toast.LENGTH_SHORT).show();
                            } else {
                                // The default message is the app name followed by a fixed suffix.
                                String content = AppConfig.getAppName() + "切换至后台运行";
                                Toast.makeText(HybridCore.getInstance().getCurrentActivity(), content, Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                });
            }
        } catch (Exception e) {
            // Any exception, including a wrongly typed option, silently ends the remaining checks.
            e.printStackTrace();
        }


    }

    public boolean isDeviceRoot() {
        return BaseTool.isDeviceRoot();
    }

    public boolean isHook() {
        return BaseTool.isHook(HybridCore.getInstance().getCurrentActivity());
    }

    public void setAntiHijackListener(AntiHijackingUtil.AntiHijackListener antiHijackListener){
        AntiHijackingUtil.setEnable(true, antiHijackListener);
    }

    public void cancelAntiHijackListener() {
        AntiHijackingUtil.setEnable(false, null);
    }

    public boolean isRunInSimulator() {
        return BaseTool.isRunInEmulator(HybridCore.getInstance().getCurrentActivity());
    }

    public boolean isNetworkProxy() {
        return NetworkManager.getInstance().isWifiProxy();
    }

    /**
     * FLAG_SECURE blocks the window content from screenshots and non-secure displays. The change
     * is posted to the UI thread, and a null activity is ignored.
     */
    public void openScreenSecure(final Activity currentActivity) {
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            });
        }
    }

    public void closeScreenSecure(final Activity currentActivity) {
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing the flag undoes openScreenSecure for this activity's window only.
                    currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            });
        }
    }

    /**
     * This field initializer runs at construction, so the callback exists before checkAppsecurity
     * registers it.
     */
    private HybridCore.IAppStateCallback mAppStateCallback = new HybridCore.IAppStateCallback() {
        @Override
        public void onActivated() {
            try {
                Activity currentActivity = HybridCore.getInstance().getCurrentActivity();
                // Rechecked on every activation. Unlike checkAppsecurity, this exit path clears
                // all pages and kills the process through the page manager instead of finishing
                // one activity.
                if (NetworkManager.getInstance().isWifiProxy()) {
                    Toast.makeText(currentActivity, "当前手机不安全，检测到网络被代理", Toast.LENGTH_SHORT).show();
                    if (exitWhenUnsafe) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HybridCore.getInstance().getPageManager().clearAllPages();
                                HybridCore.getInstance().getPageManager().killAppProcess();
                            }
                        }, 3000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDeactivated() {

        }
    };
}
