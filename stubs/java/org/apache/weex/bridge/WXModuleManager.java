// Stand-in for the Weex SDK (org.apache.weex), not served by any registry.
package org.apache.weex.bridge;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.annotation.JSMethod;
import org.apache.weex.common.WXException;
import org.apache.weex.common.WXModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Registered modules and the calls pages make on them: module.method(args) finds the page's
 * module object (made on first use), the @JSMethod method of that name, converts the arguments
 * (JSON values; JS functions arrive as JSCallback) to its parameter types and runs it, on the UI
 * thread if it asks for it, else on the calling (JS) thread, whose caller gets the return value.
 */
public class WXModuleManager {
    private static final Map<String, Class<? extends WXModule>> sModules = new HashMap<>();
    private static final Map<WXSDKInstance, Map<String, WXModule>> sInstanceModules = new WeakHashMap<>();

    /**
     * Takes the class itself; Weex's WXModuleManager.registerModule takes a ModuleFactory and a
     * global flag instead.
     */
    public static void registerModule(String moduleName, Class<? extends WXModule> moduleClass) {
        sModules.put(moduleName, moduleClass);
    }

    /**
     * Weex's callModuleMethod takes the instance id and a JSONArray of arguments instead.
     */
    public static Object callModuleMethod(WXSDKInstance instance, String moduleName, String methodName,
                                          Object... args) throws Exception {
        final WXModule module = findModule(instance, moduleName);
        for (final Method method : module.getClass().getMethods()) {
            JSMethod jsMethod = method.getAnnotation(JSMethod.class);
            // Matches the Java method name only; Weex looks a method up by its JSMethod alias when
            // one is set.
            if (jsMethod == null || !method.getName().equals(methodName)) {
                continue;
            }
            Type[] types = method.getGenericParameterTypes();
            final Object[] params = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Object arg = i < args.length ? args[i] : null;
                params[i] = arg == null || method.getParameterTypes()[i].isInstance(arg)
                        ? arg : TypeUtils.cast(arg, types[i], ParserConfig.getGlobalInstance());
            }
            if (jsMethod.uiThread() && Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            invoke(module, method, params);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                return null;
            }
            return invoke(module, method, params);
        }
        throw new WXException("no method " + moduleName + "." + methodName);
    }

    private static Object invoke(WXModule module, Method method, Object[] params) throws Exception {
        try {
            return method.invoke(module, params);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    private static synchronized WXModule findModule(WXSDKInstance instance, String moduleName) throws Exception {
        Map<String, WXModule> modules = sInstanceModules.get(instance);
        if (modules == null) {
            modules = new HashMap<>();
            sInstanceModules.put(instance, modules);
        }
        WXModule module = modules.get(moduleName);
        if (module == null) {
            Class<? extends WXModule> moduleClass = sModules.get(moduleName);
            if (moduleClass == null) {
                throw new WXException("no module " + moduleName);
            }
            module = moduleClass.newInstance();
            module.mWXSDKInstance = instance;
            modules.put(moduleName, module);
        }
        return module;
    }

    public static synchronized void onActivityDestroy(WXSDKInstance instance) {
        Map<String, WXModule> modules = sInstanceModules.remove(instance);
        if (modules != null) {
            for (WXModule module : modules.values()) {
                module.onActivityDestroy();
            }
        }
    }
}
