/*
 * Reads the display metrics for the gesture views: the raw pixel size, and pixel to dp conversion.
 */
package com.wang.customview.gesture;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and unit helpers of the gesture views.
 */
public class CommonUtil {

    /** {width, height} of the screen in pixels. */
    public static int[] getScreenDispaly(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static int px2dip(Context context, int pxValue) {
        // Adding 0.5 before the cast rounds to the nearest value: 45 px at density 2 gives 22.5 +
        // 0.5, which is 23 dp.
        return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
