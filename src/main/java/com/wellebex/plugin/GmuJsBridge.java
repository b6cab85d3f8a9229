package com.wellebex.plugin;

import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one JS-API call "module.method": finds the plugin class in the JS-API table, makes an
 * instance, hands it the callback (setPluginCallback) and calls method(JSONObject arguments).
 * Failures go to the callback as 10000 (unknown API / not a plugin / no such method).
 */
public class GmuJsBridge {

    /** Makes the callback that the plugin answers through. */
    public interface IPluginCallbackCreator {
        IPluginCallback create();
    }

    private final String mAction;
    private final String mApiJsonParams;
    private final IPluginCallbackCreator mCallbackCreator;
    private final Map<String, Object> mParams;

    private GmuJsBridge(Builder builder) {
        mAction = builder.mAction;
        mApiJsonParams = builder.mApiJsonParams;
        mCallbackCreator = builder.mCallbackCreator;
        mParams = builder.mParams;
    }

    public void exec() {
        IPluginCallback callback = mCallbackCreator.create();
        String className = ClassUtil.getClassFromName(mAction);
        if (className == null) {
            callback.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + mAction);
            return;
        }
        Class clazz = ClassManager.getClass(className);
        Object plugin = clazz == null ? null : ClassManager.newInstance(clazz);
        if (plugin == null) {
            callback.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + mAction + "," + className);
            return;
        }
        if (ClassManager.invoke(plugin, "setPluginCallback", new Object[]{callback}, new Class[]{IPluginCallback.class}) == null) {
            callback.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + mAction + "未实现setPluginCallback方法!");
            return;
        }
        JSONObject arguments;
        try {
            String json = mApiJsonParams;
            if (TextUtils.isEmpty(json) || "null".equals(json) || "undefined".equals(json)) {
                json = "{}";
            }
            arguments = new JSONObject(json);
            for (Map.Entry<String, Object> param : mParams.entrySet()) {
                arguments.put(param.getKey(), param.getValue());
            }
        } catch (JSONException e) {
            callback.sendFailInfoJavascript(null, "10002", "参数格式不正确:" + e.getMessage());
            return;
        }
        String method = mAction.substring(mAction.lastIndexOf('.') + 1);
        if (ClassManager.invoke(plugin, method, new Object[]{arguments}, new Class[]{JSONObject.class}) == null) {
            callback.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + method);
        }
    }

    public static class Builder {
        private String mAction;
        private String mApiJsonParams;
        private IPluginCallbackCreator mCallbackCreator;
        private final Map<String, Object> mParams = new HashMap<String, Object>();

        public Builder setAction(String action) {
            mAction = action;
            return this;
        }

        public Builder setApiJsonParams(String apiJsonParams) {
            mApiJsonParams = apiJsonParams;
            return this;
        }

        public Builder setCommonCallbackCreator(IPluginCallbackCreator creator) {
            mCallbackCreator = creator;
            return this;
        }

        /** A value added to the plugin's arguments (e.g. the calling page's id). */
        public Builder addParams(String key, Object value) {
            mParams.put(key, value);
            return this;
        }

        public GmuJsBridge build() {
            return new GmuJsBridge(this);
        }
    }
}
