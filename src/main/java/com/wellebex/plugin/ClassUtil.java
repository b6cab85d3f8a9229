/*
 * Maps a JS-API action to a plugin class name through string resources named after the action's
 * module.
 */
package com.wellebex.plugin;

import android.content.Context;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * The JS-API table: string resource jsapi_&lt;module&gt; holds the plugin class of module.
 */
public class ClassUtil {

    /** Plugin class name of action "module.method", or null when the module is not registered. */
    public static String getClassFromName(String action) {
        // With no dot, or a dot at index 0 as in ".scan", there is no module; for
        // "push.addEventListener" the resource looked up is jsapi_push.
        if (action == null || action.indexOf('.') <= 0) {
            return null;
        }
        String module = action.substring(0, action.indexOf('.'));
        Context context = HybridCore.getInstance().getContext();
        int id = context.getResources().getIdentifier("jsapi_" + module, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
