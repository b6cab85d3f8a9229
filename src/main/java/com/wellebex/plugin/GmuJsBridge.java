/*
 * The Builder collects the action, the raw JSON arguments, the callback creators, the added and
 * per-action params and the interceptors; exec or execSync then dispatches the call by reflection.
 * The module, which is the text before the first dot, selects the plugin class through ClassUtil,
 * and the text after the last dot names a method that must take one JSONObject. exec answers
 * through an IPluginCallback set on the plugin before the method runs, while execSync returns the
 * method's String or a failure JSON text. Both merge the arguments before the interceptors run, so
 * interceptors see what the plugin would get.
 */
package com.wellebex.plugin;

import android.text.TextUtils;

import com.wellebex.JSAPI.HSJSSyncResult;
import com.wellebex.JSAPI.IPluginCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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
        /**
         * Called once per exec, so each call gets its own callback object.
         */
        IPluginCallback create();
    }

    /** Makes the extra arguments of one API (see Builder.addSpecialParams). */
    public interface ISpecialParamsListener {
        /**
         * Called each time the arguments are built; a null return adds nothing.
         */
        JSONObject specialParamsCreate();
    }

    /** Refuses a call (action, its arguments) by returning true; the caller then gets 10005. */
    public interface JsBridgeInterceptor {
        /**
         * Interceptors are asked in the order they were added, and the first true stops the call
         * before the plugin method runs.
         */
        boolean intercept(String action, JSONObject arguments);
    }

    private final String mAction;
    private final String mApiJsonParams;
    private final IPluginCallbackCreator mCallbackCreator;
    private final IPluginCallbackCreator mSpecialCallbackCreator;
    private final Map<String, Object> mParams;
    private final Map<String, ISpecialParamsListener> mSpecialParams;
    private final List<JsBridgeInterceptor> mInterceptors;

    private GmuJsBridge(Builder builder) {
        mAction = builder.mAction;
        mApiJsonParams = builder.mApiJsonParams;
        mCallbackCreator = builder.mCallbackCreator;
        mSpecialCallbackCreator = builder.mSpecialCallbackCreator;
        mParams = builder.mParams;
        mSpecialParams = builder.mSpecialParams;
        mInterceptors = builder.mInterceptors;
    }

    /**
     * Needs an action and, unless the special creator applies, a common callback creator, since
     * create() runs before any check; every failure below answers through that callback and
     * returns.
     */
    public void exec() {
        // a listener registration (e.g. push.addEventListener) answers through the special
        // callback, which stays with the page for every later event
        IPluginCallback callback = (mSpecialCallbackCreator != null && mAction.endsWith(".addEventListener")
                ? mSpecialCallbackCreator : mCallbackCreator).create();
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
        // A void setPluginCallback yields VOID, not null, so only a missing method or one that
        // threw stops the call here.
        if (ClassManager.invoke(plugin, "setPluginCallback", new Object[]{callback}, new Class[]{IPluginCallback.class}) == null) {
            callback.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + mAction + "未实现setPluginCallback方法!");
            return;
        }
        JSONObject arguments;
        try {
            arguments = arguments();
        } catch (JSONException e) {
            callback.sendFailInfoJavascript(null, "10002", "参数格式不正确:" + e.getMessage());
            return;
        }
        if (intercepted(arguments)) {
            callback.sendFailInfoJavascript(null, "10005", "10005[" + mAction + "]");
            return;
        }
        // The method name is the text after the last dot; e.g. "push.addEventListener" calls
        // addEventListener(JSONObject) on the push plugin.
        String method = mAction.substring(mAction.lastIndexOf('.') + 1);
        // On success exec sends nothing itself; any answer has to come from the plugin through the
        // callback set above.
        if (ClassManager.invoke(plugin, method, new Object[]{arguments}, new Class[]{JSONObject.class}) == null) {
            callback.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + method);
        }
    }

    /**
     * Runs a synchronous API: the text method(arguments) returns, or a failure text (HSJSSyncResult:
     * 10000 unknown API, 10002 bad arguments, 10005 refused, 10004 no text returned).
     */
    public String execSync() {
        // Unlike exec, no callback is created or set on the plugin, so the plugin gets only its
        // arguments.
        String className = ClassUtil.getClassFromName(mAction);
        Class clazz = className == null ? null : ClassManager.getClass(className);
        Object plugin = clazz == null ? null : ClassManager.newInstance(clazz);
        if (plugin == null) {
            return new HSJSSyncResult().generateFailInfo(null, "10000", "不支持或未集成的API:" + mAction).toString();
        }
        JSONObject arguments;
        try {
            arguments = arguments();
        } catch (JSONException e) {
            return new HSJSSyncResult().generateFailInfo(null, "10002", "参数格式不正确:" + e.getMessage()).toString();
        }
        if (intercepted(arguments)) {
            return new HSJSSyncResult().generateFailInfo(null, "10005", "10005[" + mAction + "]").toString();
        }
        String method = mAction.substring(mAction.lastIndexOf('.') + 1);
        Object result = ClassManager.invoke(plugin, method, new Object[]{arguments}, new Class[]{JSONObject.class});
        if (result == null) {
            return new HSJSSyncResult().generateFailInfo(null, "10000", "不支持或未集成的API:" + method).toString();
        }
        // A void method returns VOID, which is not a String, so an API with no text result also
        // ends as 10004, as does an empty string.
        if (!(result instanceof String) || ((String) result).length() == 0) {
            return new HSJSSyncResult().generateFailInfo(null, "10004", "API内部错误:" + mAction + " is not sync function").toString();
        }
        return (String) result;
    }

    /** The call's JSON arguments with the added params and the special params of the action. */
    private JSONObject arguments() throws JSONException {
        String json = mApiJsonParams;
        // Empty text and the literal words null and undefined all become an empty object; any
        // other invalid JSON throws and ends as 10002.
        if (TextUtils.isEmpty(json) || "null".equals(json) || "undefined".equals(json)) {
            json = "{}";
        }
        JSONObject arguments = new JSONObject(json);
        // Added params overwrite keys of the same name in the page's JSON, and special params, put
        // afterwards, overwrite both.
        for (Map.Entry<String, Object> param : mParams.entrySet()) {
            arguments.put(param.getKey(), param.getValue());
        }
        // Special params are looked up by the full action string, e.g. "push.addEventListener",
        // not by the module.
        ISpecialParamsListener listener = mSpecialParams.get(mAction);
        JSONObject special = listener == null ? null : listener.specialParamsCreate();
        if (special != null) {
            Iterator<String> keys = special.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                arguments.put(key, special.get(key));
            }
        }
        return arguments;
    }

    private boolean intercepted(JSONObject arguments) {
        for (JsBridgeInterceptor interceptor : mInterceptors) {
            if (interceptor.intercept(mAction, arguments)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The built bridge uses this Builder's maps and list directly, so anything added to the
     * Builder after build() also shows in that bridge.
     */
    public static class Builder {
        private String mAction;
        private String mCallbackId;
        private final Map<String, ISpecialParamsListener> mSpecialParams = new HashMap<String, ISpecialParamsListener>();
        /**
         * Insertion order is kept, and intercepted() asks the interceptors in that order.
         */
        private final List<JsBridgeInterceptor> mInterceptors = new ArrayList<JsBridgeInterceptor>();
        private String mApiJsonParams;
        private IPluginCallbackCreator mCallbackCreator;
        private IPluginCallbackCreator mSpecialCallbackCreator;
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

        /** The callback of a listener registration (an API method addEventListener). */
        public Builder setSpecialCallback(IPluginCallbackCreator creator) {
            mSpecialCallbackCreator = creator;
            return this;
        }

        /** A value added to the plugin's arguments (e.g. the calling page's id). */
        public Builder addParams(String key, Object value) {
            // A later addParams with the same key replaces the earlier value.
            mParams.put(key, value);
            return this;
        }

        /** The id the page's callback of this call goes by. */
        public Builder setCallbackId(String callbackId) {
            mCallbackId = callbackId;
            return this;
        }

        /** Arguments listener makes, added when the call is API action. */
        public Builder addSpecialParams(String action, ISpecialParamsListener listener) {
            // One listener per action; adding another for the same action replaces it.
            mSpecialParams.put(action, listener);
            return this;
        }

        public Builder addInterceptor(JsBridgeInterceptor interceptor) {
            mInterceptors.add(interceptor);
            return this;
        }

        public GmuJsBridge build() {
            return new GmuJsBridge(this);
        }
    }
}
