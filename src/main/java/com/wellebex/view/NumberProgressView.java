/*
 * Draws a horizontal progress bar with its percentage text sitting at the boundary between the
 * reached and unreached parts. setProgress clamps the value and triggers a redraw, and onDraw lays
 * out both lines and the text from the current width and the measured text width.
 */
package com.wellebex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 带数字的进度条：已完成部分、百分比文字、未完成部分
 */
public class NumberProgressView extends View {

    private int progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumberProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The text is 12sp, scaled by the user's font-size setting.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setProgress(int progress) {
        // Example: 150 is stored as 100 and -5 as 0, so the layout maths below stays inside the
        // view.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress + "%";
        float textWidth = paint.measureText(text);
        // Example: a width of 200 and text 40 wide give gap 10 and bar 140; at 50% the blue line
        // ends at 70, the text spans 80 to 120, and the grey line runs from 130 to 200.
        float gap = textWidth / 4;
        float y = getHeight() / 2f;
        float bar = getWidth() - textWidth - 2 * gap;
        float reached = bar * progress / 100f;
        // The line thickness follows the view height, a sixth of it.
        paint.setStrokeWidth(getHeight() / 6f);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        canvas.drawLine(0, y, reached, y, paint);
        // Subtracting half of descent plus ascent centres the text's glyphs vertically on the bar.
        canvas.drawText(text, reached + gap, y - (paint.descent() + paint.ascent()) / 2, paint);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(reached + textWidth + 2 * gap, y, getWidth(), y, paint);
    }
}
