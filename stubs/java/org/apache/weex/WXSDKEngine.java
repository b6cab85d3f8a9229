// Stand-in for the Weex SDK (org.apache.weex), not served by any registry.
package org.apache.weex;

import android.app.Application;
import android.text.TextUtils;

import org.apache.weex.bridge.WXModuleManager;
import org.apache.weex.common.WXException;
import org.apache.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

/** Engine entry: start-up, module registration and the options handed to every page. */
public class WXSDKEngine {
    private static final Map<String, String> sCustomOptions = new HashMap<>();
    private static Application sApplication;

    public static void initialize(Application application) {
        sApplication = application;
    }

    /** A later registration under the same name replaces the earlier one (e.g. the engine's own stream). */
    public static void registerModule(String moduleName, Class<? extends WXModule> moduleClass) throws WXException {
        if (TextUtils.isEmpty(moduleName) || moduleClass == null) {
            throw new WXException("bad module " + moduleName);
        }
        WXModuleManager.registerModule(moduleName, moduleClass);
    }

    public static void addCustomOptions(String key, String value) {
        sCustomOptions.put(key, value);
    }
}
