/*
 * One callback per finished download; check drawable for null before using it.
 */
package com.wellebex.gmubase.Interface;

import android.graphics.drawable.Drawable;

/**
 * Told when an image download ends: the image (null when it failed) and its url.
 */
public interface IDownloadInterface {
    void onImageLoader(Drawable drawable, String url);
}
