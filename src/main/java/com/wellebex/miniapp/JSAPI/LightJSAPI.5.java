package com.wellebex.miniapp.JSAPI;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.JSAPI.HSJSSyncResult;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.miniapp.ILMAPage;
import com.wellebex.miniapp.LMAActivity;
import com.wellebex.miniapp.LMAAuthManager;
import com.wellebex.miniapp.LMAFragment;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.ui.LMAPopoverView;
import com.wellebex.miniapp.ui.LMAUserInfoView;
import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI {

    /**
     * Both fields are static, so every instance of this class shares them. Whichever callback is
     * set last receives the replies for all calls.
     */
    private static IPluginCallback mPluginCallback;
    /**
     * At most one user-info prompt is tracked at a time. The field is reset to null when the
     * prompt is clicked or found not showing.
     */
    private static LMAUserInfoView mUserInfoView;

    /**
     * Each optional key is checked in order. The first key with the wrong type ends the call with
     * error 10002, and the modal is not shown. A key that is absent keeps the view's default,
     * except title and content, which are set to null.
     */
    public void showModal(JSONObject param) {
        String bridgeid = param.optString("lmabridgeid");
        FragmentActivity activity;
        if (HybridCore.getInstance().isMiniAppMode()) {
            activity = HybridCore.getInstance().getMiniAppPageManager(bridgeid).getCurrentActivity();
        } else {
            activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        }
        LMAPopoverView modalView = new LMAPopoverView(activity);
        if (param.has("title")) {
            if (param.opt("title") instanceof String) {
                modalView.setTitle(param.optString("title"));
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[title]必须为string字符串");
                    return;
                }
            }
        } else {
            modalView.setTitle(null);
        }
        if (param.has("content")) {
            if (param.opt("content") instanceof String) {
                modalView.setContent(param.optString("content"));
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[content]必须为string字符串");
                    return;
                }
            }
        } else {
            modalView.setContent(null);
        }
        if (param.has("showCancel")) {
            // BaseTool.toBoolean returns null when the value cannot be read as a boolean. That
            // null is what triggers the format error here.
            Boolean isShow = BaseTool.toBoolean(param.opt("showCancel"));
            if (isShow != null) {
                modalView.showCancle(isShow);
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[showCancel]必须为bool类型");
                    return;
                }
            }
        }
        if (param.has("cancelText")) {
            if (param.opt("cancelText") instanceof String) {
                String text = param.optString("cancelText");
                // The limit is 4 Chinese characters, or 8 units counted by checkModalButtonText.
                // The length error is sent only when a callback is set, but the method returns
                // either way.
                if (!checkModalButtonText(text, 4)) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[cancelText]超过4个汉字字符");
                    }
                    return;
                }
                modalView.setCancelText(text);
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[cancelText]必须为string字符串");
                    return;
                }
            }
        }
        if (param.has("cancelColor")) {
            if (param.opt("cancelColor") instanceof String) {
                modalView.setCancelColor(param.optString("cancelColor"));
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[cancelColor]必须为string字符串");
                    return;
                }
            }

        }
        if (param.has("confirmText")) {
            if (param.opt("confirmText") instanceof String) {
                String text = param.optString("confirmText");
                if (!checkModalButtonText(text, 4)) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[confirmText]字数超过4个汉字字符");
                    }
                    return;
                }
                modalView.setConfirmText(text);
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[confirmText]必须为string字符串");
                    return;
                }
            }
        }
        if (param.has("confirmColor")) {
            if (param.opt("confirmColor") instanceof String) {
                modalView.setConfirmColor(param.optString("confirmColor"));
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[confirmColor]必须为string字符串");
                    return;
                }
            }
        }
        // The view was created in this method, so this only matters if construction leaves it
        // showing.
        if (modalView.isShowing()) {
            modalView.dismiss();
        }
        // Each button replies with a cancel/confirm pair. Cancel sends true/false, confirm sends
        // false/true, and back sends false/false, so the page can tell a dismissal from either
        // choice.
        modalView.setOnKeyPressed(new LMAPopoverView.IKeyPressed() {
            @Override
            public void onCancel(JSONObject paramJson) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("cancel", true);
                    jsonObject.put("confirm", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                }
            }

            @Override
            public void onConfirm(JSONObject paramJson) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("confirm", true);
                    jsonObject.put("cancel", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                }
            }

            @Override
            public void onBackButton() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("cancel", false);
                    jsonObject.put("confirm", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                }
            }
        });
        modalView.showPopover();
    }

    /**
     * 汉字按 2 个字符计，其余按 1 个字符计，总数不超过 wordCount * 2 时通过
     */
    private boolean checkModalButtonText(String text, int wordCount) {
        boolean isPass = false;
        int textLength = 0;
        int charCount = text.length();
        for (int i = 0; i < charCount; i++) {
            char c = text.charAt(i);
            // Each char whose code is at least 0x4E00 counts as 2 units and every other char as 1.
            // With wordCount 4 the limit is 8 units. For example, "确定" is 4 units and passes,
            // "Cancel" is 6 units and passes, and "请您确认一下" is 12 units and fails.
            if (c >= 0x4E00 && c <= 0x29FA5) {
                textLength += 2;
            } else {
                textLength += 1;
            }
        }
        if (textLength <= wordCount * 2) {
            isPass = true;
        }
        return isPass;
    }

    /**
     * 开始下拉刷新
     *
     * @param param Key参数
     */
    public void startPullDownRefresh(final JSONObject param) {
        // Both ids are read on the calling thread and captured for the posted task. An empty page
        // id targets the manager's current page.
        final String finalBridgeId = param.optString("lmabridgeid");
        final String finalPageId = param.optString("lmaPageid");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PageManager pageManager;
                if (HybridCore.getInstance().isMiniAppMode()) {
                    pageManager = HybridCore.getInstance().getMiniAppPageManager(finalBridgeId);
                } else {
                    pageManager = HybridCore.getInstance().getPageManager();
                }
                Object object;
                if (!TextUtils.isEmpty(finalPageId)) {
                    object = pageManager.getPage(finalPageId);
                } else {
                    object = pageManager.getCurrentPage();
                }
                // Only LMAFragment and LMAActivity pages support pull-down. Any other page, or a
                // null result, is silently ignored, and no reply is sent.
                if (object instanceof LMAFragment) {
                    ((LMAFragment) object).startPullDown();

                } else if (object instanceof LMAActivity) {
                    ((LMAActivity) object).startPullDown();
                }

            }
        });
    }

    /**
     * 停止当前页面下拉刷新。
     *
     * @param param Key参数
     */
    public void stopPullDownRefresh(JSONObject param) {
        final String finalBridgeId = param.optString("lmabridgeid");
        final String finalPageId = param.optString("lmaPageid");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PageManager pageManager;
                if (HybridCore.getInstance().isMiniAppMode()) {
                    pageManager = HybridCore.getInstance().getMiniAppPageManager(finalBridgeId);
                } else {
                    pageManager = HybridCore.getInstance().getPageManager();
                }
                Object object;
                if (!TextUtils.isEmpty(finalPageId)) {
                    object = pageManager.getPage(finalPageId);
                } else {
                    object = pageManager.getCurrentPage();
                }
                if (object instanceof LMAFragment) {
                    ((LMAFragment) object).stopPullDown();

                } else if (object instanceof LMAActivity) {
                    ((LMAActivity) object).stopPullDown();
                }

            }
        });
    }

    /**
     * 动态设置 Window 背景色
     *
     * @param param Key参数: backgroundColor String 窗口背景色，如 #ffffff
     */
    public void setBackgroundColor(final JSONObject param) {
        final String finalBridgeId = param.optString("lmabridgeid");
        final String finalPageId = param.optString("lmaPageid");
        if (param.has("backgroundColor")) {
            int tmpcolor;
            Object colorobj = param.opt("backgroundColor");
            if (colorobj instanceof String) {
                try {
                    // Color.parseColor throws on strings it cannot parse, such as "fff" or
                    // "blue1". That failure is reported as error 10002 before any UI work is
                    // posted.
                    tmpcolor = Color.parseColor((String) colorobj);
                } catch (Exception e) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[backgroundColor]非16进制颜色字符串");
                    }
                    return;
                }
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[backgroundColor]非字符串格式");
                    return;
                }
                tmpcolor = -1;
            }
            // The color is parsed once, off the main thread. The posted task then only applies the
            // result.
            final int finalColor = tmpcolor;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PageManager pageManager;
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        pageManager = HybridCore.getInstance().getMiniAppPageManager(finalBridgeId);
                    } else {
                        pageManager = HybridCore.getInstance().getPageManager();
                    }
                    Object object;
                    if (!TextUtils.isEmpty(finalPageId)) {
                        object = pageManager.getPage(finalPageId);
                    } else {
                        object = pageManager.getCurrentPage();
                    }
                    // The raw string is stored in the mini app config along with the parsed color.
                    // The "#ffffff" fallback applies only if the key disappears from param.
                    if (object instanceof LMAFragment) {
                        ((LMAFragment) object).save2MiniAppConfig("backgroundColor",
                                param.optString("backgroundColor", "#ffffff"));
                        ((LMAFragment) object).setBackgroundColor(finalColor);
                    } else if (object instanceof LMAActivity) {
                        ((LMAActivity) object).save2MiniAppConfig("backgroundColor"
                                , param.optString("backgroundColor", "#ffffff"));
                        ((LMAActivity) object).setBackgroundColor(finalColor);
                    }
                }
            });
            // Success is sent right after posting, before the color is actually applied on the
            // main thread. When backgroundColor is absent, no reply is sent at all.
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
            }
        }
    }

    /**
     * 在当前页面显示或隐藏导航条加载动画。
     *
     * @param param Key参数：show Boolean 是否显示加载动画
     */
    public void showNavigationBarLoading(JSONObject param) {
        // Outside mini app mode the call returns without any reply.
        if (!HybridCore.getInstance().isMiniAppMode()) {
            return;
        }
        final String finalBridgeId = param.optString("lmabridgeid");
        final String finalPageId = param.optString("lmaPageid");
        // A missing "show" key yields 10001. A value that toBoolean cannot read yields 10002.
        if (param.has("show")) {
            Boolean isShow = BaseTool.toBoolean(param.opt("show"));
            if (isShow != null) {
                final boolean finalShow = isShow;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(finalBridgeId);
                        Object object;
                        if (!TextUtils.isEmpty(finalPageId)) {
                            object = pageManager.getPage(finalPageId);
                        } else {
                            object = pageManager.getCurrentPage();
                        }
                        if (object instanceof LMAFragment) {
                            ((LMAFragment) object).showNavbarLoading(finalShow);
                        } else if (object instanceof LMAActivity) {
                            ((LMAActivity) object).showNavbarLoading(finalShow);
                        }

                    }
                });
                // As with setBackgroundColor, success is reported before the posted task runs.
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                }
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[show]");
                }
            }
        } else {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数[show]");
            }
        }
    }

    /**
     * 获取胶囊按钮位置信息
     *
     * @param param Key参数
     */
    public String getMenuButtonBoundingClientRectSync(JSONObject param) {
        // The rect is read from the current activity of the bridge, not from a page id. It is
        // returned synchronously as a JSON string.
        if (HybridCore.getInstance().isMiniAppMode()) {
            String bridgeId = param.optString("lmabridgeid");
            FragmentActivity activity = HybridCore.getInstance().getMiniAppPageManager(bridgeId).getCurrentActivity();
            if (activity instanceof ILMAPage) {
                JSONObject rect = ((ILMAPage) activity).getNavBarControlViewRect();
                if (rect != null) {
                    return new HSJSSyncResult().generateSuccessInfo(rect).toString();
                }
            }
        }
        // Every failure path returns the same 10004 result. This covers non mini app mode, an
        // activity that is not an ILMAPage, and a null rect.
        return new HSJSSyncResult().generateFailInfo(null, "10004", "API内部错误:非小程序环境或获取失败").toString();
    }

    /**
     * 主动隐藏软键盘
     *
     * @param param Key参数
     */
    public void hideKeyboard(JSONObject param) {
        // In mini app mode the keyboard is hidden through the page. Otherwise it goes through the
        // soft input adapter, which may be null.
        if (HybridCore.getInstance().isMiniAppMode()) {
            String bridgeId = param.optString("lmabridgeid");
            String pageId = param.optString("lmaPageid");
            FragmentActivity activity = HybridCore.getInstance().getMiniAppPageManager(bridgeId).getCurrentActivity();
            if (activity instanceof ILMAPage) {
                ((ILMAPage) activity).hideKeyboard();
            }
        } else {
            FragmentActivity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
            if (activity instanceof PageBaseActivity) {
                if (((PageBaseActivity) activity).getSoftInputAdapter() != null) {
                    ((PageBaseActivity) activity).getSoftInputAdapter().hideSoftInputWindow();
                }
            }
        }
        // Success is reported even when no page could hide the keyboard.
        if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }
    }

    /**
     * 获取用户信息
     * 小程序模式下未获得用户信息授权时，会弹出授权弹窗。
     *
     * @param param Key参数
     */
    public void getUserInfo(final JSONObject param) {
        if (HybridCore.getInstance().isMiniAppMode()) {
            // The work is posted to the main looper because this path may create and show a view.
            // The success or fail reply is therefore sent later, after this method has already
            // returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final String bridgeid = param.optString("lmabridgeid");
                    JSONObject userInfo = LMAJSCoreManager.getInstance().getMiniAppUserInfo(bridgeid);
                    String userId = "";
                    if (userInfo != null) {
                        userId = userInfo.optString("uid");
                    }

                    // Without a uid there is no key to store the grant under, so the call fails
                    // before any prompt is shown.
                    if (TextUtils.isEmpty(userId)) {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10003", "没有找到符合条件的数据"
                                    + ":" + "用户未登录");
                        }
                        return;
                    }
                    // The grant is stored per bridge, per user and per scope. Switching users or
                    // mini apps therefore prompts again.
                    if ("granted".equals(LMAAuthManager.getInstance().getScopeAuth(bridgeid, userId, "scope.userInfo"))) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            String userInfoStr = LMAJSCoreManager.getInstance().getBridge(bridgeid)
                                    .getMultiProcessJSAPI().getUserInfo();
                            JSONObject objectInfo = new JSONObject(
                                    userInfoStr);
                            // "uid" and "token" are removed before the user info is handed back to
                            // the page script. Only the remaining profile fields are returned.
                            if (objectInfo.has("uid")) {
                                objectInfo.remove("uid");
                            }
                            if (objectInfo.has("token")) {
                                objectInfo.remove("token");
                            }
                            jsonObject.put("userinfo", objectInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (mPluginCallback != null) {
                            mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                        }
                    } else {
                        PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(bridgeid);
                        if (pageManager != null) {
                            final FragmentActivity currentActivity = pageManager.getCurrentActivity();
                            // A view that is no longer showing is dropped here, so that a new
                            // prompt can be built. A view that is still showing is kept, and no
                            // second prompt is stacked on top of it.
                            if (mUserInfoView != null && !mUserInfoView.isShowing()) {
                                mUserInfoView = null;
                            }
                            if (currentActivity != null && mUserInfoView == null) {
                                mUserInfoView = new LMAUserInfoView(bridgeid);
                                final String finalUserId = userId;
                                mUserInfoView.setButtonClickListener(new LMAUserInfoView.IButtonClickListener() {
                                    @Override
                                    public void onClick(int index) {
                                        // 1：用户授权，2：用户拒绝
                                        if (index == 1) {
                                            // The grant is saved before the user info is read.
                                            // Later calls for this bridge and user then take the
                                            // already-granted path and show no prompt.
                                            LMAAuthManager.getInstance().saveScopeAuth(bridgeid, finalUserId, "scope.userInfo", "granted");
                                            JSONObject jsonObject = new JSONObject();
                                            try {
                                                String userInfoStr = LMAJSCoreManager.getInstance().getBridge(bridgeid)
                                                        .getMultiProcessJSAPI().getUserInfo();
                                                JSONObject objectInfo = new JSONObject(
                                                        userInfoStr);
                                                if (objectInfo.has("uid")) {
                                                    objectInfo.remove("uid");
                                                }
                                                if (objectInfo.has("token")) {
                                                    objectInfo.remove("token");
                                                }
                                                jsonObject.put("userinfo", objectInfo);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (mPluginCallback != null) {
                                                mPluginCallback.sendSuccessInfoJavascript(jsonObject);
                                            }
                                        } else if (index == 2) {
                                            // A rejection is saved as well. Later calls fail with
                                            // 10003 at once instead of prompting again, because
                                            // only "granted" skips the prompt.
                                            LMAAuthManager.getInstance().saveScopeAuth(bridgeid, finalUserId, "scope.userInfo", "rejected");

                                            if (mPluginCallback != null) {
                                                mPluginCallback.sendFailInfoJavascript(null, "10003", "没有找到符合条件的数据"
                                                        + ":" + "被用户拒绝!");
                                            }
                                        }
                                        // This clears the shared reference after any click, so the
                                        // next call builds a fresh view. It runs for index 1, for
                                        // index 2 and for any other index.
                                        mUserInfoView = null;
                                    }
                                });
                                mUserInfoView.show(currentActivity);
                            }
                        }
                    }

                }
            });
        } else {
            // Outside mini app mode, the profile comes straight from UserManager without any
            // authorization prompt. Null strings become "", and a null extraInfo becomes {}.
            JSONObject o = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            try {
                String nickName = UserManager.getNickname();
                String photoURL = UserManager.getPhotoURL();
                JSONObject extraInfo = UserManager.getExtraInfo();
                String country = UserManager.getCountry();
                String province = UserManager.getProvince();
                String city = UserManager.getCity();
                String language = UserManager.getLanguage();
                int gender = UserManager.getGender();
                jsonObject.put("nickname", nickName == null ? "" : nickName);
                jsonObject.put("photoURL", photoURL == null ? "" : photoURL);
                jsonObject.put("extraInfo", extraInfo == null ? new JSONObject() : extraInfo);
                jsonObject.put("country", country == null ? "" : country);
                jsonObject.put("province", province == null ? "" : province);
                jsonObject.put("city", city == null ? "" : city);
                jsonObject.put("language", language == null ? "" : language);
                // A gender outside 0, 1 or 2 is reported as 0. For example, 5 is sent as 0.
                jsonObject.put("gender", (gender == 0 || gender == 1 || gender == 2) ? gender : 0);
                o.put("userinfo", jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                }
            }
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(o);
            }
        }
    }
}
