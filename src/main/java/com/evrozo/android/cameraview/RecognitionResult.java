/*
 * Carries one read from a recognizer to CameraActivity, which treats info code 200 as success and
 * then hands both bitmaps to its subclass.
 */
package com.evrozo.android.cameraview;

import android.graphics.Bitmap;

import com.evrozo.engine.InfoCollection;

/**
 * What a recognizer read: the fields (info), the picture read and the picture of a field (e.g.
 * the face of an ID card, the logo of a bank card).
 */
public class RecognitionResult {

    /**
     * Always present, so callers set the code and fields without a null check.
     */
    private final InfoCollection info = new InfoCollection();
    private Bitmap bitmap;
    private Bitmap fieldBitmap;

    public InfoCollection getInfo() {
        return info;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getFieldBitmap() {
        return fieldBitmap;
    }

    public void setFieldBitmap(Bitmap fieldBitmap) {
        this.fieldBitmap = fieldBitmap;
    }
}
