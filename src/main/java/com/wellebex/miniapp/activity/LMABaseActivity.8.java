package com.wellebex.miniapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.animationimage.apng.ApngDrawable;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.JuttingTabBarButton;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarButton;
import com.wellebex.gmubase.widget.TabBarGroup;
import com.wellebex.miniapp.ILMAJSBridge;
import com.wellebex.miniapp.ILMAMenuView;
import com.wellebex.miniapp.ILMAPage;
import com.wellebex.miniapp.ILMASplashPage;
import com.wellebex.miniapp.LMAErrorDetialPage;
import com.wellebex.miniapp.LMAFragment;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMANavBarContorlView;
import com.wellebex.miniapp.LMANavBarLayout;
import com.wellebex.miniapp.LmaBaseLoadingView;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.ui.LMADefaultMenuView;
import com.wellebex.miniapp.ui.LMAHomeButtonView;
import com.wellebex.miniapp.util.MonitorHelper;
import com.wellebex.update.GmuOfflinePackManager;
import com.wellebex.update.LMAPackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LMABaseActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback, ILMAPage, ILMASplashPage {

    ILMAMenuView menuView;

    private LMAHomeButtonView homeButtonView;

    private LMANavBarLayout mHeader;

    LMANavBarContorlView mNavBarContorlView;

    LmaBaseLoadingView mLoadingView;

    private HashMap<Integer, JuttingTabBarButton> mJuttingButton;

    private TabBarGroup tabBar;

    private OrientationEventListener mOriL = null;

    private boolean isDelayDismissLoading = false;

    private boolean isOrientationLocked = false;

    private String mMiniAppKey = null;

    private LmaManager lmaManager;

    private ILMAJSBridge mBridge;

    private volatile boolean isOnResume = false;

    private volatile boolean isReloadTabs = false;

    private String mLastV8ErrorMessage = "";

    // checkIconExist通过时，将urlConfig中的tab图标路径写入LocalConfig
    private void updateIconPath(JSONObject urlConfig, JSONObject LocalConfig, String root) {
        String icon = urlConfig.optString("icon");
        String iconSelect = urlConfig.optString("iconSelected");
        if (checkIconExist(root, icon)) {
            try {
                LocalConfig.put("icon", icon);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (checkIconExist(root, iconSelect)) {
            try {
                LocalConfig.put("iconSelected", iconSelect);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public LMANavBarLayout getNavigationBar() {
        return mHeader;
    }

    @Override
    public LMAHomeButtonView getHomeButtonView() {
        return homeButtonView;
    }

    @Override
    public void setOrientation(int orientaion) {
        // -2 锁定方向，-3 解除锁定
        if (-2 == orientaion) {
            isOrientationLocked = true;
        } else if (-3 == orientaion) {
            isOrientationLocked = false;
        } else if (!isOrientationLocked) {
            setRequestedOrientation(orientaion);
        }
    }

    @Override
    public void setOrintationChangedListener(OrientationEventListener listener) {
        mOriL = listener;
    }

    @Override
    public String getMiniAppKey() {
        return mMiniAppKey;
    }

    @Override
    public JSONObject getNavBarControlViewRect() {
        JSONObject rect;
        if (mNavBarContorlView != null && mNavBarContorlView.getVisibility() == View.VISIBLE) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            Rect globalVisibleRect = new Rect();
            mNavBarContorlView.getGlobalVisibleRect(globalVisibleRect);
            // Converts the control view's pixel position to dp and rounds to nearest by adding 0.5
            // before the int cast; e.g. top 120 px at density 3.0 gives 40.5, stored as 40.
            float controlRectTop = globalVisibleRect.top / dm.density + 0.5f;
            float controlRectLeft = globalVisibleRect.left / dm.density + 0.5f;
            // The control box is a fixed 87 x 28 dp, so right and bottom come from left and top,
            // not from the view's measured size.
            float controlRectRight = controlRectLeft + 87;
            float controlRectBottom = controlRectTop + 28;

            rect = new JSONObject();
            try {
                rect.put("left", (int) controlRectLeft);
                rect.put("top", (int) controlRectTop);
                rect.put("right", (int) controlRectRight);
                rect.put("bottom", (int) controlRectBottom);
                rect.put("width", 87);
                rect.put("height", 28);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 坐标为0时不更新动态配置
            if (controlRectTop == 0 || controlRectLeft == 0) {
                return rect;
            }
        } else {
            // Returns null when the control view is missing or not VISIBLE, so callers must handle
            // null.
            return null;
        }

        if (mBridge != null && mBridge.getAppInfo() != null) {
            mBridge.getAppInfo().setDynamicConfig("nav_control_rect", rect);
        }

        return rect;
    }

    @Override
    public void hideKeyboard() {
        if (getSoftInputAdapter() != null) {
            getSoftInputAdapter().hideSoftInputWindow();
        }
    }

    @Override
    public void hideMenu() {
        if (menuView != null) {
            menuView.hide();
        }
    }

    /**
     * Creates the menu once and reuses it later. A custom class registered with LMAJSCoreManager
     * takes precedence and needs a public no-arg constructor; if it fails to construct or is not
     * an ILMAMenuView, menuView stays null, nothing is shown, and the next call tries again.
     */
    public void showMenu() {
        if (menuView == null) {
            if (LMAJSCoreManager.getInstance().getCustomMenuViewClass() != null) {
                Class<?> cls = LMAJSCoreManager.getInstance().getCustomMenuViewClass();
                try {
                    Object o = cls.newInstance();
                    if (o instanceof ILMAMenuView) {
                        menuView = (ILMAMenuView) o;
                        menuView.show(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                menuView = new LMADefaultMenuView();
                menuView.show(this);
            }
        } else {
            menuView.show(this);
        }
    }

    private void showJuttingTab(int visibility) {
        if (mJuttingButton != null) {
            for (Integer i : mJuttingButton.keySet()) {
                mJuttingButton.get(i).setVisibility(visibility);
            }
        }
    }

    public void setCustomMenuView(ILMAMenuView menuView) {
        this.menuView = menuView;
    }

    public ILMAMenuView getCustomMenuView() {
        return menuView;
    }

    private void showPerMonitor() {
        MonitorHelper.showMonitor(this);
    }

    private void sendResizeEvent(String style) {
        Object currentPage = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).getCurrentPage();
        if (currentPage instanceof LMAFragment) {
            LMAFragment fragment = (LMAFragment) currentPage;
            fragment.setTabBarStyle(style);
            fragment.sendReSizeEvent(fragment.getOrientation(this));
        }
    }

    /**
     * Only a failure on a vhost fallback URL is handled here: it switches the package type to 2
     * and restarts the mini app from the highest local package version. Returns false when the URL
     * is not a fallback or no local version exists, so the caller goes on with its own error
     * handling.
     */
    private boolean underTakeForFallbackError(String url) {
        if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(url)) {
            lmaManager.setMiniAppPackageType(2);
            String rootPath = LMAPackManager.getInstance().getMaxVersionPath(mMiniAppKey);
            if (TextUtils.isEmpty(rootPath)) {
                LogUtils.d("HSLight", "fallback地址报错，尝试找本地最大版本文件失败");
                return false;
            } else {
                LogUtils.d("HSLight", "fallback地址报错，尝试找本地最大版本文件成功:" + rootPath);
                if (null != mLoadingView) {
                    // The loading overlay is dismissed before the restart so it does not stay over
                    // the restarted pages.
                    dismissOverlayView();
                }
                // The root path is registered before initMiniapp so the restart loads from this
                // directory.
                LMAJSCoreManager.getInstance().setRootPath(mMiniAppKey, rootPath);
                initMiniapp(rootPath);
                return true;
            }

        } else {
            LogUtils.d("HSLight", "不是fallback地址报错，继续向下执行");
            return false;
        }
    }

    @Override
    public void afterTabChanged(FragmentGroup group) {
    }

    @Override
    public void applyGmuConfigForTitleBar() {
    }

    @Override
    public void pageIn() {
    }

    protected abstract void closePreLoadServiceAndOpenNext();

    protected abstract String getMonitorServicesName();

    @Override
    public Context getContext() {
        return this;
    }

    class ErrorPageJSInterface {

        /**
         * 点击刷新页面
         */
        @JavascriptInterface
        public void reloadCurrentPage() {
            // JavascriptInterface methods are called on a WebView background thread, so the UI
            // work is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Reloading only happens when no loading view is showing, so a tap during an
                    // ongoing load is ignored.
                    if (mLoadingView == null) {
                        try {
                            dissmissErrorPage();
                            reloadTabs(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
        }

        /**
         * 进入详情页面
         */
        @JavascriptInterface
        public void showInfoDetail() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent detail = new Intent();
                    detail.setClass(getApplicationContext(), LMAErrorDetialPage.class);
                    detail.putExtra("edinfo", mLastV8ErrorMessage);
                    startActivity(detail);
                }
            });
        }
    }

    /**
     * Only actions added through addAction before register() are delivered, and onReceive checks
     * the list again. Removing an action after registration does not change the IntentFilter; it
     * only makes onReceive drop that action.
     */
    public class LMASplashBroadCastReceiver extends BroadcastReceiver {
        private ArrayList<String> actions = new ArrayList<String>();

        public void addAction(String actionStr) {
            actions.add(actionStr);
        }

        public void removeAction(String actionStr) {
            if (TextUtils.isEmpty(actionStr)) {
                return;
            }
            actions.remove(actionStr);
        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            int l = actions.size();
            for (int i = 0; i < l; i++) {
                filter.addAction(actions.get(i));
            }
            LocalBroadcastManager.getInstance(LMABaseActivity.this).registerReceiver(LMASplashBroadCastReceiver.this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action) || !actions.contains(action)) {
                return;
            }
            if ("LMA_PACK_UPDATE".equals(action)) {
                // The update state is read from an int extra keyed by this mini app's key, so one
                // broadcast can carry states for several apps; 0 (absent) means nothing happened
                // for this app.
                int updateState = intent.getIntExtra(mMiniAppKey, 0);
                if (updateState != 0) {
                    // Keys with the trial_/review_/release_ prefixes treat -3 as "no app"
                    // outright. Other keys fall back to any package already on disk and show the
                    // no-app page only when the root path does not exist.
                    if (!TextUtils.isEmpty(mMiniAppKey) && (mMiniAppKey.startsWith("trial_")
                            || mMiniAppKey.startsWith("review_")
                            || mMiniAppKey.startsWith("release_"))) {
                        if (updateState == 1) {
                            initMiniapp();
                        } else if (updateState == -3) {
                            showErrorNoAppPage();
                        } else {
                            showErrorPage();
                        }
                    } else {
                        if (updateState == -3) {
                            String path = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
                            if (!new File(path).exists()) {
                                showErrorNoAppPage();
                                return;
                            }
                        }
                        initMiniapp();
                    }
                    // Ensures the overlay is cleared within 5 seconds after initMiniapp, even if
                    // no pageLoad broadcast arrives.
                    postDelayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissOverlayView();
                        }
                    }, 5000L);
                }

            } else if ("RELOAD_MINIAPP".equals(action)) {
                String bridgeKey = intent.getStringExtra("lmabridgeid");
                if (!mMiniAppKey.equals(bridgeKey) || mBridge == null) {
                    return;
                }

                ILMAJSBridge newBridge = LMAJSCoreManager.getInstance().getBridge(bridgeKey);
                // If the manager still holds this same bridge, it is disposed and a new one is
                // created; otherwise the activity adopts the manager's newer bridge.
                if (mBridge.toString().equals(newBridge.toString())) {
                    mBridge.disposeInstance();
                    mBridge = null;
                    mBridge = LMAJSCoreManager.getInstance().initMiniApp(mMiniAppKey);
                } else {
                    mBridge = newBridge;
                }

            } else if ("RELOAD_MINIAPP_SOURCE".equals(action)) {
                // When the activity cannot update its state yet, the reload is only flagged in
                // isReloadTabs to be done later instead of being run now.
                if (isStateEnable()) {
                    reloadTabs(true);
                } else {
                    isReloadTabs = true;
                }
            } else if (action.equalsIgnoreCase("lma.add_tabbarBadge")
                    || action.equalsIgnoreCase("lma.remove_tabbarBadge")) {
                // tabIndex defaults to 0 and indexes both tabBar and mRedPointView, so it must be
                // within the tab count. A jutting tab is a FrameLayout whose child at index 1 is
                // the badge view.
                int tabIndex = intent.getIntExtra("tabIndex", 0);
                String value = intent.getStringExtra("bageValue");
                View tabBtn = tabBar.getChildAt(tabIndex);
                BadgeRedView juttingBadge = null;
                TabBarButton normalTabBtn = null;
                if (tabBtn instanceof FrameLayout) {
                    juttingBadge = (BadgeRedView) ((FrameLayout) tabBtn).getChildAt(1);
                } else if (tabBtn instanceof TabBarButton) {
                    normalTabBtn = (TabBarButton) tabBtn;
                }
                if (action.equalsIgnoreCase("lma.add_tabbarBadge")) {
                    if (tabBtn instanceof FrameLayout) {
                        mRedPointView[tabIndex] = juttingBadge;
                        // With a value, the badge is a 9-size white-on-red label; with none, it is
                        // a small red dot: the "0" text is drawn in the background colour, so it
                        // cannot be seen.
                        if (!TextUtils.isEmpty(value)) {
                            mRedPointView[tabIndex].setText(value);
                            mRedPointView[tabIndex].setTextColor(Color.parseColor("#ffffff"));
                            mRedPointView[tabIndex].setRedPointTextSize(9.0f);
                            mRedPointView[tabIndex].setRedPointPadding(5, 1, 5, 1);
                            mRedPointView[tabIndex].setBackground(9, Color.parseColor("#d3321b"));
                        } else {
                            mRedPointView[tabIndex].setText("0");
                            mRedPointView[tabIndex].setRedPointTextSize(5.0f);
                            mRedPointView[tabIndex].setTextColor(Color.parseColor("#d3321b"));
                            mRedPointView[tabIndex].setRedPointPadding(3, 1, 3, 1);
                            mRedPointView[tabIndex].setBackground(5, Color.parseColor("#d3321b"));
                        }
                        mRedPointView[tabIndex].setVisibility(View.VISIBLE);
                    } else if (normalTabBtn != null) {
                        // For normal tabs a new badge is created and attached on every add call,
                        // so its position is worked out fresh each time.
                        mRedPointView[tabIndex] = new BadgeRedView(getActivity());
                        Drawable draw = normalTabBtn.getButtonImage().getDrawable();
                        if (draw != null) {
                            int imgWidth = 0;
                            // An ApngDrawable's intrinsic width is converted from px to dp here,
                            // while other drawables use their width as is. The badge then starts 5
                            // past half the icon width; e.g. a 48-wide icon gives a left margin of
                            // 29.
                            if (draw instanceof ApngDrawable) {
                                float density = LMABaseActivity.this.getResources().getDisplayMetrics().density;
                                imgWidth = (int) (draw.getIntrinsicWidth() / density + 0.5f);
                            } else {
                                imgWidth = draw.getIntrinsicWidth();
                            }
                            mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                            mRedPointView[tabIndex].setBadgeMargin(imgWidth / 2 + 5, 0, 0, 0);
                        } else {
                            // With no icon, the badge is placed by the label. Labels longer than 3
                            // characters put it at the right edge; shorter labels centre it and
                            // shift it right by a quarter of the text width, with -2, 0 or +5
                            // extra for 3, 2 or 1 characters.
                            TextPaint textPaint = normalTabBtn.getButtonText().getPaint();
                            Rect bounds = new Rect();
                            textPaint.getTextBounds(normalTabBtn.getButtonText().getText().toString(), 0, normalTabBtn.getButtonText().getText().toString().length(), bounds);
                            int textWidth = bounds.width();
                            int textHight = bounds.height();
                            if (normalTabBtn.getButtonText().getText().toString().length() > 3) {
                                mRedPointView[tabIndex].setBadgeGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                mRedPointView[tabIndex].setBadgeMargin(0, 0, 0, textHight / 4 + 6);
                            } else if (normalTabBtn.getButtonText().getText().toString().length() == 3) {
                                mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER);
                                mRedPointView[tabIndex].setBadgeMargin(textWidth / 4 - 2, 0, 0, textHight / 4 + 6);
                            } else if (normalTabBtn.getButtonText().getText().toString().length() == 2) {
                                mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER);
                                mRedPointView[tabIndex].setBadgeMargin(textWidth / 4, 0, 0, textHight / 4 + 6);
                            } else {
                                mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER);
                                mRedPointView[tabIndex].setBadgeMargin(textWidth / 4 + 5, 0, 0, textHight / 4 + 6);
                            }
                        }
                        mRedPointView[tabIndex].setTargetView(normalTabBtn);
                        if (!TextUtils.isEmpty(value)) {
                            mRedPointView[tabIndex].setText(value);
                            mRedPointView[tabIndex].setRedPointTextSize(9.0f);
                            mRedPointView[tabIndex].setRedPointPadding(5, 1, 5, 1);
                            mRedPointView[tabIndex].setBackground(9, Color.parseColor("#d3321b"));
                            mRedPointView[tabIndex].setTextColor(Color.parseColor("#ffffff"));
                        } else {
                            mRedPointView[tabIndex].setText("0");
                            mRedPointView[tabIndex].setRedPointTextSize(5.0f);
                            mRedPointView[tabIndex].setTextColor(Color.parseColor("#d3321b"));
                            mRedPointView[tabIndex].setRedPointPadding(3, 1, 3, 1);
                            mRedPointView[tabIndex].setBackground(5, Color.parseColor("#d3321b"));
                        }
                        mRedPointView[tabIndex].setVisibility(View.VISIBLE);
                    }

                } else if (action.equalsIgnoreCase("lma.remove_tabbarBadge")
                        && (tabBtn instanceof FrameLayout || tabBtn instanceof TabBarButton)) {
                    if (mRedPointView[tabIndex] != null) {
                        mRedPointView[tabIndex].setVisibility(View.GONE);
                    }

                }
            } else if ("pageLoad".equals(action)) {
                if (null != mLoadingView) {
                    // In delayed mode the loading view is dismissed at once and the overlay 800 ms
                    // later. The pageLoad action is then removed, so only the first page load does
                    // this.
                    if (isDelayDismissLoading) {
                        mLoadingView.dismiss();
                        postDelayHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                dismissOverlayView();
                            }
                        }, 800);
                    } else {
                        dismissOverlayView();
                    }
                } else {
                    dismissOverlayView();
                }
                removeAction("pageLoad");
            } else if ("RELOAD_MINIAPP_TAB".equals(action)) {
                String bridgeKey = intent.getStringExtra("lmabridgeid");
                if (mMiniAppKey.equals(bridgeKey)) {
                    // A normal reload (the default when the extra is missing) runs at once. A
                    // non-normal reload runs only while resumed; otherwise it is flagged in
                    // isReloadTabs.
                    boolean isNormalReload = intent.getBooleanExtra("RELOAD_MINIAPP_TAB_HOME", true);
                    if (isNormalReload) {
                        reloadTabs(isNormalReload);
                    } else {
                        if (isOnResume) {
                            reloadTabs(isNormalReload);
                        } else {
                            isReloadTabs = true;
                        }
                    }
                }
            } else if ("lma.jscore.excp".equals(action)) {
                String bridgeKey = intent.getStringExtra("lmabridgeid");
                if (!TextUtils.isEmpty(mMiniAppKey) && mMiniAppKey.equals(bridgeKey)) {
                    mLastV8ErrorMessage = intent.getStringExtra("edinfo");
                    // When the activity is not in front, pages are popped with backForward(999)
                    // before the JS error page is shown. The error text is kept for the detail
                    // page opened by showInfoDetail.
                    if (!isOnResume) {
                        HybridCore.getInstance().getPageManager().backForward(999);
                    }
                    showErrorPage("jsexcp");
                }
            }

        }
    }

    private BadgeRedView[] mRedPointView;
    private Handler postDelayHandler = new Handler();

    static class MyThreadHandler extends Handler {
        MyThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 111 updates the light-app preview package, running on whichever looper this
            // handler was built with; other message codes are ignored.
            switch (msg.what) {
                // 111: 更新轻应用预览包
                case 111:
                    GmuUtils.updateLightPreviewPackage();
                    break;
                default:
                    break;
            }
        }
    }


}
