/*
 * Draws an animated horizontal scan line over the camera preview, sized to the framing rectangle
 * from CameraManager. onMeasure and the first onDraw both read that rectangle and force the view
 * to its width and height. Later onDraw calls draw the line at pos, move it down and schedule the
 * next redraw, so the animation keeps itself going once drawing starts.
 */
package com.wellebex.scanninggmu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.google.zxing.ResultPoint;

/**
 * This view is overlaid on top of the camera preview. It sizes itself to the
 * framing rectangle and draws a moving scan line inside it.
 */
public final class ViewfinderView extends View {


	private static final long ANIMATION_DELAY = 100L;

	private final Paint paint;

	/**
	 * Stays null until CameraManager supplies a rectangle; until then onDraw draws nothing.
	 */
	private Rect frame;

	/**
	 * Vertical offset of the line in pixels, kept between 5 and the frame height minus 5.
	 */
	private int pos = 5;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setColor(Color.parseColor("#51D3F5"));
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The first successful fetch resizes the layout params, which must be LinearLayout params
		// because of the cast. It then returns without drawing, so the line first appears on the
		// next pass.
		if (frame == null) {
			frame = CameraManager.get().getFramingRect();
			if (frame != null) {
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) this.getLayoutParams();
				param.width = frame.right - frame.left;
				param.height = frame.bottom - frame.top;
				this.setLayoutParams(param);
				if(getParent() != null) {
					getParent().requestLayout();
				}
			}
			
			return;
		}

		int scrollX = this.getScrollX();
		int scrollY = this.getScrollY();

		// Draw the scan line, moving it down each frame and wrapping back
		// to the top once it leaves the frame
		if(pos < 5 || pos > frame.bottom - frame.top - 5){
			pos = 5;
		}
		canvas.drawLine(scrollX, scrollY + pos, scrollX + frame.right - frame.left,
			scrollY + pos, paint);
		pos += 10;


		// Request another update of the frame area at the animation interval.
		postInvalidateDelayed(ANIMATION_DELAY, 0, 0,
			frame.right - frame.left,frame.bottom - frame.top);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 重新计算边框大小宽高
		frame = CameraManager.get().getFramingRect();
		if (frame != null) {
			// EXACTLY overrides whatever size the parent offered.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(frame.right - frame.left,
				MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(frame.bottom - frame.top,
				MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void drawViewfinder() {
		invalidate();
	}

	public void drawResultBitmap(Bitmap barcode) {
		invalidate();
	}

	public void addPossibleResultPoint(ResultPoint point) {
	}

}
