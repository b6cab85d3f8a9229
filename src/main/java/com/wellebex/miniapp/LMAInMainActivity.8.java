package com.wellebex.miniapp;
import android.annotation.SuppressLint;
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
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.animationimage.apng.ApngDrawable;
import com.wellebex.gmubase.manager.EventBean;
import com.wellebex.gmubase.manager.EventChannelManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarButton;
import com.wellebex.gmubase.widget.TabBarGroup;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.update.GmuOfflinePackManager;
import com.wellebex.update.LMAPackManager;

import java.io.File;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class LMAInMainActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback, ILMAPage, ILMASplashPage {

    private String mMiniAppKey;
    private LmaManager lmaManager;
    private TabBarGroup tabBar;
    LmaBaseLoadingView mLoadingView;
    private boolean isDelayDismissLoading = false;
    private BadgeRedView[] mRedPointView;
    private volatile boolean isOnResume = false;
    private volatile boolean isReloadTabs = false;
    private String mLastV8ErrorMessage = "";

    @Override
    public void afterTabChanged(FragmentGroup fragmentGroup) {

    }

    @Override
    public void applyGmuConfigForTitleBar() {

    }

    @Override
    public Context getContext() {
        return this;
    }

    static class MyThreadHandler extends Handler {
        MyThreadHandler(android.os.Looper looper) {
            super(looper);
        }

        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 111 is handled; all other messages are ignored.
            if (msg.what == 111) {
                GmuUtils.updateLightPreviewPackage();
            }
        }
    }

    private class ErrorPageJSInterface {
        @JavascriptInterface
        public void reloadCurrentPage() {
            // JavaScript interface methods do not run on the main thread, so the UI work is posted
            // to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The reload runs only when no loading view is present, and any failure is
                    // logged instead of being passed back to the page.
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

        @JavascriptInterface
        public void showInfoDetail() {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), LMAErrorDetialPage.class);
                    intent.putExtra("edinfo", mLastV8ErrorMessage);
                    startActivity(intent);
                }
            });

        }
    }

    private Handler postDelayHandler = new Handler();

    public class LMASplashBroadCastReceiver extends BroadcastReceiver {
        private ArrayList<String> actions = new ArrayList<String>();

        public void addAction(String action) {
            actions.add(action);
        }

        public void removeAction(String action) {
            if (TextUtils.isEmpty(action))
                return;

            actions.remove(action);
        }

        /**
         * The filter is built from the actions present at this moment; actions added after
         * register() are not included in the registration.
         */
        public void register() {
            IntentFilter intent = new IntentFilter();
            int lens = actions.size();
            for (int i = 0; i < lens; i++) {
                intent.addAction(actions.get(i));
            }
            LocalBroadcastManager.getInstance(LMAInMainActivity.this).registerReceiver(this, intent);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only actions added through addAction and still present are handled, even if the
            // filter was registered with more.
            if (TextUtils.isEmpty(action) || !actions.contains(action))
                return;

            if ("LMA_PACK_UPDATE".equals(action)) {
                // The extra is keyed by the original mini app key rather than mMiniAppKey, so a
                // prefixed preview key still finds the result; a missing extra reads as 0 and the
                // broadcast is ignored.
                int updateResult = intent.getIntExtra(LMAJSCoreManager.getInstance().getOriginalMpKey(mMiniAppKey), 0);
                if (updateResult != 0) {

                    // Keys starting with "trial_", "review_" or "release_" are treated as
                    // previews: only a result of 1 starts the mini app, -3 shows the no-app page,
                    // and any other non-zero result shows the generic error page.
                    boolean isPreview =
                            !TextUtils.isEmpty(mMiniAppKey) && (mMiniAppKey.startsWith("trial_")
                                    || mMiniAppKey.startsWith("review_") || mMiniAppKey.startsWith("release_"));
                    if (isPreview) {
                        if (updateResult == 1) {
                            initMiniapp();
                        } else if (updateResult == -3) {
                            showErrorNoAppPage();
                        } else {
                            showErrorPage();
                        }
                    } else {
                        // For non-preview keys, -3 still starts the mini app when a package
                        // already exists at the root path; only when that directory is absent does
                        // it show the no-app page and return before the overlay dismissal is
                        // scheduled.
                        if (updateResult == -3) {
                            String rootPath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
                            File file = new File(rootPath);
                            if (file.exists()) {
                                initMiniapp();
                            } else {
                                showErrorNoAppPage();
                                return;
                            }
                        } else {
                            initMiniapp();
                        }
                    }
                    // The overlay is dismissed 5 seconds after any non-zero result, on both the
                    // preview and non-preview paths, including after an error page is shown.
                    postDelayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissOverlayView();
                        }
                    }, 5000);
                }
            } else if ("OFFLINE_PACK_UPDATE".equals(action)) {
                // Offline pack results are keyed by the original key plus ".vhost.light.com".
                // Unlike the LMA_PACK_UPDATE branch, the delayed dismissal below runs even when
                // the result is 0.
                int updateResult = intent.getIntExtra(LMAJSCoreManager.getInstance().getOriginalMpKey(mMiniAppKey) + ".vhost.light.com", 0);
                if (updateResult != 0) {
                    initMiniapp();
                }
                postDelayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissOverlayView();
                    }
                }, 5000);
            } else if ("RELOAD_MINIAPP".equals(action)) {
                String bridgeId = intent.getStringExtra("lmabridgeid");
                if (mMiniAppKey.equals(bridgeId)) {
                    // The current bridge is disposed only when it is the same instance the core
                    // manager holds for this key, compared by toString(), so a bridge that has
                    // already been replaced is not disposed twice.
                    if (mBridge != null && mBridge.toString().equals(LMAJSCoreManager.getInstance().getBridge(bridgeId).toString())) {
                        mBridge.disposeInstance();
                    }
                }
            } else if ("RELOAD_MINIAPP_SOURCE".equals(action)) {
                String bridgeId = intent.getStringExtra("lmabridgeid");
                if (mMiniAppKey.equals(bridgeId)) {
                    // When the activity is not in a usable state, the reload is only flagged in
                    // isReloadTabs and is expected to run later.
                    if (isStateEnable()) {
                        reloadTabs(true);
                    } else {
                        isReloadTabs = true;
                    }
                }
            } else if (action.equalsIgnoreCase("lma.add_tabbarBadge") ||
                    action.equalsIgnoreCase("lma.remove_tabbarBadge")) {
                // A missing tabIndex defaults to the first tab. The index is used directly on both
                // tabBar and mRedPointView, so it must be within both.
                int tabIndex = intent.getIntExtra("tabIndex", 0);
                String bageValue = intent.getStringExtra("bageValue");
                View tabButton = tabBar.getChildAt(tabIndex);
                if (tabButton instanceof FrameLayout) {
                    // FrameLayout tab buttons already contain a badge at child index 1, which is
                    // reused here. TabBarButton tabs get a new BadgeRedView attached via
                    // setTargetView.
                    BadgeRedView badgeView = (BadgeRedView) ((FrameLayout) tabButton).getChildAt(1);
                    if (action.equalsIgnoreCase("lma.add_tabbarBadge")) {
                        mRedPointView[tabIndex] = badgeView;
                        // A non-empty value shows a 9-size white-on-red label. An empty value
                        // draws a small red dot: the text "0" is painted in the background colour,
                        // so it is not visible.
                        if (!TextUtils.isEmpty(bageValue)) {
                            mRedPointView[tabIndex].setText(bageValue);
                            mRedPointView[tabIndex].setTextColor(Color.parseColor("#ffffff"));
                            mRedPointView[tabIndex].setRedPointTextSize(9);
                            mRedPointView[tabIndex].setRedPointPadding(5, 1, 5, 1);
                            mRedPointView[tabIndex].setBackground(9, Color.parseColor("#d3321b"));
                        } else {
                            mRedPointView[tabIndex].setText("0");
                            mRedPointView[tabIndex].setRedPointTextSize(5);
                            mRedPointView[tabIndex].setTextColor(Color.parseColor("#d3321b"));
                            mRedPointView[tabIndex].setRedPointPadding(3, 1, 3, 1);
                            mRedPointView[tabIndex].setBackground(5, Color.parseColor("#d3321b"));
                        }
                        mRedPointView[tabIndex].setVisibility(View.VISIBLE);
                    } else if (action.equalsIgnoreCase("lma.remove_tabbarBadge")) {
                        // Removing a badge only hides it, and only if one was added earlier for
                        // that tab.
                        if (mRedPointView[tabIndex] != null)
                            mRedPointView[tabIndex].setVisibility(View.GONE);
                    }
                } else if (tabButton instanceof TabBarButton) {
                    TabBarButton target = (TabBarButton) tabButton;
                    if (action.equalsIgnoreCase("lma.add_tabbarBadge")) {
                        mRedPointView[tabIndex] = new BadgeRedView(getActivity());

                        Drawable drawable = target.getButtonImage().getDrawable();
                        if (drawable != null) {
                            int iconWidth;
                            // Only APNG icon widths are scaled from px to dp before use; other
                            // drawables use their intrinsic width as-is. Example: 96 px at density
                            // 3.0 gives 32.
                            if (drawable instanceof ApngDrawable) {
                                // px to dp convert
                                float density = getResources().getDisplayMetrics().density;
                                iconWidth = (int) ((float) (drawable.getIntrinsicWidth() / density) + 0.5f);
                            } else {
                                iconWidth = drawable.getIntrinsicWidth();
                            }
                            mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                            // The badge is centred at the top and shifted right by half the icon
                            // width plus 5, placing it near the icon's right edge.
                            mRedPointView[tabIndex].setBadgeMargin(iconWidth / 2 + 5, 0, 0, 0);
                        } else {
                            TextPaint paint = target.getButtonText().getPaint();
                            Rect rect = new Rect();
                            paint.getTextBounds(target.getButtonText().getText().toString(), 0, target.getButtonText().getText().toString().length(), rect);
                            int width = rect.width();
                            int height = rect.height();
                            // Without an icon, the badge position depends on the label length:
                            // more than 3 characters anchors it right and vertically centred,
                            // while shorter labels are centred with a horizontal offset of a
                            // quarter of the text width, adjusted by -2, 0 or +5.
                            if (target.getButtonText().getText().toString().length() > 3) {
                                mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                                mRedPointView[tabIndex].setBadgeMargin(0, 0, 0, height / 4 + 6);
                            } else if (target.getButtonText().getText().toString().length() == 3) {
                                mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER);
                                mRedPointView[tabIndex].setBadgeMargin(width / 4 - 2, 0, 0, height / 4 + 6);
                            } else if (target.getButtonText().getText().toString().length() == 2) {
                                mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER);
                                mRedPointView[tabIndex].setBadgeMargin(width / 4, 0, 0, height / 4 + 6);
                            } else {
                                mRedPointView[tabIndex].setBadgeGravity(Gravity.CENTER);
                                mRedPointView[tabIndex].setBadgeMargin(width / 4 + 5, 0, 0, height / 4 + 6);
                            }
                        }

                        mRedPointView[tabIndex].setTargetView(target);
                        if (!TextUtils.isEmpty(bageValue)) {
                            mRedPointView[tabIndex].setText(bageValue);
                            mRedPointView[tabIndex].setRedPointTextSize(9);
                            mRedPointView[tabIndex].setRedPointPadding(5, 1, 5, 1);
                            mRedPointView[tabIndex].setBackground(9, Color.parseColor("#d3321b"));
                            mRedPointView[tabIndex].setTextColor(Color.parseColor("#ffffff"));
                        } else {
                            mRedPointView[tabIndex].setText("0");
                            mRedPointView[tabIndex].setRedPointTextSize(5);
                            mRedPointView[tabIndex].setTextColor(Color.parseColor("#d3321b"));
                            mRedPointView[tabIndex].setRedPointPadding(3, 1, 3, 1);
                            mRedPointView[tabIndex].setBackground(5, Color.parseColor("#d3321b"));
                        }
                        mRedPointView[tabIndex].setVisibility(View.VISIBLE);
                    } else if (action.equalsIgnoreCase("lma.remove_tabbarBadge")) {
                        if (mRedPointView[tabIndex] != null)
                            mRedPointView[tabIndex].setVisibility(View.GONE);
                    }
                }
            } else if ("pageLoad".equals(action)) {
                // If loading dismissal was delayed, the loading view closes first and the overlay
                // follows 800 ms later; otherwise the overlay goes at once.
                if (mLoadingView != null && isDelayDismissLoading) {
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
                // The pageLoad action is handled once; after that, onReceive's action check
                // ignores it.
                removeAction("pageLoad");
            } else if ("EVENTCHANNEL_EMIT".equals(action) || "EVENTCHANNEL_OFF".equals(action)) {
                String eventMapKey = intent.getStringExtra("eventName");
                String result = intent.getStringExtra("result");
                dispatchEvents(action, eventMapKey, result);
            } else if ("RELOAD_MINIAPP_TAB".equals(action)) {
                String bridgeId = intent.getStringExtra("lmabridgeid");
                if (mMiniAppKey.equals(bridgeId)) {
                    // A missing extra defaults to true, which reloads immediately. A false value
                    // reloads only while the activity is resumed; otherwise it is deferred through
                    // isReloadTabs.
                    boolean type = intent.getBooleanExtra("RELOAD_MINIAPP_TAB_HOME", true);
                    if (type) {
                        reloadTabs(type);
                    } else {
                        if (isOnResume) {
                            reloadTabs(type);
                        } else {
                            isReloadTabs = true;
                        }
                    }

                }
            } else if ("lma.jscore.excp".equals(action)) {
                String bridgeId = intent.getStringExtra("lmabridgeid");
                // Unlike the other bridge-id branches, this one checks for an empty key first,
                // because mMiniAppKey.equals would throw on null.
                if (!TextUtils.isEmpty(mMiniAppKey) && mMiniAppKey.equals(bridgeId)) {
                    mLastV8ErrorMessage = intent.getStringExtra("edinfo");
                    // When the activity is not in the foreground, the page stack is unwound with
                    // backForward(999) before the error page is shown.
                    if (!isOnResume)
                        HybridCore.getInstance().getPageManager().backForward(999);
                    showErrorPage("jsexcp");
                }
            }
        }

    }

    private void dispatchEvents(String action, String eventMapKey, String bridgeid) {
        try {
            // The "result" extra is parsed as JSON. Its "eventBeans" field is the key for the
            // stored listener list, not the bridge id.
            JSONObject paramsJson = new JSONObject(bridgeid);
            String bridgeId = paramsJson.optString("eventBeans");
            ArrayList<EventBean> eventBeans = EventChannelManager.getInstance().getListData(bridgeId);
            ArrayList<EventBean> removeEventBeans = new ArrayList<>();
            if ("EVENTCHANNEL_EMIT".equals(action)) {
                String args = null;
                // args stays null when the field is absent, so the emit call can tell a missing
                // value apart from an empty one.
                if (paramsJson.opt("args") != null) {
                    args = paramsJson.optString("args");
                }

                LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnEventChannelEmit(eventMapKey, eventBeans, args, LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey));
            } else if ("EVENTCHANNEL_OFF".equals(action)) {
                String callBackId = paramsJson.optString("callbackId", null);
                for (EventBean eventBean : eventBeans) {
                    // Only listeners whose scope is this mini app's root path are removed. Without
                    // a callbackId, all of them are removed for the event; with one, only the
                    // matching listener is removed.
                    if (eventBean.getScope().equals(LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey))) {
                        if (TextUtils.isEmpty(callBackId)) {
                            removeEventBeans.add(eventBean);
                        } else {
                            if (callBackId.equals(eventBean.getCallBackId())) {
                                removeEventBeans.add(eventBean);
                            }
                        }
                    }
                }

                // The global map is updated and the off event sent only when at least one listener
                // was actually removed.
                if (removeEventBeans.size() > 0) {
                    eventBeans.removeAll(removeEventBeans);
                    EventChannelManager.getInstance().updateGlobalEventMap(eventMapKey, eventBeans);
                    LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnEventChannelOff(eventMapKey, callBackId);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void sendResizeEvent(String json) {
        Object page = HybridCore.getInstance().getPageManager().getCurrentPage();
        // The resize is sent only when the current page is an LMAFragment; for any other page the
        // call does nothing.
        if (page instanceof LMAFragment) {
            LMAFragment lmaFragment = (LMAFragment) page;
            lmaFragment.setTabBarStyle(json);
            lmaFragment.sendReSizeEvent(lmaFragment.getOrientation(this));
        }
    }


    private void sendMiniAppHide() {
        String currentPageId = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey).getCurrentPageId();
        // The hide event is skipped when no bridge event manager exists for this key.
        if (LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey) != null)
            LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnMiniAppHide(currentPageId);
    }

    private ILMAJSBridge mBridge;
    /**
     * Returns true only when the failing URL is a fallback vhost URL and a local maximum-version
     * package exists. In that case the root path is switched to that package and the mini app is
     * restarted from it.
     */
    private boolean underTakeForFallbackError(String vhostPageUrl) {
        boolean challengeHappen = false;
        do {
            String vhostUrl = vhostPageUrl;
            boolean isFallbackFailure = GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(vhostUrl);
            if (!isFallbackFailure) {
                LogUtils.d("HSLight", "不是fallback地址报错，继续向下执行");
                return challengeHappen;
            }

            // The package type is set to 2 as soon as a fallback failure is detected, even if no
            // local version is found afterwards.
            lmaManager.setMiniAppPackageType(2);
            String lastPath = LMAPackManager.getInstance().getMaxVersionPath(mMiniAppKey);
            if (TextUtils.isEmpty(lastPath)) {
                LogUtils.d("HSLight", "fallback地址报错，尝试找本地最大版本文件失败");
                return challengeHappen;
            }

            LogUtils.d("HSLight", "fallback地址报错，尝试找本地最大版本文件成功:" + lastPath);
            if (mLoadingView != null) {
                dismissOverlayView();
            }
            LMAJSCoreManager.getInstance().setRootPath(mMiniAppKey, lastPath);
            initMiniapp(lastPath);
            challengeHappen = true;
            return challengeHappen;
        } while (false);
    }
}
