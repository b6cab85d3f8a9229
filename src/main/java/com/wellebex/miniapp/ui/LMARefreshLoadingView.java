/*
 * Draws a row of three dots near the top of the view, with one dot in darkColor and the other two
 * in lightColor. While the animation runs, a Handler moves the dark dot along every 300 ms. A
 * tri-state flag tracks the state: null before the first start, false while running, true after a
 * stop. The style setters only change colours, which are used on the next draw.
 */
package com.wellebex.miniapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class LMARefreshLoadingView extends View {
    private int darkColor = 0xff333333;
    private int lightColor = 0xff888888;
    /**
     * Dot radius in pixels, 4dp.
     */
    private float radios = 0f;
    private int darkIndex = 0;
    private Boolean stopAnim = null;
    private Paint paint = new Paint();

    public LMARefreshLoadingView(Context context) {
        this(context, null);
    }

    public LMARefreshLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radios = getResources().getDisplayMetrics().density * 4;
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    // 1: 切换高亮的点并在300ms后继续; 2: 停止动画
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                invalidate();
                // The dark dot cycles 0, 1, 2, 0.
                darkIndex++;
                darkIndex = darkIndex % 3;
                Message.obtain(mHandler).what = 1;
                sendEmptyMessageDelayed(1, 300);
            } else if (msg.what == 2) {
                removeMessages(1);
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0;i < 3;i++)
        {
            if (i == darkIndex) {
                paint.setColor(darkColor);
            }
            else {
                paint.setColor(lightColor);
            }

            // Centres are 3 radii apart from an offset based on the screen width, not the view
            // width. For example, width 1080 and density 3 give r = 12 and x = 512, 548, 584, with
            // y = 12.
            canvas.drawCircle((getResources().getDisplayMetrics().widthPixels - 20 * 4) / 2 + radios + i * (2 * radios + radios), radios, radios, paint);
        }
    }

    public void startAnim() {
        // Calls made while the animation is running are ignored, so they never queue a second
        // chain of ticks.
        if (stopAnim == null || stopAnim) {
            stopAnim = false;
            darkIndex = 0;
            mHandler.sendEmptyMessage(1);
        }
    }

    public void stopAnim() {
        stopAnim = true;
        darkIndex = 0;
        invalidate();
        // Pending ticks are removed right away so a following start is not cancelled.
        mHandler.removeMessages(1);
    }

    public boolean isAnimStarted() {
        return stopAnim != null && !stopAnim;
    }

    /**
     * Does not invalidate; the new colours appear at the next draw.
     */
    public void setLightSytle() {
        darkColor = 0x4dffffff;
        lightColor = 0xffffffff;
    }

    public void setDarkStyle() {
        darkColor = 0xff000000;
        lightColor = 0x4d000000;
    }
}
