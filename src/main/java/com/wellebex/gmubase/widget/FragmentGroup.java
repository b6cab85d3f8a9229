/*
 * Turns a horizontal row of child views into single-choice tabs. Every child, however it is added,
 * gets a click listener that runs check(). check() moves the checked view, asks the callback with
 * the old and new tab ids, marks only the checked child as selected, then reports the change.
 * setChecked runs the same path by index, and getCheckedIndex reads the result.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A row of tab views of which one is checked. A click checks the clicked view first and then asks
 * the callback, also for the tab checked already (a repeated click, both ids the same); when the
 * callback refuses, the check marks follow currentCheckedView again (which the callback may have
 * set back to the previous tab).
 */
public class FragmentGroup extends LinearLayout {

    /** Asked before a tab change (ids of the tab buttons; -1 when none was checked) and told after it. */
    public interface ITabBarCallback {
        boolean beforeTabChange(int lastCheckedId, int checkedId);

        void afterTabChanged(FragmentGroup group);
    }

    private View lastCheckedView;
    private View currentCheckedView;
    private ITabBarCallback mCallback;

    public FragmentGroup(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public FragmentGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnCheckedChangeListener(ITabBarCallback callback) {
        mCallback = callback;
    }

    @Override
    public void addView(final View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                check(child);
            }
        });
    }

    /** Checks the tab at index as if it was clicked. */
    public void setChecked(int index) {
        View child = getChildAt(index);
        if (child != null) {
            check(child);
        }
    }

    /** Index of the checked tab, or -1. */
    public int getCheckedIndex() {
        return currentCheckedView == null ? -1 : indexOfChild(currentCheckedView);
    }

    private void check(View child) {
        // Both fields change before the callback runs, so the callback already sees the new tab in
        // getCheckedIndex.
        lastCheckedView = currentCheckedView;
        currentCheckedView = child;
        boolean changed = mCallback == null || mCallback.beforeTabChange(idOf(lastCheckedView), idOf(child));
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(getChildAt(i) == currentCheckedView);
        }
        // afterTabChanged runs only when a callback exists and its beforeTabChange returned true.
        if (changed && mCallback != null) {
            mCallback.afterTabChanged(this);
        }
    }

    /** A tab wrapped in a FrameLayout goes by its first child's id. */
    private static int idOf(View tab) {
        if (tab == null) {
            return NO_ID;
        }
        // A badge from BadgeRedView.setTargetView wraps the tab in a frame with no id, so the
        // tab's own id is read from the frame's first child.
        return tab instanceof FrameLayout ? ((FrameLayout) tab).getChildAt(0).getId() : tab.getId();
    }
}
