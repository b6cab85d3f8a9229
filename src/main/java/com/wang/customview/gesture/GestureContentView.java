/*
 * Lays out a 3x3 grid of ImageView nodes whose size and spacing come from the screen width, and
 * records each node's bounds and number (1 to 9) as a GesturePoint in a shared list. The full
 * constructor fills that list before building the GestureDrawline, which receives the list, verify
 * flag, string and callback. setParentView must then be called to give both views the same square
 * size and add them to a parent. clearDrawlineState and setDrawLineEnable only forward to the
 * drawline.
 */
package com.wang.customview.gesture;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wellebex.safe_operation.R;

import java.util.ArrayList;
import java.util.List;

public class GestureContentView extends ViewGroup {

    private int blockWidth; // 宽度
    /**
     * Default radius, replaced by screen width / 12 in the full constructor.
     */
    private int radius = 60; // 半径
    private int layout;// 子view之间的空白区域
    /**
     * Six radii make the three node diameters across one row.
     */
    private int baseNum = 6;

    /**
     * Only index 0 is read, and it is treated as the screen width.
     */
    private int[] screenDispaly;// 屏幕尺寸

    private Context context;
    // 圆点集合
    private List<GesturePoint> list;
    // 控件 是否处于验证手势状态
    private boolean isVerify;
    // 布局 用来画 手势密码的整个布局
    private GestureDrawline gestureDrawline;

    public GestureContentView(Context context) {
        super(context);
    }

    public GestureContentView(Context context, boolean isVerify, String String,
                              GestureDrawline.GestureCallBack retCallBack) {
        super(context);
        screenDispaly = CommonUtil.getScreenDispaly(context);
        // With a 720 px width, radius = 60 and layout = (720 - 360) / 4 = 90, giving columns at
        // 90-210, 300-420 and 510-630, with 90 px left on the right.
        radius = screenDispaly[0] / 12;
        // 屏幕宽度减去三个圆的直径后，剩余部分均分为四份空白
        layout = (screenDispaly[0] - radius * baseNum) / 4;

        list = new ArrayList<GesturePoint>();
        this.context = context;
        this.isVerify = isVerify;
        // Must run before the drawline is built so it receives all nine points.
        addChild();
        gestureDrawline = new GestureDrawline(context, list, isVerify, String,
                retCallBack);
    }

    public GestureDrawline getGestureDrawLine() {
        return gestureDrawline;
    }

    /**
     * 设置子view 左上右下坐标， 并添加子view,以及使用子view存放GesturePoint
     *
     */
    private void addChild() {
        // 初始化一个空的ImageView
        for (int i = 0; i < 9; i++) {
            ImageView iv = new ImageView(context);
            iv.setMinimumWidth(CommonUtil.px2dip(context, 90));
            iv.setMinimumHeight(CommonUtil.px2dip(context, 90));
            // 默认就是初始的GestureNodeNormal图片
            iv.setImageResource(R.drawable.gesture_node_normal);
            addView(iv);
            this.invalidate();
            // Each GesturePoint takes left, right, top, bottom in that order, which differs from
            // layout's left, top, right, bottom, but the values match onLayout's bounds.
            int rowNum = i / 3;
            int columnNum = i % 3;
            // 根据行列来判断第几个
            GesturePoint point = new GesturePoint(columnNum * 2 * radius
                    + (columnNum + 1) * layout, (radius * 2 + layout)
                    * (columnNum + 1), rowNum * 2 * radius + (rowNum + 1)
                    * layout, layout * (rowNum + 1) + radius * 2
                    * (rowNum + 1), iv, i + 1);
            list.add(point);
        }
    }

    public void setParentView(ViewGroup parent) {
        // 重新设置自己的尺寸
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(screenDispaly[0],
                screenDispaly[0]);
        // Both views get the same square size, so point coordinates line up with where lines are
        // drawn.
        this.setLayoutParams(p);
        gestureDrawline.setLayoutParams(p);
        // 先把画线布局添加到父窗口里
        parent.addView(gestureDrawline);
        // 然后把自身添加到父窗口里
        parent.addView(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        /* 理清哪些是相对左边， 九个子view分别占用多宽高， 在屏幕上布局的位置,布局都从左上角为原点 **/
        for (int i = 0; i < getChildCount(); i++) {
            int rowNum = i / 3;// 行数
            int columnNum = i % 3;// 列数
            View child = getChildAt(i);
            // The l, t, r, b arguments are ignored, and positions are computed from the view's own
            // top-left corner.
            child.layout(columnNum * 2 * radius + (columnNum + 1) * layout,
                    radius * 2 * rowNum + layout * (rowNum + 1),
                    (radius * 2 + layout) * (columnNum + 1),
                    (layout + radius * 2) * (rowNum + 1));
        }
    }

    /**
     * 设置当前view 布局宽高， 以及子View 的宽高
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each child is measured with this view's own specs, and onLayout sets its final bounds.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            /** 设置子View 的宽高 **/
            child.measure(widthMeasureSpec, heightMeasureSpec);

        }
    }

    /**
     * The delay is passed through unchanged.
     */
    public void clearDrawlineState(long delayTime) {
        gestureDrawline.clearDrawlineState(delayTime);
    }

    public void setDrawLineEnable(boolean enable) {
        gestureDrawline.setDrawLineEnable(enable);
    }
}
