/*
 * Draws a scanning overlay for a camera preview. Each onDraw works out a framing rectangle from
 * percentage settings and the canvas size. It then paints, in order, a mask around that rectangle,
 * its border, corner marks, selectable edge lines, tip text, an optional bitmap inside it, an
 * animated scan line and debug text. mFramingRect is rebuilt on every draw, so changes made
 * through the percentage setters appear on the next frame. One Paint, mPaint, is shared by the
 * border, corner, alignment, colour-mask and scan-line steps, and each step sets the style,
 * colour, width or alpha it needs. The scan line moves because moveScanLine, called from onDraw,
 * advances a position field and schedules a delayed redraw of the frame area, which runs onDraw
 * again.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

/**自定义识别界面 边框样式*/
public class FinderView extends View {

    /** 中心点位于屏幕的百分比位置 */
    protected int rectCenterXPercent, rectCenterYPercent;
    /** 竖屏时 扫描框宽度占屏幕百分比（相对宽度）高度占宽度百分比（相对高度）*/
    protected int rectPortraitWidthPercent, rectPortraitHeightPercentByWidth;
    /** 横屏时 扫描框宽度占屏幕百分比（相对宽度）高度占宽度百分比（相对高度）*/
    protected int rectLandscapeWidthPercent, rectLandscapeHeightPercentByWidth;

    // FinderView的宽高（取自绘制时的画布）
    protected int viewWidth;
    /**
     * Both are copied from the canvas at the start of onDraw. calRectByPercent reads them to
     * decide whether the landscape height cap applies, so they must be set before it is called.
     */
    protected int viewHeight;

    /** 遮罩层颜色 */
    protected int mMaskColor;
    /** 是否显示中心矩形外的遮罩效果bitmap，否则绘制mMaskColor */
    protected boolean mIsShowMaskBitmap = false;
    /**如果显示bitmap遮罩mIsShowMaskBitmap为true，则原始遮罩bitmap*/
    protected Bitmap mOriginMaskBitmap;
    /**自定义遮罩*/
    protected Drawable mCustomMaskDrawable;
    /**绘制在扫描框内的提示bitmap*/
    protected Bitmap tipBitmapToRect;

    /** 扫描框区域 */
    protected Rect mFramingRect;
    //扫描框边框
    /** 矩形框边框颜色 */
    protected int mBorderColor;
    /** 矩形框边框大小 */
    protected int mBorderSize;

    //扫描框内四个关键点
    /** 矩形框内四个角的颜色 */
    protected int mCornerColor;
    /** 矩形框内四个角的宽度 */
    protected int mCornerSize;
    /** 矩形框内四个角的长度 */
    protected int mCornerLength;
    /**
     * Corner strokes are shifted by this amount so their ends line up with the frame edges, and
     * the scan line runs inside the frame inset by it. Assigning mCornerSize directly, without its
     * setter, leaves this value unchanged.
     */
    protected float mHalfCornerSize;

    // 是否有效边缘线
    protected boolean isTop = false, isLeft = false, isBottom = false, isRight = false;
    /** 是否显示有效边缘 */
    protected boolean mIsShowAlignmentLine;
    /** 边缘线颜色 */
    protected int mAlignmentColor;
    /** 边缘线宽度 */
    protected int mAlignmentWidth;

    /** 是否显示扫描线 */
    protected boolean mIsShowScanLine = false;
    /** 用户绘制中心线Bitmap  */
    protected Bitmap mScanLineBitmap;
    /** 每次扫描线移动的距离 */
    protected int mMoveStepDistance = 3;
    /** 扫描线两次绘制间隔的时间 */
    protected int mAnimDelayTime = 5;
    /** Y轴的扫描线 */
    protected float mScanLineTop;
    /** X轴的扫描线 */
    private float mScanLineLeft;
    /** 扫描线向右扫描 */
    protected boolean leftToRight = false;
    /** 扫描线尺寸(竖扫描线水平厚度  横扫描线垂直厚度)*/
    protected int mScanLineSize = 3;
    /** 扫描线颜色 */
    protected int mScanLineColor = Color.GREEN;
    /** 扫描线两边是否留空 */
    protected int mScanLineMargin;
    /** 是否在扫描框范围来回滚动，默认为false */
    protected boolean mIsScanLineReverse;
    // 网格扫描线
    /** 网格扫描线图案 */
    protected Bitmap mGridScanLineBitmap;
    /**
     * Moving bottom edge of the grid pattern in top-to-bottom mode. moveScanLine adds
     * mMoveStepDistance to it each frame and wraps it to just below the frame top once it passes
     * the inner bottom edge.
     */
    protected float mGridScanLineBottom;
    /**
     * Counterpart of mGridScanLineBottom for left-to-right mode: the moving right edge of the
     * grid.
     */
    protected float mGridScanLineRight;


    /**
     * Tip shown above the frame; null or empty makes drawTipText do nothing. Change it through
     * setTipText so the cached layout is dropped.
     */
    protected String mTipText;
    /** 提示文字大小、颜色 */
    protected int mTipTextSize;
    protected int mTipTextColor;
    /**
     * When true, drawAboutInfo writes the photo size, preview size and scan rectangle at fixed
     * pixel positions.
     */
    protected boolean showAboutInfo;
    /**
     * Paint for mTipText. initView gives it a 16 sp size, while setmTipTextSize passes its value
     * straight to setTextSize as pixels.
     */
    protected TextPaint mTipPaint;
    /**
     * Kept for the dp and sp conversions that initView performs.
     */
    protected Context context;

    /**
     * Shared by several draw steps and never reset afterwards, so each step sets every property it
     * relies on. drawScanLine sets alpha to 0xFF because drawAlignmentLine can leave it at 0.
     */
    protected Paint mPaint;

    /**
     * Cached layout of mTipText. It is built on the first draw that needs it and set to null by
     * the tip setters.
     */
    protected StaticLayout mTipTextSl;

    /**
     * context is stored before initView runs because initView uses it to convert dp and sp to
     * pixels.
     */
    public FinderView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    /**
     * 初始化一些参数
     */
    protected void initView() {
        //中心点位于屏幕的百分比位置
        rectCenterXPercent = 50;
        // With these defaults the frame is centred horizontally and sits slightly above the
        // vertical middle. Its height is a percentage of its own width, not of the screen.
        rectCenterYPercent = 45;
        //矩形尺寸
        rectPortraitWidthPercent = 85;
        rectPortraitHeightPercentByWidth = 63;
        // Landscape uses a smaller width percent, and calRectByPercent also caps the frame height
        // at 90 % of the canvas.
        rectLandscapeWidthPercent = 65;
        rectLandscapeHeightPercentByWidth = 63;

//遮罩颜色及边框、边角设置
        //遮罩层颜色
        mMaskColor =Color.parseColor("#88888888");

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        // dp2px truncates, so 1 dp at a density of 2.75 gives a 2 px border.
        mBorderSize = dp2px(context, 1); // 矩形边框大小，单位像素
        mBorderColor = Color.WHITE;

        mCornerColor = Color.YELLOW;
        // At density 3 the corner arm is 60 px long.
        mCornerLength = dp2px(context, 20); // 矩形四个角长度，单位像素
        mCornerSize = dp2px(context, 3); // 矩形四个角宽度，单位像素
        // This is computed here and again in setmCornerSize. Example: 3 dp at density
        // 3 gives 9 px, so the half is 4.5 px.
        mHalfCornerSize = 1.0f * mCornerSize / 2;

        mIsShowAlignmentLine = true;
        mAlignmentColor = Color.GREEN;
        mAlignmentWidth = dp2px(context, 2);

        //提示文字配置
        mTipPaint = new TextPaint();
        mTipPaint.setAntiAlias(true);
        mTipText = null;
        // Converted from sp so the default size follows the user's font scale. sp2px also
        // truncates.
        mTipTextSize = sp2px(context, 16);
        mTipTextColor = Color.WHITE;
        mTipPaint.setTextSize(mTipTextSize);
        mTipPaint.setColor(mTipTextColor);
    }

    //根据画布宽高计算扫描框并绘制
    @Override
    public void onDraw(Canvas canvas) {
        // The canvas size, not the measured view size, drives every layout below.
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        viewWidth = width;
        viewHeight = height;

        int rectW, rectH;
        // A square canvas takes the landscape percentages, because only a strictly taller canvas
        // counts as portrait.
        if (viewHeight > viewWidth) {
            rectW = rectPortraitWidthPercent;
            rectH = rectPortraitHeightPercentByWidth;
        } else {
            rectW = rectLandscapeWidthPercent;
            rectH = rectLandscapeHeightPercentByWidth;
        }
        // Rebuilt on every draw. If the canvas or a percentage is zero or negative, the result is
        // an empty Rect at the origin, and the later steps draw against that.
        mFramingRect = calRectByPercent(width, height, rectCenterXPercent, rectCenterYPercent, rectW, rectH);
        // 绘制遮罩层
        drawMask(canvas);
        // 绘制边框
        drawBorderLine(canvas);
        // 绘制四个角
        drawCornerLine(canvas);
        // 绘制有效边缘线
        drawAlignmentLine(canvas);
        // 绘制提示语
        drawTipText(canvas);

        // Drawn after the border, corners and text, so a tip bitmap covers whatever part of them
        // lies inside the frame.
        drawTipMaskBitmapInRect(canvas);
        // 绘制移动线
        drawScanLine(canvas);
        // 移动线动画
        moveScanLine();

        drawVersionTipText(canvas);

        drawAboutInfo(canvas);

        // Drawn last, so the size text sits above the mask and the scan line.
        drawPreOrPicSize(canvas);
    }

    /**
     * 绘制移动扫描线
     */
    private void drawScanLine(Canvas canvas) {
        // While this flag is off, nothing is drawn here and moveScanLine schedules nothing.
        if (!mIsShowScanLine) {
            return;
        }
        // drawAlignmentLine can leave mPaint's alpha at 0. The bitmap draws below take their
        // opacity from the paint alpha, so it is reset here.
        mPaint.setAlpha(0xFF);

        // Each direction has three variants, in priority order: grid bitmap, single line bitmap,
        // then a plain filled rectangle of mScanLineSize in mScanLineColor.
        if (leftToRight) {
            if (mGridScanLineBitmap != null) {
                // The grid area grows from the frame's inner left edge to the moving
                // mGridScanLineRight. It is inset vertically by the half corner stroke plus
                // mScanLineMargin.
                RectF desRectF = new RectF(mFramingRect.left + mHalfCornerSize + 0.5f, mFramingRect.top
                        + mHalfCornerSize + mScanLineMargin, mGridScanLineRight,
                        mFramingRect.bottom - mHalfCornerSize - mScanLineMargin);

                // Takes the rightmost slice of the bitmap with the destination's width, so the
                // pattern's right end stays at the moving edge. Example: a 300 px wide bitmap with
                // a 200 px destination uses source columns 100 to 300.
                Rect src = new Rect((int) (mGridScanLineBitmap.getWidth() - desRectF.width()), 0,
                        mGridScanLineBitmap.getWidth(), mGridScanLineBitmap.getHeight());

                // When the destination is wider than the bitmap, the whole bitmap is used and the
                // destination is narrowed to the bitmap's width, still ending at the moving edge.
                // This avoids horizontal stretching. Example: a 300 px bitmap and a 500 px
                // destination give a 300 px destination ending at mGridScanLineRight.
                if (src.left < 0) {
                    src.left = 0;
                    desRectF.left = desRectF.right - src.width();
                }

                canvas.drawBitmap(mGridScanLineBitmap, src, desRectF, mPaint);
            } else if (mScanLineBitmap != null) {
                // The bitmap keeps its own width, starts at mScanLineLeft and is stretched to the
                // inset frame height.
                RectF desRectF = new RectF(mScanLineLeft, mFramingRect.top + mHalfCornerSize + mScanLineMargin,
                        mScanLineLeft + mScanLineBitmap.getWidth(), mFramingRect.bottom - mHalfCornerSize
                        - mScanLineMargin);

                canvas.drawBitmap(mScanLineBitmap, null, desRectF, mPaint);
            } else {
                // FILL is needed because the border, corner and alignment steps leave mPaint in
                // STROKE style.
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(mScanLineColor);
                canvas.drawRect(mScanLineLeft, mFramingRect.top + mHalfCornerSize + mScanLineMargin, mScanLineLeft
                        + mScanLineSize, mFramingRect.bottom - mHalfCornerSize - mScanLineMargin, mPaint);
            }
        } else {
            if (mGridScanLineBitmap != null) {
                // Same as the left-to-right grid case with the axes swapped. The area grows
                // downward from the inner top edge to mGridScanLineBottom.
                RectF desRect = new RectF(mFramingRect.left + mHalfCornerSize + mScanLineMargin, mFramingRect.top
                        + mHalfCornerSize + 0.5f, mFramingRect.right - mHalfCornerSize - mScanLineMargin,
                        mGridScanLineBottom);

                // Uses the bottom rows of the bitmap, as many as the destination is tall.
                Rect src = new Rect(0, (int) (mGridScanLineBitmap.getHeight() - desRect.height()),
                        mGridScanLineBitmap.getWidth(), mGridScanLineBitmap.getHeight());

                // If the destination is taller than the bitmap, the full bitmap is used and the
                // destination is shortened from the top.
                if (src.top < 0) {
                    src.top = 0;
                    desRect.top = desRect.bottom - src.height();
                }

                canvas.drawBitmap(mGridScanLineBitmap, src, desRect, mPaint);
            } else if (mScanLineBitmap != null) {
                // The bitmap keeps its own height, starts at mScanLineTop and is stretched across
                // the inset frame width.
                RectF desRectF = new RectF(mFramingRect.left + mHalfCornerSize + mScanLineMargin, mScanLineTop,
                        mFramingRect.right - mHalfCornerSize - mScanLineMargin, mScanLineTop
                        + mScanLineBitmap.getHeight());

                canvas.drawBitmap(mScanLineBitmap, null, desRectF, mPaint);
            } else {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(mScanLineColor);
                canvas.drawRect(mFramingRect.left + mHalfCornerSize + mScanLineMargin, mScanLineTop,
                        mFramingRect.right - mHalfCornerSize - mScanLineMargin, mScanLineTop + mScanLineSize, mPaint);
            }
        }
    }

    /**
     * 移动扫描线
     */
    private void moveScanLine() {
        if (!mIsShowScanLine) {
            return;
        }
        if (mFramingRect == null) {
            return;
        }
        // An empty frame, such as one from a zero-size canvas, schedules no redraw, so the
        // animation pauses until something else invalidates the view.
        if (mFramingRect.height() <= 0 || mFramingRect.width() <= 0) {
            return;
        }
        if (leftToRight) {
            // Without a grid bitmap the single line moves; with one, only the grid's right edge
            // moves.
            if (mGridScanLineBitmap == null) {
                // Pulls the line up to the inner edge of the corner stroke on the first frame
                // (field still 0) or after the frame has moved right.
                if (mScanLineLeft < mFramingRect.left + mHalfCornerSize) {
                    mScanLineLeft = mFramingRect.left + mHalfCornerSize;
                }

                // The step is added after the clamp, so the line is first drawn one step inside
                // the frame.
                mScanLineLeft += mMoveStepDistance;
                // Thickness along the direction of motion: the bitmap's width if a line bitmap is
                // set, otherwise mScanLineSize.
                int scanLineSize = mScanLineSize;
                if (mScanLineBitmap != null) {
                    scanLineSize = mScanLineBitmap.getWidth();
                }

                // Reverse mode flips the sign of the step at either end, and the clamp above pulls
                // the position back if a negative step carried it past the start. Example: start
                // 104.5 with step -3 reaches 101.5, the step becomes +3, and the next frame resets
                // to 104.5 and then moves to 107.5.
                if (mIsScanLineReverse) {
                    if (((mScanLineLeft + scanLineSize) > mFramingRect.right - mHalfCornerSize)
                            || mScanLineLeft < mFramingRect.left + mHalfCornerSize) {
                        mMoveStepDistance = -mMoveStepDistance;
                    }
                } else {
                    // Otherwise the line jumps back to the start, 0.5 px inside the edge, once its
                    // far side would cross the inner right edge.
                    if ((mScanLineLeft + scanLineSize) > mFramingRect.right - mHalfCornerSize) {
                        mScanLineLeft = mFramingRect.left + mHalfCornerSize + 0.5f;
                    }
                }
            } else {
                // The grid edge starts from its field value, 0 at first, and is not clamped to the
                // frame start. It wraps only after passing the inner right edge.
                mGridScanLineRight += mMoveStepDistance;
                if (mGridScanLineRight > mFramingRect.right - mHalfCornerSize) {
                    mGridScanLineRight = mFramingRect.left + mHalfCornerSize + 0.5f;
                }
            }
        } else {
            // Vertical counterpart of the block above. It uses mScanLineTop, the bitmap height and
            // the frame's top and bottom.
            if (mGridScanLineBitmap == null) {
                if (mScanLineTop < mFramingRect.top + mHalfCornerSize) {
                    mScanLineTop = mFramingRect.top + mHalfCornerSize;
                }

                mScanLineTop += mMoveStepDistance;
                int scanLineSize = mScanLineSize;
                if (mScanLineBitmap != null) {
                    scanLineSize = mScanLineBitmap.getHeight();
                }

                if (mIsScanLineReverse) {
                    if (((mScanLineTop + scanLineSize) > mFramingRect.bottom - mHalfCornerSize)
                            || mScanLineTop < mFramingRect.top + mHalfCornerSize) {
                        mMoveStepDistance = -mMoveStepDistance;
                    }
                } else {
                    if ((mScanLineTop + scanLineSize) > mFramingRect.bottom - mHalfCornerSize) {
                        mScanLineTop = mFramingRect.top + mHalfCornerSize + 0.5f;
                    }
                }
            } else {
                mGridScanLineBottom += mMoveStepDistance;
                if (mGridScanLineBottom > mFramingRect.bottom - mHalfCornerSize) {
                    mGridScanLineBottom = mFramingRect.top + mHalfCornerSize + 0.5f;
                }
            }
        }
        // Redraws only the frame area after mAnimDelayTime ms. That redraw calls onDraw, which
        // calls this method again, and this forms the animation loop. With the defaults the line
        // advances 3 px every 5 ms.
        postInvalidateDelayed(mAnimDelayTime, mFramingRect.left, mFramingRect.top, mFramingRect.right,
                mFramingRect.bottom);
    }

    /**
     * 绘制提示语
     */
    protected void drawTipText(Canvas canvas) {
        // Null or empty text draws nothing and builds no layout.
        if (TextUtils.isEmpty(mTipText)) {
            return;
        }

        // The layout is built with the canvas width at that time and kept until setTipText,
        // setmTipTextSize or setmTipTextColor drops it. A later canvas size does not appear while
        // mTipTextSl is still set.
        if (mTipTextSl == null) {
            // Wraps at the full canvas width and centres each line. A spacing multiplier of 1 and
            // an extra of 0 keep the paint's own line height.
            mTipTextSl = new StaticLayout(mTipText, mTipPaint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0,
                    true);
        }

        // save and restore keep the translate below from shifting the later draw steps.
        canvas.save();
        // Places the layout 12 px above the frame. Example: a frame top of 574 with a 60 px layout
        // gives 502. A frame top of 30 would give -42, so the text is instead drawn 12 px below
        // the frame top, inside the frame.
        int newY = mFramingRect.top - 12 - mTipTextSl.getHeight();
        canvas.translate(0, newY < 0 ? mFramingRect.top + 12 : newY);
        mTipTextSl.draw(canvas);
        canvas.restore();
    }

    // 绘制遮罩层
    protected void drawMask(Canvas canvas) {
        // The bitmap path itself falls back to the colour mask when no bitmap is set.
        if (mIsShowMaskBitmap)
            drawMaskBitmap(canvas);
        else drawMaskColor(canvas);
    }

    protected void drawMaskColor(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // 设置遮罩颜色，这里还可以加上alpha值，也就是透明度
        if (mMaskColor != 0) {
            // Runs only for a non-zero colour. The default colour has alpha 0x88, so the preview
            // shows through the mask.
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mMaskColor);
            // 上、左、右、下
            canvas.drawRect(0, 0, width, mFramingRect.top, mPaint);
            // Four bands cover everything outside the frame. The right and bottom bands start one
            // pixel past right and bottom, so columns left through right and rows top through
            // bottom stay uncovered.
            canvas.drawRect(0, mFramingRect.top, mFramingRect.left, mFramingRect.bottom + 1, mPaint);
            canvas.drawRect(mFramingRect.right + 1, mFramingRect.top, width, mFramingRect.bottom + 1, mPaint);
            canvas.drawRect(0, mFramingRect.bottom + 1, width, height, mPaint);
        }
    }

    public void drawMaskBitmap(Canvas canvas) {
        // Re-checks the flag, so a direct call made while the flag is off also draws the colour
        // mask.
        if (mOriginMaskBitmap == null || !mIsShowMaskBitmap) {
            drawMaskColor(canvas);
            return;
        }
        Paint paint = new Paint();
        Point size = new Point();
        size.x = canvas.getWidth();
        size.y = canvas.getHeight();

        // The bitmap is stretched over the whole canvas, ignoring its aspect ratio.
        canvas.drawBitmap(mOriginMaskBitmap, null, new Rect(0, 0, size.x, size.y), paint);
        // CLEAR sets the frame's pixels to transparent. This cuts a window through the bitmap and
        // through anything already drawn there on this canvas.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(mFramingRect, paint);
    }

    /**
     * 绘制矩形的边框
     */
    protected void drawBorderLine(Canvas canvas) {
        // A zero or negative size skips the border. The stroke is centred on the frame edge, so
        // half of it lies inside the frame.
        if (mBorderSize <= 0) {
            return;
        }

        // 设置外边框为空心矩形
        mPaint.setStyle(Paint.Style.STROKE);
        // 设置边框颜色
        mPaint.setColor(mBorderColor);
        // 设置边框大小
        mPaint.setStrokeWidth(mBorderSize);
        canvas.drawRect(mFramingRect, mPaint);
    }

    /**
     * 绘制矩形的四个角
     *
     */
    protected void drawCornerLine(Canvas canvas) {
        // Checks the half size, so a corner size of 0 skips the marks.
        if (mHalfCornerSize <= 0) {
            return;
        }

        mPaint.setStyle(Paint.Style.STROKE); // 设置空心
        mPaint.setColor(mCornerColor);
        mPaint.setStrokeWidth(mCornerSize);

        // 绘制左上角
        canvas.drawLine(mFramingRect.left - mHalfCornerSize, mFramingRect.top, mFramingRect.left - mHalfCornerSize
                + mCornerLength, mFramingRect.top, mPaint);
        // Each horizontal arm starts mHalfCornerSize outside the edge, so it covers the outer half
        // of the vertical stroke and the corner closes squarely. Example: with a 9 px stroke and a
        // 60 px arm, the arm runs from 4.5 px outside the edge to 55.5 px inside it.
        canvas.drawLine(mFramingRect.left, mFramingRect.top - mHalfCornerSize, mFramingRect.left, mFramingRect.top
                - mHalfCornerSize + mCornerLength, mPaint);

        // 绘制右上角
        canvas.drawLine(mFramingRect.right + mHalfCornerSize, mFramingRect.top, mFramingRect.right + mHalfCornerSize
                - mCornerLength, mFramingRect.top, mPaint);
        // Right-side arms run leftward from beyond the right edge, mirroring the left side.
        canvas.drawLine(mFramingRect.right, mFramingRect.top - mHalfCornerSize, mFramingRect.right, mFramingRect.top
                - mHalfCornerSize + mCornerLength, mPaint);

        // 绘制左下角
        canvas.drawLine(mFramingRect.left - mHalfCornerSize, mFramingRect.bottom, mFramingRect.left - mHalfCornerSize
                + mCornerLength, mFramingRect.bottom, mPaint);
        // Bottom arms run upward from below the bottom edge.
        canvas.drawLine(mFramingRect.left, mFramingRect.bottom + mHalfCornerSize, mFramingRect.left, mFramingRect.bottom
                + mHalfCornerSize - mCornerLength, mPaint);

        // 绘制右下角
        canvas.drawLine(mFramingRect.right + mHalfCornerSize, mFramingRect.bottom, mFramingRect.right
                + mHalfCornerSize - mCornerLength, mFramingRect.bottom, mPaint);
        canvas.drawLine(mFramingRect.right, mFramingRect.bottom + mHalfCornerSize, mFramingRect.right, mFramingRect.bottom
                + mHalfCornerSize - mCornerLength, mPaint);
    }

    /**
     * 绘制有效边缘线
     */
    protected void drawAlignmentLine(Canvas canvas) {
        if (!mIsShowAlignmentLine) {
            return;
        }

        mPaint.setStyle(Paint.Style.STROKE); // 设置空心
        mPaint.setColor(mAlignmentColor);
        mPaint.setStrokeWidth(mAlignmentWidth);

        // All four edges are drawn; a deselected edge gets alpha 0, which makes it invisible.
        // setColor above resets alpha from the colour, so this call must come after it.
        if (isLeft)
            mPaint.setAlpha(0xFF);
        else mPaint.setAlpha(0x00);
        // Each edge line runs between the ends of the corner arms, mCornerLength minus the half
        // stroke in from each corner, and so fills the gap between the marks.
        canvas.drawLine(mFramingRect.left, mFramingRect.top + mCornerLength - mHalfCornerSize, mFramingRect.left,
                mFramingRect.bottom - mCornerLength + mHalfCornerSize, mPaint);

        if (isTop)
            mPaint.setAlpha(0xFF);
        else mPaint.setAlpha(0x00);
        canvas.drawLine(mFramingRect.left + mCornerLength - mHalfCornerSize, mFramingRect.top,
                mFramingRect.right - mCornerLength + mHalfCornerSize, mFramingRect.top, mPaint);

        if (isRight)
            mPaint.setAlpha(0xFF);
        else
            mPaint.setAlpha(0x00);
        canvas.drawLine(mFramingRect.right, mFramingRect.top + mCornerLength - mHalfCornerSize, mFramingRect.right,
                mFramingRect.bottom - mCornerLength + mHalfCornerSize, mPaint);

        if (isBottom)
            mPaint.setAlpha(0xFF);
        else
            mPaint.setAlpha(0x00);
        canvas.drawLine(mFramingRect.left + mCornerLength - mHalfCornerSize, mFramingRect.bottom, mFramingRect.right
                - mCornerLength + mHalfCornerSize, mFramingRect.bottom, mPaint);
    }

    // 解码预览bitmap，不用时请将decodeBitmap置空
    protected Bitmap decodeBitmap;

    public void drawDecodeBitmap(Canvas canvas) {
        if (decodeBitmap != null) {
            float scale = 0.25f;
            int bitmapMax = Math.max(decodeBitmap.getWidth(), decodeBitmap.getHeight());
            int rectMax = Math.max(mFramingRect.width(), mFramingRect.height());
            float toScale = (float) bitmapMax / rectMax;

            // The scale works out to 0.25 × rectMax / bitmapMax, which makes the bitmap's longer
            // side a quarter of the frame's longer side. Example: a frame 918 px wide and a bitmap
            // 1920 px long give a scale of about 0.12 and a drawn side of about 229 px.
            scale /= toScale;

            // Coordinates are divided by the scale because the canvas is scaled. On screen the
            // bitmap's corner therefore lands mCornerSize pixels inside the frame's top-left.
            canvas.save();
            canvas.scale(scale, scale);
            // 缩小到 0.25
            canvas.drawBitmap(decodeBitmap, mFramingRect.left / scale + mCornerSize / scale, mFramingRect.top / scale
                    + mCornerSize / scale, null);

            canvas.restore();
        }
    }

    /**
     * 设置是否显示/显示哪些边 1顶部 2左边  4底部 8右边
     *
     */
    public void setAlignmentLine(int alignment) {
        // Example: 5 sets isTop and isBottom and clears the other two; higher bits are ignored.
        // Unlike most setters here, this one requests a redraw.
        isTop = (alignment & 0x01) == 0x01;
        isLeft = (alignment & 0x02) == 0x02;
        isBottom = (alignment & 0x04) == 0x04;
        isRight = (alignment & 0x08) == 0x08;
        postInvalidate();
    }

    /** Text shown above the frame; the cached layout is dropped so the next draw shows it. */
    public void setTipText(String tipText) {
        this.mTipText = tipText;
        mTipTextSl = null;
        postInvalidate();
    }

    /**
     * The value goes straight to setTextSize, so it is in pixels, not sp. No redraw is requested,
     * so the change shows on the next draw.
     */
    public void setmTipTextSize(int mTipTextSize) {
        this.mTipTextSize = mTipTextSize;
        mTipPaint.setTextSize(mTipTextSize);
        mTipTextSl = null;
    }

    /**
     * No redraw is requested; the new colour appears on the next draw.
     */
    public void setmTipTextColor(int mTipTextColor) {
        this.mTipTextColor = mTipTextColor;
        mTipPaint.setColor(mTipTextColor);
        mTipTextSl = null;
    }

    /**
     * Stored for drawDecodeBitmap, and a redraw is requested.
     */
    public void setDecodeBitmap(Bitmap decodeBitmap) {
        this.decodeBitmap = decodeBitmap;
        postInvalidate();
    }

    public boolean ismIsShowScanLine() {
        return mIsShowScanLine;
    }

    /**
     * Sets the plain line's thickness. When no line bitmap is set, it is also used for the bounce
     * and wrap checks.
     */
    public void setmScanLineSize(int mScanLineSize) {
        this.mScanLineSize = mScanLineSize;
    }

    public int getmScanLineSize() {
        return mScanLineSize;
    }

    public void setmScanLineColor(int mScanLineColor) {
        this.mScanLineColor = mScanLineColor;
    }

    /**
     * No redraw is requested. The animation starts on the next onDraw and then keeps scheduling
     * itself.
     */
    public void setmIsShowScanLine(boolean mIsShowScanLine) {
        this.mIsShowScanLine = mIsShowScanLine;
    }

    /**
     * Setting 0 turns off the colour mask entirely.
     */
    public void setmMaskColor(int mMaskColor) {
        this.mMaskColor = mMaskColor;
    }

    public int getmMaskColor() {
        return mMaskColor;
    }

    public int getmTipTextSize() {
        return mTipTextSize;
    }

    public int getmTipTextColor() {
        return mTipTextColor;
    }

    public int getmScanLineColor() {
        return mScanLineColor;
    }

    public boolean ismIsShowAlignmentLine() {
        return mIsShowAlignmentLine;
    }

    public void setmIsShowAlignmentLine(boolean mIsShowAlignmentLine) {
        this.mIsShowAlignmentLine = mIsShowAlignmentLine;
    }

    /**
     * Null before the first onDraw. Afterwards it is the frame from the latest draw, in canvas
     * pixels, as a new Rect object each time.
     */
    public Rect getmFramingRect() {
        return mFramingRect;
    }

    public int getmAlignmentColor() {
        return mAlignmentColor;
    }

    public void setmAlignmentColor(int mAlignmentColor) {
        this.mAlignmentColor = mAlignmentColor;
    }

    public int getmAlignmentWidth() {
        return mAlignmentWidth;
    }

    public void setmAlignmentWidth(int mAlignmentWidth) {
        this.mAlignmentWidth = mAlignmentWidth;
    }

    public int getmCornerColor() {
        return mCornerColor;
    }

    public void setmCornerColor(int mCornerColor) {
        this.mCornerColor = mCornerColor;
    }

    public int getmCornerLength() {
        return mCornerLength;
    }

    public void setmCornerLength(int mCornerLength) {
        this.mCornerLength = mCornerLength;
    }

    public int getmCornerSize() {
        return mCornerSize;
    }

    public void setmCornerSize(int mCornerSize) {
        this.mCornerSize = mCornerSize;
        mHalfCornerSize = 1.0f * mCornerSize / 2;
    }

    /**
     * Read by onDraw on the next draw. These percentage setters do not request a redraw.
     */
    public void setRectCenterXPercent(int rectCenterXPercent) {
        this.rectCenterXPercent = rectCenterXPercent;
    }

    public void setRectCenterYPercent(int rectCenterYPercent) {
        this.rectCenterYPercent = rectCenterYPercent;
    }

    public void setRectPortraitWidthPercent(int rectPortraitWidthPercent) {
        this.rectPortraitWidthPercent = rectPortraitWidthPercent;
    }

    public void setRectPortraitHeightPercentByWidth(int rectPortraitHeightPercentByWidth) {
        this.rectPortraitHeightPercentByWidth = rectPortraitHeightPercentByWidth;
    }

    public void setRectLandscapeWidthPercent(int rectLandscapeWidthPercent) {
        this.rectLandscapeWidthPercent = rectLandscapeWidthPercent;
    }

    public void setRectLandscapeHeightPercentByWidth(int rectLandscapeHeightPercentByWidth) {
        this.rectLandscapeHeightPercentByWidth = rectLandscapeHeightPercentByWidth;
    }

    public int getRectCenterXPercent() {
        return rectCenterXPercent;
    }

    public int getRectCenterYPercent() {
        return rectCenterYPercent;
    }

    public int getRectPortraitWidthPercent() {
        return rectPortraitWidthPercent;
    }

    public int getRectPortraitHeightPercentByWidth() {
        return rectPortraitHeightPercentByWidth;
    }

    public int getRectLandscapeWidthPercent() {
        return rectLandscapeWidthPercent;
    }

    public int getRectLandscapeHeightPercentByWidth() {
        return rectLandscapeHeightPercentByWidth;
    }

    /**
     * Converts percentages to pixels: the centre is at xPos % of the width and yPos % of the
     * height, the frame width is rectW % of the width, and the frame height is rectH % of that
     * width. Edges beyond the canvas are clamped, which can leave the frame off-centre, and the
     * int casts truncate.
     */
    private Rect calRect(int width, int height, float xPos, float yPos, float rectW, float rectH) {
        Rect rect = new Rect();

        float rectWidth = width * xPos / 100;
        float rectHeight = height * yPos / 100;
        float rectWidths = width * rectW / 100;
        float rectHeights = rectWidths * rectH / 100;

        // Example with the portrait defaults on 1080 × 1920: the centre is (540, 864) and the size
        // is 918 × 578.34. That gives left 81, right 999, top 574.83 and bottom 1153.17, stored as
        // 81, 574, 999 and 1153.
        float left = rectWidth - rectWidths / 2;
        float right = rectWidth + rectWidths / 2;

        float top = rectHeight - rectHeights / 2;
        float bottom = rectHeight + rectHeights / 2;

        // 去除左右的坐标值超出屏幕的情况
        if (left < 0) {
            left = 0;
        }
        if (right > width) {
            right = width;
        }
        // 去除上下坐标值超出屏幕的情况
        if (top < 0) {
            top = 0;
        }
        if (bottom > height) {
            bottom = height;
        }

        rect.left = ((int) left);
        rect.top = ((int) top);
        rect.right = ((int) right);
        rect.bottom = ((int) bottom);
        return rect;
    }

    /**
     * 为了防止最后的Rect大小超出屏幕，按百分比计算Rect
     *
     * @param width     屏幕宽
     * @param height    屏幕高
     * @param xPos      Rect的x轴在屏幕上占了多少百分比（根据屏幕宽度计算）
     * @param yPos      Rect的y轴距离坐标点在屏幕高度上占了多少百分比（根据屏幕高度计算）
     * @param rectW     Rect的宽度占了屏幕宽度多少百分比（根据屏幕宽度计算）
     * @param rectH_W   Rect的高度占了Rect宽度多少百分比（根据Rect的宽度直接按百分比转换成Rect得高度）
     * @return 返回一个符合参数的Rect
     */
    protected Rect calRectByPercent(int width, int height, float xPos, float yPos, float rectW, float rectH_W) {
        // Any zero or negative input returns an empty Rect, so nothing is sized before the canvas
        // has a size.
        Rect rect = new Rect();
        if (width <= 0 || height <= 0
                || xPos <= 0 || yPos <= 0 || rectW <= 0 || rectH_W <= 0) {
            return rect;
        }
        /*
         * 处理Rect宽度百分比 如果现在的宽度百分比超过了剩余屏幕的百分比的2倍
         * 修改成剩余屏幕的宽度*2 作为绘制出来的Rect宽度
         */
        float maxW = (xPos > 50f ? 100 - xPos : xPos) * 2;
        if (rectW > maxW) {
            rectW = maxW;
        }
        /*
         * 处理Rect高度百分比 如果Rect.yPos在50%以上 则最终Rect生成出来超不过底部 如果Rect.yPos在50%以下
         * 则最终Rect生成出来不超顶部（防止生成的Rect上下超出屏幕） 传入的是rect的高和宽的百分比 暂未考虑到高度百分比超过100%
         */
        float maxH = height * (yPos > 50 ? 100 - yPos : yPos);
        float fx = width * rectW / 100;
        // If half the frame height would exceed that distance, rectW is solved so the height fits
        // exactly. Example: 1920 × 1080, yPos 10, rectH_W 63: the limit is 108 px, so the height
        // is 216 px, the width is 216 / 0.63 ≈ 343 px, and rectW ≈ 17.86.
        if ((fx * rectH_W / 100) / 2 > maxH / 100) {
            rectW = (maxH * 2 / 100) / (rectH_W / 100) / width * 100;
        }
		/*
		 * 处理横屏的情况 Rect高度不超过屏幕高度的90%
	     *
		 */
        if (viewWidth > viewHeight) {
            // Uses viewWidth and viewHeight from onDraw rather than the arguments. In landscape
            // the height is capped at 90 % of the canvas by shrinking rectW the same way. With the
            // landscape defaults on 1920 × 1080 the height is 786.24 px, under the 972 px cap, so
            // nothing changes.
            float maxLH = 0.9f * height;
            float fxx = (width * rectW / 100);
            float fh = fxx * rectH_W / 100;
            if (fh > maxLH) {
                rectW = maxLH / (rectH_W / 100) / width * 100;
            }
        }
        return calRect(width, height, xPos, yPos, rectW, rectH_W);
    }

    /**
     * 在矩形框内底部绘制测试版本提示文字
     */
    protected void drawVersionTipText(Canvas canvas) {
        if (!versionTip)
            return;
        // The text size is in raw pixels, not sp. The message is drawn 15 px in from the frame's
        // left, with its baseline 20 px above the frame bottom.
        TextPaint tip = new TextPaint();
        tip.setAntiAlias(true);
        tip.setTextSize(30);
        tip.setColor(Color.RED);
        String msg = "\u5f53\u524d\u4e3a\u6d4b\u8bd5\u7248\u672c\u8bf7\u52ff\u4e0a\u7ebf\uff08\u6b63\u5f0f\u7248\u81ea\u52a8\u9690\u85cf\uff09";

        canvas.drawText(msg, mFramingRect.left + 15, mFramingRect.bottom - 20, tip);
    }

    public void setShowAboutInfo(boolean showAboutInfo) {
        this.showAboutInfo = showAboutInfo;
    }

    public boolean isShowAboutInfo() {
        return showAboutInfo;
    }

    //==========================尺寸单位转换开始=============================
//===========================将px转换为dp=================================
    public int px2dp(Context context, float pxValue) {
        // Rounds to nearest: 100 px at density 3 gives 33.33 + 0.5, cast to 33.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    //===========================将dp转换为px=============================
    public int dp2px(Context context, float dpValue) {
        // Truncates instead of rounding, unlike px2dp.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    //===========================将sp转换为px===========================
    public int sp2px(Context context, float spValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, context.getResources().getDisplayMetrics());
    }
    //==========================尺寸单位转换结束=============================

    public void setTipBitmapToRect(Bitmap tipBitmapToRect) {
        // Requests a redraw; null removes the overlay.
        this.tipBitmapToRect = tipBitmapToRect;
        postInvalidate();
    }

    public void drawTipMaskBitmapInRect(Canvas canvas) {
        if (tipBitmapToRect == null || mFramingRect == null)
            return;

        Paint paint = new Paint();

        // The bitmap is stretched over the whole frame, ignoring its aspect ratio. A fresh default
        // Paint is used, so mPaint's leftover state does not apply.
        canvas.drawBitmap(tipBitmapToRect, null, new Rect(mFramingRect.left,mFramingRect.top,mFramingRect.right, mFramingRect.bottom),paint);
    }

    // 预览大小与拍照文件的大小（像素数值）
    protected PhotoSize takePhotoSize, scanPhotoSize;
    protected String preOrPicSize;

    protected StaticLayout preOrPicSizeSl;

    /**
     * No redraw is requested; drawAboutInfo reads these values on the next draw.
     */
    public void setScanPhotoSize(PhotoSize scanPhotoSize) {
        this.scanPhotoSize = scanPhotoSize;
    }

    public void setTakePhotoSize(PhotoSize takePhotoSize) {
        this.takePhotoSize = takePhotoSize;
    }

    public PhotoSize getScanPhotoSize() {
        return scanPhotoSize;
    }

    /**
     * Drops the cached layout so the next draw shows the new text. No redraw is requested.
     */
    public void setPreOrPicSize(String preOrPicSize) {
        this.preOrPicSize = preOrPicSize;
        preOrPicSizeSl = null;
    }

    protected void drawAboutInfo(Canvas canvas){
        if (!showAboutInfo)
            return;
        TextPaint tip = new TextPaint();
        tip.setAntiAlias(true);
        tip.setTextSize(30);
        tip.setColor(Color.BLUE);
        // The placeholder line appears only when all three are null. If exactly one size is set,
        // neither size line is drawn.
        if (takePhotoSize == null && scanPhotoSize == null && scanRectInPhoto == null){
            canvas.drawText("something is null",5,240,tip);
        }else if (takePhotoSize != null && scanPhotoSize != null){
            canvas.drawText("Pic:" + takePhotoSize.toString(), 5, 150, tip);
            canvas.drawText("Pre:" + scanPhotoSize.toString(), 5, 180, tip);
        }
        // The scan rectangle is written regardless of which size branch ran.
        if (scanRectInPhoto != null){
            canvas.drawText(scanRectInPhoto.toString(), 5, 210, tip);
        }
    }

    /**
     * 绘制提示语 预览或者拍照文件的大小
     */
    public void drawPreOrPicSize(Canvas canvas) {
        if (TextUtils.isEmpty(preOrPicSize)) {
            return;
        }

        // Built once per text with a white paint at a raw 21 px size, wrapping at the canvas
        // width. setPreOrPicSize drops it.
        if (preOrPicSizeSl == null) {
            TextPaint tipPaint = new TextPaint();
            tipPaint.setAntiAlias(true);
            tipPaint.setTextSize(21);
            tipPaint.setColor(Color.WHITE);

            preOrPicSizeSl = new StaticLayout(preOrPicSize, tipPaint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0,
                    false);
        }
        canvas.save();
        // Placed 7 px below the frame. If the layout would then pass the canvas bottom, it moves
        // to 7 px above the frame bottom, inside the frame. Example: canvas 1920 tall, 30 px
        // layout, frame bottom 1900: 1907 > 1890, so newY is 1863.
        int newY = mFramingRect.bottom + 7;
        if (newY > (canvas.getHeight() - preOrPicSizeSl.getHeight()))
            newY = mFramingRect.bottom - 7 - preOrPicSizeSl.getHeight();
        canvas.translate(0, newY);
        preOrPicSizeSl.draw(canvas);
        canvas.restore();
    }

    //扫描结果所在的位置
    protected Rect scanRectInPhoto;

    /**
     * Only stored; drawAboutInfo prints it on the next draw.
     */
    public void setScanRectInPhoto(Rect scanRectInPhoto) {
        this.scanRectInPhoto = scanRectInPhoto;
    }

    public Rect getScanRectInPhoto() {
        return scanRectInPhoto;
    }

    public PhotoSize getTakePhotoSize() {
        return takePhotoSize;
    }

    public boolean isVersionTip() {
        return versionTip;
    }

    public void setVersionTip(boolean versionTip) {
        this.versionTip = versionTip;
    }

    /**
     * Defaults to true, so the message from drawVersionTipText shows until setVersionTip(false) is
     * called.
     */
    protected boolean versionTip = true;

    public Bitmap getTipBitmapToRect() {
        return tipBitmapToRect;
    }
}
