/*
 * Shows a settings screen with the user-info permission that a mini app holds for the current
 * user, and lets the user switch it. onSetContentView builds a custom grey header, reads the mini
 * app key from the "lma_key" intent extra and inflates the content views. onInitPage then uses
 * that key to look up the user id, the display name and the stored scope states, so it relies on
 * those fields being set first. Toggling the switch writes the new state back through
 * LMAAuthManager under the same key and user id.
 */
package com.wellebex.miniapp.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.miniapp.LMAAuthManager;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMANavBarLayout;
import com.wellebex.miniapp.R;
import com.wellebex.miniapp.util.MonitorHelper;

import java.util.Map;

import org.json.JSONObject;

/**
 * 授权管理界面
 */

public class LMASettingActivity extends PageBaseActivity implements CompoundButton.OnCheckedChangeListener {

    private ImageView mBackButton;
    private LMANavBarLayout mHeader;

    private TextView mTvNoneSetting;
    private LinearLayout mLlyLabel;
    private TextView mTvLabel;
    private LinearLayout mLlyUserInfo;
    private Switch mSwitchUserInfo;

    /**
     * Stays null when no user info exists for the app key, and is then passed as null to the auth
     * lookup and save calls.
     */
    private String mUserId;//用户登录用户id
    /**
     * Null when the intent carries no extras; every lookup in onInitPage and every save in
     * onCheckedChanged is keyed by it.
     */
    String mAppKey;

    @Override
    protected void onSetContentView(Context context, ViewGroup group) {
        mHeader = new LMANavBarLayout(context);
        mBackButton = mHeader.getBackButton();
        //隐藏头部
        getBaseLayout().getHeader().setVisibility(View.GONE);
        getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
        //设置自定义头部
        getBaseLayout().setCustomHeader(mHeader);
        setStatusBarHidden(false);
        mHeader.setTextStyle("black");
        mHeader.setBackgroundColor(Color.parseColor("#EDEDED"));
        mHeader.setTitle("设置");
        mHeader.getBackButton().setVisibility(View.VISIBLE);
        setStausBarColor(Color.parseColor("#EDEDED"));
        setStausBarTextColor(Color.parseColor("#000000"));

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // fast-click
                view.setEnabled(false);

                // Back is handed to whatever page the shared page manager reports as current, and
                // the code does not check that this is this activity; if that page is not an
                // IHybridPage, nothing happens.
                Object page = HybridCore.getInstance().getPageManager().getCurrentPage();
                if (page instanceof IHybridPage) {
                    ((IHybridPage) page).onBackButtonClicked(view);
                }

                // The button is re-enabled after 300 ms, so further taps within that window after
                // the first are ignored.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 300);
            }
        });
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mAppKey = bundle.getString("lma_key");
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View contentView = View.inflate(context, R.layout.hlma_activity_setting_layout, null);
        mLayout.getContent().addView(contentView, params);
        mTvNoneSetting = (TextView) findViewById(R.id.tv_none_setting);
        mLlyLabel = (LinearLayout) findViewById(R.id.lly_label);
        mTvLabel = (TextView) findViewById(R.id.tv_label);
        mLlyUserInfo = (LinearLayout) findViewById(R.id.lly_user_info);
        mSwitchUserInfo = (Switch) findViewById(R.id.switch_user_info);
    }

    @Override
    protected void onInitPage() {
        // Generic label used until the app's display name is known; it is replaced below only when
        // showName is non-empty.
        mTvLabel.setText("允许\"小程序\"使用");
        JSONObject userInfo = LMAJSCoreManager.getInstance().getMiniAppUserInfo(mAppKey);
        if (userInfo != null) {
            mUserId = userInfo.optString("uid"); // 当前使用用户id
        }
        String appName = "";
        JSONObject packageInfo = LMAJSCoreManager.getInstance().getLMAPackageInfo(mAppKey);
        if (packageInfo != null) {
            appName = packageInfo.optString("showName");
        }

        if (!TextUtils.isEmpty(appName)) {
            String useInfo = appName + "未使用你的任何信息";
            String labelInfo = "允许\"" + appName + "\"使用";
            mTvNoneSetting.setText(useInfo);
            mTvLabel.setText(labelInfo);
        }

        // Each scope maps to "granted" or "rejected". Any other value, including a missing entry,
        // means the user never answered the prompt, so only the label row is hidden and the other
        // views keep their layout visibility.
        Map<String, String> authMap = LMAAuthManager.getInstance().getAllScopeAuth(mAppKey, mUserId);
        if (authMap != null) {
            String userInfoVal = authMap.get("scope.userInfo");

            if ("granted".equals(userInfoVal)) {
                mTvNoneSetting.setVisibility(View.GONE);
                mLlyLabel.setVisibility(View.VISIBLE);
                mLlyUserInfo.setVisibility(View.VISIBLE);
                mSwitchUserInfo.setChecked(true);
            } else if ("rejected".equals(userInfoVal)) {
                mTvNoneSetting.setVisibility(View.GONE);
                mLlyLabel.setVisibility(View.VISIBLE);
                mLlyUserInfo.setVisibility(View.VISIBLE);
                mSwitchUserInfo.setChecked(false);
            } else { // 用户从没有点授权对话框
                mLlyLabel.setVisibility(View.GONE);
            }

            // Attached after setChecked so that restoring the stored state does not fire
            // onCheckedChanged and write it back; with a null map no listener is set, and toggling
            // then saves nothing.
            mSwitchUserInfo.setOnCheckedChangeListener(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        showPerMonitor();
    }

    @Override
    public void applyGmuConfigForTitleBar() {
        //不应用GMU的头部配置
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (R.id.switch_user_info == buttonView.getId()) {
            // Example: switching off stores "rejected" for scope.userInfo under mAppKey and
            // mUserId, and onInitPage reads that back as the unchecked state on the next visit.
            LMAAuthManager.getInstance().saveScopeAuth(mAppKey, mUserId, "scope.userInfo", isChecked ? "granted" : "rejected");
        }
    }

    private void showPerMonitor() {
        MonitorHelper.showMonitor(this);
    }
}
