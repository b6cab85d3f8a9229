/*
 * Extends ListView with pull-down refresh and pull-up load-more, using a header added at
 * construction and a footer added with the first adapter. Touch moves resize the header's visible
 * height or the footer's bottom margin by half the finger travel. On release, the code either
 * starts a refresh or load and calls the ICanDeleteRefresListViewListener, or lets a Scroller
 * animate the view back through computeScroll. Callers end a cycle with stopRefresh or
 * stopLoadMore. A second, optional listener is told the drag direction on every move that changes
 * the header or footer.
 */
package com.wellebex.scanninggmu.candeleterefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.wellebex.scanninggmu.R;

/**
 * 可判断用户下拉刷新还是上拉刷新，并将滑动方向告诉使用方
 */
public class QwCanDeleteRefreshListView extends ListView {

    // 标记是否已经设置过Adapter
    private boolean isFooterAdd = false;

    /**
     * Optional observer; pullDownRefresh and pullUpRefresh call it on every move event that
     * resizes the header or footer, not once per gesture.
     */
    private CanDeleteRefreshListViewPullI canDeleteRefreshListViewPullI;

    // 是否开启下拉刷新功能
    private boolean enableRefresh = true;

    // 用于上拉刷新的监听器（引用）
    private ICanDeleteRefresListViewListener mCanDeleteRefresListViewListener;

    // 顶部下拉刷新的头部布局（引用）
    private QwCanDeleteRefreshListViewHeader headerView;

    // 底部上拉加载更多的布局（引用）
    private QwCanDeleteRefreshListViewFooter footerView;

    // 最后一次滑动坐标（Y轴）
    private float lastY;

    // 头部布局的实际高度
    private int headerHeight;

    // 头部布局里面的整体内容布局（引用）
    private RelativeLayout headerViewContent;

    // 标记，当前是否正在刷新
    private boolean isRefreashing = false;

    // 标记，当前是否正在加载更多
    private boolean isLoadingMore;

    // 回滚到头部或底部时的标记
    private int mScrollBack;

    // 回滚到头部的动作时的标识符
    private static final int SCROLLBACK_HEADER = 0;
    // 回滚到底部的动作时的标识符
    private static final int SCROLLBACK_FOOTER = 1;
    // 滚动的时长
    private static final int SCROLL_DURATION = 400; // scroll back duration

    /**
     * Finger travel is divided by this before it is applied, so a 60 px drag changes the header
     * height or footer margin by 30 px.
     */
    private static final float SCROLL_OFFSET_RADIO = 2.0f;

    // 松开加载更多的状态时，一定会有一个偏移量
    private static final int PULL_LOAD_MORE_DELTA = 100;

    // 用于回滚到头部、尾部的动作实现类
    private Scroller scroller;

    // 标记是否开启了自动加载功能的标识
    private boolean enableLoadMore;

    // 总条目数
    private int totalItemCount;

    /**
     * 构造方法（带2个参数）
     *
     * @param context
     * @param attrs
     */
    public QwCanDeleteRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every constructor runs initView after super, so the header is already in place before
        // any adapter can be set.
        initView(context);
    }

    /**
     * 构造方法（带1个参数）
     *
     * @param context
     */
    public QwCanDeleteRefreshListView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * 构造方法（带3个参数）
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public QwCanDeleteRefreshListView(Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * 初始化加载效果布局
     *
     * @param context
     */
    private void initView(Context context) {
        // 初始化滑动类
        scroller = new Scroller(context, new DecelerateInterpolator());

        // 初始化头部下拉刷新的布局
        headerView = new QwCanDeleteRefreshListViewHeader(context);

        // 初始化底部上拉加载更多的布局
        footerView = new QwCanDeleteRefreshListViewFooter(context);

        // 初始化头部下拉刷新的布局内容整体
        headerViewContent = (RelativeLayout) headerView.findViewById(R.id.CanDeleteRefreshHeaderRl);

        // 当头部的布局初始化完成后，注册监听用于获取整体布局的实际高度
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    // headerHeight stays 0 until this first layout pass, so before then any
                    // visible header height above 0 counts as past the refresh threshold.
                    @Override
                    public void onGlobalLayout() {
                        // 内容布局实际高度
                        headerHeight = headerViewContent.getHeight();
                        // 结束监听
                        getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                    }

                });

        // 添加头部下拉刷新的View
        addHeaderView(headerView);

    }

    /**
     * 设置Adapter
     *
     * @param adapter
     */
    public void setAdapter(ListAdapter adapter) {
        // The flag makes sure the footer is added only once, even if setAdapter is called again
        // with another adapter.
        if (!isFooterAdd) {
            isFooterAdd = true;
            // The footer is added before super.setAdapter so the adapter the list wraps already
            // includes it.
            addFooterView(footerView);
        }
        // The header added in the constructor is kept when the adapter is set; the footer is
        // added with the first adapter.
        super.setAdapter(adapter);
    }

    /**
     * 从屏幕区域触发一个事件，事件传播到具有触发事件的区的视图
     *
     * @param ev
     * @return
     */
    public boolean onTouchEvent(android.view.MotionEvent ev) {
        // 如果Adapter未被赋值（还未有可以显示的内容），则直接返回false，不做任何操作
        ListAdapter adapter = getAdapter();
        // With no adapter, super.onTouchEvent is skipped too, so the list does not consume the
        // gesture at all.
        if (adapter == null) {
            return false;
        }

        // 获取总条目数
        totalItemCount = adapter.getCount();

        // 获取事件的类型
        int action = ev.getAction();

        // The adapter returned by getAdapter includes the header and footer, so totalItemCount
        // counts both. With 10 data rows it is 12, and the last position checked below is 11, the
        // footer.
        switch (action) {

            // 按压下去时
            case MotionEvent.ACTION_DOWN:
                // 记录按压的Y坐标
                lastY = ev.getRawY();
                // Resetting lastY on each press keeps the first move of a new gesture from using
                // the previous gesture's coordinate.
                break;

            // 松开时
            case MotionEvent.ACTION_UP:
                // ListView的第一个可见条目是第一项
                if (getFirstVisiblePosition() == 0) {
                    // 如果开启了刷新功能，且header滑动的高度大于原始头部的高度
                    if (enableRefresh && headerView.getVisiableHeight() > headerHeight) {
                        // 标记开始执行刷新异步操作
                        isRefreashing = true;
                        // 设置头部的状态为刷新中
                        headerView.setState(2);
                        // 以及当前的下刷新监听器不为空
                        if (mCanDeleteRefresListViewListener != null)
                            // 执行下刷新异步操作
                            mCanDeleteRefresListViewListener.onRefresh();
                    }
                    // 开始头部的高度改变过程
                    resetHeaderHeight();
                } else if (getLastVisiblePosition() == totalItemCount - 1) {
                    // ListView的最后一个条目与最后一项同步，且当前允许自动加载
                    if (enableLoadMore && footerView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
                        // 开始执行上刷新
                        startLoadMore();
                    }
                    // 开始底部上拉刷新布局的高度更改
                    resetFooterHeight();
                }
                // The header branch wins when position 0 is visible, so on a list short enough to
                // show both ends, release never reaches the footer check.
                break;

            // 移动时
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates are used, so the delta is not distorted by the list
                // itself scrolling under the finger.
                final float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();

                // 第一项可见，且头部没有完全滚动不见时
                // the first item is showing, header has shown or pull down.
                boolean canPullDown = getFirstVisiblePosition() == 0
                        && (headerView.getVisiableHeight() > 0 || deltaY > 0);
                // 最后一项在可见，且底部的布局没有完成消失时
                // last item, already pulled up or want to pull up.
                boolean canPullUp = getLastVisiblePosition() == totalItemCount - 1
                        && (footerView.getBottomMargin() > 0 || deltaY < 0);
                // The pull-down check comes first, so a short list showing both ends is handled as
                // a header drag.
                if (canPullDown) {
                    // update QwCanDeleteRefreshListViewHeader
                    updateHeaderHeight(deltaY / SCROLL_OFFSET_RADIO);
                    pullDownRefresh();
                } else if (canPullUp) {
                    // The sign is flipped so an upward drag grows the margin. With deltaY = -60
                    // the margin grows by 30, and releasing above 100 starts a load.
                    updateFooterHeight(-deltaY / SCROLL_OFFSET_RADIO);
                    pullUpRefresh();
                }
                break;
            default:
                break;
        }
        // The event is still passed to ListView, so normal scrolling and item handling run
        // alongside the header and footer resizing.
        return super.onTouchEvent(ev);
    }

    /**
     * 在每次重画视图之前，都会调用到该方法（相当于用于检查滑动状态）
     */
    public void computeScroll() {
        // 滑动了结果
        if (scroller.computeScrollOffset()) {
            // 当前正在处理头部的回滚
            if (mScrollBack == SCROLLBACK_HEADER) {
                // mScrollBack is set just before each startScroll, so this frame's value goes only
                // to the view being animated.
                headerView.setVisiableHeight(scroller.getCurrY());
            } else {
                // 当前正在处理底部的回滚
                footerView.setBottomMargin(scroller.getCurrY());
            }
            // 重画
            postInvalidate();
        }
        // 调用父类方法
        super.computeScroll();
    }

    /**
     * 设置是否允许下拉刷新的布局
     *
     * @param enableRefresh
     */
    public void setPullRefreshEnable(boolean enableRefresh) {
        this.enableRefresh = enableRefresh;
        if (!this.enableRefresh) {
            // Only the header's display changes here; a pull can still change its visible height,
            // and only the state changes and refresh start are gated by enableRefresh.
            headerView.hide();
        } else {
            headerView.show();
        }
    }

    /**
     * 设置是否允许上拉加载更多布局
     *
     * @param enableLoadMore
     */
    public void setPullLoadEnable(boolean enableLoadMore) {
        // enableLoadMore starts out false, so load-more stays off until this is called with true.
        this.enableLoadMore = enableLoadMore;
        // 如果不允许
        if (!this.enableLoadMore) {
            // 隐藏底部的布局
            footerView.hide();
            // 设置底部布局的点击监听器为null
            footerView.setOnClickListener(null);
        } else {
            // 否则（允许上拉加载）
            isLoadingMore = false;
            // 显示底部布局
            footerView.show();
            // 设置该布局的显示状态为正常状态
            footerView.setState(QwCanDeleteRefreshListViewFooter.STATE_NORMAL);
            // 设置底部布局的点击监听器
            footerView.setOnClickListener(new OnClickListener() {
                // A tap on the footer starts a load directly, without needing a pull past the
                // threshold.
                @Override
                public void onClick(View v) {
                    // 开始自动加载
                    startLoadMore();
                }
            });
        }
    }

    /**
     * 停止下拉刷新，并开始高度改变过程
     */
    public void stopRefresh() {
        // 当前正在刷新
        if (isRefreashing) {
            // The flag is cleared before the reset so resetHeaderHeight picks a target of 0 and
            // collapses the header instead of keeping it at headerHeight.
            isRefreashing = false;
            resetHeaderHeight();
        }
    }

    /**
     * 停止上拉加载更多
     */
    public void stopLoadMore() {
        // 当前正在上刷新
        if (isLoadingMore) {
            // Only the flag and label are reset; the footer margin was already scrolled back to 0
            // when the finger was released.
            isLoadingMore = false;
            // 设置底部的布局状态为正常状态
            footerView.setState(QwCanDeleteRefreshListViewFooter.STATE_NORMAL);
        }
    }

    /**
     * 更新头部的高度，以及下拉刷新布局的更新
     *
     * @param delta 偏移值
     */
    private void updateHeaderHeight(float delta) {
        // 设置头部的可见高度
        headerView.setVisiableHeight((int) delta + headerView.getVisiableHeight());
        // 如果允许下拉刷新，且当前没有在刷新
        if (enableRefresh && !isRefreashing) {
            // 实际高度大于内容高度
            if (headerView.getVisiableHeight() > headerHeight) {
                // 设置状态为松开刷新
                headerView.setState(1);
            } else {
                // 设置状态为正常（下拉刷新）
                headerView.setState(0);
            }
        }

    }

    /**
     * 重置头部的高度
     */
    private void resetHeaderHeight() {
        // 获取当前头部的可见高度
        int height = headerView.getVisiableHeight();
        // 如果正在刷新且当前头部的高度不大于头部高度，或者头部的高度为0
        if ((isRefreashing && height <= headerHeight) || height == 0) {
            // While refreshing, a header at or below headerHeight is left as is, and a fully
            // hidden header needs no animation.
            return;
        }
        // Example: not refreshing at height 80, it scrolls from 80 by -80 to 0. Refreshing at 180
        // with headerHeight 120, it scrolls by -60 and stops at 120.
        int finalHeight = 0; // default: scroll back to dismiss header.
        // is refreshing, finalHeight为标准头部的高度
        if (isRefreashing && height > headerHeight) {
            finalHeight = headerHeight;
        }
        // 设置当前的状态为头部滚动
        mScrollBack = SCROLLBACK_HEADER;
        // 设置滚动的对象
        scroller.startScroll(0, height, 0, finalHeight - height,
                SCROLL_DURATION);
        // 重画view
        invalidate();
    }

    /**
     * 设置上拉加载布局的高度
     *
     * @param delta
     */
    private void updateFooterHeight(float delta) {
        // 获取当前上拉加载布局的拉升高度
        int height = footerView.getBottomMargin() + (int) delta;
        // 如果允许上刷新，并且当前没有在加载
        if (enableLoadMore && !isLoadingMore) {
            // 当前的拉伸高度超过刷新预定值
            if (height > PULL_LOAD_MORE_DELTA) {
                // 设置松开底部，既可上刷新的状态
                footerView.setState(QwCanDeleteRefreshListViewFooter.STATE_READY);
            } else {
                // 设置为拉动刷新的状态
                footerView.setState(QwCanDeleteRefreshListViewFooter.STATE_NORMAL);
            }
        }
        // 设置拉动的高度
        footerView.setBottomMargin(height);
    }

    /**
     * 重置上拉布局的高度
     */
    private void resetFooterHeight() {
        // 获取当前刷新布局的高度
        int bottomMargin = footerView.getBottomMargin();
        // 如果当前的布局没有被隐藏完全
        if (bottomMargin > 0) {
            // 设置当前状态为底部布局的隐藏
            mScrollBack = SCROLLBACK_FOOTER;
            // 设置滚动的对象
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin,
                    SCROLL_DURATION);
            // 重新绘制控件
            invalidate();
        }
    }

    /**
     * 开始自动加载数据
     */
    private void startLoadMore() {
        // 设置自动加载标识符标识为true
        isLoadingMore = true;
        // 设置底部布局状态为正在加载
        footerView.setState(QwCanDeleteRefreshListViewFooter.STATE_LOADING);
        // 执行上刷新异步事件
        if (mCanDeleteRefresListViewListener != null) {
            // Reached either from a release with the footer margin above PULL_LOAD_MORE_DELTA or
            // from a footer tap. isLoadingMore stays true until stopLoadMore.
            mCanDeleteRefresListViewListener.onLoadMore();
        }
    }

    /**
     * 设置ListView的下拉刷新事件监听器对象
     */
    public void setCanDeleteRefresListViewListener(
            ICanDeleteRefresListViewListener l) {
        // A single listener receives both refresh and load-more calls; passing null turns the
        // callbacks off without stopping the animations.
        mCanDeleteRefresListViewListener = l;
    }

    /**
     * 设置底部布局的文字信息
     */
    public void setFooterShowTxt(String txt) {
        // The given text is shown when the label is visible.
        footerView.setFooterTxt(txt);
    }

    /**
     * 刷新与加载更多监听器接口
     */
    public interface ICanDeleteRefresListViewListener {
        /**
         * Called when a release leaves the header taller than headerHeight while refresh is
         * enabled; the header then stays at headerHeight until stopRefresh.
         */
        public void onRefresh();

        /**
         * Called from startLoadMore; the caller should finish with stopLoadMore so the footer
         * label returns to its normal state.
         */
        public void onLoadMore();
    }

    /**
     * 通知使用方正在上拉
     */
    private void pullUpRefresh() {
        // The null check lets the direction callbacks be optional.
        if (canDeleteRefreshListViewPullI != null) {
            canDeleteRefreshListViewPullI.pullUpRefreshData();
        }
    }

    /**
     * 通知使用方正在下拉
     */
    private void pullDownRefresh() {
        // Runs on each move where the header can be pulled, including upward moves that shrink a
        // header that is already showing.
        if (canDeleteRefreshListViewPullI != null) {
            canDeleteRefreshListViewPullI.pullDownRefreshData();
        }
    }

    public QwCanDeleteRefreshListView.CanDeleteRefreshListViewPullI getCanDeleteRefreshListViewPullI() {
        return canDeleteRefreshListViewPullI;
    }

    /**
     * The callback can be replaced at any time; the next move event uses the new one.
     */
    public void setCanDeleteRefreshListViewPullI(QwCanDeleteRefreshListView.CanDeleteRefreshListViewPullI canDeleteRefreshListViewPullI) {
        this.canDeleteRefreshListViewPullI = canDeleteRefreshListViewPullI;
    }

    /**
     * 上下拉滑动时通知使用方的接口
     */
    public interface CanDeleteRefreshListViewPullI {

        /**
         * 下拉滑动时回调
         */
        public void pullDownRefreshData();

        /**
         * 上拉滑动时回调
         */
        public void pullUpRefreshData();
    }
}
