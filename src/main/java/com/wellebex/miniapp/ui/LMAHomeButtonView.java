/*
 * Holds a single home icon 20 dp wide that starts hidden; callers get the icon through
 * getHomeButton to show it or attach a click action, and get placement params from initParams.
 */
package com.wellebex.miniapp.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.miniapp.R;

public class LMAHomeButtonView extends RelativeLayout{

    private ImageView mHomeButton;

    public LMAHomeButtonView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mHomeButton = new ImageView(context);
        mHomeButton.setLayoutParams(new ViewGroup.LayoutParams(GmuUtils.dip2px(context, 20), ViewGroup.LayoutParams.WRAP_CONTENT));
        mHomeButton.setImageResource(R.drawable.hlma_head_icon_home_dark);

        // Hidden until a caller makes the icon visible.
        mHomeButton.setVisibility(GONE);

        addView(mHomeButton);
    }

    /**
     * Places the view at the parent's top-left corner with a 15 dp left margin and the caller's
     * top margin in pixels; for example, at density 2 the left margin is 30 px.
     */
    public RelativeLayout.LayoutParams initParams(int topMargin){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        params.setMargins((int) (15 * density), topMargin, (int)(0 * density), 0);

        return params;
    }

    public ImageView getHomeButton() {
        return mHomeButton;
    }

}
