package com.wellebex.scanninggmu.candeleterefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.scanninggmu.R;

/**
 * 上拉刷新尾部布局
 *
 */
public class QwCanDeleteRefreshListViewFooter extends LinearLayout {

    // 当前加载组件的整体内容，可以进行操作（如设置加载前的状态，改变当前的加载状态）
    private View mCanDeleteRefreshLvFooterView;

    // FOOTER的进度条
    private View mCanDeleteRefreshLvFooterProgressBar;

    // FOOTER底部显示提示文字内容
    private TextView mCanDeleteRefreshLvFooterLableTv;

    // 加载底部布局的初始状态
    public final static int STATE_NORMAL = 0;

    // 加载底部布局就绪状态
    public final static int STATE_READY = 1;

    // 加载底部布局的加载中状态
    public final static int STATE_LOADING = 2;

    // 标记此时的底部显示状态为 就绪
    public static final String FOOTER_LABL_READ = "松开载入更多";

    // 标记此时底部显示状态为 常规
    public static final String FOOTER_LABL_NORMAL = "查看更多";

    /**
     * 构造方法（null,1个参数）
     *
     * @param context
     */
    public QwCanDeleteRefreshListViewFooter(Context context) {
        // Both constructors inflate the same content, so the state views are never null after
        // construction.
        super(context);
        initView(context);
    }

    /**
     * 构造方法（null，2个参数）
     *
     * @param context
     * @param attrs
     */
    public QwCanDeleteRefreshListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 填充底部布局的内容布局
     *
     * @param context
     */
    private void initView(Context context) {
        // 获取待加载的底部布局
        LinearLayout moreView = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.can_delete_refresh_listview_footer, null);

        // 添加底部view到root view(将底部布局添加到当前布局)
        addView(moreView);
        // Set after addView so the inflated root spans the full width; it was inflated without a
        // parent and had no params.
        moreView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // 加载底部布局的整体布局
        mCanDeleteRefreshLvFooterView = moreView
                .findViewById(R.id.CanDeleteRefreshFooterRl);

        // 加载底部布局的 加载文字前的进度条
        mCanDeleteRefreshLvFooterProgressBar = moreView
                .findViewById(R.id.CanDeleteRefreshFooterProgressBar);

        // 加载底部布局的文字内容
        mCanDeleteRefreshLvFooterLableTv = (TextView) moreView
                .findViewById(R.id.CanDeleteRefreshFooterLableTv);
    }

    /**
     * 设置状态
     *
     * @param state
     */
    public void setState(int state) {
        // 隐藏进度条
        mCanDeleteRefreshLvFooterProgressBar.setVisibility(View.INVISIBLE);
        // 隐藏文字提示
        mCanDeleteRefreshLvFooterLableTv.setVisibility(View.INVISIBLE);
        // 正常情况
        if (state == STATE_NORMAL) {
            // Every state first hides both views, so only the branch taken decides what is
            // visible. The progress bar is made visible only in the LOADING state.
            mCanDeleteRefreshLvFooterLableTv.setVisibility(View.VISIBLE);
            mCanDeleteRefreshLvFooterLableTv.setText(FOOTER_LABL_NORMAL);
        } else if (state == STATE_READY) { // 就绪
            mCanDeleteRefreshLvFooterLableTv.setVisibility(View.VISIBLE);
            mCanDeleteRefreshLvFooterLableTv.setText(FOOTER_LABL_READ);
        } else if (state == STATE_LOADING) { // 加载中
            // LOADING shows the progress bar and keeps the label hidden.
            mCanDeleteRefreshLvFooterProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置底部的偏移量
     *
     * @param height
     */
    public void setBottomMargin(int height) {
        // 如果偏移量小于0，返回
        if (height < 0) {
            // Margins below zero are ignored, so the margin cannot go negative.
            return;
        }
        // The cast assumes the content's parent is a LinearLayout; the margin pushes the content
        // up to give the pulled-up look.
        LayoutParams lp = (LayoutParams) mCanDeleteRefreshLvFooterView
                .getLayoutParams();
        lp.bottomMargin = height;
        mCanDeleteRefreshLvFooterView.setLayoutParams(lp);
    }

    /**
     * 获取对象底部的偏移高度
     *
     * @return
     */
    public int getBottomMargin() {
        LayoutParams lp = (LayoutParams) mCanDeleteRefreshLvFooterView
                .getLayoutParams();
        // Read back from the layout params, so it reflects the last non-negative value set.
        return lp.bottomMargin;
    }

    /**
     * hide footer when disable pull load more
     */
    public void hide() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mCanDeleteRefreshLvFooterView
                .getLayoutParams();
        // Height 0 collapses the content but keeps the footer view itself in place.
        lp.height = 0;
        mCanDeleteRefreshLvFooterView.setLayoutParams(lp);
    }

    /**
     * show footer
     */
    public void show() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mCanDeleteRefreshLvFooterView
                .getLayoutParams();
        // Restores the natural height after hide().
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        mCanDeleteRefreshLvFooterView.setLayoutParams(lp);
    }

    /**
     * 文字提示可见时，将其设为给定的提示文字
     */
    public void setFooterTxt(String txt) {
        // The text is replaced only when the label is visible; otherwise the call has no effect.
        if (mCanDeleteRefreshLvFooterLableTv.getVisibility() == View.VISIBLE) {
            mCanDeleteRefreshLvFooterLableTv.setText(txt);
        }
    }
}
