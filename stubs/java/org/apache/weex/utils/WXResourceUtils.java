// Stand-in for the Weex SDK (org.apache.weex), not served by any registry.
package org.apache.weex.utils;

import android.graphics.Color;

/** CSS colours (#rgb, #rrggbb, #aarrggbb, names) to Android colours. */
public class WXResourceUtils {
    public static int getColor(String color) {
        try {
            String c = color.trim();
            if (c.length() == 4 && c.charAt(0) == '#') {
                c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
            }
            // rgb() and rgba() forms give Integer.MIN_VALUE here; Weex's getColor parses them.
            return Color.parseColor(c);
        } catch (RuntimeException e) {
            return Integer.MIN_VALUE;
        }
    }
}
