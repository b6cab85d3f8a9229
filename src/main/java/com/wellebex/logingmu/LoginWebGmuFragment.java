package com.wellebex.logingmu;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.TemplateItem;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.widget.CommonWebFragment;
import com.wellebex.gmubase.widget.NavigationFragment;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.webgmu.WebGMUFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWebGmuFragment extends WebGMUFragment {
    //返回的三种类型：1:加载到当前Fragment的webview并替换历史网页，2.加载到上一个webview中，3.在上一个webview中替换地址，或打开对应gmu
    enum CallbackMode {
        /**
         * The constants' ordinals are the integers callers send as `callbackMode`: 0 picks this
         * one, 1 the next and 2 the last. Reordering them changes what existing integers mean.
         */
        CallbackOpenInNewWebView,
        CallbackOpenInPrevWebView,
        CallbackReplaceHrefInPrevWebView
    }

    /**
     * Stays null when the input has no `callback`, and `onLoginSuccess` then only goes back or
     * finishes instead of loading a URL.
     */
    private String callbackUrl = null;
    /**
     * The default that applies when the input params carry no `callbackMode`.
     */
    private CallbackMode callbackMode = CallbackMode.CallbackOpenInNewWebView;
    /**
     * 判断是否是多个功能入口的菜单页面
     */
    private static boolean isMenuFragment = false;

    /**
     * Becomes true only when the config's `mustForcedToLogin` is true. It then drives back-button
     * hiding, history-only back navigation and the double-press exit.
     */
    private Boolean mCanNotBack = false;

    /**
     * All param rewriting is done before the closing super call, so by then `mInputParam` holds
     * `startPage` and no longer holds `loginUrl`, `callbackMode` or `callback`.
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 在这里重新设置loginUrl
        if (mGmuConfig != null && null != mInputParam) {
            try {
                String loginUrl = null;
                // Input params take priority: if both the input params and the config define
                // `loginUrl`, the input value is used.
                if (null != mGmuConfig.getInputParams() && mGmuConfig.getInputParams().has("loginUrl")) {
                    loginUrl = mGmuConfig.getInputParams().getString("loginUrl");
                } else if (null != mGmuConfig.getConfig() && mGmuConfig.getConfig().has("loginUrl")) {
                    loginUrl = mGmuConfig.getConfig().getString("loginUrl");
                }

                //移除loginUrl
                mInputParam.remove("loginUrl");
                if (getActivity() != null) {
                    // Stored as the string "yes" in private "gmu" preferences. `apply` writes it
                    // asynchronously, and it is set before knowing whether the page is web or
                    // native.
                    SharedPreferences prefs = getActivity().getSharedPreferences("gmu", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("isLoginPage", "yes");
                    editor.apply();
                }
                // 添加参数
                if (!TextUtils.isEmpty(loginUrl)) {
                    // A `jsnative` address means the login page is native. This fragment forwards
                    // to it and closes its own activity instead of loading anything.
                    if (loginUrl.startsWith("gmu://jsnative")) {
                        JSONObject config = this.mGmuConfig.getConfig();
                        if (null != config && config.has("mustForcedToLogin")) {
                            try {
                                mCanNotBack = config.getBoolean("mustForcedToLogin");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The bundle always carries `mCanNotBack`, but it carries the `target*`
                        // values only when `targetGmuName` is non-empty. That lets the native
                        // login page repeat the same post-login jump.
                        Bundle b = new Bundle();
                        Bundle bundle = this.getArguments();
                        String targetGmuName = bundle.getString("targetGmuName");
                        b.putBoolean("mCanNotBack", mCanNotBack);
                        if (!TextUtils.isEmpty(targetGmuName)) {
                            String targetPageId = bundle.getString("targetPageId");
                            Bundle targetArguments = bundle.getBundle("targetArguments");
                            String targetExtraParams = bundle.getString("targetExtraParams");
                            if (null != targetExtraParams) {
                                b.putString("targetExtraParams", targetExtraParams);
                            }
                            if (null != targetGmuName) {
                                b.putString("targetGmuName", targetGmuName);
                            }
                            if (null != targetPageId) {
                                b.putString("targetPageId", targetPageId);
                            }
                            if (null != targetArguments) {
                                b.putBundle("targetArguments", targetArguments);
                            }
                        }

                        GmuManager.getInstance().openGmu(this.getActivity(), loginUrl, null, b);
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        // A view is still returned from the base implementation because the method
                        // must produce one, even though the hosting activity has already been
                        // asked to finish.
                        return super.onCreateContentView(inflater, container, savedInstanceState);
                    } else {
                        Uri loginUri = Uri.parse(loginUrl);
                        Uri.Builder builder = loginUri.buildUpon();
                        // `appendQueryParameter` adds `device_uid` after any query parameters
                        // already in the address and encodes the value.
                        builder.appendQueryParameter("device_uid", AppConfig.getDeviceUUID());
                        loginUrl = builder.toString();
                    }
                }

                if (mInputParam.has("callbackMode")) {
                    try {
                        // The integer is used as an ordinal, so 1 selects
                        // `CallbackOpenInPrevWebView`; only 0 to 2 match a constant. If the value
                        // is not an int, the `JSONException` leaves the default mode, and the key
                        // is still removed below.
                        callbackMode = CallbackMode.values()[mInputParam.getInt("callbackMode")];
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mInputParam.remove("callbackMode");
                }
                if (mInputParam.has("callback")) {
                    try {
                        // Kept raw here; its placeholders are only replaced in `onLoginSuccess`,
                        // when the callback is used.
                        callbackUrl = mInputParam.getString("callback");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mInputParam.remove("callback");
                }
                // For a web login, `startPage` now holds the address with `device_uid` appended.
                mInputParam.put("startPage", loginUrl);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Read again outside the input-param branch, so `mCanNotBack` is also set when
        // `mInputParam` is null.
        if (null != this.mGmuConfig) {
            JSONObject config = this.mGmuConfig.getConfig();
            if (null != config && config.has("mustForcedToLogin")) {
                try {
                    mCanNotBack = config.getBoolean("mustForcedToLogin");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return super.onCreateContentView(inflater, container, savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        // With forced login and no web history, the back button is hidden so the login screen
        // cannot be left. When history exists, the button's current visibility is left as it is.
        if (mCanNotBack) {
            if (null == mRealWebView || !mRealWebView.canGoBack()) {
                this.getHeader().getBackBtn().setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Object onMessage(String message, Object data) {
        // Login handling runs before the message is passed to the base class. The button update
        // below runs after it, once the base has handled the message.
        if (UserManager.USER_LOGIN_MESSAGE.equals(message)) {
            //record for login success.
            onLoginSuccess();
        }
        Object result = super.onMessage(message, data);
        if (mCanNotBack) {
            // Both page-finished messages follow the same rule: the back button is visible only
            // while the web view can go back.
            if ("onPageFinished".equals(message)) {
                if (null != this.getHeader()) {
                    if (null != mRealWebView && mRealWebView.canGoBack()) {
                        this.getHeader().getBackBtn().setVisibility(View.VISIBLE);
                    } else {
                        this.getHeader().getBackBtn().setVisibility(View.GONE);
                    }
                }
            } else if ("onSinglePageFinished".equals(message)) {
                if (null != this.getHeader()) {
                    if (null != mRealWebView && mRealWebView.canGoBack()) {
                        this.getHeader().getBackBtn().setVisibility(View.VISIBLE);
                    } else {
                        this.getHeader().getBackBtn().setVisibility(View.GONE);
                    }
                }
            }
        }

        return result;
    }

    /**
     * 登录成功后
     * 如果需要跳转到指定页面 则跳转到指定页面
     * 否则调用回调接口
     */
    private void onLoginSuccess() {
        //如果登录成功后，跳转到某个页面
        Bundle bundle = getArguments();
        // Walks downward from the second-to-last page to find the nearest earlier page. The first
        // page that is a Fragment, or a `PageBaseActivity` other than the current activity, stops
        // the loop. Example: with 5 pages it checks index 3, then 2, 1 and 0.
        Object prevObj = null;
        for (int i = HybridCore.getInstance().getPageManager().getPageCount() - 2; i >= 0; i--) {
            prevObj = HybridCore.getInstance().getPageManager().getPageAt(i);
            if ((prevObj instanceof Fragment) || (prevObj instanceof PageBaseActivity && prevObj != HybridCore.getInstance().getPageManager().getCurrentActivity())) {
                //Find the nearest previous page
                break;
            }
            // Cleared so that `prevObj` ends as null when no page qualifies, rather than holding
            // the last page checked.
            prevObj = null;
        }
        String targetGmuName = bundle.getString("targetGmuName");
        if (!TextUtils.isEmpty(targetGmuName)) {
            final String targetPageId = bundle.getString("targetPageId");
            final Bundle targetArguments = bundle.getBundle("targetArguments");
            String targetExtraParams = bundle.getString("targetExtraParams");
            JSONObject extraParams = null;
            if (!TextUtils.isEmpty(targetExtraParams)) {
                try {
                    extraParams = new JSONObject(targetExtraParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (extraParams != null) {
                try {
                    // The `isFromLoginWebPage` flag is added only when `targetExtraParams` parses
                    // as a JSON object. If it is empty or does not parse, the target opens with
                    // null extra params and no flag.
                    extraParams.put("isFromLoginWebPage", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            final JSONObject finalTargetExtraParams = extraParams;
            // Both branches run on the main thread after 1000 ms and differ only in the page-count
            // ceiling: 4 in preview, 2 otherwise. The target GMU opens only at or under that
            // ceiling. In every case this fragment is removed from the page manager and its
            // activity finished.
            if (GmuManager.getInstance().getPreviewStatus()) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //Preview版页面层级更多，所以校验的页面数上限为4
                        if (HybridCore.getInstance().getPageManager().getPageCount() <= 4) {
                            //从登录页跳到preview/main，在跳到目标对象
                            GmuManager.getInstance().openGmu(getActivity(), targetGmuName, targetPageId, finalTargetExtraParams, targetArguments);
                        }
                        HybridCore.getInstance().getPageManager().removePage(LoginWebGmuFragment.this);
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                }, 1000);
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (HybridCore.getInstance().getPageManager().getPageCount() <= 2) {
                            //从登录页跳到main，在跳到目标对象
                            GmuManager.getInstance().openGmu(getActivity(), targetGmuName, targetPageId, finalTargetExtraParams, targetArguments);
                        }
                        HybridCore.getInstance().getPageManager().removePage(LoginWebGmuFragment.this);
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                }, 1000);
            }

            //notify the previous page of the login success
            if (prevObj instanceof Fragment) {
                if (prevObj instanceof NavigationFragment) {
                    ((NavigationFragment) prevObj).onMessage("onLoginSuccess", null);
                } else {
                    if (((Fragment) prevObj).getActivity() instanceof GMUActivity) {
                        ((GMUActivity) ((Fragment) prevObj).getActivity()).onMessage("onLoginSuccess", null);
                    }
                }

            } else {
                if (prevObj instanceof GMUActivity) {
                    ((GMUActivity) prevObj).onMessage("onLoginSuccess", null);
                }
            }
        } else {
            if (null == callbackUrl) {
                // With no callback, the app goes back when the previous page is a
                // `CommonWebFragment`. Otherwise only this activity is finished.
                if (prevObj instanceof CommonWebFragment) {
                    HybridCore.getInstance().getPageManager().back();
                } else if (this.getActivity() != null) {
                    this.getActivity().finish();
                }
            } else {
                // Placeholders are replaced once, before the switch, so every mode uses the final
                // URL.
                callbackUrl = GmuManager.getInstance().replaceParamsForString(callbackUrl);
                switch (callbackMode) {
                    case CallbackOpenInNewWebView:
                        // `JSONObject.quote` turns the URL into a JavaScript string literal.
                        // `location.replace` then loads it in this web view without keeping the
                        // login page in history.
                        this.getWebView().loadUrl("javascript:window.location.replace(" + JSONObject.quote(callbackUrl) + ")");
                        break;
                    // Loads the URL into the previous web page, either directly or through the
                    // current `WebGMUFragment` of a `NavigationFragment`. It goes back whatever
                    // the type of `prevObj`.
                    case CallbackOpenInPrevWebView: {
                        if (prevObj instanceof CommonWebFragment) {
                            ((CommonWebFragment) prevObj).getWebView().loadUrl(callbackUrl);
                        } else if (prevObj instanceof NavigationFragment) {
                            Fragment fragment = ((NavigationFragment) prevObj).getCurrentFragment();
                            if (fragment instanceof WebGMUFragment) {
                                ((WebGMUFragment) fragment).getWebView().loadUrl(callbackUrl);
                            }
                        }
                        HybridCore.getInstance().getPageManager().back();
                    }
                    break;
                    case CallbackReplaceHrefInPrevWebView: {
                        // Matches both http and https. Back navigation happens here only when
                        // `prevObj` is one of the two web-hosting types.
                        if (callbackUrl.startsWith("http")) {
                            if (prevObj instanceof CommonWebFragment) {
                                ((CommonWebFragment) prevObj).getWebView().loadUrl("javascript:window.location.replace(" + JSONObject.quote(callbackUrl) + ")");
                                HybridCore.getInstance().getPageManager().back();
                            } else if (prevObj instanceof NavigationFragment) {
                                Fragment fragment = ((NavigationFragment) prevObj).getCurrentFragment();
                                if (fragment instanceof WebGMUFragment) {
                                    ((WebGMUFragment) fragment).getWebView().loadUrl("javascript:window.location.replace(" + JSONObject.quote(callbackUrl) + ")");
                                }
                                HybridCore.getInstance().getPageManager().back();
                            }
                        } else {
                            // When the main template's page is already at index 0, the app sets
                            // tab index 0 and pops 4 pages in preview or 2 otherwise, going back
                            // down to it. Otherwise the callback opens as a GMU. Every non-http
                            // case then finishes this activity.
                            if (callbackUrl.contains("gmu://main")) {
                                AppConfig.setConfig("switchTabIndex", "0");
                                Object targetObj = HybridCore.getInstance().getPageManager().getPageAt(0);
                                TemplateItem targetTemplate = HybridCore.getInstance().getTemplateParser().getTemplate("main");
                                if (null != targetObj && null != targetTemplate && targetObj.getClass().getName().equals(targetTemplate.getClassname())) {
                                    if (GmuManager.getInstance().getPreviewStatus()) {
                                        HybridCore.getInstance().getPageManager().back(4);
                                    } else {
                                        HybridCore.getInstance().getPageManager().back(2);
                                    }
                                } else {
                                    GmuManager.getInstance().openGmu(this.getActivity(), callbackUrl, null, null);
                                }
                            } else {
                                GmuManager.getInstance().openGmu(this.getActivity(), callbackUrl, null, null);
                            }
                            if (this.getActivity() != null) {
                                this.getActivity().finish();
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Press counter for the double-press exit. A background thread resets it to 0 two seconds
     * after the first press.
     */
    private int mBackKeyPressedTimes = 0;

    @Override
    public void onBackButtonClicked(View backBtn) {
        // Without forced login, the base handling applies unchanged.
        if (!mCanNotBack) {
            super.onBackButtonClicked(backBtn);
        } else {
            // Web history is used first. After stepping back, the button is hidden once no history
            // remains, so the next press reaches the exit logic only through the system back path.
            if (null != mRealWebView && mRealWebView.canGoBack()) {
                mRealWebView.goBack();
                if (null != this.getHeader()) {
                    if (mRealWebView.canGoBack()) {
                        this.getHeader().getBackBtn().setVisibility(View.VISIBLE);
                    } else {
                        this.getHeader().getBackBtn().setVisibility(View.GONE);
                    }
                }
            } else {
                // The first press shows a "press again to exit" toast and opens a 2000 ms window.
                // A second press inside that window clears every page and ends the process with
                // status 0.
                if (mBackKeyPressedTimes == 0) {
                    Toast.makeText(this.getActivity(), "再按一次退出程序 ", Toast.LENGTH_SHORT).show();
                    mBackKeyPressedTimes++;
                    new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } finally {
                                mBackKeyPressedTimes = 0;
                            }
                        }
                    }.start();
                } else {
                    HybridCore.getInstance().getPageManager().clearAllPages();
                    System.exit(0);
                }
            }
        }
    }
}
