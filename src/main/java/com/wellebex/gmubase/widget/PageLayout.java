/*
 * Builds a fixed two-child RelativeLayout: a footer pinned to the bottom with wrap-content height,
 * and a content frame filling the space above it. The getters expose both frames so pages can put
 * views into either.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.wellebex.gmubase.R;

/**
 * The body of a page under its header (PageBaseActivity.mLayout): the content and, at the bottom, the
 * footer (the tab bar). Pages may replace or cover these children (e.g. a view laid over the footer
 * with RelativeLayout rules).
 */
public class PageLayout extends RelativeLayout {

    private final FrameLayout mContent;
    private final FrameLayout mFooter;

    public PageLayout(Context context) {
        super(context);
        // The footer is added first and given a generated id because the content's ABOVE rule
        // refers to it; an empty footer has zero height, so the content then reaches the bottom.
        mFooter = new FrameLayout(context);
        mFooter.setId(View.generateViewId());
        LayoutParams footerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        footerParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(mFooter, footerParams);
        mContent = new FrameLayout(context);
        mContent.setId(R.id.hlgb_page_content);
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentParams.addRule(ABOVE, mFooter.getId());
        addView(mContent, contentParams);
    }

    public FrameLayout getContent() {
        return mContent;
    }

    public FrameLayout getFooter() {
        return mFooter;
    }
}
