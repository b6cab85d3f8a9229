package com.wellebex.gmubase.widget;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.wellebex.gmubase.R;

/**
 * Root view of a page: header, content and footer (the tab bar) in a column. Views added to the
 * BaseLayout itself lie over the whole page.
 */
public class BaseLayout extends FrameLayout {

    private final Header mHeader;
    private final FrameLayout mContent;
    private final FrameLayout mFooter;

    public BaseLayout(Context context) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        mHeader = new Header(context);
        column.addView(mHeader, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mContent = new FrameLayout(context);
        mContent.setId(R.id.hlgb_page_content);
        column.addView(mContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        mFooter = new FrameLayout(context);
        column.addView(mFooter, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Header getHeader() {
        return mHeader;
    }

    public FrameLayout getContent() {
        return mContent;
    }

    public FrameLayout getFooter() {
        return mFooter;
    }
}
