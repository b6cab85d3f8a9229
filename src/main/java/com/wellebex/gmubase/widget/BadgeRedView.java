/*
 * Puts a small rounded label, a count or a dot, over the top-right corner of another view. The
 * constructor gives the badge FrameLayout params, which setBadgeGravity and setBadgeMargin cast
 * and edit. setTargetView then makes the badge the second child of a frame that holds the target,
 * so the badge is drawn above it. All lengths pass through dp() before they reach the view.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A badge (a number or a red dot) laid over a target view: setTargetView puts the target and the badge
 * in a FrameLayout (target first, badge second) in the target's place; the frame also takes the
 * target's clicks. Sizes are in dp, text sizes in sp.
 */
public class BadgeRedView extends TextView {

    public BadgeRedView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
    }

    public void setRedPointTextSize(float sp) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public void setRedPointPadding(int left, int top, int right, int bottom) {
        setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    /** A rounded background of color with corner radius radius (dp). */
    public void setBackground(int radius, int color) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(radius));
        background.setColor(color);
        setBackground(background);
    }

    public void setBadgeGravity(int gravity) {
        // The cast holds while the badge keeps the FrameLayout params set in its constructor;
        // params of another type would throw ClassCastException here.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    public void setBadgeMargin(int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        setLayoutParams(params);
    }

    /** Shows this badge over target (see the class comment); a target already in such a frame keeps it. */
    public void setTargetView(View target) {
        // A view can have only one parent, so the badge leaves its old frame before it is added to
        // a new one.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        // Only a frame whose single child is the target counts, so a frame that holds other views
        // is never reused.
        if (parent instanceof FrameLayout && parent.getChildAt(0) == target && parent.getChildCount() == 1) {
            parent.addView(this);
            return;
        }
        FrameLayout frame = new FrameLayout(getContext());
        // With no parent the target is only wrapped: the frame is attached nowhere, and it can be
        // reached as target.getParent().
        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            // Clearing the target's listener and clickability lets touches fall through to the
            // frame; a parent such as FragmentGroup sets its click listener on the frame when the
            // frame is added.
            target.setOnClickListener(null);
            target.setClickable(false);
            // The frame takes the target's index and layout params, so the target keeps its place
            // among its siblings, for example a weight in a row.
            parent.addView(frame, index, params);
        }
        frame.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        frame.addView(this);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 5 dp at density 1.5 is 7.5, plus 0.5 gives 8.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
