package com.wellebex.miniapp;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.wellebex.animationimage.apng.ApngDrawable;
import com.wellebex.animationimage.apng.decode.ApngParser;
import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JOSNUtil;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.JuttingTabBarButton;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarButton;
import com.wellebex.gmubase.widget.TabBarGroup;
import com.wellebex.miniapp.manager.LMAInterceptor;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.ui.LMAHomeButtonView;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class LMAInMainActivity extends PageBaseActivity implements  FragmentGroup.ITabBarCallback, ILMAPage,ILMASplashPage {

    private JSONObject[] mButtons = null;
    private int mMenusLength = 0;
    private int highLightColor = 0xFF838383;
    private int normalColor = 0xFFE81F1F;
    private int buttonWidth;
    private Handler postDelayHandler = new Handler();
    private HashMap<Integer,JuttingTabBarButton> mJuttingButton;
    private int mCurrentIndex = -1;
    private int mHomeIndex = 0; //假定首页为第一个
    private ImageView mHomeButton;
    private ImageView mBackButton;
    private LMAHomeButtonView homeButtonView;
    private ArrayList<String> mIconImageList;
    private TabBarGroup tabBar;

    private String mJumpToFragmentPageid = "";
    private LmaManager lmaManager;
    private String mMiniAppKey = null;

    private boolean customTab = false;

    private boolean isBackButtonShow = false;
    private boolean isFirstLoadTabbar = true;
    /**
     * Redraws every tab for the selection at index: text colour, selected or normal icon, and the
     * size and position of jutting buttons. Stops at the first tab without a child view. An index
     * outside [0, mMenusLength) leaves every tab in its normal state.
     */
    private void updateTabBarSelection(final int index) {
        String rootPath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
        boolean isRemote  = false;
        if (!TextUtils.isEmpty(rootPath) && (rootPath.startsWith("http://") || rootPath.startsWith("https://"))) {
            isRemote = true;
            // For remote mini apps the icons are read from a local cache folder instead of the
            // remote root, and only the file name is kept later on (see the lastIndexOf trimming),
            // so "img/home.png" resolves to the cached ".../miniapp/icon/home.png".
            rootPath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/" + "icon";
        }
		final TabBarGroup tabBar = getTabBarGroup();
        float density = getResources().getDisplayMetrics().density ;
        for (int i = 0; i < mMenusLength; i++) {
            View target = tabBar.getChildAt(i);
            String text = JOSNUtil.optString(mButtons[i],"text");
            if(target == null) {
                return;
            }
            String bundle_key_type = mButtons[i].optString("bundle_key_type");
            boolean jutting = mButtons[i].optBoolean("jutting");
            String iconImgPath = null;
            boolean needLoadAPNGWhenClick = false;
            if (i == index) {
                // A selected tab with no iconSelected falls back to icon and writes it back into
                // the button JSON, so later passes find iconSelected set. A tab with neither key
                // gets no image.
                if (TextUtils.isEmpty(mButtons[i].optString("iconSelected"))) {
                    if (TextUtils.isEmpty(mButtons[i].optString("icon"))) {
                        needLoadAPNGWhenClick = true;
                    } else {
                        try {
                            mButtons[i].put("iconSelected", mButtons[i].optString("icon"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        iconImgPath = mButtons[i].optString("icon");
                        needLoadAPNGWhenClick = true;
                    }
                } else {
                    if (TextUtils.isEmpty(mButtons[i].optString("icon"))) {
                        needLoadAPNGWhenClick = true;
                    } else {
                        iconImgPath = mButtons[i].optString("iconSelected");
                        needLoadAPNGWhenClick = true;
                    }
                }
            } else {
                if (!TextUtils.isEmpty(mButtons[i].optString("icon"))) {
                    iconImgPath = mButtons[i].optString("icon");
                }
            }

            if(!isRemote && !TextUtils.isEmpty(iconImgPath)) {
                if (!iconImgPath.startsWith("/")) {
                    iconImgPath = "/" + iconImgPath;
                }
                // Local icon files may first be checked by the mini app interceptor; the
                // completion dialog is restored only when the check returns 0.
                if(LMAInterceptor.getInstance().needMiniCheckSafe(mMiniAppKey,rootPath + iconImgPath)) {
                    LMAInterceptor.getInstance().interceptFile(mMiniAppKey, rootPath + iconImgPath, new IInterceptListener() {
                        @Override
                        public void onComplete(int result, String message) {
                            if (result == 0) {
                                LMAInterceptor.getInstance().reCoverCompleteDialog(mMiniAppKey);
                            }
                        }
                    });
                }
            }
            // A tab child may be a FrameLayout wrapper, in which case its first child is the real
            // button.
            if(target instanceof FrameLayout) {
                target = ((FrameLayout)target).getChildAt(0);
            }
            if(target instanceof TabBarButton) {
                TabBarButton button = (TabBarButton) target;
                button.getButtonText().setText(text);
                if (i == index) {
                    button.getButtonText().setTextColor(highLightColor);
                } else {
                    button.getButtonText().setTextColor(normalColor);
                }

                if (TextUtils.isEmpty(iconImgPath)) {
                    button.hideImage();
                } else {
                    if (!iconImgPath.startsWith("/")) {
                        iconImgPath = "/" + iconImgPath;
                    }

                    if(isRemote) {
                        int index_of = iconImgPath.lastIndexOf("/");
                        if (index_of > 0) {
                            iconImgPath = iconImgPath.substring(index_of);
                        }
                    }

                    Drawable drawable = null;
                    Drawable apngDrawable = null;

                    // On the first render an APNG icon shows only its last frame, static; on later
                    // selections the full animation is used, played once through setLoopLimit(1),
                    // so a tab tap animates but the initial bar does not.
                    if (needLoadAPNGWhenClick && isFirstLoadTabbar && ApngParser.isApng(rootPath + iconImgPath)) {
                        apngDrawable = ApngDrawable.fromFile(rootPath + iconImgPath);
                        drawable = ((ApngDrawable) apngDrawable).getLastFrameDrawable();
                        apngDrawable = null;
                    } else if (needLoadAPNGWhenClick && !isFirstLoadTabbar && ApngParser.isApng(rootPath + iconImgPath)) {
                        apngDrawable = ApngDrawable.fromFile(rootPath + iconImgPath);
                        ((ApngDrawable) apngDrawable).setLoopLimit(1);
                    } else {
                        drawable = GmuUtils.getDrawable(getActivity(), rootPath + iconImgPath);
                    }
                    if (drawable != null) {
                        button.getButtonImage().setVisibility(View.VISIBLE);
                        button.getButtonImage().setImageDrawable(drawable);
                    } else if (apngDrawable != null) {
                        button.getButtonImage().setVisibility(View.VISIBLE);
                        button.getButtonImage().setImageDrawable(apngDrawable);
                    } else {
                        button.hideImage();
                    }
                }
            }else if(target instanceof ImageView) {
                if(jutting) { // 凸出
                    if (!TextUtils.isEmpty(iconImgPath)) {
                        if (!iconImgPath.startsWith("/")) {
                            iconImgPath = "/" + iconImgPath;
                        }
                        if(isRemote) {
                            int index_of = iconImgPath.lastIndexOf("/");
                            if (index_of > 0) {
                                iconImgPath = iconImgPath.substring(index_of);
                            }
                        }

                        Drawable drawable = null;
                        Drawable apngDrawable = null;
                        // This branch joins the path with an extra "/", even though iconImgPath
                        // already starts with "/" at this point.
                        if(needLoadAPNGWhenClick &&  isFirstLoadTabbar && ApngParser.isApng(rootPath + "/" + iconImgPath)){
                            apngDrawable = ApngDrawable.fromFile(rootPath + "/" + iconImgPath);
                            drawable = ((ApngDrawable) apngDrawable).getLastFrameDrawable();
                            apngDrawable = null;
                        }else if(needLoadAPNGWhenClick && !isFirstLoadTabbar && ApngParser.isApng(rootPath + "/" + iconImgPath)){
                            apngDrawable = ApngDrawable.fromFile(rootPath + "/" + iconImgPath);
                            ((ApngDrawable) apngDrawable).setLoopLimit(1);
                        }else {
                            drawable = GmuUtils.getDrawable(getActivity(), rootPath + "/" + iconImgPath);
                        }

                        // The jutting image is drawn on the separate JuttingTabBarButton kept in
                        // mJuttingButton under the same tab index. The tab's own ImageView is made
                        // transparent so that it does not show through.
                        if (drawable != null && mJuttingButton != null && mJuttingButton.get(i) != null) {
                            drawable.setBounds(0, 0, buttonWidth, buttonWidth);
                            mJuttingButton.get(i).setImageDrawable(drawable);
                        } else if(apngDrawable != null && mJuttingButton != null && mJuttingButton.get(i) != null) {
                            ((ApngDrawable) apngDrawable).setBounds(0, 0, buttonWidth, buttonWidth);
                            mJuttingButton.get(i).setImageDrawable(apngDrawable);
                        }
                        if((drawable !=null ||apngDrawable != null)&&mJuttingButton != null && mJuttingButton.get(i) != null) {
                            // A jutting button hidden as GONE is shown again only when the tab bar
                            // is not custom.
                            if(mJuttingButton.get(i).getVisibility() == View.GONE && !customTab){
                                mJuttingButton.get(i).setVisibility(View.VISIBLE);
                            }
                            mJuttingButton.get(i).setText(text);
                            if (!TextUtils.isEmpty(iconImgPath)) {
                                ColorDrawable colorDrawable = new ColorDrawable(android.graphics.Color.TRANSPARENT);
                                ((ImageView) target).setImageDrawable(colorDrawable);
                                // 凸出TabBar icon自适应解析
                                double jp = 3.0/8;
                                // has() is checked first so a missing key yields null and keeps
                                // the default, rather than reaching optDouble.
                                Object juttedPercent = mButtons[i].has("juttedPercent") ? mButtons[i].opt("juttedPercent") : null;
                                if (juttedPercent instanceof Number) {
                                    jp = mButtons[i].optDouble("juttedPercent");
                                    // juttedPercent is honoured only when it is a JSON number in
                                    // [0, 0.5]; strings, out-of-range values or a missing key fall
                                    // back to 3/8. The upper bound keeps 1 - jp at least 0.5, so
                                    // the sizes below grow by at most a factor of two.
                                    if (jp < 0 || jp > 0.5) {
                                        jp = 3.0 / 8; // juttedPercent的允许取值范围为[0, 0.5]
                                    }
                                }

                                if (i == index) {
                                    mJuttingButton.get(i).getText().setTextColor(highLightColor);

                                    if("selected".equals(bundle_key_type)) {
                                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mJuttingButton.get(i).getLayoutParams();
                                        if (mJuttingButton.get(i).getText().getVisibility() == View.VISIBLE) {
                                            lp.bottomMargin = (int) (7 * density);
                                            lp.width = buttonWidth;
                                            // The icon box is 32dp divided by (1 - jp), plus 18dp
                                            // for the label. With the default jp of 3/8 that is 32
                                            // / 0.625 = 51.2dp of icon, so the view is about
                                            // 69.2dp tall, times density.
                                            lp.height = (int) ((32 / (1 - jp) + 18) * density);
                                            RelativeLayout.LayoutParams imgProps = (RelativeLayout.LayoutParams) mJuttingButton.get(i).getImage().getLayoutParams();
                                            imgProps.width = (int) ((32 / (1 - jp)) * density);
                                            imgProps.height = imgProps.width;
                                            mJuttingButton.get(i).getImage().setLayoutParams(imgProps);
                                        } else {
                                            lp.bottomMargin = 0;
                                            // Without a visible label the button is square at 57dp
                                            // divided by (1 - jp); with jp 3/8 that is 91.2dp,
                                            // times density.
                                            lp.height = (int) (57 / (1 - jp) * density);
                                            lp.width = lp.height;
                                        }
                                        // Centres the enlarged button over slot i. Example:
                                        // buttonWidth 200px, i 2, lp.width 240px gives leftMargin
                                        // 400 - 20 = 380px, so the extra 40px is split evenly on
                                        // both sides.
                                        lp.leftMargin = buttonWidth * i - (lp.width - buttonWidth) / 2;
                                        mJuttingButton.get(i).setLayoutParams(lp);
                                    }
                                } else {
                                    mJuttingButton.get(i).getText().setTextColor(normalColor);

                                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mJuttingButton.get(i).getLayoutParams();
                                    if("selected".equals(bundle_key_type)) {

                                        lp.bottomMargin = (int) (7 * density);
                                        lp.width = buttonWidth;
                                        lp.height = (int) (46 * density);
                                        RelativeLayout.LayoutParams imgProps =  (RelativeLayout.LayoutParams) mJuttingButton.get(i).getImage().getLayoutParams();
                                        imgProps.width = (int) ((32 / (1 - jp)) * density);
                                        imgProps.height = imgProps.width;
                                        mJuttingButton.get(i).getImage().setLayoutParams(imgProps);
                                    } else {
                                        if (mJuttingButton.get(i).getText().getVisibility() == View.VISIBLE) {
                                            lp.bottomMargin = (int) (7 * density);
                                            lp.width = buttonWidth;
                                            lp.height = (int) ((32 / (1 - jp) + 18) * density);
                                            RelativeLayout.LayoutParams imgProps =  (RelativeLayout.LayoutParams) mJuttingButton.get(i).getImage().getLayoutParams();
                                            imgProps.width = (int) ((32 / (1 - jp)) * density);
                                            imgProps.height = imgProps.width ;
                                            mJuttingButton.get(i).getImage().setLayoutParams(imgProps);
                                        } else {
                                            lp.bottomMargin = 0;
                                            lp.height = (int) (57 / (1 - jp) * density);
                                            lp.width = lp.height;
                                        }
                                    }
                                    lp.leftMargin = buttonWidth * i - (lp.width - buttonWidth) / 2;
                                    mJuttingButton.get(i).setLayoutParams(lp);
                                }
                            }
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(iconImgPath)) {
                        // The non-jutting ImageView tab always loads "icon", even when it is
                        // selected; iconImgPath is used here only to decide whether anything is
                        // loaded at all.
                        String icon = mButtons[i].optString("icon");
                        if (!icon.startsWith("/")) {
                            icon = "/" + icon;
                        }
                        if(isRemote) {
                            int index_of = icon.lastIndexOf("/");
                            if (index_of > 0) {
                                icon = icon.substring(index_of);
                            }
                        }

                        Drawable drawable = null;
                        Drawable apngDrawable = null;
                        if(needLoadAPNGWhenClick &&  isFirstLoadTabbar && ApngParser.isApng(rootPath + icon)){
                            apngDrawable = ApngDrawable.fromFile(rootPath + icon);
                            drawable = ((ApngDrawable) apngDrawable).getLastFrameDrawable();
                            apngDrawable = null;
                        }else if(needLoadAPNGWhenClick && !isFirstLoadTabbar && ApngParser.isApng(rootPath + icon)){
                            apngDrawable = ApngDrawable.fromFile(rootPath + icon);
                            ((ApngDrawable) apngDrawable).setLoopLimit(1);
                        }else {
                            drawable = GmuUtils.getDrawable(getActivity(), rootPath + icon);
                        }

                        if (drawable != null) {
                            target.setVisibility(View.VISIBLE);
                            drawable.setBounds(0, 0, target.getWidth(), target.getHeight());
                            ((ImageView) target).setImageDrawable(drawable);
                        } else if(apngDrawable != null)  {
                            target.setVisibility(View.VISIBLE);
                            ((ApngDrawable) apngDrawable).setBounds(0, 0, target.getWidth(), target.getHeight());
                            ((ImageView) target).setImageDrawable(apngDrawable);
                        } else {
                            // INVISIBLE rather than GONE keeps the slot's space, so the other tabs
                            // do not shift.
                            target.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }

        // Every tab is disabled for 300 ms after a selection update, so rapid taps cannot start
        // another switch while icons, and possibly animations, are still being replaced.
        final TabBarGroup group = tabBar;
        for (int i = 0; i < mMenusLength; i++) {
            View target = group.getChildAt(i);
            target.setEnabled(false);
            target.setClickable(false);
        }

        postDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mMenusLength; i++) {
                    View target = group.getChildAt(i);
                    target.setEnabled(true);
                    target.setClickable(true);
                }
            }
        }, 300);
    }

    /**
     * 用于fragment接收activityResult
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results are forwarded only to the fragment registered under this tag, before the
        // activity's own handling.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragmentOnActivityResultTag");
        if (null != fragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * With no URL given, the pending "jumpto" value stored in preferences is used. A URL that
     * matches a tab's pagePath only selects that tab and returns early, leaving "jumpto"
     * uncleared. Any other URL opens as a new page, and the stored value is then cleared.
     */
    private void openJumpPage(String pageUrl){
        final SharedPreferences perference = getSharedPreferences("gmu", MODE_PRIVATE);
        if(TextUtils.isEmpty(pageUrl)){
            pageUrl = perference.getString("jumpto","");
        }
        if(!TextUtils.isEmpty(pageUrl)){
            for (int i = 0; i < mMenusLength; i++) {
                if(pageUrl.equals(LMAJSCoreManager.getInstance().getBundleJSUrl(mMiniAppKey) + "#" + mButtons[i].optString("pagePath"))){
                    getTabBarGroup().setChecked(i);
                    return;
                }
            }
            GmuManager.getInstance().openGmu(this,LMAJSCoreManager.getInstance().getBundleJSUrl(mMiniAppKey) + "#" + pageUrl);
        }
        SharedPreferences.Editor editor = perference.edit();
        editor.putString("jumpto", "");
        editor.apply();
    }

    /**
     * Opens pageId as a lightweb page over the content area and returns the openGmu result, or -1
     * if building the launch info fails. On 0 it hides the footer and jutting tabs and shows the
     * home button.
     */
    private int openJumpFragment(String pageId,boolean nlb){
        int ret = -1;
        try {
            String startPage = null;
            JSONObject launchInfo = new JSONObject();
            launchInfo.put("containerId", mLayout.getContent().getId());
            // With an id present the page is addressed by id and path; otherwise a startPage URL
            // built from the root path is used.
            String id = mInputParam.optString("id");
            if(!TextUtils.isEmpty(id)){
                launchInfo.put("id", id);
                launchInfo.put("path", pageId);
            } else{
                startPage = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey) + "#" + pageId;
                launchInfo.put("startPage", startPage);
            }
            // The timestamp suffix makes each opened page id unique, so the home button removes
            // exactly this page.
            mJumpToFragmentPageid = pageId + System.currentTimeMillis() ;
            launchInfo.put("pageid", mJumpToFragmentPageid );
            launchInfo.put("nlb", nlb);
            Bundle params = new Bundle();
            params.putString("lma_key",mMiniAppKey);
            params.putBoolean( "miniapp", true);
            params.putString("lmaPageid",pageId);
            params.putBoolean( "bundle_key_need_cache", true);
            params.putBoolean( "hastabbar", false);
            ret = GmuManager.getInstance().openGmu(getActivity() , "gmu://lightweb",launchInfo,params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            // The home button listener is attached only once. It removes the current jumped page,
            // restores the footer when there are more tabs and the tab bar is not custom, and
            // resets mCurrentIndex to -1 so that setChecked(mHomeIndex) is processed as a change.
            if (mHomeButton == null) {
                mHomeButton = homeButtonView.getHomeButton();
                mHomeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mHomeButton.setVisibility(View.GONE);
                        if(isBackButtonShow){
                            mBackButton.setVisibility(View.VISIBLE);
                            isBackButtonShow = false;
                        }
                        PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey);
                        if(pageManager!=null) {
                            pageManager.removePage(mJumpToFragmentPageid);
                        }

                        if(mMenusLength > 1 && !customTab) {
                            mLayout.getFooter().setVisibility(View.VISIBLE);
                            showJuttingTab(View.VISIBLE);
                        }
                        mCurrentIndex = -1;
                        mJumpToFragmentPageid = null;
                        tabBar.setChecked(mHomeIndex);
                    }
                });
            }
            mHomeButton.setVisibility(View.VISIBLE);

            // When the manifest shows a back button on the main page, it is hidden while the
            // jumped page is open and restored by the home button.
            boolean showBackButtonInMain = lmaManager.getLmaManifestData().showBackButtonInMain();
            if(showBackButtonInMain){
                isBackButtonShow = true;
                mBackButton.setVisibility(View.GONE);
            }
            mLayout.getFooter().setVisibility(View.GONE);
            showJuttingTab(View.GONE);
            String rootPath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
            boolean isRemote = false;
            if (!TextUtils.isEmpty(rootPath) && (rootPath.startsWith("http://") || rootPath.startsWith("https://"))) {
                isRemote = true;
            }
            if(isRemote ) { //远程
                LMAJSCoreManager.getInstance().getRemoteIcons(mIconImageList, rootPath, new LMAJSCoreManager.WebDataCallback() {
                    @Override
                    public void onResult(int errorCode, String errorMsg) {

                    }
                });
            }

            String type = LMATemplateManager.getInstance().getMatchTemplateVersion(mMiniAppKey);
            // The overlay is dismissed only for template version "1.0.0".
            if("1.0.0".equals(type)) {
                dismissOverlayView();
            }
        }
        return ret;
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Records the usable screen width and height in the shared config each time the window is
        // attached.
        int [] realSize = BaseTool.getValidSize(this);
        HybridCore.getInstance().writeConfig("realwidth",""+realSize[0]);
        HybridCore.getInstance().writeConfig("realheight",""+realSize[1]);

    }
}
