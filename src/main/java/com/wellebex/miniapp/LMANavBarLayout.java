/*
 * Provides a navigation header view built by inflating a layout into this RelativeLayout and
 * caching its child views for callers through getters. The back button and the two action buttons
 * start hidden. setLeftBtn and setRightBtn show a button and size it for an icon or for text.
 * Clicks go through handlers installed once in init, which forward to whichever listener is set at
 * that moment. setTextStyle switches the title, back icon and spinner between a black and a white
 * theme.
 */
package com.wellebex.miniapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LMANavBarLayout extends RelativeLayout {
    /**
     * Button width in dp; the setters multiply it by display density, so at density 3 an icon
     * button is 90 px wide. For text buttons it is the minimum width.
     */
    private int mButtonSize = 30;

    private Button leftBtn;
    private Button rightBtn;

    private Bitmap rightBitmap;
    private Bitmap leftBitmap;

    private String rightText;
    private String leftText;

    private ProgressBar mLoadingView;
    private TextView mTitleView;
    private RelativeLayout mRootLayout;
    private ImageView mBackButton;
    private RelativeLayout mMoreButton;
    private RelativeLayout mQuitButton;

    /**
     * Kept apart from the click handlers installed in initListener, so a listener can be set or
     * replaced later without registering again; while null, clicks are dropped.
     */
    private RightBtnClcikListener rightListener;
    private LeftBtnClcikListener leftListener;

    public interface LeftBtnClcikListener {
        void onClick(android.view.View v);
    }

    public interface RightBtnClcikListener {
        void onClick(android.view.View v);
    }

    public LMANavBarLayout(Context context) {
        super(context);
        init(context);
    }


    /**
     * Inflates the header into this view and caches its children. initListener must run after
     * leftBtn and rightBtn are found, because it registers on them.
     */
    public void init(Context context) {
        View.inflate(context, R.layout.hlma_miniapp_head, this);
        mBackButton = (ImageView) findViewById(R.id.xui_head_back);
        mBackButton.setVisibility(View.GONE);
        mMoreButton = (RelativeLayout) findViewById(R.id.xui_head_more);
        mQuitButton = (RelativeLayout) findViewById(R.id.xui_head_quit);
        mTitleView = (TextView) findViewById(R.id.xui_head_title);
        mRootLayout = (RelativeLayout) findViewById(R.id.xui_default_head);
        mLoadingView = (ProgressBar) findViewById(R.id.xui_head_loading);
        leftBtn = (Button) findViewById(R.id.xui_head_bt_left);
        leftBtn.setVisibility(View.GONE);
        rightBtn = (Button) findViewById(R.id.xui_head_bt_right);
        rightBtn.setVisibility(View.GONE);
        initListener();
    }


    /**
     * Each handler reads the listener field at click time, so the latest value given to
     * setLeftListener or setRightListener is the one used.
     */
    private void initListener(){
        leftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (leftListener != null) {
                    leftListener.onClick(view);
                }
            }
        });
        rightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rightListener != null) {
                    rightListener.onClick(view);
                }
            }
        });
    }


    public TextView getTitleView() {
        return mTitleView;
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public RelativeLayout getMoreButton() {
        return mMoreButton;
    }

    public RelativeLayout getQuitButton() {
        return mQuitButton;
    }

    public ProgressBar getLoadingView() {
        return mLoadingView;
    }

    public Button getRightBtn() {
        return rightBtn;
    }

    public Button getLeftBtn() {
        return leftBtn;
    }

    /**
     * Any value other than exactly "black", null included, selects the white theme. The spinner
     * tint is set only on API 21 and above, where setIndeterminateTintList exists; older devices
     * keep its default color.
     */
    @SuppressLint("NewApi")
    public void setTextStyle(String navTextStyle) {
        if ("black".equals(navTextStyle)) {
            mTitleView.setTextColor(Color.BLACK);
            mBackButton.setImageDrawable(getResources().getDrawable(R.drawable.hlma_icon_back));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mLoadingView.setIndeterminateTintList(ColorStateList.valueOf(Color.BLACK));
            }
        } else {
            mTitleView.setTextColor(Color.WHITE);
            mBackButton.setImageDrawable(getResources().getDrawable(R.drawable.hlma_icon_back_white));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mLoadingView.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
            }
        }
    }

    public RelativeLayout getRootLayout() {
        return mRootLayout;
    }

    public void setTitle(String newTitle) {
        mTitleView.setText(newTitle);
    }

    /**
     * Paints the inner root layout rather than this view itself.
     */
    @Override
    public void setBackgroundColor(int color) {
        mRootLayout.setBackgroundColor(color);
    }


    /**
     * 设置头部按钮
     *
     * @param position 属于什么位置的按钮，如左：left,右：right
     * @param text     按钮上展示的文字
     * @param icon     按钮上展示的图标,如果同时设置icon和文字，则显示图标，文字被忽略
     */
    public void setNavBarBtn(String position, String text, Bitmap icon) {
        // 初始化按钮并装填数据
        if ("left".equalsIgnoreCase(position)) {
            // Position is matched ignoring case, so "LEFT" works too; any other value, null
            // included, does nothing.
            setLeftBtn(text, icon);
        } else if ("right".equalsIgnoreCase(position)) {
            setRightBtn(text, icon);
        }
    }

    /**
     * 设置左按钮
     */
    public void setLeftBtn(String text, Bitmap icon) {
        // The button is shown even when icon is null and text is empty; then neither branch below
        // runs and its earlier text, background and width remain.
        leftBtn.setVisibility(View.VISIBLE);
        this.leftText = text;
        this.leftBitmap = icon;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;

        // An icon takes precedence: the text is cleared and the button gets a fixed mButtonSize-dp
        // width with the bitmap as its background.
        if (leftBitmap != null) {
            leftBtn.getLayoutParams().width = (int) (mButtonSize * density);
            leftBtn.requestLayout();
            BitmapDrawable bitmap = new BitmapDrawable(leftBitmap);
            leftBtn.setBackgroundDrawable(bitmap);
            leftBtn.setText(null);

        } else if (!TextUtils.isEmpty(leftText)) {
            leftBtn.setText(leftText);
            leftBtn.setBackgroundDrawable(null);
            // Width is measured with the button's own paint so it matches the drawn text. Example
            // at density 2: the threshold is 60 px; text measuring 100 px gives 100 + 12*2*2 = 148
            // px, while text measuring 40 px gets the 60 px minimum.
            float Width = leftBtn.getPaint().measureText(leftBtn.getText().toString());
            if (Width > mButtonSize * density) {
                leftBtn.getLayoutParams().width = (int) (Width + 12 * 2 * density);
                leftBtn.requestLayout();
            } else {
                leftBtn.getLayoutParams().width = (int) (mButtonSize * density);
                leftBtn.requestLayout();
            }
        }
    }

    /**
     * 设置右按钮
     */
    public void setRightBtn(String text, Bitmap icon) {
        // Mirrors setLeftBtn for the right button: an icon wins over text, and text gets the same
        // 12 dp padding per side above the mButtonSize minimum.
        rightBtn.setVisibility(View.VISIBLE);
        this.rightText = text;
        this.rightBitmap = icon;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;

        if (rightBitmap != null) {
            rightBtn.getLayoutParams().width = (int) (mButtonSize * density);
            rightBtn.requestLayout();

            BitmapDrawable bitmap = new BitmapDrawable(rightBitmap);
            rightBtn.setBackgroundDrawable(bitmap);
            rightBtn.setText(null);

        } else if (!TextUtils.isEmpty(rightText)) {
            rightBtn.setText(rightText);
            rightBtn.setBackgroundDrawable(null);
            float Width = rightBtn.getPaint().measureText(rightBtn.getText().toString());
            if (Width > mButtonSize * density) {
                rightBtn.getLayoutParams().width = (int) (Width + 12 * 2 * density);
                rightBtn.requestLayout();
            } else {
                rightBtn.getLayoutParams().width = (int) (mButtonSize * density);
                rightBtn.requestLayout();
            }
        }
    }

    /**
     * Does nothing unless the button is visible. The click listener stays in place, so showing the
     * button again keeps the same click behavior.
     */
    public void removeLeftButton() {
        if (getLeftBtn().getVisibility() == View.VISIBLE) {
            getLeftBtn().setVisibility(View.GONE);
            getLeftBtn().setText(null);
            getLeftBtn().setBackgroundDrawable(null);
            leftBitmap = null;
            leftText = null;
        }
    }

    /**
     * Same as removeLeftButton, for the right side.
     */
    public void removeRightButton() {
        if (getRightBtn().getVisibility() == View.VISIBLE) {
            getRightBtn().setVisibility(View.GONE);
            getRightBtn().setText(null);
            getRightBtn().setBackgroundDrawable(null);
            rightBitmap = null;
            rightText = null;
        }
    }

    public void setLeftListener(LeftBtnClcikListener leftListener) {
        this.leftListener = leftListener;
    }

    public void setRightListener(RightBtnClcikListener rightListener) {
        this.rightListener = rightListener;
    }
}
