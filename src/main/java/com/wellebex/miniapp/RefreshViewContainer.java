/*
 * A frame layout that remembers its most recently added child. It forwards refresh-animation
 * start, stop and state queries to that child when it is an LMARefreshLoadingView, and keeps its
 * own flag for any other child.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.wellebex.miniapp.ui.LMARefreshLoadingView;

public class RefreshViewContainer extends FrameLayout {

    private View childView;
    /**
     * Only consulted by isAnimStarted when the child is not an LMARefreshLoadingView.
     */
    private boolean isStartAnim = false;

    public RefreshViewContainer(Context context) {
        super(context);
    }

    public RefreshViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RefreshViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startAnim() {
        // With no child, nothing happens and the flag keeps its previous value.
        if (childView != null) {
            if (childView instanceof LMARefreshLoadingView) {
                ((LMARefreshLoadingView) childView).startAnim();
            }
        } else return;
        isStartAnim = true;
    }

    public void stopAnim() {
        if (childView != null) {
            if (childView instanceof LMARefreshLoadingView) {
                ((LMARefreshLoadingView) childView).stopAnim();
            }
        } else return;
        isStartAnim = false;
    }

    public boolean isAnimStarted() {
        if (childView != null) {
            if (childView instanceof LMARefreshLoadingView) {
                return ((LMARefreshLoadingView) childView).isAnimStarted();
            } else {
                return isStartAnim;
            }
        } else return false;
    }

    /**
     * Only additions through this two-argument overload set childView, and each later addition
     * replaces it.
     */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        childView = child;
    }

    public View getChildView() {
        return childView;
    }
}
