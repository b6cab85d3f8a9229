/*
 * Single callback that receives one OCR camera result: field JSON, card image and face image.
 */
package com.wellebex.native_ocr.JSAPI;

import android.graphics.Bitmap;

/**
 * Receives what the OCR camera read: the fields as JSON text, the card picture and the face.
 */
public interface IOCRCallback {

    void photoResultCallback(String json, Bitmap image, Bitmap face);
}
