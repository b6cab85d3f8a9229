package com.wellebex.miniapp;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.MiniAppInfo;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GMUAnimationUtil;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JOSNUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MultiProcessDataHelper;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.JuttingTabBarButton;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarButton;
import com.wellebex.gmubase.widget.TabBarGroup;
import com.wellebex.miniapp.bean.LMAManifestData;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.update.LMAPackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMAInMainActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback, ILMAPage, ILMASplashPage {
    private TabBarGroup tabBar;

    LMANavBarContorlView mNavBarContorlView;

    private JSONObject[] mButtons = null;
    private BadgeRedView[] mRedPointView;

    private Object[] mGmuObjects = null;
    private int mMenusLength = 0;

    private int buttonWidth;
    private int highLightColor = 0xFF838383;
    private int normalColor = 0xFFE81F1F;

    private int switchTempIndex = -1;

    private boolean isDelayDismissLoading = false;

    //小程序的首页
    private int mHomeIndex = 0;

    private String mMiniAppKey = null;



    private boolean customTab = false;

    private HashMap<Integer, JuttingTabBarButton> mJuttingButton;

    private ArrayList<String> mIconImageList;
    private LmaManager lmaManager;
    /**
     * Clicking a floating button checks the tab whose index is stored in its tag. Views without an
     * Integer tag are ignored.
     */
    private View.OnClickListener mJuttingButtonOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                int tag = ((Integer) v.getTag());
                tabBar.setChecked(tag);
            }


        }
    };

    /**
     * Builds the navigation bar style, the tab colours and the tab buttons from the manifest, then
     * selects the home tab. It resets the icon list first, so a failed parse leaves it null or
     * partial.
     */
    private void parseManifest(LMAManifestData lmaManifestData) {
        mIconImageList = null;
        String path = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
        try {
            JSONObject manifest = lmaManifestData.getManifestJson();

            if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
                LMAInfo lmaInfo = new LMAInfo();
                lmaInfo.setVersion(manifest.optString("version"));
                String bundleJS = manifest.optString("bundleJS");
                String bundleCSS = manifest.optString("bundleCSS");

                if (TextUtils.isEmpty(bundleJS)) {
                    bundleJS = "/app.miniapp.js";
                }
                if (TextUtils.isEmpty(bundleCSS)) {
                    bundleCSS = "/app.miniapp.css";
                }
                lmaInfo.setBundlejsPath(bundleJS);
                lmaInfo.setMaincssPath(bundleCSS);
                String templateVersion = manifest.optString("templateVersion");
                if (TextUtils.isEmpty(templateVersion)) {
                    templateVersion = "1.0.0";
                }
                lmaInfo.setTemplateVersion(templateVersion);
                LMATemplateManager.getInstance().putAppInfo(mMiniAppKey, lmaInfo);

            }

            JSONObject config = null;

            JSONObject tabBarObj = null;

            if ((config = manifest.optJSONObject("config")) != null) {
                tabBarObj = config.optJSONObject("tabBar");
                HybridCore.getInstance().setMiniManifestConfig(mMiniAppKey, config);
                // 解析顶部导航栏是否有设置
                JSONObject window = config.optJSONObject("window");
                if (window != null) {
                    String windowText = window.optString("navigationBarTextStyle", "white");
                    Boolean hideOptionMenu = BaseTool.toBoolean(window.opt("hideOptionMenu"));
                    boolean isHide = hideOptionMenu != null ? hideOptionMenu.booleanValue() : false;
                    Boolean hideMoreOptionMenu = BaseTool.toBoolean(window.opt("hideMoreOptionMenu"));
                    boolean isHideMore = hideMoreOptionMenu != null ? hideMoreOptionMenu.booleanValue() : false;
                    Boolean hideCloseOptionMenu = BaseTool.toBoolean(window.opt("hideCloseOptionMenu"));
                    boolean isHideClose = hideCloseOptionMenu != null ? hideCloseOptionMenu.booleanValue() : false;
                    // Hiding both the more and the close buttons hides the entire right area, the
                    // same as hideOptionMenu.
                    if (isHideMore && isHideClose) {
                        isHide = true;
                    }
                    mNavBarContorlView.setTextStyle(windowText);
                    if (isHide) {
                        mNavBarContorlView.getRightLayout().setVisibility(View.GONE);
                    } else {
                        mNavBarContorlView.getRightLayout().setVisibility(View.VISIBLE);
                        mNavBarContorlView.setSingleNavBarControlStyle(windowText, isHideMore, isHideClose);
                    }
                }

            } else {
                // An empty config is stored when the manifest has none, so later lookups find an
                // object rather than nothing.
                HybridCore.getInstance().setMiniManifestConfig(mMiniAppKey, new JSONObject());
            }
            if (tabBarObj == null) {
                tabBarObj = new JSONObject();
            }
            customTab = tabBarObj.optBoolean("custom");
            // 解析tabBar的配置
            String normalColorToParse = tabBarObj.optString("color", "#000000");
            // Colours must start with '#'. Empty or other forms fall back to the default, and
            // values that fail to parse use the same default.
            if (TextUtils.isEmpty(normalColorToParse)) {
                normalColorToParse = "#000000";
            } else if (normalColorToParse.charAt(0) != '#') {
                normalColorToParse = "#000000";
            }
            try {
                normalColor = Color.parseColor(normalColorToParse);
            } catch (Exception e) {
                LogUtils.e("LMAGMU", e.getMessage());
                normalColor = 0xFF000000;
            }
            String highLightColorToParse = tabBarObj.optString("selectedColor", "#3880ff");
            if (TextUtils.isEmpty(highLightColorToParse)) {
                highLightColorToParse = "#3880ff";
            } else if (highLightColorToParse.charAt(0) != '#') {
                highLightColorToParse = "#3880ff";
            }
            try {
                highLightColor = Color.parseColor(highLightColorToParse);
            } catch (Exception e) {
                LogUtils.e("LMAGMU", e.getMessage());
                highLightColor = 0xFF3880FF;
            }

            String backgroundToParse = tabBarObj.optString("backgroundColor", "#ffffff");
            if (TextUtils.isEmpty(backgroundToParse)) {
                backgroundToParse = "#ffffff";
            } else if (backgroundToParse.charAt(0) != '#') {
                backgroundToParse = "#ffffff";
            }
            try {
                int background = Color.parseColor(backgroundToParse);
                tabBar.setBackgroundColor(background);
            } catch (Exception e) {
                LogUtils.e("LMAGMU", e.getMessage());
                tabBar.setBackgroundColor(0xFFFFFFFF);
            }

            JSONArray mpTabsJsonArr = null;
            // Tabs set through the JS API take priority, but only once: the static field is
            // cleared here so the next parse falls back to the cached or manifest tabs.
            if (LMATabBarManager.jsApiTempMpTab != null) {
                mpTabsJsonArr = LMATabBarManager.jsApiTempMpTab;
                LMATabBarManager.jsApiTempMpTab = null;
            } else {
                //目前的版本
                String curFullVersion = LMAPackManager.getInstance().getMatchedUrlFromLocalFiles(mMiniAppKey);
                String curShortVersion = "0.0.0";
                String urlVersion = LMAJSCoreManager.getInstance().getOriginalMpKey(mMiniAppKey);
                if (!TextUtils.isEmpty(curFullVersion)) {
                    // The short version is the text after the mini app key and its following
                    // separator. For example, ".../key/1.2.3/" with key "key" gives "1.2.3/", and
                    // the last character is then dropped to give "1.2.3". That value selects the
                    // cached tab list for this version.
                    curShortVersion = curFullVersion.substring(curFullVersion.indexOf(urlVersion) + urlVersion.length() + 1);
                    if (curShortVersion.lastIndexOf(File.separator) != -1) {
                        curShortVersion = curShortVersion.substring(0, curShortVersion.length() - 1);
                    }
                }
                if (TextUtils.isEmpty(curShortVersion)) {
                    curShortVersion = "0.0.0";
                }
                // The cache is keyed by the original mini app key and holds one tab list per
                // version. A miss on either the key or the version falls back to the manifest
                // "list".
                String tabsStringSharePreference = MultiProcessDataHelper.getInstance().get("jsapi_mp_cachedconfig_" + urlVersion);
                if (!TextUtils.isEmpty(tabsStringSharePreference)) {
                    HashMap tabsStringMap = (HashMap) LMATabBarManager.transStringToMap(tabsStringSharePreference);
                    String tabsString = (String) tabsStringMap.get(curShortVersion);
                    if (!TextUtils.isEmpty(tabsString)) {
                        mpTabsJsonArr = new JSONArray(tabsString);
                    } else {
                        mpTabsJsonArr = tabBarObj.optJSONArray("list");
                    }
                } else {
                    mpTabsJsonArr = tabBarObj.optJSONArray("list");
                }

            }

            // An empty or missing list becomes a single "/index" tab. The tab manager gets its own
            // array holding that same object.
            if ((mpTabsJsonArr == null || mpTabsJsonArr.length() == 0)) {
                mpTabsJsonArr = new JSONArray();
                JSONObject curLocalTabJson = new JSONObject();
                curLocalTabJson.put("pagePath", "/index");
                mpTabsJsonArr.put(curLocalTabJson);
                JSONArray tempMpTabsJsonArray = new JSONArray();
                tempMpTabsJsonArray.put(curLocalTabJson);
                LMATabBarManager.getInstance(mMiniAppKey).setCurrentTabArray(tempMpTabsJsonArray);
            }
            // A single tab hides the footer and the jutting buttons. This also guarantees
            // mMenusLength is at least 1 below, so the width division never divides by zero.
            if (mpTabsJsonArr.length() == 1) {
                mLayout.getFooter().setVisibility(View.GONE);

                showJuttingTab(View.GONE);
            } else {
                mLayout.getFooter().setVisibility(View.VISIBLE);

                showJuttingTab(View.VISIBLE);
            }
            // 创建对应menu
            mMenusLength = mpTabsJsonArr.length();
            //创建红点对象
            mRedPointView = new BadgeRedView[mMenusLength];
            DisplayMetrics display = getResources().getDisplayMetrics();
            // Every tab gets an equal share of the screen width. Jutting buttons are positioned by
            // multiples of this value.
            buttonWidth = display.widthPixels / mMenusLength;

            mButtons = new JSONObject[mMenusLength];

            mGmuObjects = new Object[mMenusLength];

            mIconImageList = new ArrayList<>();
            String startPage = MiniAppInfo.getConfig(mMiniAppKey).optString("lmajumpto");
            if (TextUtils.isEmpty(startPage)) {
                if (mInputParam != null) {
                    startPage = mInputParam.optString("lmajumpto");
                } else {
                    startPage = "";
                }

            }

            String startPage1 = mInputParam.optString("startPage");
            if (!TextUtils.isEmpty(startPage1)) {
                // Only the part after '#' in startPage is used as a route. Without '#', startPage1
                // becomes empty and no match is attempted.
                int queryindex = startPage1.indexOf("#");
                if (queryindex != -1) {
                    startPage1 = startPage1.substring(queryindex + 1, startPage1.length());
                } else {
                    startPage1 = "";
                }
            }
            // 是否已有tab与待跳转页面匹配
            boolean isStartPage = false;
            float margin = getResources().getDisplayMetrics().density;
            for (int i = 0; i < mMenusLength; i++) {
                mGmuObjects[i] = null;

                JSONObject j = mpTabsJsonArr.optJSONObject(i);
                // A non-object entry aborts the whole parse and shows the error page. Buttons
                // already added for earlier entries stay in the bar.
                if (j == null) {
                    showErrorPage();
                    return;
                }
                String page = JOSNUtil.optString(j, "pagePath").trim();
                if (TextUtils.isEmpty(page)) {
                    page = "/index";
                }

                String startPagePath = startPage1;
                if (!TextUtils.isEmpty(startPagePath) && !startPagePath.startsWith("/")) {
                    startPagePath = "/" + startPagePath;
                }

                // The query is stripped so that "/a?x=1" matches a tab whose path is "/a".
                int queryIndex = startPagePath.indexOf("?");
                if (queryIndex != -1) {
                    startPagePath = startPagePath.substring(0, queryIndex);
                }

                String pagePath = page;
                if (!TextUtils.isEmpty(pagePath) && !pagePath.startsWith("/")) {
                    pagePath = "/" + pagePath;
                }

                String jumpPagePath = startPage;
                if (!TextUtils.isEmpty(jumpPagePath) && !jumpPagePath.startsWith("/")) {
                    jumpPagePath = "/" + jumpPagePath;
                }

                // Both the startPage route and the lmajumpto target can select the home tab. When
                // several tabs match, the last match in list order wins.
                if (!TextUtils.isEmpty(startPagePath) && startPagePath.equals(pagePath)) {
                    mHomeIndex = i;
                    isStartPage = true;
                }

                if (!TextUtils.isEmpty(jumpPagePath) && pagePath.equals(jumpPagePath)) {
                    mHomeIndex = i;
                    isStartPage = true;
                }


                j.put("page", page);

                j.put("icon", j.optString("iconPath"));
                j.put("iconSelected", j.optString("selectedIconPath"));


                mButtons[i] = j;

                if (!TextUtils.isEmpty(path) && (path.startsWith("http://") || path.startsWith("https://"))) {

                    String icon = j.optString("icon");
                    String iconSelected = j.optString("iconSelected");
                    if (!TextUtils.isEmpty(icon)) {

                        // Leading "." and then "/" are removed, so "./img/a.png" becomes
                        // "img/a.png". This gives a path relative to the remote root, used both
                        // for download and for the button.
                        if (icon.startsWith(".")) {
                            icon = icon.substring(1);
                        }
                        if (icon.startsWith("/")) {
                            icon = icon.substring(1);
                        }
                        mIconImageList.add(icon);
                        mButtons[i].put("icon", icon);
                    }
                    if (!TextUtils.isEmpty(iconSelected)) {
                        if (iconSelected.startsWith(".")) {
                            iconSelected = iconSelected.substring(1);
                        }
                        if (iconSelected.startsWith("/")) {
                            iconSelected = iconSelected.substring(1);
                        }
                        mIconImageList.add(iconSelected);
                        mButtons[i].put("iconSelected", iconSelected);
                    }

                }

                mButtons[i].put("bundle_key_need_cache", true);

                // A jutting tab still adds an empty weighted placeholder to the bar, so the other
                // tabs keep their slot positions. The floating button is laid over that slot.
                if (j.optBoolean("jutting")) {

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.weight = 1.0f;
                    //中间占位View
                    ImageView space = new ImageView(this);
                    space.setMinimumWidth(buttonWidth);
                    space.setMinimumHeight(buttonWidth);
                    space.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    space.setId(ResUtil.generateId());
                    space.setLayoutParams(layoutParams);
                    tabBar.addView(space, layoutParams);
                    // The floating button is only created when there is more than one tab.
                    if (mMenusLength != 1) {
                        if (mJuttingButton == null) {
                            mJuttingButton = new HashMap<>();
                        }
                        //创建突出TabBar
                        JuttingTabBarButton juttingButton = new JuttingTabBarButton(this);
                        int height = (int) (46 * margin);
                        juttingButton.setMinimumHeight(height);

                        // The tag holds the tab index; mJuttingButtonOnClick reads it to check the
                        // matching tab.
                        juttingButton.setTag(i);
                        //突出tabBar需要显示标题
                        if (!TextUtils.isEmpty(j.optString("text"))) {
                            ((JuttingTabBarButton) juttingButton).getText().setText(j.optString("text"));
                            // mHomeIndex can still change on later iterations, so this colour
                            // reflects only the matches found so far.
                            if (i == mHomeIndex) {
                                juttingButton.getText().setTextColor(highLightColor);
                            } else {
                                juttingButton.getText().setTextColor(normalColor);
                            }
                            ((JuttingTabBarButton) juttingButton).getText().setWidth(buttonWidth);
                        } else {
                            //不显示文本
                            ((JuttingTabBarButton) juttingButton).getText().setVisibility(View.GONE);
                        }
                        ViewGroup.LayoutParams layoutParams1 = juttingButton.getText().getLayoutParams();
                        layoutParams1.height = (int) (18 * margin);

                        juttingButton.getText().setLayoutParams(layoutParams1);
                        mJuttingButton.put(i, juttingButton);

                        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

                        //设置子View在父view的相对位置
                        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        //设置突出percent
                        double jutPercentNumber = 0.375;
                        // Only numeric values between 0 and 0.5 are accepted, so the divisor 1 -
                        // percent stays at or above 0.5 and the jutting size grows at most
                        // twofold. Anything else keeps 0.375.
                        if (j.has("juttedPercent") && j.opt("juttedPercent") instanceof Number) {
                            double dto = j.optDouble("juttedPercent");
                            if (dto >= 0 && dto <= 0.5) {
                                jutPercentNumber = dto;
                            }
                        }
                        // The percent actually used, after the range check, is written back into
                        // the button config.
                        mButtons[i].put("juttedPercent", jutPercentNumber);
                        if ("selected".equals(j.optString("type"))) {
                            // In "selected" mode, only the first tab enlarges its image. Other
                            // selected tabs keep the plain 46dp height.
                            if (i == 0) {
                                //图片突出
                                if (juttingButton.getText().getVisibility() == View.VISIBLE) {
                                    layoutParams2.bottomMargin = (int) (7 * margin);
                                    // The icon is enlarged so that the part above the bar keeps
                                    // its 32dp base. With the default 0.375: 32 / 0.625 = 51.2dp
                                    // for the icon, plus 18dp for the title, so (51.2 + 18) *
                                    // density; at density 2 that is 138px.
                                    double rawHeight = 32.0 / ((1 - jutPercentNumber));
                                    layoutParams2.height = (int) ((rawHeight + 18) * margin);
                                    layoutParams2.width = buttonWidth;
                                    RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) juttingButton.getImage().getLayoutParams();
                                    layoutParams3.width = (int) (rawHeight * margin);
                                    layoutParams3.height = layoutParams3.width;
                                    juttingButton.getImage().setLayoutParams(layoutParams3);
                                } else {
                                    // Without a title, the button is a square of 57dp scaled by
                                    // the jut. With 0.375: 57 / 0.625 = 91.2dp, which is 182px at
                                    // density 2.
                                    layoutParams2.height = (int) (57.0 / ((1 - jutPercentNumber)) * margin);
                                    layoutParams2.width = layoutParams2.height;
                                }
                            } else {
                                layoutParams2.bottomMargin = (int) (7 * margin);
                                layoutParams2.height = height;
                                layoutParams2.width = buttonWidth;
                            }
                        } else {
                            if (juttingButton.getText().getVisibility() == View.VISIBLE) {
                                layoutParams2.bottomMargin = (int) (7 * margin);
                                layoutParams2.height = (int) ((32.0 / (1 - jutPercentNumber) + 18) * margin);
                                layoutParams2.width = buttonWidth;
                            } else {
                                layoutParams2.height = (int) (57.0 / ((1 - jutPercentNumber)) * margin);
                                layoutParams2.width = layoutParams2.height;
                            }
                        }
                        // Centres a button wider than one slot over slot i. For example, slot
                        // 270px wide, button 360px, i = 1: 270 - (360 - 270) / 2 = 225px.
                        layoutParams2.leftMargin = buttonWidth * i - (layoutParams2.width - buttonWidth) / 2;
                        mLayout.addView(juttingButton, layoutParams2);
                        juttingButton.setOnClickListener(mJuttingButtonOnClick);
                        if (!TextUtils.isEmpty(j.optString("type")) && "event".equals(j.optString("type"))) {
                            if (!TextUtils.isEmpty(j.optString("transform"))) {
                                juttingButton.setButtonAnimation(GMUAnimationUtil.parse(j.optString("transform")));
                            }
                        }
                    }

                } else {
                    LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GmuUtils.dip2px(this, 49.0f));
                    p1.weight = 1.0f;

                    TabBarButton button = new TabBarButton(this);

                    button.getButtonText().setText(j.optString("title"));
                    if (i == mHomeIndex) {
                        button.getButtonText().setTextColor(highLightColor);
                    } else {
                        button.getButtonText().setTextColor(normalColor);
                    }

                    button.setId(ResUtil.generateId());
                    button.setWidth(buttonWidth);
                    button.getButtonText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    button.getButtonText().setEllipsize(TextUtils.TruncateAt.END);
                    button.setGravity(Gravity.CENTER);
                    button.setBackgroundColor(Color.TRANSPARENT);
                    button.setPadding(0, 0, 0, 0);
                    button.getButtonText().setSingleLine(true);
                    button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    getTabBarGroup().addView(button, p1);

                    if (!TextUtils.isEmpty(j.optString("type"))) {
                        if (!TextUtils.isEmpty(j.optString("transform"))) {
                            getTabBarGroup().setButtonAnimation(i, GMUAnimationUtil.parse(j.optString("transform")));
                        }
                    }
                }
                // The orientation check runs for the tab that is home at this iteration, and uses
                // the page-specific setting when one exists.
                if (i == mHomeIndex) {
                    checkDelayDismissOverlay(config, page);
                }

            }

            // A jump target that matches no tab is opened as a separate fragment. A result of 0
            // stops here, so no tab is checked.
            if (!TextUtils.isEmpty(startPage) && !isStartPage) {
                int open = openJumpFragment(startPage, true);
                if (open == 0) {
                    return;
                }
            }

            if (!TextUtils.isEmpty(startPage1) && !isStartPage) {
                int open = openJumpFragment(startPage1, true);
                if (open == 0) {
                    return;
                }
            }
            String downloadAndSource = lmaManager.getLmaSourceFileData().getMiniappSourceRootPath();

            // 包类型3：远程图标需先下载
            if (!TextUtils.isEmpty(downloadAndSource) && lmaManager.getMiniAppPackageType() == 3) {
                LMAJSCoreManager.getInstance().getRemoteIcons(mIconImageList, downloadAndSource, new LMAJSCoreManager.WebDataCallback() {
                    @Override
                    public void onResult(int status, String data) {
                        updateTabBarSelection(mHomeIndex);
                        tabBar.setChecked(mHomeIndex);
                    }
                });
            } else {
                tabBar.setChecked(mHomeIndex);
            }
            // With a custom tab bar, the native bar is still fully built and checked, then hidden.
            if (customTab) {
                if (mLayout != null && mLayout.getFooter() != null) {
                    mLayout.getFooter().setVisibility(View.GONE);
                }
                showJuttingTab(View.GONE);

            }


        } catch (Exception e) {
            e.printStackTrace();
            showErrorPage();
        }
    }

    /**
     * Static, so the ad opens at most once per process, across all instances of this activity.
     */
    private static boolean hasAdShow;

    /**
     * 显示广告对话
     */
    private void showAd() {
        // The ad is skipped when the page was opened from the guide page. It is also skipped
        // outside mini-program mode and when the ad config has no "adUrl".
        if (mInputParam != null && !mInputParam.optBoolean("fromGuidePage", false) && !hasAdShow) {
            try {
                if (lmaManager.isMiniApppProgramMode()) {
                    JSONObject adConfig = GmuManager.getInstance().loadGmuConfig("ad");
                    if (adConfig != null) {
                        JSONObject config = adConfig.getJSONObject("config");
                        if (config != null && !TextUtils.isEmpty(config.optString("adUrl", ""))) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialogName", "adDialog");
                            GmuManager.getInstance().openGmu(this, "gmu://ad", null, bundle);
                            hasAdShow = true;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Object onMessage(String message, Object objects) {
        if ("onLoginSuccess".equalsIgnoreCase(message)) {
            // A selection deferred until login is applied once and then cleared. -1 means nothing
            // is pending.
            if (switchTempIndex >= 0) {
                updateTabBarSelection(switchTempIndex);
                switchTempIndex = -1;
            }
        }
        return null;
    }

    /**
     * Sets isDelayDismissLoading when the page will be landscape: either explicitly landscape, or
     * "auto" while the display is currently wider than tall. A page value overrides the window
     * value only if it is landscape, portrait or auto.
     */
    private void checkDelayDismissOverlay(JSONObject jsonObject, String pagePage) {
        String pagePathOrientation = "portrait";
        if (jsonObject != null) {
            //全局的
            JSONObject windowObj = jsonObject.optJSONObject("window");
            String windowOrientation = "portrait";
            // With no window "pageOrientation", the default stays portrait. A present but
            // non-string value is read as its string form.
            if (windowObj != null && windowObj.has("pageOrientation")) {
                windowOrientation = windowObj.optString("pageOrientation");
            }
            pagePathOrientation = windowOrientation;

            JSONObject pages = jsonObject.optJSONObject("pages");
            if (pages != null && pages.has(pagePage)) {
                JSONObject mergeObj = pages.optJSONObject(pagePage);
                if (mergeObj != null && mergeObj.has("pageOrientation")) {
                    String pageOrientation = mergeObj.optString("pageOrientation", "");
                    if ("landscape".equals(pageOrientation) || "portrait".equals(pageOrientation) || "auto".equals(pageOrientation)) {
                        pagePathOrientation = pageOrientation;
                    }
                }
            }
        }

        if ("landscape".equals(pagePathOrientation)) {
            isDelayDismissLoading = true;
        } else if ("auto".equals(pagePathOrientation)) {
            DisplayMetrics metric = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
            int width = metric.widthPixels;     // 屏幕宽度（像素）
            int height = metric.heightPixels;   // 屏幕高度（像素）
            if (height < width) {
                isDelayDismissLoading = true;
            }
        }
    }


}
