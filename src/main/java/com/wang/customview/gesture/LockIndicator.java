/*
 * Draws nine circles in a square grid sized by the view's shorter side; setPath stores the pattern
 * and redraws.
 */
package com.wang.customview.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Small 3x3 preview of a pattern: the nodes whose numbers the path holds are filled.
 */
public class LockIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String path = "";

    public LockIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#1E6FD9"));
        paint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    public void setPath(String path) {
        // Null becomes empty, so onDraw can call indexOf without a check and every circle draws as
        // an outline.
        this.path = path == null ? "" : path;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a 90 by 120 view gives 30-pixel cells and circles of radius 10.
        float cell = Math.min(getWidth(), getHeight()) / 3f;
        float radius = cell / 3f;
        for (int i = 0; i < 9; i++) {
            // Circle i is filled when digit i+1 appears anywhere in the path, so the order of the
            // pattern is not shown.
            paint.setStyle(path.indexOf(String.valueOf(i + 1)) >= 0 ? Paint.Style.FILL : Paint.Style.STROKE);
            // The row is i / 3 and the column i % 3, filling left to right then down, so node 5 is
            // the centre.
            canvas.drawCircle(cell * (i % 3) + cell / 2, cell * (i / 3) + cell / 2, radius, paint);
        }
    }
}
