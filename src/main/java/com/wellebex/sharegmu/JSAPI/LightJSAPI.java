/*
 * Builds a share widget for the call, sets it up with the share config and the page's params, and
 * sends the answer back to the calling page through a callback. The "timeline" scene picks
 * FriendsCircleShareWidget and any other scene picks WeiXinShareWidget. The widget is set up,
 * filled, given its callback and only then asked to share. login gives the current activity and
 * the page callback to WeiXinLogin. getWeChatConfig reads the GMU config "share" and falls back to
 * "socialwechat".
 */
package com.wellebex.sharegmu.JSAPI;

import android.app.Activity;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.share.utils.BitmapUtils;
import com.wellebex.share.widget.AbstractShareWidget;
import com.wellebex.share.widget.IShareCallBack;
import com.wellebex.share.widget.IShareWidget;
import com.wellebex.sharegmu.login.WeiXinLogin;
import com.wellebex.sharegmu.widget.FriendsCircleShareWidget;
import com.wellebex.sharegmu.widget.WeiXinShareWidget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat share and login for pages (module "share"). share: scene "timeline" goes to Moments, any
 * other to a chat; type/title/desc/url/mp* are the payload, an "image" share sends a screenshot of
 * the page. The WeChat app answers through the app's wxapi.WXEntryActivity.
 */
public class LightJSAPI {

    /**
     * Static, so the last setPluginCallback on any instance is the callback for every instance.
     */
    private static IPluginCallback mPluginCallback;

    public void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    public void share(JSONObject params) {
        Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        AbstractShareWidget widget = "timeline".equals(params.optString("scene"))
                ? new FriendsCircleShareWidget("朋友圈") : new WeiXinShareWidget("微信");
        // Taken now, so the answer that comes later still goes to this call even if another call
        // replaces mPluginCallback first.
        final IPluginCallback callback = mPluginCallback;
        ((IShareWidget) widget).init(activity, getWeChatConfig());
        // A screenshot of the current activity is taken only when type is exactly "image"; for any
        // other type the content gets null.
        widget.setShareContent(activity, params,
                "image".equals(params.optString("type")) ? BitmapUtils.getScreenShot(activity) : null);
        ((IShareWidget) widget).setShareCallBack(new IShareCallBack() {
            @Override
            public void shareSuccess() {
                JSONObject result = new JSONObject();
                try {
                    result.put("result", "success");
                } catch (JSONException ignored) {
                }
                // The answer is {"result":"success"}; put with a literal key and a string value
                // cannot throw, so the catch stays empty.
                callback.sendSuccessInfoJavascript(result);
            }

            @Override
            public void shareFailed() {
                // Any failure reported by the widget answers with code 10004 and no detail.
                callback.sendFailInfoJavascript(null, "10004", "API内部错误:分享失败");
            }
        });
        ((IShareWidget) widget).share();
    }

    public void login(JSONObject params) {
        Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        // The login answer goes to whatever mPluginCallback holds when this call is made.
        new WeiXinLogin(activity).login(activity, mPluginCallback);
    }

    /** Config of GMU "share", else "socialwechat" (wechat_appKey ...), as WeiXinLogin reads it. */
    public static JSONObject getWeChatConfig() {
        GmuConfig config = GmuManager.getInstance().parseGmuConfig("share", null, null);
        // The fallback to "socialwechat" happens only when parsing "share" returns null, not when
        // it returns an empty config.
        if (config == null) {
            config = GmuManager.getInstance().parseGmuConfig("socialwechat", null, null);
        }
        // Missing config from both GMUs gives an empty object rather than null.
        return config == null || config.getConfig() == null ? new JSONObject() : config.getConfig();
    }
}
