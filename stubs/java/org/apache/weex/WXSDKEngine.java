// Stand-in for the Weex SDK (org.apache.weex), not served by any registry.
package org.apache.weex;

import android.app.Application;

import org.apache.weex.bridge.WXModuleManager;
import org.apache.weex.common.WXException;
import org.apache.weex.common.WXModule;

/** Engine entry: start-up, module registration and the options handed to every page. */
public class WXSDKEngine {

    /** This stand-in has no renderer and no JS engine to start. */
    public static void initialize(Application application) {
    }

    /** A later registration under the same name replaces the earlier one. */
    public static void registerModule(String moduleName, Class<? extends WXModule> moduleClass) throws WXException {
        // Returns nothing here; Weex's registerModule returns a boolean telling whether
        // registration succeeded.
        WXModuleManager.registerModule(moduleName, moduleClass);
    }

    /** Options the renderer gives every page's environment; this stand-in has no renderer to read them. */
    public static void addCustomOptions(String key, String value) {
    }
}
