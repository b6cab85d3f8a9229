/*
 * Covers the current PageBaseActivity with a full-screen opaque white ImageView. createBlurView
 * builds the view once, or detaches the existing one from its previous parent, and resets the
 * added flag. addBlurView then adds it to the activity's base layout at most once until the next
 * createBlurView.
 */
package com.wellebex.appsecuritygmu;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wellebex.gmubase.widget.PageBaseActivity;

public class BackGroundBlurManager {
    private ImageView imageView;
    private boolean isAddBlurView = false;

    public void createBlurView(Activity currentActivity) {
        if (imageView != null) {
            PageBaseActivity pageBaseActivity = (PageBaseActivity)currentActivity;
            // Removing the view from its old parent lets the same view be added to another
            // activity's layout, since a view that already has a parent cannot be added again.
            if (imageView.getParent() instanceof ViewGroup) {
                ((ViewGroup) imageView.getParent()).removeView(imageView);
            }
        } else if (currentActivity != null) {
            // The view is built only when none exists and an activity is given; otherwise it stays
            // null and addBlurView does nothing.
            imageView = new ImageView(currentActivity);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(lp);
            imageView.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        isAddBlurView = false;
    }

    public void addBlurView(Activity currentActivity) {
        if (currentActivity != null && imageView != null && !isAddBlurView) {
            // The cast requires a PageBaseActivity; any other activity throws ClassCastException.
            PageBaseActivity pageBaseActivity = (PageBaseActivity)currentActivity;
            pageBaseActivity.getBaseLayout().addView(imageView);
            isAddBlurView = true;
        }
    }
}
