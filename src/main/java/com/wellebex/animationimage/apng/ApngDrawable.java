/*
 * Turns a parsed APNG into full-canvas bitmaps, one per frame, by replaying each frame's blend and
 * dispose steps on one working canvas. The frames play through the Drawable scheduling callbacks:
 * draw shows the current frame, and the first draw calls start. start schedules run; each run
 * advances mCurrent, invalidates, and schedules the next run after that frame's delay until the
 * loop limit is reached. When playback ends, the last frame stays drawn.
 */
package com.wellebex.animationimage.apng;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.wellebex.animationimage.apng.decode.ApngParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays an APNG file: all frames are composed up front (icons are small); the animation starts
 * the first time the drawable is drawn and plays the file's number of times, or the loop limit.
 */
public class ApngDrawable extends Drawable implements Animatable, Runnable {

    /**
     * Frame i is shown for mDelays.get(i) ms; both lists are filled together, so they always have
     * the same size.
     */
    private final List<Bitmap> mFrames = new ArrayList<Bitmap>();
    private final List<Integer> mDelays = new ArrayList<Integer>();
    private final int mWidth;
    private final int mHeight;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int mLoopLimit;
    /**
     * Index of the frame drawn now; it stays on the last frame once the loops run out.
     */
    private int mCurrent;
    /**
     * Completed passes. This count is never reset, so a start after the limit was reached ends
     * again at the next run without replaying.
     */
    private int mLoops;
    private boolean mRunning;
    /**
     * Set by the first start, so draw calls start only once and a later stop is not undone by a
     * redraw.
     */
    private boolean mStarted;

    private ApngDrawable(ApngParser.Apng apng) {
        mWidth = apng.width;
        mHeight = apng.height;
        mLoopLimit = apng.numPlays;
        // Math.max(1, ...) is needed because createBitmap rejects zero sizes; a header with width
        // 0 still gets a 1×1 canvas.
        Bitmap canvasBitmap = Bitmap.createBitmap(Math.max(1, mWidth), Math.max(1, mHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        for (ApngParser.Frame frame : apng.frames) {
            Bitmap image = BitmapFactory.decodeByteArray(frame.png, 0, frame.png.length);
            // A frame whose PNG does not decode is skipped and gets no entry in either list.
            if (image == null) {
                continue;
            }
            Rect region = new Rect(frame.xOffset, frame.yOffset, frame.xOffset + frame.width, frame.yOffset + frame.height);
            // For dispose op 2, the canvas is copied before drawing so it can be put back after
            // the frame is recorded.
            Bitmap before = frame.disposeOp == 2 ? canvasBitmap.copy(Bitmap.Config.ARGB_8888, true) : null;
            // Blend op 0 replaces the region: it is cleared first so the frame's transparent
            // pixels do not show the previous content.
            if (frame.blendOp == 0) {
                clear(canvas, region);
            }
            canvas.drawBitmap(image, frame.xOffset, frame.yOffset, null);
            // This copy is the frame that gets shown; the working canvas keeps changing for the
            // next frames.
            mFrames.add(canvasBitmap.copy(Bitmap.Config.ARGB_8888, false));
            // Delays under 10 ms are raised to 10, so a 0 ms frame shows for 10 ms.
            mDelays.add(Math.max(frame.delayMs, 10));
            // Disposal runs after the frame is recorded, so it changes only what the next frame is
            // drawn over.
            if (frame.disposeOp == 1) {
                clear(canvas, region);
            } else if (before != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(before, 0, 0, null);
            }
        }
    }

    /** The animation of the APNG file at path; null when it can't be read. */
    public static ApngDrawable fromFile(String path) {
        try {
            ApngDrawable drawable = new ApngDrawable(ApngParser.parse(path));
            if (drawable.mFrames.isEmpty()) {
                return null;
            }
            // Bounds default to the image size, so the drawable can be drawn without a setBounds
            // call.
            drawable.setBounds(0, 0, drawable.mWidth, drawable.mHeight);
            return drawable;
        } catch (IOException e) {
            return null;
        }
    }

    /** How many times the animation plays (0 = endlessly). */
    public void setLoopLimit(int loopLimit) {
        mLoopLimit = loopLimit;
    }

    /** The still image of the last frame, as the animation ends. */
    public Drawable getLastFrameDrawable() {
        // Always the last composed frame, not the frame currently shown.
        return new BitmapDrawable(Resources.getSystem(), mFrames.get(mFrames.size() - 1));
    }

    @Override
    public void draw(Canvas canvas) {
        // The frame is scaled to the bounds, with mPaint's filtering, alpha and color filter.
        canvas.drawBitmap(mFrames.get(mCurrent), null, getBounds(), mPaint);
        if (!mStarted) {
            start();
        }
    }

    @Override
    public void start() {
        mStarted = true;
        // A one-frame image never animates. mStarted is still set, so draw does not keep calling
        // start.
        if (mRunning || mFrames.size() < 2) {
            return;
        }
        mRunning = true;
        // The first switch happens after the delay of the frame shown now.
        scheduleSelf(this, SystemClock.uptimeMillis() + mDelays.get(mCurrent));
    }

    @Override
    public void stop() {
        mRunning = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    /** Shows the next frame. */
    @Override
    public void run() {
        // A run still queued after stop does nothing.
        if (!mRunning) {
            return;
        }
        if (mCurrent == mFrames.size() - 1) {
            mLoops++;
            // Example with a limit of 2 and 3 frames: the first end of the last frame counts loop
            // 1 and wraps to frame 0; the second end counts loop 2 and stops on the last frame. A
            // limit of 0 never stops.
            if (mLoopLimit > 0 && mLoops >= mLoopLimit) {
                mRunning = false;
                return;
            }
            mCurrent = 0;
        } else {
            mCurrent++;
        }
        invalidateSelf();
        scheduleSelf(this, SystemClock.uptimeMillis() + mDelays.get(mCurrent));
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Frames may contain transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Clipping before CLEAR makes only the region transparent; save and restore undo the clip for
     * later drawing.
     */
    private static void clear(Canvas canvas, Rect region) {
        canvas.save();
        canvas.clipRect(region);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.restore();
    }
}
