package com.wellebex.miniapp.JSAPI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.JSAPI.HSJSSyncResult;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JSONUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.miniapp.LMAActivity;
import com.wellebex.miniapp.LMAFragment;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMATemplateManager;
import com.wellebex.miniapp.ui.LMAPopoverView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI{
    private static IPluginCallback mPluginCallback;

    public void reload(JSONObject params) {
        String fbridgeid = "";
        if (params != null) {
            fbridgeid = params.optString("lmabridgeid");
        }
        if (TextUtils.isEmpty(fbridgeid)) {
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:找不到对应的桥接层对象!");
            }
            return;
        }
        Intent intent = new Intent();
        intent.setAction("RELOAD_MINIAPP");
        intent.putExtra("lmabridgeid", fbridgeid);
        // In multi-load mode the broadcast uses the global current activity; otherwise it uses the
        // bridge's own page manager, which is not null-checked here.
        if (LMAJSCoreManager.getInstance().isMultiLoadMode()) {
            LocalBroadcastManager.getInstance(HybridCore.getInstance().getPageManager().getCurrentActivity())
                    .sendBroadcast(intent);
        } else {
            PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(fbridgeid);
            LocalBroadcastManager.getInstance(pageManager.getCurrentActivity())
                    .sendBroadcast(intent);
        }
    }

    public void reloadSource(JSONObject params) {
        String fbridgeid = "";
        if (params != null) {
            fbridgeid = params.optString("lmabridgeid");
        }
        if (TextUtils.isEmpty(fbridgeid)) {
            if (mPluginCallback != null) {                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:找不到对应的桥接层对象!");
            }
            return;
        }
        PageManager pageManager;
        if (HybridCore.getInstance().isMiniAppMode()) {
            pageManager = HybridCore.getInstance().getMiniAppPageManager(fbridgeid);
        } else {
            pageManager = HybridCore.getInstance().getPageManager();
        }
        if(pageManager==null){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[url]");
            }
            return;
        }
        // A count of 999 is meant to pop the whole page stack before the source reload is
        // broadcast.
        pageManager.backForward(999);
        Intent intent = new Intent();
        intent.setAction("RELOAD_MINIAPP_SOURCE");
        intent.putExtra("lmabridgeid", fbridgeid);
        // Unlike reload, this broadcast goes through the application context, not an activity.
        LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(intent);
    }

    public void showToast(JSONObject params) {
        // A null params object does nothing at all, with no fail or success callback.
        if (params != null) {
            String fbridgeid = params.optString("lmabridgeid");
            if(TextUtils.isEmpty(fbridgeid)){
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:找不到对应的桥接层对象!");
                }
                return;
            }
            final String fpageid = params.optString("lmaPageid");
            if(TextUtils.isEmpty(fpageid)){
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:找不到对应页面!");
                }
                return;
            }
            if (!params.has("title")) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[title]!");
                }
                return;
            }
            final String ftitle = BaseTool.toString(params.opt("title"));
            if (ftitle == null) {
                if (mPluginCallback != null) {
                    mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[title]!");
                }
                return;
            }
            Integer duration;
            int fduration;
            if (params.has("duration")) {
                duration = BaseTool.toInteger(params.opt("duration"));
                if (duration == null || duration <= 0) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[duration]格式错误!");
                    }
                    return;
                }
                fduration = duration;
            } else {
                // The default toast lasts 1500; a given duration must be a positive integer.
                fduration = 1500;
            }
            Boolean tempmask;
            boolean mask = false;
            if (params.has("mask")) {
                tempmask = BaseTool.toBoolean(params.opt("mask"));
                if (tempmask == null) {
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[mask]格式错误!");
                    }
                    return;
                }
                mask = tempmask;
            }
            String icon = "success";
            // An unknown icon name is kept and rejected later, but only when no image is given.
            if (params.has("icon")) {
                icon = params.optString("icon");
                if ("success".equals(icon)) {
                    icon = "success";
                } else if ("loading".equals(icon)) {
                    icon = "loading";
                }else if ("none".equals(icon) ){
                    icon = "none";
                }
            }
            if(params.has("image")){
                String fullPath = LMAJSCoreManager.getInstance().getRootPath(fbridgeid);
                String imgurl = params.optString("image");
                // Strips one leading slash so the image resolves under the root; a single "/" or
                // "/x" is kept as is.
                if (imgurl.startsWith("/") && imgurl.length() > 2) {
                    imgurl = imgurl.substring(1);
                }
                // A remote root downloads the image first and shows the toast from the callback,
                // so this method returns before the local path logic runs.
                if(fullPath.startsWith("http://")||fullPath.startsWith("https://")){
                    final String fimage = imgurl;
                    ArrayList<String> urlArray = new ArrayList<String>();
                    urlArray.add(fimage);
                    final boolean fmask = mask;
                    LMAJSCoreManager.getInstance().getRemoteIcons(urlArray,fullPath, new LMAJSCoreManager.WebDataCallback() {
                        @Override
                        public void onResult(int timeStamp, String icondir) {
                            String fullicon = "";
                            // A result of 1 means the icon was fetched. The local file name keeps
                            // its leading slash, so "a/b.png" becomes icondir + "/b.png".
                            if (timeStamp == 1) {
                                int location = fimage.lastIndexOf("/");
                                if (location > 0) {
                                    fullicon =icondir+fimage.substring(location);
                                }else {
                                    fullicon =icondir+fimage;
                                }
                            }else {
                                // If the fetch fails, the toast falls back to the named icon; any
                                // other value is rejected.
                                fullicon = params.optString("icon", "success");
                                if (!"success".equals(fullicon)&&!"loading".equals(fullicon)&&!"none".equals(fullicon)){
                                    if (mPluginCallback != null) {
                                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[icon]格式错误!");
                                    }
                                    return;
                                }
                            }
                            Object page;
                            if (HybridCore.getInstance().isMiniAppMode()) {
                                page = HybridCore.getInstance().getMiniAppPageManager(fbridgeid).getPage(fpageid);
                            } else {
                                page = HybridCore.getInstance().getPageManager().getPage(fpageid);
                            }
                            if (page instanceof LMAFragment) {
                                ((LMAFragment) page).showToast(ftitle, fduration, fmask, fullicon);
                            } else if (page instanceof LMAActivity) {
                                ((LMAActivity) page).showToast(ftitle, fduration, fmask, fullicon);
                            }
                            if (mPluginCallback != null) {
                                mPluginCallback.sendSuccessInfoJavascript(null);
                            }
                        }
                    });
                    return;
                }
                icon = fullPath + "/" + imgurl;
                // Here icon is a full path, so the name checks never match, and a missing file is
                // always rejected.
                if(!GmuUtils.fileIsExists(icon)&&!icon.equals("success")&&!icon.equals("loading")&&!icon.equals("none")){
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[icon]格式错误!");
                    }
                    return;
                }
            }else {
                if((!"success".equals(icon)&&!"loading".equals(icon)&&!"none".equals(icon))){
                    if (mPluginCallback != null) {
                        mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[icon]格式错误!");
                    }
                    return;
                }
            }

            Object page;
            if (HybridCore.getInstance().isMiniAppMode()) {
                page = HybridCore.getInstance().getMiniAppPageManager(fbridgeid).getPage(fpageid);
            } else {
                page = HybridCore.getInstance().getPageManager().getPage(fpageid);
            }
            if (page instanceof LMAFragment) {
                ((LMAFragment) page).showToast(ftitle, fduration, mask, icon);
            } else if (page instanceof LMAActivity) {
                ((LMAActivity) page).showToast(ftitle, fduration, mask, icon);
            }
            if (mPluginCallback != null) {
                mPluginCallback.sendSuccessInfoJavascript(null);
            }
        }
    }

    public void hideToast(JSONObject json){
        // Throws on null json. No success callback is sent on any path.
        final String fbridgeid = json.optString("lmabridgeid");
        if(TextUtils.isEmpty(fbridgeid)){
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:找不到对应的桥接层对象!");
            }
            return;
        }
        final String fpageid = json.optString("lmaPageid");
        if(TextUtils.isEmpty(fpageid)){
            if (mPluginCallback != null) {                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:找不到对应页面!");
            }
            return;
        }
        Object page;
        if (HybridCore.getInstance().isMiniAppMode()) {
            page = HybridCore.getInstance().getMiniAppPageManager(fbridgeid).getPage(fpageid);
        } else {
            page = HybridCore.getInstance().getPageManager().getPage(fpageid);
        }
        // Pages that are neither type, including null, are ignored without reporting an error.
        if (page instanceof LMAFragment) {
            ((LMAFragment) page).hideToast();
        } else if (page instanceof LMAActivity) {
            ((LMAActivity) page).hideToast();
        }
    }

    public void back(final JSONObject params){
        try {
            //确保应用到Bridge对象上的事件是在UI主线程运行
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final String currentFullPageID = params.optString("lmaPageid");
                    String bridgeid = params.optString("lmabridgeid", "");
                    PageManager pageManager;
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        pageManager = HybridCore.getInstance().getMiniAppPageManager(bridgeid);
                    } else {
                        pageManager = HybridCore.getInstance().getPageManager();
                    }
                    // This throws if the mini-app page manager for the bridge id is missing,
                    // because pageManager is not checked for null.
                    Object lmapageObject = pageManager.getPage(currentFullPageID);
                    if (lmapageObject == null) {
                        if (mPluginCallback != null) {
                            mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:unknown");
                        }
                        return;
                    }
                    boolean shouldAlert = false;
                    // The alert before leaving is checked only when more pages are open than the
                    // threshold: more than 4 in preview mode, otherwise more than 2.
                    if (GmuManager.getInstance().getPreviewStatus()?pageManager.getPageCount()>4:pageManager.getPageCount()>2) {
                        try {
                            // The page class is read by reflection; if it lacks this field the
                            // error is logged and the page closes without an alert.
                            Field field = lmapageObject.getClass().getDeclaredField("enableAlertBeforeUnload");
                            field.setAccessible(true);
                            shouldAlert = field.getBoolean(lmapageObject);
                        }catch (Exception e){
                            LogUtils.e("HSLight",e.getMessage());
                        }
                    }
                    if(shouldAlert){
                        final PageManager finalPageManager = pageManager;
                        LMAPopoverView popoverView = new LMAPopoverView(pageManager.getContainerActivity(lmapageObject));
                        String alertMessage;
                        try {
                            Field field = lmapageObject.getClass().getDeclaredField("mEnableAlertMessage");
                            field.setAccessible(true);
                            alertMessage = String.valueOf(field.get(lmapageObject));
                        }catch (Exception e){
                            LogUtils.e("HSLight",e.getMessage());
                            // This default message is used only when the message field cannot be
                            // read.
                            alertMessage = "离开此页面";
                        }
                        popoverView.setContent(alertMessage);
                        popoverView.setOnKeyPressed(new LMAPopoverView.IKeyPressed() {
                            @Override
                            public void onConfirm(JSONObject object) {
                                // Going back only happens on confirm; cancel and the back button
                                // leave the page open and send no callback.
                                doBack(params,finalPageManager);
                            }

                            @Override
                            public void onCancel(JSONObject object) {

                            }

                            @Override
                            public void onBackButton() {

                            }
                        });
                        popoverView.showPopover();
                    }else {
                        doBack(params,pageManager);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            if (mPluginCallback != null) {
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
        }
    }
    private void doBack(JSONObject params,PageManager pageManager){
        int delta = JSONUtil.optInteger(params, "delta", 1);
        boolean animate = true;
        // Only a real boolean overrides the default animation; a string such as "false" is
        // ignored.
        if ((params!=null)&&(params.has("animated"))&&(params.opt("animated") instanceof Boolean)) {
            animate = params.optBoolean("animated", true);
        }
        // Success is reported before navigation, so the script gets success even if the back call
        // then fails.
        if (mPluginCallback != null) {
            mPluginCallback.sendSuccessInfoJavascript(null);
        }
        // A delta below 1 is raised to 1. A "delta" key always goes through backForward, even when
        // its value is 1.
        if (delta < 1) {
            delta = 1;
        }
        if (params!=null&&params.has("delta")) {
            pageManager.backForward(delta, animate);
        } else {
            pageManager.back(animate);
        }
    }


    public String getSystemInfoSync(JSONObject params) {
        // Throws on a null params object; callers must pass one.
        String lmaPageid = params.optString("lmaPageid");
        if(TextUtils.isEmpty(lmaPageid)){
            HSJSSyncResult result = new HSJSSyncResult();
            result.generateFailInfo(null, "10002", "参数格式不正确:[pageid]为空!");
            return result.toString();
        }
        boolean bluetoothEnabled = BaseTool.getBlueToothStatus();
        boolean locationEnabled = BaseTool.getLocationStatus(HybridCore.getInstance().getContext());
        boolean wifiEnabled = NetworkManager.getInstance().isWiFiConnected();
        String fbridgeid = params.optString("lmabridgeid");
        Object page;
        if (HybridCore.getInstance().isMiniAppMode()) {
            // This branch cannot be reached with an empty id because of the early return above, so
            // only the literal "undefined" falls back to the current page.
            if (TextUtils.isEmpty(lmaPageid) || lmaPageid.equals("undefined")) {
                page = HybridCore.getInstance().getMiniAppPageManager(fbridgeid).getCurrentPage();
            } else {
                page = HybridCore.getInstance().getMiniAppPageManager(fbridgeid).getPage(lmaPageid);
            }
        } else {
            if (TextUtils.isEmpty(lmaPageid) || lmaPageid.equals("undefined")) {
                page = HybridCore.getInstance().getPageManager().getCurrentPage();
            } else {
                page = HybridCore.getInstance().getPageManager().getPage(lmaPageid);
            }
        }
        float windowWidth = 0;
        float windowHeight = 0;
        if (page instanceof LMAFragment) {
            JSONObject jwsize = ((LMAFragment) page).getWindowSize();
            if (jwsize == null) {
                windowHeight = 0;
                windowWidth = 0;
            } else {
                windowHeight = (float) jwsize.optDouble("height");
                windowWidth = (float) jwsize.optDouble("width");
            }
        } else if (page instanceof LMAActivity) {
            JSONObject jwsize = ((LMAActivity) page).getWindowSize();
            if (jwsize == null) {
                windowHeight = 0;
                windowWidth = 0;
            } else {
                windowHeight = (float) jwsize.optDouble("height");
                windowWidth = (float) jwsize.optDouble("width");
            }
        }
        String androidRealWidth = HybridCore.getInstance().readConfig("realwidth");
        String androidRealHeight = HybridCore.getInstance().readConfig("realheight");
        int width,height;
        // Configured real sizes win over the measured activity size; both keys must be set, or the
        // fallback measures the current activity. A non-numeric config value throws
        // NumberFormatException here.
        if (TextUtils.isEmpty(androidRealHeight) || TextUtils.isEmpty(androidRealWidth)) {
            Activity activity;
            if (HybridCore.getInstance().isMiniAppMode()) {
                activity = HybridCore.getInstance().getMiniAppPageManager(fbridgeid).getCurrentActivity();
            } else {
                activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
            }
            int[] size = BaseTool.getValidSize(activity);
            width = size[0];
            height = size[1];
        }else {
            width = Integer.valueOf(androidRealWidth);
            height = Integer.valueOf(androidRealHeight);
        }
        // Portrait swaps width and height, so the safe-area math below treats width as the longer
        // side when the pair was reported in landscape order; a 1080x2340 pair read in portrait
        // becomes width 2340, height 1080.
        if (HybridCore.getInstance().getCurrentActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int temp = width;
            width = height;
            height = temp;
        }
        float density = HybridCore.getInstance().getContext().getResources().getDisplayMetrics().density;
        float mCutoutRectTop = 0;
        float mCutoutRectLeft = 0;
        // right and bottom stay 0 unless a display cutout is reported
        float safeAreaRight = 0;
        float safeAreaBottom = 0;
        DisplayCutout displayCutout ;
        if (Build.VERSION.SDK_INT >= 28) {
            WindowInsets rootWindowInsets = HybridCore.getInstance().getCurrentActivity().getWindow().getDecorView().getRootWindowInsets();
            if (rootWindowInsets != null) {
                displayCutout = rootWindowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    List<Rect> rects = displayCutout.getBoundingRects();
                    if (rects != null && rects.size() > 0) {
                        if (width > height) {
                            // The cutout's bottom edge in pixels is turned into
                            // density-independent units; with a bottom of 90 and a density of 3.0
                            // the top inset is 30. Only the first bounding rect is used.
                            mCutoutRectTop = rects.get(0).bottom / density;
                        } else {
                            mCutoutRectLeft = rects.get(0).bottom / density;
                        }
                        // The right edge takes the swapped height and the bottom takes the swapped
                        // width; this pairing matches the swap above and must change together with
                        // it.
                        safeAreaRight = height;
                        safeAreaBottom = width;
                    }
                }
            }
        }
        float safeAreaLeft = mCutoutRectLeft;
        float safeAreaTop = mCutoutRectTop;
        // With no cutout every edge is 0, so width and height also come out as 0 rather than the
        // screen size.
        float safeAreaWidth = safeAreaRight-safeAreaLeft;
        float safeAreaHeight = safeAreaBottom-safeAreaTop;
        Context context = HybridCore.getInstance().getContext();
        int networkType = NetworkManager.getInstance().getNetWorkType(context);
        String network = "unknown network";
        switch (networkType) {
            case -1: {
                network = "no network";
                break;
            }
            case 0: {
                network = "unknown network";
                break;
            }
            case 1: {
                network = "wifi";
                break;
            }
            // Codes above 1 are reported as a generation string, so a type of 4 gives "4g"; -1, 0
            // and 1 are the only named cases.
            default: {
                network = networkType + "g";
                break;
            }
        }

        String offlinever = HybridCore.getInstance().readConfig("gmutstmp_offline_version");
        // A configured offline template version overrides the per-bridge match and gets the
        // "gmutstmp-" prefix.
        String templateSDKVersion = TextUtils.isEmpty(offlinever)? LMATemplateManager.getInstance().getMatchTemplateVersion(fbridgeid) :"gmutstmp-"+offlinever;
        JSONObject data = new JSONObject();
        try {
            data.put("windowWidth", windowWidth);
            data.put("windowHeight", windowHeight);
            data.put("bluetoothEnabled", bluetoothEnabled);
            data.put("locationEnabled", locationEnabled);
            data.put("wifiEnabled", wifiEnabled);
            data.put("network", network);
            data.put("templateSDKVersion",templateSDKVersion);
            JSONObject safeArea = new JSONObject();
            safeArea.put("left",safeAreaLeft);
            safeArea.put("top",safeAreaTop);
            safeArea.put("right",safeAreaRight);
            safeArea.put("bottom",safeAreaBottom);
            safeArea.put("width",safeAreaWidth);
            safeArea.put("height",safeAreaHeight);
            data.put("safeArea",safeArea);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HSJSSyncResult result = new HSJSSyncResult();
        return result.generateSuccessInfo(data).toString();
    }
}
