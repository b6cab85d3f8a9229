/*
 * Paints a view's background bitmap onto a canvas, tiling it by a repeat mode read from a
 * Background object. Both methods use the view's scroll offset plus its measured size as the
 * drawing rectangle, so tiles stay aligned with the visible area while the content scrolls.
 * drawBackground can also clip to rounded corners and scale the tile to a percentage of the view
 * through a two-value size string. When that size string cannot be parsed or is negative, it tiles
 * the bitmap at its own size instead.
 */
package org.apache.weex.ui.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import java.text.NumberFormat;

public class DrawUtil {
	private static final String TAG="DrawUtil";

	/**
	 * Tiles the bitmap at its own size with no clipping or scaling, starting from the top-left
	 * corner; repeat-x and repeat-y draw a single row or column. Any other repeat string draws
	 * nothing, and a null repeat string throws inside the try, which the empty catch absorbs.
	 */
	public static void drawBackground2(View view, Background background, Canvas canvas){
		if (background == null) {
			return;
		}
		Paint paint = new Paint();
		paint.setDither(true);

		int left = view.getScrollX();
		int top = view.getScrollY();
		int right = view.getMeasuredWidth()+left;
		int bottom = view.getMeasuredHeight()+top;
		if (background.getImage() != null) {
			try {
				Bitmap bgBitmap = background.getImage();

				float bgWidth = bgBitmap.getWidth();
				float bgHeight = bgBitmap.getHeight();
				float vWidth = right - left;
				float vHeight = bottom - top;
				// Counts are rounded up, so a 240 px view with a 100 px bitmap gets 3
				// tiles covering the whole view. Values below 1 are raised to 1 so at least one tile is
				// drawn.
				float sx = (float) Math.ceil(vWidth / bgWidth);
				float sy = (float) Math.ceil(vHeight / bgHeight);
				if (sx < 1) {
					sx = 1;
				}
				if (sy < 1) {
					sy = 1;
				}
				if (background.getRepeatString().equals("no-repeat")) {
					canvas.drawBitmap(bgBitmap, left, top, paint);
				} else if (background.getRepeatString().equals("repeat-x")) {
					for (int x = 0; x < sx; x++) {
						canvas.drawBitmap(bgBitmap, left+ x * bgWidth,  top,paint);
					}
				} else if (background.getRepeatString().equals("repeat-y")) {
					for (int y = 0; y < sy; y++) {
						canvas.drawBitmap(bgBitmap, left, top + y * bgHeight, paint);
					}
				} else if (background.getRepeatString().equals("repeat")) {
					// For repeat, one column of tiles is first stamped into an offscreen bitmap
					// that is one tile wide and as tall as the view, then that column is copied sx
					// times across; the column bitmap is recycled afterwards, so it must not be
					// drawn after this block.
					Bitmap paddingBitmap = Bitmap.createBitmap ((int)bgWidth, (int)vHeight, Bitmap.Config.ARGB_8888);
					Canvas bgcanvas = new Canvas(paddingBitmap);

					float y = 0;
					//绘制Y轴上的图片
					for(int i=0;i<sy;i++){
						bgcanvas.drawBitmap(bgBitmap, 0, y, paint);
						y+=(int)bgHeight;
					}

					//绘制X轴上的图片,并叠加上面的
					for(int i=0;i<sx;i++){
						canvas.drawBitmap(paddingBitmap, left+(int)(i*bgWidth), top, paint);
					}
					paddingBitmap.recycle();
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Any corner radius above zero turns on rounded clipping; the eight values from
	 * getBordarRadius go straight to Path.addRoundRect as x/y radius pairs per corner. The
	 * hardware layer and the draw filter make scaled bitmaps filtered and edges anti-aliased.
	 */
	public static void drawBackground(View view, Background background, Canvas canvas) {
		if (background == null) {
			return;
		}

		float[] corn=new float[8];
		boolean isCircle=false;
		if(background.getBordarRadius() != null){
			corn = background.getBordarRadius();
			for(float c : corn){
				if(c > 0){
					isCircle = true;
				}
			}
		}

		int left = view.getScrollX();
		int top = view.getScrollY();
		int right = view.getMeasuredWidth()+left;
		int bottom = view.getMeasuredHeight()+top;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);

		view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		if (background.getImage() != null) {
			try {
				float bgWidth = background.getImage().getWidth();
				float bgHeight = background.getImage().getHeight();
				float vWidth = right - left;
				float vHeight = bottom - top;
				// Counts round to the nearest integer and gain one if that falls short: a 240 px
				// view over a 100 px bitmap rounds to 2, and 2 < 2.4 makes it 3, while 250 px
				// rounds straight to 3.
				float sx = Math.round(vWidth / bgWidth);
				float sy = Math.round(vHeight / bgHeight);
				// 只加1
				if(sx < vWidth/bgWidth) {
					sx+=1;
				}
				if(sy < vHeight/bgHeight) {
					sy+=1;
				}
				if (sx < 1) {
					sx = 1;
				}
				if (sy < 1) {
					sy = 1;
				}

				//圆角裁剪
				if(isCircle){
					Path path = new Path();
					path.addRoundRect(new RectF(left,top,right,bottom),corn, Path.Direction.CW);
					canvas.clipPath(path);
				}

				String bgSize = background.getBgSize();
				String repeat = background.getRepeatString();
				if(TextUtils.isEmpty(repeat)){
					repeat = "repeat";
				}

				/*-------------------------------------支持bgSize START-------------------------------------*/
				if(!TextUtils.isEmpty(bgSize) && bgSize != null && bgSize.trim().contains(" ") && !bgSize.trim().contains("  ")){
					String[] bgSizes = bgSize.trim().split(" ");
					if(bgSizes.length == 2){
						try{
							String bgSizeW = bgSizes[0];
							String bgSizeH = bgSizes[1];

							NumberFormat percent= NumberFormat.getPercentInstance();

							String p1 = percent.parse(bgSizeW)+"";
							String p2 = percent.parse(bgSizeH)+"";

							double p1_d = Double.valueOf(p1);
							double p2_d = Double.valueOf(p2);

							if(p1_d >=0 && p2_d >=0){
								// A zero width or height percentage ends the method with nothing
								// drawn, while a negative one skips this block and uses unscaled
								// tiling.
								if(p1_d == 0 || p2_d == 0){
									return;
								}
								// The tile becomes that fraction of the view, truncated to whole
								// pixels: 50% of a 300 px wide view gives 150 px tiles, and
								// 300/150 rounds to exactly 2 across.
								bgWidth = (int)(vWidth * p1_d);
								bgHeight = (int)(vHeight * p2_d);

								sx = Math.round(vWidth / bgWidth);
								sy = Math.round(vHeight / bgHeight);
								// 只加1
								if(sx < vWidth/bgWidth) {
									sx+=1;
								}
								if(sy < vHeight/bgHeight) {
									sy+=1;
								}
								if (sx < 1) {
									sx = 1;
								}
								if (sy < 1) {
									sy = 1;
								}

								Rect src = new Rect();
								src.left = 0;
								src.top = 0;
								src.right = (int)background.getImage().getWidth();
								src.bottom = (int)background.getImage().getHeight();

								// The scaled tile keeps an alpha channel and starts transparent,
								// so transparent areas of the source stay transparent.
								Bitmap resizeBitmap = Bitmap.createBitmap((int)bgWidth, (int)bgHeight, Bitmap.Config.ARGB_8888);
								Canvas canvas1 = new Canvas(resizeBitmap);
								canvas1.drawColor(Color.TRANSPARENT);
								RectF dst = new RectF(0,0,bgWidth,bgHeight);
								canvas1.drawBitmap(background.getImage(), src, dst, paint);

								// Each scaled branch returns so that the unscaled drawing below is
								// not painted over it; an unrecognised repeat value falls through
								// to the unscaled branches, which also match nothing.
								if("repeat".equals(repeat)){
									for(int i=0;i<sx;i++){
										for(int j=0;j<sy;j++){
											float x = i*bgWidth+left;
											float y = j*bgHeight+top;
											canvas.drawBitmap(resizeBitmap, x, y, paint);
										}
									}

									return;
								}
								if("repeat-x".equals(repeat)){
									for(int i=0;i<sx;i++){
										float x = i*bgWidth+left;
										float y = 0+top;
										canvas.drawBitmap(resizeBitmap, x, y, paint);
									}
									return;
								}
								if("repeat-y".equals(repeat)){
									for(int j=0;j<sy;j++){
										float x = 0+left;
										float y = j*bgHeight+top;
										canvas.drawBitmap(resizeBitmap, x, y, paint);
									}
									return;
								}
								if("no-repeat".equals(repeat)){
									float x = 0+left;
									float y = 0+top;
									canvas.drawBitmap(resizeBitmap, x, y, paint);
									return;
								}
							}
						}catch (Exception e){
							// 只是bgSize属性按原规则来
						}
					}
				}
				/*-------------------------------------支持bgSize END-------------------------------------*/

				//不缩放图片，按原始大小平铺
				if("repeat".equals(repeat)){
					// Tiles start at the scroll offset, and the last row and column may extend
					// past the right and bottom edges of the rectangle.
					for(int i=0;i<sx;i++){
						for(int j=0;j<sy;j++){
							float x = i*bgWidth+left;
							float y = j*bgHeight+top;
							canvas.drawBitmap(background.getImage(), x, y, paint);
						}
					}
				}
				if("repeat-x".equals(repeat)){
					for(int i=0;i<sx;i++){
						float x = i*bgWidth+left;
						float y = 0+top;
						canvas.drawBitmap(background.getImage(), x, y, paint);
					}
				}
				if("repeat-y".equals(repeat)){
					for(int i=0;i<sy;i++){
						float x = 0+left;
						float y = i*bgHeight+top;
						canvas.drawBitmap(background.getImage(), x, y, paint);
					}
				}
				if("no-repeat".equals(repeat)){
					float x = 0+left;
					float y = 0+top;
					canvas.drawBitmap(background.getImage(), x, y, paint);
				}
			}catch (Exception e){
				// An exception here leaves the background partly drawn or not drawn at all; the
				// stack trace is printed and the method returns normally.
				e.printStackTrace();
			}
		}
	}
}
