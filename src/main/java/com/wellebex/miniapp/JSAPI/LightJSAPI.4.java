package com.wellebex.miniapp.JSAPI;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.miniapp.ILMASplashPage;
import com.wellebex.miniapp.LMAJSCoreManager;
import java.lang.reflect.Method;
import org.json.JSONObject;

/**
 * 这里主要是适用于小程序的接口集合
 */
public class LightJSAPI {
    /**
     * This callback is static and is shared by every instance. Each reply checks it for null, so
     * when it is unset, results and errors are silently dropped.
     */
    private static IPluginCallback mPluginCallback;

    /**
     * Shows or hides the tab bar of the current page. The result is delivered asynchronously
     * through the plugin callback.
     */
    public void showTabBar(final JSONObject params) {
        if (null == params || !params.has("show")) {
            if (null != mPluginCallback) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[show]");
            }
            return;
        }
        final Object o = params.opt("show");
        // "show" may be a JSON boolean or the string "true" or "false". Both forms are checked
        // through toString, so any other text, such as "1" or "yes", is rejected before
        // parseBoolean can silently turn it into false.
        if (null == o || (!"true".equals(o.toString()) && !"false".equals(o.toString()))) {
            if (null != mPluginCallback) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[show]仅支持bool类型和\"true\"、\"false\"字符串");
            }
            return;
        }

        final Object o2 = params.opt("animation");
        // "animation" is optional. When it is absent it defaults to false, but when it is present
        // it must pass the same true/false check as "show".
        if (o2 != null && !"true".equals(o2.toString()) && !"false".equals(o2.toString())) {
            if (null != mPluginCallback) {
                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[show]仅支持bool类型和\"true\"、\"false\"字符串");
            }
            return;
        }
        final boolean show = Boolean.parseBoolean(o.toString());
        final boolean isAnimation = Boolean.parseBoolean(o2 != null ? o2.toString() : "false");

        // All tab bar work is posted to the main looper because it touches the current activity's
        // views. Parameter validation for "show" happens before posting, so format errors are
        // reported synchronously.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    PageManager pageManager;
                    String lmaBridgeId = params.optString("lmabridgeid");
                    // In mini app mode each mini app has its own page manager, looked up by
                    // "lmabridgeid". optString returns an empty string when that key is missing.
                    // Otherwise the single global page manager is used.
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        pageManager = HybridCore.getInstance().getMiniAppPageManager(lmaBridgeId);
                    } else {
                        pageManager = HybridCore.getInstance().getPageManager();
                    }

                    if (null == pageManager) {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[show]");
                        }
                        return;
                    }
                    boolean ok = false;
                    // currentActivity is not checked for null. A null value raises an exception
                    // inside the try, which is reported as error 10004.
                    FragmentActivity currentActivity = pageManager.getCurrentActivity();
                    if (currentActivity instanceof ILMASplashPage) {
                        ILMASplashPage tabbarFragment = (ILMASplashPage) currentActivity;
                        ok = tabbarFragment.showTabBar(show, isAnimation);
                    } else {
                        // Activities that do not implement ILMASplashPage are reached by
                        // reflection. getMethod only finds a public method with two primitive
                        // boolean parameters, and throws NoSuchMethodException otherwise, which
                        // the catch below reports as error 10004.
                        Method success = (currentActivity.getClass()).getMethod("showTabBar", Boolean.TYPE, Boolean.TYPE);
                        if (success != null) {
                            success.invoke(currentActivity, show, isAnimation);
                        }
                    }
                    // Success is reported only when ok is true. ok is set only by the
                    // ILMASplashPage branch.
                    if (ok) {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                        }
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[show]入参不正确!");
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including reflection failures and a null activity, is turned
                    // into error 10004 carrying the exception message.
                    e.printStackTrace();
                    if (null != mPluginCallback) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Applies the tab bar colors to the current page. Failures are reported through the shared
     * plugin callback, and nothing is returned to the caller.
     */
    public void setTabBarStyle(final JSONObject params) {
        if (null == params) {
            if (null != mPluginCallback) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[params]为空");
            }
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each color is optional and stays null when absent, so the receiver can leave
                // that part of the style unchanged. A present value must be a string that
                // Color.parseColor accepts, for example "#RRGGBB" or "#AARRGGBB". Anything else
                // ends the call with error 10002.
                Integer color = null;
                if (params.has("color")) {
                    final Object o = params.opt("color");
                    if (o instanceof String) {
                        try {
                            color = Color.parseColor((String) o);
                        } catch (Exception e) {
                            if (null != mPluginCallback) {
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[color]非16进制颜色字符串");
                            }
                            return;
                        }
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[color]非16进制颜色字符串");
                        }
                        return;
                    }
                }
                Integer selectedColor = null;
                if (params.has("selectedColor")) {
                    final Object o = params.opt("selectedColor");
                    if (o instanceof String) {
                        try {
                            selectedColor = Color.parseColor((String) o);
                        } catch (Exception e) {
                            if (null != mPluginCallback) {
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[selectedColor]非16进制颜色字符串");
                            }
                            return;
                        }
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[selectedColor]非16进制颜色字符串");
                        }
                        return;
                    }
                }
                Integer backgroundColor = null;
                if (params.has("backgroundColor")) {
                    final Object o = params.opt("backgroundColor");
                    if (o instanceof String) {
                        try {
                            backgroundColor = Color.parseColor((String) o);
                        } catch (Exception e) {
                            if (null != mPluginCallback) {
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[backgroundColor]非16进制颜色字符串");
                            }
                            return;
                        }
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[backgroundColor]非16进制颜色字符串");
                        }
                        return;
                    }
                }
                // The colors are all parsed before the page manager is looked up, so one bad color
                // stops the whole call and no partial style is applied.
                try {
                    boolean ok = false;
                    PageManager pageManager;
                    String lmaBridgeId = params.optString("lmabridgeid");
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        pageManager = HybridCore.getInstance().getMiniAppPageManager(lmaBridgeId);
                    } else {
                        pageManager = HybridCore.getInstance().getPageManager();
                    }
                    if (null == pageManager) {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[PageManager is null]");
                        }
                        return;
                    }
                    FragmentActivity currentActivity = pageManager.getCurrentActivity();
                    if (currentActivity instanceof ILMASplashPage) {
                        ILMASplashPage fra = (ILMASplashPage) currentActivity;
                        ok = fra.setTabBarStyle(color, selectedColor, backgroundColor);
                    } else {
                        // The reflective lookup matches only a public method taking three boxed
                        // Integer parameters, so absent colors can be passed as null. Its result
                        // is unboxed as a Boolean.
                        Method success = (currentActivity.getClass())
                                .getMethod("setTabBarStyle", Integer.class, Integer.class, Integer.class);
                        if (success != null) {
                            ok = ((Boolean) success.invoke(currentActivity, color, selectedColor, backgroundColor)).booleanValue();
                        }
                    }
                    if (ok) {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                        }
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:入参不正确!");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (null != mPluginCallback) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Updates one tab bar item, selected by index, with optional text and icons. On the reflective
     * path, relative icon paths are mapped into the mini app's local root.
     */
    public void setTabBarItem(final JSONObject params) {
        if (null == params) {
            if (null != mPluginCallback) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[params]为空");
            }
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // index is required and must be a JSON number. Integer.parseInt on its text
                // rejects fractional values, for example 1.5, which end in error 10002 rather than
                // being truncated.
                int index = -1;
                if (params.has("index")) {
                    final Object o = params.opt("index");
                    if (o instanceof Number) {
                        try {
                            index = Integer.parseInt(o.toString());
                        } catch (Exception e) {
                            if (null != mPluginCallback) {
                                mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[index]非整数格式");
                            }
                            return;
                        }
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[index]非整数格式");
                            return;
                        }
                    }
                } else {//index参数必填。
                    if (null != mPluginCallback) {
                        mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[index]为空");
                    }
                    return;
                }

                // text, iconPath and selectedIconPath are optional. Each stays null when absent
                // and must be a JSON string when present.
                String text = null;
                if (params.has("text")) {
                    final Object o = params.opt("text");
                    if (o instanceof String) {
                        text = o.toString();
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[text]非字符串格式");
                            return;
                        }
                    }
                }
                String iconPath = null;
                if (params.has("iconPath")) {
                    final Object o = params.opt("iconPath");
                    if (o instanceof String) {
                        iconPath = o.toString();
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[iconPath]非字符串格式");
                            return;
                        }
                    }
                }
                String selectedIconPath = null;
                if (params.has("selectedIconPath")) {
                    final Object o = params.opt("selectedIconPath");
                    if (o instanceof String) {
                        selectedIconPath = o.toString();
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[selectedIconPath]非字符串格式");
                            return;
                        }
                    }
                }

                try {
                    PageManager pageManager;
                    String lmaBridgeId = params.optString("lmabridgeid");
                    if (HybridCore.getInstance().isMiniAppMode()) {
                        pageManager = HybridCore.getInstance().getMiniAppPageManager(lmaBridgeId);
                    } else {
                        pageManager = HybridCore.getInstance().getPageManager();
                    }
                    if (null == pageManager) {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[PageManager is null]");
                        }
                        return;
                    }
                    boolean ok = false;
                    FragmentActivity currentActivity = pageManager.getCurrentActivity();
                    if (currentActivity instanceof ILMASplashPage) {
                        ILMASplashPage fra = (ILMASplashPage) currentActivity;
                        ok = fra.setTabBarItem(index, text, iconPath, selectedIconPath);
                    } else {
                        // The reflective lookup expects a primitive int index followed by three
                        // Strings. On this path the icon paths are first resolved against the mini
                        // app root.
                        Method success = (currentActivity.getClass()).getMethod("setTabBarItem", int.class, String.class, String.class, String.class);
                        if (success != null) {
                            // 小程序的地址转换成本地地址。
                            String lmaIconPath = iconPath;
                            String lmaSelectedIconPath = selectedIconPath;
                            // Icon paths are rewritten only when a bridge id is present and both
                            // paths are non-empty and not http or https URLs. If either path is
                            // remote or missing, both are passed through unchanged.
                            if (!TextUtils.isEmpty(lmaBridgeId) && !TextUtils.isEmpty(lmaIconPath)
                                    && !lmaIconPath.startsWith("http://") && !lmaIconPath.startsWith("https://")
                                    && !TextUtils.isEmpty(lmaSelectedIconPath)
                                    && !lmaSelectedIconPath.startsWith("http://") && !lmaSelectedIconPath.startsWith("https://")) {
                                String rootPath = LMAJSCoreManager.getInstance().getRootPath(lmaBridgeId);
                                if (!TextUtils.isEmpty(rootPath)) {
                                    // The root is given a trailing slash so that the prefix test
                                    // and the concatenation below do not join two segments without
                                    // a separator.
                                    if (!rootPath.endsWith("/")) rootPath = rootPath + "/";
                                    // A path that already starts with the root is left alone, so a
                                    // path that was resolved once is not prefixed a second time.
                                    if (!lmaIconPath.startsWith(rootPath)) {
                                        // A single leading slash is dropped before joining, so
                                        // "/img/a.png" under root "r/" becomes "r/img/a.png"
                                        // rather than "r//img/a.png". A path of exactly "/" keeps
                                        // its slash, because the length check requires more than
                                        // one character.
                                        if (lmaIconPath.length() > 1 && lmaIconPath.startsWith("/")) {
                                            lmaIconPath = lmaIconPath.substring(1);
                                        }
                                        lmaIconPath = rootPath + lmaIconPath;
                                    }
                                    if (!lmaSelectedIconPath.startsWith(rootPath)) {
                                        if (lmaSelectedIconPath.length() > 1 && lmaSelectedIconPath.startsWith("/")) {
                                            lmaSelectedIconPath = lmaSelectedIconPath.substring(1);
                                        }
                                        lmaSelectedIconPath = rootPath + lmaSelectedIconPath;
                                    }
                                }
                            }

                            success.invoke(currentActivity, index, text, lmaIconPath, lmaSelectedIconPath);
                        }
                    }

                    if (ok) {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendSuccessInfoJavascript((JSONObject) null);
                        }
                    } else {
                        if (null != mPluginCallback) {
                            mPluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:index入参不正确!");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (null != mPluginCallback) {
                        mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
                    }
                }
            }
        });

    }
}
