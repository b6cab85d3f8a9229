/*
 * Builds the page skeleton once, in the constructor, as a vertical column: a zero-height status
 * bar placeholder, then the Header, then the PageLayout. The page activity sets this view as its
 * content and reaches the parts through the getters. The status bar colour goes both to the window
 * and to the placeholder. The status bar height depends on the immersive flag the activity sets on
 * the decor view. setCustomHeader slots an extra header into the same column, so the page body
 * moves down under it.
 */
package com.wellebex.gmubase.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.wellebex.gmubase.utils.BaseTool;

/**
 * Root view of a page: the status bar's place, the header and the page body (PageLayout: content and
 * footer, the tab bar) in a column. Views added to the BaseLayout itself lie over the whole page
 * (placed by RelativeLayout rules).
 */
public class BaseLayout extends RelativeLayout {

    private final View mFillEmptyPostionView;
    private final LinearLayout mColumn;
    private final Header mHeader;
    private final PageLayout mPageLayout;

    public BaseLayout(Context context) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        mColumn = column;
        column.setOrientation(LinearLayout.VERTICAL);
        // no page draws under the status bar, so the view that would take its place has no height
        mFillEmptyPostionView = new View(context);
        column.addView(mFillEmptyPostionView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        mHeader = new Header(context);
        column.addView(mHeader, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mPageLayout = new PageLayout(context);
        // Height 0 with weight 1 makes the page body take all the height that the placeholder and
        // the headers leave.
        column.addView(mPageLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // Views added to the RelativeLayout later come after the column, so they are drawn over
        // it.
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The view above the header in the status bar's place. */
    public View getfillEmptyPostionView() {
        return mFillEmptyPostionView;
    }

    public Header getHeader() {
        return mHeader;
    }

    /** The page body under the header. */
    public PageLayout getPageLayout() {
        return mPageLayout;
    }

    /** The status bar's place (same view as getfillEmptyPostionView). */
    public View getStatusbarContent() {
        return mFillEmptyPostionView;
    }

    /** Colour of the status bar: the window's (when shown by an activity) and its place above the header. */
    public void setStausBarColor(int color) {
        mFillEmptyPostionView.setBackgroundColor(color);
        // Only an activity context owns a window; with any other context only the placeholder is
        // coloured.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Height in px of the status bar over the top of this layout: the system's when the page is laid
     * out under it (setImmersiveMode), else 0 (the page starts below it).
     */
    public int getStatusBarHeight() {
        // Reads SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN from the decor view, the flag that
        // setImmersiveMode adds and removes; a non-activity context always gives 0.
        boolean underStatusBar = getContext() instanceof Activity && (((Activity) getContext()).getWindow().getDecorView()
                .getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
        return underStatusBar ? BaseTool.getStatusBarHeight() : 0;
    }

    /** Shows header right under the framework's header (which pages hide when they use their own). */
    public void setCustomHeader(View header) {
        // Adding the same header twice does nothing, since a view already in the column can't be
        // added again.
        if (header.getParent() == mColumn) {
            return;
        }
        // The index is right after mHeader, for example 2 when the placeholder is 0 and the header
        // is 1. A second custom header goes to the same index and so sits above the first.
        mColumn.addView(header, mColumn.indexOfChild(mHeader) + 1,
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
