/*
 * Title bar view built entirely in code: a 48dp-high RelativeLayout with a back text at the left
 * and a single-line title centred in the bar. Both children start out hidden, and a screen reaches
 * them through the getters to set text, listeners and visibility.
 */
package com.wellebex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Title bar of the app's own web screens: a back area on the left and a centred title, both
 * hidden until the screen shows them.
 */
public class TitleView extends RelativeLayout {

    private final TextView mTitleTV;
    private final TextView mLeft;

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Example: on a density-2 screen the height is 96px, and the back area gets 24px of
        // padding on each side.
        int height = (int) (48 * context.getResources().getDisplayMetrics().density);
        setMinimumHeight(height);
        // The background and text colours come from the gmubase header colour resources.
        setbgcolor(ContextCompat.getColor(context, com.wellebex.gmubase.R.color.hlgb_header_bg));
        int textColor = ContextCompat.getColor(context, com.wellebex.gmubase.R.color.hlgb_header_text);

        mLeft = new TextView(context);
        mLeft.setText(com.wellebex.gmubase.R.string.hlgb_back);
        mLeft.setTextColor(textColor);
        mLeft.setGravity(Gravity.CENTER);
        mLeft.setPadding(height / 4, 0, height / 4, 0);
        // Hidden until a screen makes it visible; a GONE view also takes no space.
        mLeft.setVisibility(View.GONE);
        addView(mLeft, new LayoutParams(LayoutParams.WRAP_CONTENT, height));

        mTitleTV = new TextView(context);
        mTitleTV.setTextSize(17);
        mTitleTV.setSingleLine(true);
        mTitleTV.setTextColor(textColor);
        mTitleTV.setGravity(Gravity.CENTER);
        // Hidden as well, so an empty title bar shows no text.
        mTitleTV.setVisibility(View.GONE);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        // Centring in the parent keeps the title centred whether or not the back area is visible.
        titleParams.addRule(CENTER_IN_PARENT);
        addView(mTitleTV, titleParams);
    }

    public TextView getTitleTV() {
        return mTitleTV;
    }

    /** The back area on the left. */
    public View getLy_title_left_2() {
        // The same TextView created in the constructor, returned as a View for visibility and
        // click setup.
        return mLeft;
    }

    public void setbgcolor(int color) {
        setBackgroundColor(color);
    }
}
