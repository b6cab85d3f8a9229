/*
 * Shows the nav bar's top-right capsule with a more button and a quit button split by a divider,
 * inflated from a layout into this RelativeLayout. setTextStyle shows both buttons in a dark or
 * light theme, and setSingleNavBarControlStyle reduces the capsule to one button with half-width
 * backgrounds and a centered icon. The icons' layout params saved in init are reassigned in
 * setTextStyle. The icon casts assume each button's first child is an ImageView.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class LMANavBarContorlView extends RelativeLayout {

    private LinearLayout mRightLayout;
    private RelativeLayout mMoreButton;
    private RelativeLayout mQuitButton;
    private ImageView dividerImg;
    private ViewGroup.LayoutParams quiteOriginalLayoutParams;
    private ViewGroup.LayoutParams moreOriginalLayoutParams;

    public LMANavBarContorlView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Returns params that pin the capsule to the parent's top-right corner, with the given height
     * added to a 9dp top margin; at density 2 and height 50 the top margin is 18 + 50 = 68 px.
     */
    public RelativeLayout.LayoutParams initParams(int height) {
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        float density = getResources().getDisplayMetrics().density;
        int headRightMarginTop = (int) (9 * density) + height;
        int headRightMarginRight = (int) (0 * density);
        relativeParams.setMargins(0, headRightMarginTop, headRightMarginRight, 0);
        return relativeParams;
    }

    public void init(Context context) {

        View.inflate(context, R.layout.hlma_miniapp_ctl_view, LMANavBarContorlView.this);

        mRightLayout = findViewById(R.id.xui_ctl_view);
        mMoreButton = findViewById(R.id.xui_head_more);
        mQuitButton = findViewById(R.id.xui_head_quit);
        dividerImg = findViewById(R.id.dividerImg);
        // Keeps the icons' layout params from inflation so setTextStyle can put them back on the
        // icons later.
        quiteOriginalLayoutParams= ((ImageView) mQuitButton.getChildAt(0)).getLayoutParams();
        moreOriginalLayoutParams=((ImageView) mMoreButton.getChildAt(0)).getLayoutParams();
    }

    public RelativeLayout getmMoreButton() {
        return mMoreButton;
    }

    public RelativeLayout getmQuitButton() {
        return mQuitButton;
    }

    public LinearLayout getRightLayout() {
        return mRightLayout;
    }

    public void setTextStyle(String barStyle) {
        // Every button and the divider is made visible again, since a single-button style may have
        // hidden some of them.
        mQuitButton.setVisibility(View.VISIBLE);
        mMoreButton.setVisibility(View.VISIBLE);
        dividerImg.setVisibility(View.VISIBLE);
        ImageView quitIcon = (ImageView) mQuitButton.getChildAt(0);
        ImageView moreIcon = (ImageView) mMoreButton.getChildAt(0);
        quitIcon.setLayoutParams(quiteOriginalLayoutParams);
        moreIcon.setLayoutParams(moreOriginalLayoutParams);
        // Only the exact string black picks dark icons; any other value, null included, picks the
        // white set.
        if ("black".equals(barStyle)) {
            // From API 16 the Drawable is passed to setBackground; older versions use
            // setBackgroundResource with the resource id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                mRightLayout.setBackground(getResources().getDrawable(R.drawable.hlma_head_right_bg));
                moreIcon.setBackground(getResources().getDrawable(R.drawable.hlma_icon_more_black));
                quitIcon.setBackground(getResources().getDrawable(R.drawable.hlma_icon_quit_black));
            }else {
                mRightLayout.setBackgroundResource(R.drawable.hlma_head_right_bg);
                moreIcon.setBackgroundResource(R.drawable.hlma_icon_more_black);
                quitIcon.setBackgroundResource(R.drawable.hlma_icon_quit_black);
            }
            dividerImg.setBackgroundColor(Color.parseColor("#D2D2D2"));
            mMoreButton.setBackgroundResource(R.drawable.hlma_head_button_menu_selector);
            mQuitButton.setBackgroundResource(R.drawable.hlma_head_button_quit_selector);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mRightLayout.setBackground(getResources().getDrawable(R.drawable.hlma_head_right_bg_white));
                moreIcon.setBackground(getResources().getDrawable(R.drawable.hlma_icon_more_white));
                quitIcon.setBackground(getResources().getDrawable(R.drawable.hlma_icon_quit_white));
            }else {
                mRightLayout.setBackgroundResource(R.drawable.hlma_head_right_bg_white);
                moreIcon.setBackgroundResource(R.drawable.hlma_icon_more_white);
                quitIcon.setBackgroundResource(R.drawable.hlma_icon_quit_white);
            }
            dividerImg.setBackgroundColor(Color.parseColor("#80FFFFFF"));
            mMoreButton.setBackgroundResource(R.drawable.hlma_head_button_menu_selector_light);
            mQuitButton.setBackgroundResource(R.drawable.hlma_head_button_quit_selector_light);
        }
    }

    public void setSingleNavBarControlStyle(String barStyle, boolean showClosePage, boolean showMenu) {
        ImageView quitIcon = (ImageView) mQuitButton.getChildAt(0);
        ImageView moreIcon = (ImageView) mMoreButton.getChildAt(0);

        // With neither flag set the method returns and leaves the current style as it is.
        if (!showClosePage && !showMenu) {
            return;
        }
        dividerImg.setVisibility(View.GONE);

        if ("black".equals(barStyle)) {
            // This check always passes once the early return above has been passed.
            if (showClosePage || showMenu){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mRightLayout.setBackground(getResources().getDrawable(R.drawable.hlma_head_right_half_bg));
                }else {
                    mRightLayout.setBackgroundResource(R.drawable.hlma_head_right_half_bg);
                }
            }
            // When both flags are true the menu call runs second, hides the quit button and leaves
            // only the more button visible.
            if (showClosePage){
                setSingleHeadButtonStyle(mMoreButton, mQuitButton, quitIcon,  R.drawable.hlma_head_button_half_selector, R.drawable.hlma_icon_quit_black);
            }
            if (showMenu){
                setSingleHeadButtonStyle(mQuitButton, mMoreButton, moreIcon,  R.drawable.hlma_head_button_half_selector, R.drawable.hlma_icon_more_black);
            }
        } else {
            if (showClosePage || showMenu){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mRightLayout.setBackground(getResources().getDrawable(R.drawable.hlma_head_right_half_bg_white));
                }else {
                    mRightLayout.setBackgroundResource(R.drawable.hlma_head_right_half_bg_white);
                }
            }
            if (showClosePage){
                setSingleHeadButtonStyle(mMoreButton, mQuitButton, quitIcon,  R.drawable.hlma_head_button_half_selector_light, R.drawable.hlma_icon_quit_white);
            }
            if (showMenu){
                setSingleHeadButtonStyle(mQuitButton, mMoreButton, moreIcon,  R.drawable.hlma_head_button_half_selector_light, R.drawable.hlma_icon_more_white);
            }
        }
    }




    /**
     * Hides hideView, shows setStyleView and centers its icon in its parent; the cast requires the
     * icon's params to be RelativeLayout params. The CENTER_IN_PARENT rule is added to the icon's
     * existing params object, not to a copy. The backgrounds follow the same API 16 split as
     * setTextStyle.
     */
    private void setSingleHeadButtonStyle(ViewGroup hideView, ViewGroup setStyleView, View buttonIcon, int buttonBg, int buttonIconId) {
        hideView.setVisibility(View.GONE);
        setStyleView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) buttonIcon.getLayoutParams();
        layoutParams.addRule(CENTER_IN_PARENT);
        buttonIcon.setLayoutParams(layoutParams);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setStyleView.setBackground(getResources().getDrawable(buttonBg));
            buttonIcon.setBackground(getResources().getDrawable(buttonIconId));
        } else {
            setStyleView.setBackgroundResource(buttonBg);
            buttonIcon.setBackgroundResource(buttonIconId);
        }
    }
}
