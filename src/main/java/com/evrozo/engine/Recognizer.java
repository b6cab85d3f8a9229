package com.evrozo.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.RecognitionResult;
import com.idcard.TRECAPI;

/**
 * Reads one kind of document with the OCR engine.
 */
public interface Recognizer {

    /**
     * A preview frame of the scan mode; rectangle is the finder frame in the bitmap. Null means
     * nothing read yet (keep scanning).
     */
    RecognitionResult recognizeScan(Bitmap bitmap, Rect rectangle, FinderView finderView, Context context, TRECAPI engine, EngineConfig engineConfig);

    /** A photo of the take mode; the result's info code tells success (200) or failure. */
    RecognitionResult recognizeTake(Bitmap bitmap, Rect cropRect, FinderView finderView, Context context, TRECAPI engine, EngineConfig engineConfig);
}
