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

    public Header(Context context) {
        super(context);
        setBackgroundColor(ContextCompat.getColor(context, R.color.hlgb_header_bg));
        int height = (int) (48 * context.getResources().getDisplayMetrics().density);
        setMinimumHeight(height);

        mBackBtn = new TextView(context);
        mBackBtn.setId(R.id.hlgb_header_back);
        mBackBtn.setText(R.string.hlgb_back);
        mBackBtn.setGravity(Gravity.CENTER);
        mBackBtn.setTextColor(ContextCompat.getColor(context, R.color.hlgb_header_text));
        mBackBtn.setPadding(height / 4, 0, height / 4, 0);
        addView(mBackBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, height));

        mTitle = new TextView(context);
        mTitle.setId(R.id.hlgb_header_title);
        mTitle.setTextSize(17);
        mTitle.setSingleLine(true);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextColor(ContextCompat.getColor(context, R.color.hlgb_header_text));
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        titleParams.addRule(CENTER_IN_PARENT);
        addView(mTitle, titleParams);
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
