/*
 * Clips every draw of the image to the largest circle centred in the view.
 */
package com.wellebex.safe_operation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Avatar image clipped to a circle.
 */
public class RoundImageView extends ImageView {

    /**
     * Reused on each draw so that onDraw allocates nothing.
     */
    private final Path mClip = new Path();

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mClip.reset();
        // The radius is half the shorter side, so a 200×120 view gets radius 60 centred at (100,
        // 60).
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(mClip);
        super.onDraw(canvas);
    }
}
