/*
 * Wraps one inflated container whose layout height is the visible height, and the list sets that
 * height while pulling. setState changes only the text, and hide/show change only the content's
 * visibility, not the height.
 */
package com.wellebex.scanninggmu.candeleterefresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.scanninggmu.R;

/**
 * Pull-down header of QwCanDeleteRefreshListView: no height until the list is pulled, then as
 * high as pulled (its content sits at the bottom), with a text telling the state.
 */
public class QwCanDeleteRefreshListViewHeader extends LinearLayout {

    private final View mContent;
    private final TextView mHintTv;

    public QwCanDeleteRefreshListViewHeader(Context context) {
        super(context);
        View container = LayoutInflater.from(context).inflate(R.layout.can_delete_refresh_listview_header, null);
        // Height 0 keeps the header collapsed until the list sets one.
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        mContent = container.findViewById(R.id.CanDeleteRefreshHeaderRl);
        mHintTv = (TextView) container.findViewById(R.id.CanDeleteRefreshHeaderHintTv);
    }

    /** state: 0 pull to refresh, 1 release to refresh, 2 refreshing. */
    public void setState(int state) {
        // Any state other than 1 or 2 shows the pull text.
        mHintTv.setText(state == 2 ? "正在刷新..." : state == 1 ? "松开刷新" : "下拉刷新");
    }

    public void setVisiableHeight(int height) {
        View container = getChildAt(0);
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        // Negative heights clamp to 0, so a height of -20 collapses the header rather than
        // failing.
        lp.height = Math.max(height, 0);
        container.setLayoutParams(lp);
    }

    public int getVisiableHeight() {
        return getChildAt(0).getLayoutParams().height;
    }

    public void hide() {
        // INVISIBLE keeps the space, so the height stays as set.
        mContent.setVisibility(INVISIBLE);
    }

    public void show() {
        mContent.setVisibility(VISIBLE);
    }
}
