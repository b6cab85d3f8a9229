package com.wellebex.miniapp;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.ScreenUtils;
import com.wellebex.gmubase.utils.SoftKeyboardStateWatcher;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.ui.LMAConfirmDialog;
import com.wellebex.miniapp.ui.LMAPopoverView;
import com.wellebex.miniapp.ui.LMARefreshView;
import org.json.JSONObject;

public class LMAFragment extends PageBaseFragment {
    protected String mMultiLoadKey = "multiload";
    private String currentPath;
    private LmaManager lmaManager;
    protected LMAContext mLMAContext;

    // 为 false 时销毁页面会移除对应的多加载项
    private boolean isMiniappMode = false;

    private ILMAJSBridge mBridge;

    // 离开页面时是否显示弹窗
    private boolean enableAlertBeforeUnload = false;
    private String jumpUrl;
    private String mEnableAlertMessage = "离开此页面";

    // 调试广播接收器
    public BroadcastReceiver debugReceiver = null;

    // 主题切换广播
    public BroadcastReceiver switchThemeReceiver = null;

    private View errorView;
    private View loadingView;
    private View nativeErrorView;
    private View nativeLoadingView;

    private LMAConfirmDialog previewExitConfirmDialog;

    protected LMARefreshView mRefreshView;

    // 软键盘监听
    private SoftKeyboardStateWatcher keyboardStateWatcher;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The overlay is keyed by this page's id, so only this page's overlay is hidden and other
        // pages under the same multiload key keep theirs.
        LMAJSCoreManager.getInstance().getOverlayHelper().setVisibility(mMultiLoadKey, mPageId + "_overlay", false);
        // In miniapp mode the multiload item outlives this page; otherwise the page owns it and
        // drops it here.
        if (!isMiniappMode) {
            LMAJSCoreManager.getInstance().removeMultiLoadItem(mMultiLoadKey);
        }
        HybridCore.getInstance().removeAppStateCallBacks(mAppStateCallback);

        if (mLMAContext != null) {
            // The context is destroyed before navigate-back is sent, and the event still reads the
            // page id from it afterwards, so keep destroy() from clearing the page info.
            mLMAContext.destroy();
            if (mBridge != null && mLMAContext != null) {
                String subPath = getSubPagePath();
                // This tells the JS side which sub page was left, with its page id and the jump
                // target, if any.
                LMAJSCoreManager.getInstance().getBridgeEventManager(mMultiLoadKey)
                        .sendNavigateBack(subPath, mLMAContext.getPageInfo().getId(), jumpUrl);
            }
        }

        if (debugReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(debugReceiver);
            // The field is nulled so a repeated destroy cannot unregister twice. When there is no
            // activity, the receiver is left registered.
            debugReceiver = null;
        }

        if (switchThemeReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(switchThemeReceiver);
            switchThemeReceiver = null;
        }

        if (nativeErrorView != null) {
            nativeErrorView = null;
        }

        if (nativeLoadingView != null) {
            nativeLoadingView = null;
        }

        if (errorView != null) {
            errorView = null;
        }

        if (loadingView != null) {
            loadingView = null;
        }

        if (previewExitConfirmDialog != null) {
            previewExitConfirmDialog.dismiss();
            previewExitConfirmDialog = null;
        }

        if (keyboardStateWatcher != null) {
            keyboardStateWatcher.releaseWatcher();
        }
    }

    /**
     * 设置离开页面前是否弹窗及弹窗信息
     *
     * @param flag    是否弹窗
     * @param message 弹窗信息，为空时保留原信息
     */
    public void setEnableAlertBeforeUnload(boolean flag, String message) {
        enableAlertBeforeUnload = flag;
        if (!TextUtils.isEmpty(message)) {
            mEnableAlertMessage = message;
        }
    }

    /**
     * 展示返回警告
     */
    private void showBackAlertDialog() {
        if (enableAlertBeforeUnload) {
            LMAPopoverView popoverView = new LMAPopoverView(getActivity());
            popoverView.setContent(mEnableAlertMessage);
            popoverView.showPopover();
            // The popover cannot be dismissed by touching outside it, so the user must choose.
            popoverView.setCancelable(false);
            popoverView.setOnKeyPressed(new LMAPopoverView.IKeyPressed() {
                @Override
                public void onConfirm(JSONObject config) {
                    // The back action runs first. The flag is then cleared so later back presses
                    // leave without asking again.
                    onBackButtonClicked(getHeader().getBackBtn());
                    enableAlertBeforeUnload = false;
                }

                @Override
                public void onCancel(JSONObject config) {

                }

                @Override
                public void onBackButton() {

                }
            });
        }
    }


    public void setRefreshViewStyle(String style) {
        if (mRefreshView != null) {
            mRefreshView.setStyle(style);
        }

        if (lmaManager != null) {
            // The style is also stored in the manifest data for the current path, so it survives
            // rebuilding the refresh view.
            lmaManager.getLmaManifestData().setBackgroundTextStyle(currentPath, style);
        }
    }


    /**
     * This only acts when the dynamic config has "lmascreenon". When the key is absent, the window
     * flag is left as it is.
     */
    public void setScreenOnOff() {
        if (getActivity() != null && mBridge != null) {
            JSONObject dynamicConfig = mBridge.getAppInfo().getDynamicConfig();
            if (dynamicConfig != null && dynamicConfig.has("lmascreenon")) {
                boolean screenOn = dynamicConfig.optBoolean("lmascreenon");
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                if (screenOn) {
                    // The flag is only added or cleared when its state differs, so repeated calls
                    // change nothing.
                    if ((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                } else {
                    if ((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
        }
    }

    public void setScreenBrightness() {
        if (getActivity() != null && mBridge != null) {
            JSONObject dynamicConfig = mBridge.getAppInfo().getDynamicConfig();
            if (dynamicConfig != null && dynamicConfig.has("lmascreenbrightness")) {
                String brightness = dynamicConfig.optString("lmascreenbrightness");
                // A value that does not parse as a float throws NumberFormatException, and nothing
                // here catches it.
                ScreenUtils.changeAppBrightness(Float.parseFloat(brightness));
            }
        }
    }

    /**
     * 供网页调用的 JS 接口，在主线程重新加载当前页面
     */
    class MywebviewInterface {
        /**
         * JavaScript interface calls arrive off the main thread, so the reload is posted to the
         * main looper.
         */
        @JavascriptInterface
        public void reloadCurrentPage() {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reload_MiniAPPJs();
                }
            });
        }
    }

    /**
     * This reaches the base class back handling directly, bypassing any override in this class.
     */
    private void super$onBackButtonClicked(View view) {
        super.onBackButtonClicked(view);
    }
}
