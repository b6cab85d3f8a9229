/*
 * Shows an error detail screen: it replaces the base page content with the hlma_error_detail
 * layout, swaps the standard header for an LMANavBarLayout with a visible back button, and
 * displays the text passed as the "edinfo" extra. The status bar and header are styled white with
 * black text.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellebex.gmubase.widget.PageBaseActivity;

public class LMAErrorDetialPage extends PageBaseActivity {
    private LMANavBarLayout mHeader;
    private ImageView mBackButton;

    @Override
    protected void onSetContentView(Context context, ViewGroup baseLayoutHeader) {
        // Clears any existing content so only the error layout is shown.
        mLayout.removeAllViews();
        View.inflate(context, R.layout.hlma_error_detail, mLayout);

        mHeader = new LMANavBarLayout(context);
        mBackButton = mHeader.getBackButton();
        getBaseLayout().getHeader().setVisibility(View.GONE);
        getBaseLayout().setCustomHeader(mHeader);
        setImmersiveMode(false);

        // Status bar colouring is applied here only on API 23 and above; setHeaderStyle later sets
        // it again.
        if (Build.VERSION.SDK_INT >= 23) {
            setStausBarColor(Color.WHITE);
            setStausBarTextColor(Color.BLACK);
        }

        mBackButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onInitPage() {
        String errorInfo = this.getIntent().getExtras().getString("edinfo", "");
        setHeaderStyle();
        TextView textView = (TextView) mLayout.findViewById(R.id.error_detail_info);
        // Leaves the layout's own text in place when no error text was passed.
        if(!TextUtils.isEmpty(errorInfo)) {
            textView.setText(errorInfo);
        }

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disables the button for 300 ms after a tap so rapid taps cannot trigger back
                // handling twice.
                v.setEnabled(false);
                onBackButtonClicked(v);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 300);
            }
        });
    }

    private void setHeaderStyle() {
        // Styles the header only when onSetContentView has already created it.
        if(mHeader != null) {
            setStausBarTextColor(Color.BLACK);
            mHeader.setTextStyle("black");
            setStausBarColor(Color.WHITE);
            mHeader.getRootLayout().setBackgroundColor(Color.WHITE);
            mHeader.getTitleView().setText("错误详情");
            mHeader.setVisibility(View.VISIBLE);
            getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
            setStatusBarHidden(false);
        }
    }
}
