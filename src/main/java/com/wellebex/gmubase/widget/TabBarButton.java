/*
 * A vertical LinearLayout holding an icon and a label that copy the button's drawable state.
 * Setting the button selected therefore switches the image's state and the text colour list set by
 * setTextColors.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tab: icon above text; its selected state (the checked tab) shows in both.
 */
public class TabBarButton extends LinearLayout {

    private final ImageView mImage;
    private final TextView mText;

    public TabBarButton(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The icon is 24 dp square in pixels, e.g. 24 × density 2.75 = 66 px after truncation.
        int size = (int) (24 * context.getResources().getDisplayMetrics().density);
        mImage = new ImageView(context);
        mImage.setDuplicateParentStateEnabled(true);
        addView(mImage, new LayoutParams(size, size));
        mText = new TextView(context);
        // Size 11 is in sp, the TextView default unit.
        mText.setTextSize(11);
        mText.setGravity(Gravity.CENTER);
        mText.setDuplicateParentStateEnabled(true);
        addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getButtonText() {
        return mText;
    }

    public ImageView getButtonImage() {
        return mImage;
    }

    /** Shows the text only. */
    public void hideImage() {
        mImage.setVisibility(GONE);
    }

    /** The least width of the tab. */
    public void setWidth(int width) {
        setMinimumWidth(width);
    }

    /** Text colour normally and while checked. */
    public void setTextColors(int normal, int checked) {
        // A state list uses the first entry that matches, so the selected row must come before the
        // empty default row; in the other order the normal colour would always win.
        mText.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{checked, normal}));
    }
}
