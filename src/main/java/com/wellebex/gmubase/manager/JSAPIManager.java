/*
 * Decides per call whether a page URL may use a JS-API module. It reads the "jsapi" GMU config
 * afresh on every call rather than caching it, so a changed whitelist applies on the next call.
 * Local pages pass before any config is read.
 */
package com.wellebex.gmubase.manager;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Which pages may call which JS-API modules. Local pages (file:, the app's offline packages) may
 * call all; a page from the net only the modules its host is given in GMU config "jsapi":
 * config.apiWhiteList {"&lt;host&gt;": ["&lt;module&gt;" or "*", ...]}.
 */
public class JSAPIManager {

    private static JSAPIManager sInstance;

    public static synchronized JSAPIManager getInstance() {
        if (sInstance == null) {
            sInstance = new JSAPIManager();
        }
        return sInstance;
    }

    /** Whether the page at url may call module category. */
    public boolean requestAction(String url, String category) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // a mini app's root is a plain local path (LMAJSCoreManager.getRootPath), as local as file:
        if ("file".equalsIgnoreCase(scheme) || (scheme == null && url.startsWith("/"))
                || (host != null && host.endsWith(".vhost.light.com"))) {
            return true;
        }
        // Any missing level ends in a null modules array and so a refusal: the config, its
        // "config" object, apiWhiteList, or the host's entry. A URL that yields no host is refused
        // the same way.
        JSONObject config = GmuManager.getInstance().loadGmuConfig("jsapi");
        JSONObject whiteList = config == null || config.optJSONObject("config") == null ? null
                : config.optJSONObject("config").optJSONObject("apiWhiteList");
        JSONArray modules = whiteList == null || host == null ? null : whiteList.optJSONArray(host);
        if (modules == null) {
            return false;
        }
        for (int i = 0; i < modules.length(); i++) {
            String module = modules.optString(i);
            // Matching is exact and case-sensitive. With ["*"] any category passes; with
            // ["device"], "device" passes and "Device" fails. A null category matches only "*".
            if ("*".equals(module) || module.equals(category)) {
                return true;
            }
        }
        return false;
    }
}
