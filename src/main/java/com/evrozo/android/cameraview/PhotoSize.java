/*
 * Holds an immutable width and height; toString prints them as, for example, 1280x720.
 */
package com.evrozo.android.cameraview;

/**
 * Size in pixels of a camera preview or photo.
 */
public class PhotoSize {

    public final int width;
    public final int height;

    public PhotoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
