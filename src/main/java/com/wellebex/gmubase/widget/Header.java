/*
 * Builds a fixed title bar in the constructor: a back text button at the left, a single-line title
 * centred in the whole bar, and a hidden right button, all as tall as the bar. The ids set here
 * let other code find the back button and the title. The page activity attaches their click
 * listeners and fills in the title.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.wellebex.gmubase.R;

/**
 * Title bar of a page: back button on the left, title in the middle.
 */
public class Header extends RelativeLayout {

    private final TextView mBackBtn;
    private final TextView mTitle;
    private final TextView mRightBtn1;

    public Header(Context context) {
        super(context);
        setBackgroundColor(ContextCompat.getColor(context, R.color.hlgb_header_bg));
        // 48 dp truncated to px, for example 144 px at density 3; it is the bar's minimum height
        // and every child's height.
        int height = (int) (48 * context.getResources().getDisplayMetrics().density);
        setMinimumHeight(height);

        mBackBtn = new TextView(context);
        mBackBtn.setId(R.id.hlgb_header_back);
        mBackBtn.setText(R.string.hlgb_back);
        mBackBtn.setGravity(Gravity.CENTER);
        mBackBtn.setTextColor(ContextCompat.getColor(context, R.color.hlgb_header_text));
        // A quarter of the bar height on each side, which is 36 px in that example.
        mBackBtn.setPadding(height / 4, 0, height / 4, 0);
        addView(mBackBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, height));

        mTitle = new TextView(context);
        mTitle.setId(R.id.hlgb_header_title);
        // setTextSize without a unit takes sp.
        mTitle.setTextSize(17);
        mTitle.setSingleLine(true);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextColor(ContextCompat.getColor(context, R.color.hlgb_header_text));
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        // The title is centred in the whole bar, not between the buttons, so a long title may run
        // under them.
        titleParams.addRule(CENTER_IN_PARENT);
        addView(mTitle, titleParams);

        mRightBtn1 = new TextView(context);
        mRightBtn1.setGravity(Gravity.CENTER);
        mRightBtn1.setTextColor(ContextCompat.getColor(context, R.color.hlgb_header_text));
        mRightBtn1.setPadding(height / 4, 0, height / 4, 0);
        // GONE takes no space until a page makes the button visible.
        mRightBtn1.setVisibility(GONE);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        addView(mRightBtn1, rightParams);
    }

    /** GMU icon name of the picture the back button shows (set by who puts it there), or null for the text. */
    public String backButtonDrawableFileName;

    public void setTitleColor(int color) {
        mTitle.setTextColor(color);
    }

    /** Colour of a second title line; this header shows none, so there is nothing to colour. */
    public void setSecondTitleColor(int color) {
    }

    /** Text colour of the header's buttons (back and right). */
    public void setButtonColor(int color) {
        mBackBtn.setTextColor(color);
        mRightBtn1.setTextColor(color);
    }

    /** The button on the right, hidden until a page shows it; a click goes to the page's onRight1ButtonClicked. */
    public TextView getRightBtn1() {
        return mRightBtn1;
    }

    public TextView getBackBtn() {
        return mBackBtn;
    }

    public String getTitle() {
        return mTitle.getText().toString();
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }
}
