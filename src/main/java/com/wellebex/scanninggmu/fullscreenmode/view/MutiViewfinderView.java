/*
 * Draws the viewfinder overlay for the scanner: a scan-line image that slides down the view over
 * and over. drawViewfinder shows the line and starts the slide, and cleanCanvas stops it and
 * removes the line. Setup happens only in the two-argument constructor, which inflates the layout
 * and starts the animation at once.
 */
package com.wellebex.scanninggmu.fullscreenmode.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ScreenUtils;
import com.wellebex.scanninggmu.R;
import com.wellebex.scanninggmu.fullscreenmode.model.GMUScanConfig;

public final class MutiViewfinderView extends LinearLayout {

    private ImageView scanLineImageView;

    private TranslateAnimation anim;

    /**
     * Stored by setScanConfig but not read elsewhere in this class.
     */
    private GMUScanConfig gmuScanConfig;

    public void setScanConfig(GMUScanConfig config) {
        this.gmuScanConfig = config;

    }
    /**
     * This constructor does no inflation, so scanLineImageView stays null and the null checks in
     * drawViewfinder and cleanCanvas make both do nothing.
     */
    public MutiViewfinderView(Context context) {
        super(context);
    }

    public MutiViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private Context context;

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.scanning_gmu_multi_finer_view, this);
        scanLineImageView = findViewById(R.id.scanLine);
        scanLineImageView.setVisibility(VISIBLE);
        startAnim();
    }

    private void startAnim() {
        // Returning early while an animation is still running keeps repeated drawViewfinder calls
        // from restarting the line partway through.
        if (anim != null && anim.hasStarted() && !anim.hasEnded()) {
            return;
        }
        //屏幕得宽
        ScreenUtils.getScreenWidth(getContext());
        float fromY=0f;
        // The line travels from the top to GmuUtils.dip2px(context, 350). With linear motion over
        // 2500 ms, it is halfway to toY at 1250 ms and then jumps back to 0.
        float toY=GmuUtils.dip2px(getContext(),350)+0f;


        anim = new TranslateAnimation(0,0, fromY, toY);
        //循环模式
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        //滚动一次所需要得时间2.5 秒
        anim.setDuration(2500);
        //匀速运动
        anim.setInterpolator(new LinearInterpolator());
        //把动画效果绑定到imageView上
        scanLineImageView.setAnimation(anim);
        anim.startNow();

    }



    private void stopAnim() {
        // Only a running animation is cancelled and detached; one that never started or has
        // already ended is left alone.
        if (anim != null && anim.hasStarted() && !anim.hasEnded()) {
            anim.cancel();
            scanLineImageView.setAnimation(null);
        }
    }



    public void drawViewfinder() {
        if (null != scanLineImageView) {
            scanLineImageView.setVisibility(VISIBLE);
            startAnim();
        }
    }

    public void cleanCanvas() {
        if (null != scanLineImageView) {
            stopAnim();
            // GONE, not INVISIBLE, removes the line from layout until drawViewfinder makes it
            // visible again.
            scanLineImageView.setVisibility(GONE);
        }
    }


    public void destroyView() {
        // Sets the animation to null so a later startAnim builds a new one instead of hitting the
        // early return.
        if (anim != null) {
            anim.cancel();
            anim = null;
        }
    }


}
