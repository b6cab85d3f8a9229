// Stand-in for the Weex SDK (org.apache.weex), not served by any registry.
package org.apache.weex.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/** Screen sizes and Weex units (a page is viewport units wide; the screen is screen-width px wide). */
public class WXViewUtils {
    public static float getWebPxByWidth(float pxValue, int customViewport) {
        return pxValue * customViewport / Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /** A tall full-screen device (screen ratio 2:1 or more, e.g. 18.7:9). */
    public static boolean isAllScreenDevice() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        float longSide = Math.max(dm.widthPixels, dm.heightPixels);
        float shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        return longSide / shortSide >= 1.97f;
    }
}
