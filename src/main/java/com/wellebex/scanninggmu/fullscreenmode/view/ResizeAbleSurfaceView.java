/*
 * A SurfaceView whose measured size can be pinned by resize. Until both dimensions are set, it
 * measures like a normal SurfaceView.
 */
package com.wellebex.scanninggmu.fullscreenmode.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class ResizeAbleSurfaceView extends SurfaceView {

    /**
     * -1 marks a size that has not been set. Both must differ from -1 before onMeasure uses them.
     */
    private int mWidth = -1, mHeight = -1;

    public ResizeAbleSurfaceView(Context context) {
        super(context);
    }

    public ResizeAbleSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeAbleSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Once resize has been called, the parent's measure specs are ignored. For example,
        // resize(1080, 1440) makes the view measure 1080x1440 whatever size the parent offers.
        if ((mWidth != -1 && mHeight != -1)) {
            this.setMeasuredDimension(mWidth, mHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void resize(int width, int height) {
        mWidth = width;
        mHeight = height;
        // Fixes the surface buffer size to match, then requests a new layout pass so onMeasure
        // applies the new dimensions.
        getHolder().setFixedSize(width, height);
        requestLayout();
        invalidate();
    }

}
