/*
 * Shows an about page for one mini app whose key arrives as the "lma_key" intent extra.
 * onSetContentView swaps the base header for a white LMANavBarLayout, inflates the about layout,
 * wires the back button and the enter-app row, and shows the template version only for apps in
 * preview status. It then fills in the name, icon and introduction from the app's package JSON.
 * The icon comes through an asynchronous download callback, so it can appear after the text.
 * onResume shows the monitor each time the page comes back to the foreground.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.miniapp.util.ImageDownloader;
import com.wellebex.miniapp.util.MonitorHelper;

import org.json.JSONObject;

/**
 * All setup, including the custom title bar, happens in onSetContentView; onInitPage and
 * applyGmuConfigForTitleBar do nothing.
 */
public class LMAAboutActivity extends PageBaseActivity {


    /**
     * Key of the mini app being described; it stays null when the intent has no extras, and then
     * the enter-app row ignores taps.
     */
    String mAppKey;
    ImageView mIvIcon;
    TextView mTvName;
    TextView mTvInfo;
    private ImageView mBackButton;
    private LMANavBarLayout mHeader;

    @Override
    protected void onSetContentView(Context context, ViewGroup contentView) {
        mHeader = new LMANavBarLayout(context);
        mBackButton = mHeader.getBackButton();
        // The stock header is hidden so that only the custom nav bar installed below is shown.
        getBaseLayout().getHeader().setVisibility(View.GONE);
        getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
        getBaseLayout().setCustomHeader(mHeader);
        setStatusBarHidden(false);
        mHeader.setTextStyle("black");
        mHeader.setBackgroundColor(Color.parseColor("#ffffff"));
        mHeader.setTitle("");
        mHeader.getBackButton().setVisibility(View.VISIBLE);
        setStausBarColor(Color.parseColor("#ffffff"));
        setStausBarTextColor(Color.parseColor("#000000"));
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabling the view for 300 ms merges repeated taps: a second tap before the
                // delayed runnable re-enables the view is ignored, so onBackButtonClicked runs at
                // most once in that window.
                v.setEnabled(false);
                // Back goes to whatever page the PageManager reports as current, not to this
                // activity; if that page is not an IHybridPage, the tap only disables the button
                // for 300 ms.
                Object currentPage = HybridCore.getInstance().getPageManager().getCurrentPage();
                if (currentPage instanceof IHybridPage) {
                    ((IHybridPage) currentPage).onBackButtonClicked(v);
                }
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 300);
            }
        });

        // Extras can be absent, which leaves mAppKey null.
        Bundle sPA = getIntent().getExtras();
        if (sPA != null) {
            mAppKey = sPA.getString("lma_key");
        }

        LinearLayout.LayoutParams relParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        View contentViewInflate = View.inflate(context, R.layout.hlma_activity_about_layout, null);
        // The layout is attached before the findViewById calls below because those views live
        // inside it.
        mLayout.getContent().addView(contentViewInflate, relParams);

        LinearLayout aboutEnterApp = (LinearLayout) findViewById(R.id.about_layout_enter_app);
        aboutEnterApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty key the tap does nothing; otherwise the fixed count 999 is passed
                // to backForward, and only when a page manager exists.
                if (!TextUtils.isEmpty(mAppKey)) {
                    PageManager pageManager = HybridCore.getInstance().getPageManager();
                    if (null != pageManager) {
                        pageManager.backForward(999);
                    }
                }
            }
        });

        LinearLayout layoutShowTmpVersion = (LinearLayout) findViewById(R.id.about_layout_show_tmpVersion);
        LMAInfo info = LMATemplateManager.getInstance().getAppInfo(mAppKey);
        // The version row keeps the visibility the layout gives it unless app info exists and is
        // in preview status.
        if (info != null && info.isPreviewStatus()) {
            layoutShowTmpVersion.setVisibility(View.VISIBLE);
            TextView tvShowTmpVersion = (TextView) findViewById(R.id.about_show_tmpVersion);
            tvShowTmpVersion.setText(info != null ? info.getTemplateVersion() : "");
        }

        mIvIcon = (ImageView) findViewById(R.id.about_icon);
        mTvName = (TextView) findViewById(R.id.about_name);
        mTvInfo = (TextView) findViewById(R.id.about_info);

        // initAboutPage writes to mIvIcon, mTvName and mTvInfo, so it must run after the three
        // lookups above.
        initAboutPage();
    }

    private void initAboutPage() {
        // Each field falls back to "" when the package JSON is null, and optString also returns ""
        // for a missing key; empty values leave the layout's default text and image untouched.
        JSONObject packageInfo = LMAJSCoreManager.getInstance().getLMAPackageInfo(mAppKey);
        String name = "";
        String icon = "";
        String info = "";
        if (null != packageInfo) {
            name = packageInfo.optString("showName");
            icon = packageInfo.optString("icon");
            info = packageInfo.optString("introduction");
        }
        if (!TextUtils.isEmpty(name)) {
            mTvName.setText(name);
        }
        if (!TextUtils.isEmpty(icon)) {
            // A null drawable is ignored, so a failed download keeps the layout's default icon.
            ImageDownloader.downloadImage(mAppKey, icon, new ImageDownloader.onImageLoaderListener() {
                @Override
                public void onImageLoader(Drawable drawable, String url) {
                    if (null != drawable) {
                        mIvIcon.setImageDrawable(drawable);
                    }
                }
            });
        }
        if (!TextUtils.isEmpty(info)) {
            mTvInfo.setText(info);
        }
    }

    @Override
    protected void onInitPage() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the monitor is shown again after returning
        // from another screen.
        showPerMonitor();
    }

    private void showPerMonitor() {
        MonitorHelper.showMonitor(this);
    }

    @Override
    public void applyGmuConfigForTitleBar() {
    }
}
