package com.wellebex.miniapp.JSAPI;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.wellebex.JSAPI.HSJSSyncResult;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.bean.MobilePhoneState;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.utils.PhoneStateManager;
import com.wellebex.miniapp.HSJSBridgeCallback;
import com.wellebex.miniapp.ILMAPage;
import com.wellebex.miniapp.LMAActivity;
import com.wellebex.miniapp.LMAFragment;
import com.wellebex.miniapp.LMANavBarLayout;
import com.wellebex.miniapp.LMATabBarManager;
import com.wellebex.miniapp.bean.ActionSheetItem;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.ui.LmaActionSheet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Light 小程序概念JsApi
 */
public class LightJSAPI {

    /**
     * Shared by every instance because it is static. Each API method reports its result through
     * it, and when it is null the call finishes with no reply to JavaScript.
     */
    private static IPluginCallback mPluginCallback;//同步异步获取的公共信道
    private final MyHandler myHandler = new MyHandler();

    /**
     * 移除导航栏按钮
     * @param params
     */
    public void removeNavigationBarButton(final JSONObject params){
        //定义页面id
        String lmaPageid = null;
        //定义是否移除右侧按钮
        boolean isRight = true;
        // Without params, or without these keys, the current page is used and the right button is
        // the one removed. Only a position of "left" (any case) selects the left button.
        if(params != null) {
            if (params.has("lmaPageid")) {
                lmaPageid = params.optString("lmaPageid");
            }
            if (params.has("position")) {
                if ("left".equalsIgnoreCase(params.optString("position"))) {
                    isRight = false;
                }
            }
        }
        //供内部类使用的页面id和按钮位置
        String finalLmaPageid = lmaPageid;
        boolean finalIsRight = isRight;
        // The navigation bar change is queued on myHandler. The success reply at the end of this
        // method is sent before this runnable runs, so success does not confirm that a button was
        // removed.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                //定义页面管理类
                PageManager pageManager;
                //判断Lma模式
                if (HybridCore.getInstance().isMiniAppMode()) {
                    //获取lma内核id
                    String bridgeid = params.optString("lmabridgeid");
                    // In mini-app mode, an empty or missing lmabridgeid falls back to the global
                    // page manager instead of a per-bridge one.
                    if(!TextUtils.isEmpty(bridgeid)){
                        pageManager = HybridCore.getInstance().getMiniAppPageManager(bridgeid);
                    }else{
                        pageManager = HybridCore.getInstance().getPageManager();
                    }
                } else {
                    pageManager = HybridCore.getInstance().getPageManager();
                }
                //定义页面
                Object iLmaPage;
                //判断页面id
                if (!TextUtils.isEmpty(finalLmaPageid)) {
                    // An explicit page id takes precedence. The current page is used only when no
                    // id is given.
                    iLmaPage = pageManager.getPage(finalLmaPageid);
                } else {
                    iLmaPage = pageManager.getCurrentPage();
                }
                // A page that is neither an LMAFragment nor an LMAActivity, including null, is
                // silently ignored.
                if (iLmaPage instanceof LMAFragment) {
                    //获取fragment对应的activity
                    FragmentActivity containerActivity = pageManager.getContainerActivity(iLmaPage);
                    //删除小程序配置中的右按钮内容(需要先看看xml中有没有右按钮,有,就不管了)
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        // For a fragment page, this whole branch runs only in mini-app mode.
                        // Outside it, nothing is removed.
                        if (finalIsRight) {
                            if(containerActivity instanceof ILMAPage){
                                // The right button is cleared only while the nav bar control
                                // view's right layout is not visible. When it is visible, the
                                // config and the button are both left unchanged.
                                if(((ILMAPage) containerActivity).getNavBarControlView().getRightLayout().getVisibility() != View.VISIBLE) {
                                    //存配置
                                    ((LMAFragment) iLmaPage).save2MiniAppConfig("navigationBar_right_item", null);
                                    //移除标题栏上的右按钮
                                    ((ILMAPage) containerActivity).getNavigationBar().removeRightButton();
                                }
                            }
                        } else {
                            //获取标题栏
                            LMANavBarLayout titleBar = ((ILMAPage) containerActivity).getNavigationBar();
                            //存配置
                            ((LMAFragment) iLmaPage).save2MiniAppConfig("navigationBar_left_item", null);
                            //判断当前页面类型
                            if (containerActivity instanceof ILMAPage) {
                                //移除标题栏左侧按钮
                                titleBar.removeLeftButton();
                            }
                        }
                    }
                } else  if(iLmaPage instanceof LMAActivity) {
                    if (finalIsRight) {
                        // This uses the same visibility guard as the fragment branch. The right
                        // button is kept while the right layout is visible.
                        if(((LMAActivity) iLmaPage).getNavBarControlView().getRightLayout().getVisibility() != View.VISIBLE){
                            //存配置
                            ((LMAActivity) iLmaPage).save2MiniAppConfig("navigationBar_right_item", null);
                            //移除标题栏上的右按钮
                            ((LMAActivity) iLmaPage).getNavigationBar().removeRightButton();
                        }
                    } else {
                        //存配置
                        ((LMAActivity) iLmaPage).save2MiniAppConfig("navigationBar_left_item", null);
                        //移除标题栏左侧按钮
                        ((LMAActivity) iLmaPage).getNavigationBar().removeLeftButton();
                    }
                }
            }
        });
        // This reply is sent regardless of whether anything was found or removed.
        if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
        }
    }

    /**
     * 插入底部tabBar按钮
     * 不支持第六个按钮的添加
     *
     * @param params
     */
    public void insertTabBarItem(JSONObject params) {
        try {
            JSONObject tabParams = new JSONObject();
            if (params != null) {
                //从params中取出各种属性值
                //定位参数
                if (params.has("index") && !params.isNull("index")) {
                    // A numeric index arriving as a string fails here with 10002, not 10001.
                    if (params.opt("index") instanceof Number) {
                        int index = params.optInt("index");
                        // The accepted range is -1 to 4, so the bar holds at most five items. For
                        // example, index 5 gives 10004, and so does -2.
                        if (index < -1 || index >= 5) {
                            if (mPluginCallback != null) {
                                mPluginCallback.sendFailInfoJavascript(null,
                                        "10004",
                                        "API内部错误:[index]超出有效范围");
                            }
                            return;
                        }

                        tabParams.put("index", index);
                    } else {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null,
                                    "10002",
                                    "参数格式不正确:[index]必须为Number类型");
                        }
                        return;
                    }
                } else {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null,
                                "10001",
                                "缺少必要的参数:[index]必须非空");
                    }
                    return;
                }
                //页面路径
                if (params.has("pagePath") && !params.isNull("pagePath")) {
                    if (params.opt("pagePath") instanceof String) {
                        tabParams.put("pagePath", params.optString("pagePath"));
                    } else {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null,
                                    "10002",
                                    "参数格式不正确:[pagePath]必须为String类型");
                        }
                        return;
                    }
                } else {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null,
                                "10001",
                                "缺少必要的参数:[pagePath]必须非空");
                    }
                    return;
                }
                //按钮上文字
                if (params.has("text")) {
                    if (params.opt("text") instanceof String) {
                        tabParams.put("text", params.optString("text"));
                    }
                }
                if (params.has("iconPath")) {
                    if (params.opt("iconPath") instanceof String) {
                        tabParams.put("iconPath", params.optString("iconPath"));
                    }
                }
                if (params.has("selectedIconPath")) {
                    if (params.opt("selectedIconPath") instanceof String) {
                        tabParams.put("selectedIconPath", params.optString("selectedIconPath"));
                    }
                }
                if (params.has("jutting")) {
                    if (params.opt("jutting") instanceof Boolean) {
                        tabParams.put("jutting", params.optBoolean("jutting"));
                    }
                }
                if (params.has("juttedPercent")) {
                    // When the key is present but not a Number, 0.375 is used. When the key is
                    // absent, nothing is put and the tab bar manager's own default applies.
                    tabParams.put("juttedPercent", params.opt("juttedPercent") instanceof Number ? params.optDouble("juttedPercent") : 0.375);
                }
            } else {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:unknow");
                }
                return;
            }
            // params is non-null at this point, because the null case returned above. A missing
            // lmabridgeid gives an empty-string id.
            LMATabBarManager.getInstance(params.optString("lmabridgeid")).insertItem(tabParams, new LMATabBarManager.IMpTabBarCall() {
                @Override
                public void success() {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                    }
                }

                @Override
                public void fail(String error_desc) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + error_desc);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception thrown while building tabParams or inserting is reported as 10004,
            // using the exception's message.
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }

    /**
     * 全局配置中移除底部tabBar
     *
     * @param params
     */
    public void removeTabBarItem(JSONObject params) {
        String bridgeid = params.optString("lmabridgeid");
        // Only a numeric index removes a single item. The manager's callback decides whether that
        // index is valid.
        if (params.has("index") && !params.isNull("index")) {
            if (params.opt("index") instanceof Number) {
                int index = params.optInt("index");
                LMATabBarManager.getInstance(bridgeid).removeItem(index, new LMATabBarManager.IMpTabBarCall() {
                    @Override
                    public void success() {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                        }
                    }

                    @Override
                    public void fail(String error_desc) {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + error_desc);
                        }
                    }
                });
            } else {
                // A non-numeric index is treated as "remove all", the same as an absent index, and
                // replies success at once.
                LMATabBarManager.getInstance(bridgeid).clearTabArray();
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                }
            }
        } else {
            //没有传值时,全部移除
            LMATabBarManager.getInstance(bridgeid).clearTabArray();
            if (mPluginCallback != null) {
                // This is the only reply in this class that passes true as the extra argument. The
                // other clear-all path above does not pass it.
                mPluginCallback.sendSuccessInfoJavascript(new JSONObject(), true);
            }
        }
    }

    /**
     * 更新底部tabBar
     *
     * @param params
     */
    public void updateTabBar(JSONObject params) {
        if (params == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:unknow");
            }
            return;
        }
        //立即刷新
        boolean immediate = false;
        // A non-Boolean immediate or disposable value is ignored and stays false.
        if (params.has("immediate") && params.opt("immediate") instanceof Boolean) {
            immediate = params.optBoolean("immediate");
        }
        //是否一次配置修改
        boolean disposable = false;
        if (params.has("disposable") && params.opt("disposable") instanceof Boolean) {
            disposable = params.optBoolean("disposable");
        }
        String bridgeid = params.optString("lmabridgeid");

        LMATabBarManager.getInstance(bridgeid).update(immediate, disposable, new LMATabBarManager.IMpTabBarCall() {
            @Override
            public void success() {
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                }
            }

            @Override
            public void fail(String error_desc) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + error_desc);
                }
            }
        });
    }

    /**
     * 全局配置中还原底部tabBar
     *
     * @param params
     */
    public void revertTabBarItems(JSONObject params) {
        String bridgeid = params.optString("lmabridgeid");
        LMATabBarManager.getInstance(bridgeid).revert(new LMATabBarManager.IMpTabBarCall() {
            @Override
            public void success() {
                if (mPluginCallback != null) {
                    mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                }
            }

            @Override
            public void fail(String error_desc) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + error_desc);
                }
            }
        });
    }

    /**
     * 获取系统设置
     *
     * @param params
     * @return
     */
    public String getSystemSetting(JSONObject params) {
        // This is a synchronous API: the result is returned as a string, not sent through
        // mPluginCallback.
        if (params == null) {
            HSJSSyncResult result = new HSJSSyncResult();
            result.generateFailInfo(null, "10001", "缺少必要的参数:unknow");
            return result.toString();
        }
        //蓝牙开关状态
        boolean bluetoothEnabled = BaseTool.getBlueToothStatus();
        //位置状态
        boolean locationEnabled = BaseTool.getLocationStatus(HybridCore.getInstance().getContext());
        //wifi状态
        boolean wifiEnabled = NetworkManager.getInstance().getWifiStatus(HybridCore.getInstance().getContext());
        //获取设备方向
        String deviceOrientation = BaseTool.getOrientation(HybridCore.getInstance().getContext());
        //成功回调的数据对象
        JSONObject systemSetting = new JSONObject();
        // If put fails, the exception is only printed. A partially filled object is still returned
        // as success.
        try {
            systemSetting.put("bluetoothEnabled", bluetoothEnabled);
            systemSetting.put("locationEnabled", locationEnabled);
            systemSetting.put("wifiEnabled", wifiEnabled);
            systemSetting.put("deviceOrientation", deviceOrientation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HSJSSyncResult().generateSuccessInfo(systemSetting).toString();
    }

    /**
     * 获取网络类型
     *
     * @param params
     */
    public void getNetworkType(JSONObject params) {
        if (params == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:unknow");
            }
            return;
        }

        PhoneStateManager.getInstance().getMobilePhoneState(HybridCore.getInstance().getContext(), new PhoneStateManager.GetMobileNetInfoCallback() {
            @Override
            public void onGetMobileNetInfoResult(MobilePhoneState mobilePhoneState) {
                JSONObject data = new JSONObject();
                try {
                    String networkType = mobilePhoneState.getNetworkType();
                    data.put("networkType", networkType);
                    //无网络时，不返回信号强度属性
                    if (!networkType.equals("none")){
                        data.put("signalStrength", mobilePhoneState.getSignalStrength());
                    }
                    //返回是否有代理属性
                    data.put("hasSystemProxy", mobilePhoneState.isHasSystemProxy());

                    // A JSONException is only printed, and then no reply is sent at all.
                    if (mPluginCallback != null) {
                        mPluginCallback.sendSuccessInfoJavascript(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 获取应用授权设置
     *
     * @param params
     */
    public String getAppAuthorizeSetting(JSONObject params) {
        if (params == null) {
            HSJSSyncResult result = new HSJSSyncResult();
            result.generateFailInfo(null, "10001", "缺少必要的参数:unknow");
            return result.toString();
        }

        JSONObject returnParams = new JSONObject();
        // Settings this method does not query are always reported as "undefined".
        String status = "undefined";
        try {
            //获取相册权限
            returnParams.put("albumAuthorized", status);
            //获取蓝牙权限
            returnParams.put("bluetoothAuthorized", status);
            //获取相机权限
            returnParams.put("cameraAuthorized", getPermissionResult(new String[]{Manifest.permission.CAMERA}));
            //获取定位权限
            returnParams.put("locationAuthorized", getPermissionResult(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}));
            returnParams.put("locationReducedAccuracy", status);
            //获取麦克风权限
            returnParams.put("microphoneAuthorized", getPermissionResult(new String[]{Manifest.permission.RECORD_AUDIO}));
            //获取通知权限
            returnParams.put("notificationAuthorized", GmuUtils.isNotificationEnabled(HybridCore.getInstance().getContext()) ?"authorized":"denied");
            returnParams.put("notificationAlertAuthorized", status);
            returnParams.put("notificationBadgeAuthorized", status);
            returnParams.put("notificationSoundAuthorized", status);
            //获取日历权限
            returnParams.put("phoneCalendarAuthorized", getPermissionResult(new String[]{Manifest.permission.WRITE_CALENDAR}));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HSJSSyncResult().generateSuccessInfo(returnParams).toString();
    }

    private String getPermissionResult(String[] permission) {
        // A checkPermission result of 0 maps to "denied". Any other value maps to "authorized".
        String result = PermissionsHelper.checkPermission(permission) == 0 ?"denied":"authorized";
        return result;
    }

    //设置截屏录屏时的屏幕可视化效果
    public void setVisualEffectOnCapture(JSONObject params) {
        if (params == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:unknow");
            }
            return;
        }
        // An absent visualEffect defaults to "none", which clears the secure flag.
        String visualEffect = params.optString("visualEffect", "none");
        // Only "hidden" and "none" are accepted. Any other value gives 10002 and changes nothing.
        if (!visualEffect.equals("hidden") && !visualEffect.equals("none")) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:invalid request data");
            }
            return;
        }
        // The setting is stored before the activity check, so it is saved even when 10004 is
        // returned below.
        LmaManager.getInstance(params.optString("lmabridgeid")).getLmaApiData().setVisualEffectOnCapture(visualEffect);

        Activity currentActivity = HybridCore.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            //首先判断是什么类型
            if (visualEffect.equals("hidden")) {
                //隐藏应用在截屏链，录屏链中的内容
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // FLAG_SECURE keeps the window out of screenshots and screen recordings.
                        // Window flags are changed on the UI thread, and success is sent only
                        // after the change.
                        currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        if (mPluginCallback != null) {
                            mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                        }
                    }
                });

            } else if (visualEffect.equals("none")) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        if (mPluginCallback != null) {
                            mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
                        }
                    }
                });
            }
        } else {
            if (mPluginCallback != null) {
                // The message is empty after the prefix when there is no current activity.
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:");
            }
        }
    }

    /**
     * 显示操作菜单
     *
     * @param params
     */
    public void showActionSheet(JSONObject params) {
        if (params == null) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:unknow");
            }
            return;
        }
        // A present but non-array or empty itemList fails below with 10002. Only a missing key
        // gives 10001.
        if (!params.has("itemList")) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[itemList]");
            }
            return;
        }
        JSONArray itemListJsonArray = params.optJSONArray("itemList");
        if (itemListJsonArray == null || itemListJsonArray.length() == 0) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[itemList]不能为空！");
            }
            return;
        }
        String alertText = JSONUtil.optString(params, "alertText", "");
        //按钮颜色 传入的9位颜色为#RRGGBBAA，安卓需要#AARRGGBB
        String itemColorStr = params.optString("itemColor", "#000000");
        //颜色类型转换 Color.parseColor不支持rgba模式
        int itemColor;
        try {
            // A 9-character value such as "#11223344" (#RRGGBBAA) becomes "#44112233" (#AARRGGBB).
            // Values of any other length, for example "#112233", are passed to parseColor
            // unchanged.
            itemColorStr = itemColorStr.length() == 9 ?
                    "#" + itemColorStr.substring(7) + itemColorStr.substring(1, 7) :
                    itemColorStr;
            itemColor = Color.parseColor(itemColorStr);
        } catch (IllegalArgumentException e) {//捕获异常，默认为黑色
            LogUtils.e("HSLight", e.getMessage());
            itemColor = Color.BLACK;
        }

        // Arrays of up to 6 entries are accepted. For example, 7 entries give 10002. This check
        // comes after color parsing, so a bad color is logged even when the call then fails.
        if (itemListJsonArray.length() > 6) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[itemList]的长度最大不得超过6！");
            }
            return;
        }
        final String pageId = params.optString("lmaPageid");

        String bridgeid = params.optString("lmabridgeid");

        // This uses the per-bridge page manager. An unknown page id falls back to the current
        // activity.
        Object iLmaPage = HybridCore.getInstance().getMiniAppPageManager(bridgeid).getPage(pageId);
        Activity currActivity;
        if (iLmaPage == null) {
            currActivity = HybridCore.getInstance().getCurrentActivity();
        } else {
            if (iLmaPage instanceof LMAFragment) {
                currActivity = ((LMAFragment) iLmaPage).getActivity();
            } else {
                // Any non-fragment page object is cast to Activity.
                currActivity = (Activity) iLmaPage;
            }
        }

        // This copy is needed because the anonymous Runnable can capture only effectively final
        // locals, and itemColor is assigned in two branches.
        int finalItemColor = itemColor;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // 创建 ActionSheet
                LmaActionSheet actionSheet = new LmaActionSheet(currActivity);
                actionSheet.setTitle(alertText);
                actionSheet.setOnClickListener(new LmaActionSheet.IActionSheetOnClickListener() {
                    @Override
                    public void onClick(int position) {
                        String callbackid = params.optString("callbackid");
                        // Each tap replies through a new bridge callback bound to this call's
                        // callbackid, page and bridge, not through the shared mPluginCallback.
                        // This keeps the answer tied to the request that opened the sheet.
                        IPluginCallback iPluginCallback = new HSJSBridgeCallback(callbackid, pageId, bridgeid);
                        //拼接返回结果
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("tapIndex", position);
                        } catch (JSONException e) {
                            // A failure here is rethrown unchecked, so the tap produces no reply.
                            throw new RuntimeException(e);
                        }
                        iPluginCallback.sendSuccessInfoJavascript(jsonObject);
                    }
                });

                // 从 JSONArray 中获取项目并添加到 ActionSheet
                for (int i = 0; i < itemListJsonArray.length(); i++) {
                    Object item = itemListJsonArray.opt(i);
                    // Non-string entries are skipped, but each item keeps its original index i.
                    // For example, with ["a", 1, "b"], tapping "b" reports tapIndex 2.
                    if (item != null && item instanceof String) {
                        actionSheet.addActionSheetItem(new ActionSheetItem((String) item, i, finalItemColor));
                    }
                }
                // 显示 ActionSheet
                actionSheet.show();
            }
        });
    }


}
