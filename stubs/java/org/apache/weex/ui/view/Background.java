// Stand-in for the Weex SDK (org.apache.weex), not served by any registry.
package org.apache.weex.ui.view;

import android.graphics.Bitmap;

/** A component's CSS background as DrawUtil paints it: image, repeat, corner radii (8 values), size. */
public class Background {
    private final Bitmap image;
    private final String repeat;
    private final float[] radius;
    private final String bgSize;

    public Background(Bitmap image, String repeat, float[] radius, String bgSize) {
        this.image = image;
        this.repeat = repeat;
        this.radius = radius;
        this.bgSize = bgSize;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getRepeatString() {
        return repeat;
    }

    public float[] getBordarRadius() {
        return radius;
    }

    public String getBgSize() {
        return bgSize;
    }
}
