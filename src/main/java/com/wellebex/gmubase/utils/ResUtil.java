/*
 * Wraps View.generateViewId so that views built in code and runtime objects share one process-wide
 * id counter.
 */
package com.wellebex.gmubase.utils;

import android.view.View;

/**
 * Ids made at run time: view ids of views built in code and unique ids of runtime objects
 * (player ids, sub-page tags).
 */
public class ResUtil {

    /** A new id, unique in this process and never one of aapt's resource ids. */
    public static int generateId() {
        return View.generateViewId();
    }
}
