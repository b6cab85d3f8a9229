/*
 * Draws a loading indicator: a thin grey ring with a blue dot circling it, the dot set inside a
 * white halo. startLoading builds an endless linear ValueAnimator whose updates set currentAngle
 * and invalidate the view, and onDraw places the dot from that angle. stopAnimation cancels and
 * drops the animator, leaving the dot where it stopped.
 */
package com.wellebex.miniapp.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.wellebex.gmubase.utils.GmuUtils;

public class RollBallView extends View {

	private Paint mPaint;
	private Paint bgPaint;
	private ValueAnimator animator;//属性动画生成时角度的变化值，控制转一圈的时间
	private float mCycleTime = 1500;

	private float mRingRadius;//圆环的半径
	private float mRingWidth;//圆环的宽度
	/**
	 * -1 also marks the not-yet-started state that startLoading checks; until the first animation
	 * update, the dot is drawn at -1 radians.
	 */
	private double currentAngle = -1;//小球当前的角度
	private float mGlobuleRadius;//小球半径

	private int mRingColor = Color.parseColor("#E9E9E9");
	private int mGlobColor = Color.parseColor("#48ACFF");

	public RollBallView(Context context) {
		this(context, null);
	}

	public RollBallView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RollBallView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mRingWidth = GmuUtils.dip2px(context, 1);
		mGlobuleRadius = GmuUtils.dip2px(context, 2);
		mPaint = new Paint();
		bgPaint = new Paint();
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setAntiAlias(true);
		bgPaint.setColor(Color.WHITE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// The 100 px default applies when a dimension is UNSPECIFIED. An AT_MOST height is capped
		// by the chosen width, so AT_MOST 80 width with AT_MOST 300 height gives 80x80.
		int mWidth = 100, mHeight = 100;//设置宽和高的默认值
		//EXACTLY时使用给定尺寸，AT_MOST时不超过给定尺寸，高度不超过宽度
		if (widthMode == MeasureSpec.EXACTLY) {
			mWidth = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			mWidth = Math.min(mWidth, widthSize);
		}
		if (heightMode == MeasureSpec.EXACTLY) {
			mHeight = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			mHeight = Math.min(mWidth, heightSize);
		}

		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The shorter side defines a square drawing area at the top-left, and the center y reuses
		// the x value.
		int ww = Math.min(getWidth(), getHeight());
		int mCenterX = ww / 2;
		int mCenterY = ww / 2;
		// The ring radius leaves room for the dot and its halo. With ww 100 and a 4 px dot, 50 - 4
		// - 11 = 35, so the 12 px halo reaches 47, inside the 50 px half-width.
		mRingRadius = ww / 2 - mGlobuleRadius - 11;
		// 绘制底部圆形弧线
		mPaint.setStrokeWidth(mRingWidth);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setColor(mRingColor);
		canvas.drawCircle(mCenterX, mCenterY, mRingRadius, mPaint);


		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
		mPaint.setColor(mGlobColor);

		drawBall(canvas, mCenterX);
	}

	private void drawBall(Canvas canvas, int mCenterX) {
		//根据中心坐标、圆环半径和当前角度计算小球的坐标
		float cx = mCenterX + (float) (mRingRadius * Math.cos(currentAngle));
		// Angle 0 puts the dot to the right of the center; because screen y grows downward, rising
		// angles move it clockwise.
		float cy = (float) (mCenterX + mRingRadius * Math.sin(currentAngle));
		canvas.drawCircle(cx, cy, mGlobuleRadius + 8, bgPaint);
		canvas.drawCircle(cx, cy, mGlobuleRadius, mPaint);
	}

	private void startRoll() {
		animator = ValueAnimator.ofFloat(0.0f, 1.0f);
		animator.setDuration((long) mCycleTime).setRepeatCount(ValueAnimator.INFINITE);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				//角度赋值
				float angle = +(float) animation.getAnimatedValue() * 360;
				// The animated fraction 0..1 maps to 0..360 degrees, then to radians; for example,
				// 0.25 gives 90° = π/2, the bottom of the ring.
				currentAngle = (float) (angle * (Math.PI / 180));
				//更新UI
				invalidate();
			}
		});
		//设置插值器
		animator.setInterpolator(new LinearInterpolator());//线性插值器，为匀速效果。
		// Each full lap lasts mCycleTime, 1500 ms, and the lap repeats without end until
		// cancelled.
		animator.start();
	}


	/**
	 * 开始加载
	 */
	public void startLoading() {
		//调用正式加载的唯一入口
		if (currentAngle == -1) {
			// Starts only while currentAngle still holds -1; once the first update has set an
			// angle, later calls do nothing.
			startRoll();
		}
	}

	/**
	 * 停止旋转,释放资源
	 */
	public void stopAnimation() {
		// Before cancelling, the resting dot is pushed forward by a random amount below one
		// radian.
		if (animator != null) {
			//小球当前停留的角度
			currentAngle += Math.random();
			//释放变换，释放监听
			animator.cancel();
			// Removing the listeners stops further invalidate calls, and clearing the field makes
			// a second stopAnimation call do nothing.
			animator.removeAllUpdateListeners();
			animator = null;
		}
	}
}
