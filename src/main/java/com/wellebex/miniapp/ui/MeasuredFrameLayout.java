/*
 * Lets a caller fix a FrameLayout's measured size to a width and height it supplies, overriding
 * the size the parent's measure specs would give. forceUpdateSize stores the size and requests
 * layout. onMeasure then measures normally and replaces the result only while forcing is on, the
 * stored size differs from the spec size, and neither stored value is zero.
 */
package com.wellebex.miniapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MeasuredFrameLayout extends FrameLayout {
    private int mWidth, mHeight;
    private boolean mForceUpdate = false;

    public MeasuredFrameLayout(Context context) {
        super(context);
    }

    public MeasuredFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are still measured against the parent's specs; only this view's own reported
        // size changes. For example, specs of 1080x1920 with a forced 720x400 report 720x400.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mForceUpdate) {
            final int width = View.MeasureSpec.getSize(widthMeasureSpec);
            final int height = View.MeasureSpec.getSize(heightMeasureSpec);

            if (width != mWidth || height != mHeight) {
                // A stored width or height of zero leaves the normal measurement in place.
                if (mWidth * mHeight != 0) {
                    setMeasuredDimension(mWidth, mHeight);
                }
            }
        }
    }

    public void forceUpdateSize(int width, int height, boolean isForce) {
        mWidth = width;
        mHeight = height;
        mForceUpdate = isForce;
        requestLayout();
    }
}
