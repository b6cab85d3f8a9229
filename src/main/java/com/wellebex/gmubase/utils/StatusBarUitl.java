/*
 * Toggles SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on the activity's decor view and keeps all its other
 * system UI flags. Below API 23 (M), where the flag does not exist, and for a null activity,
 * nothing changes.
 */
package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Status bar look of an activity (name as the callers spell it).
 */
public class StatusBarUitl {

    /** dark: dark status bar text and icons (for a light bar); else light ones. */
    public static void setStatusTextColor(boolean dark, Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
