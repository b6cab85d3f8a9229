package com.wellebex.miniapp.activity;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.wellebex.miniapp.ILMAPage;
import com.wellebex.miniapp.ILMASplashPage;
import com.wellebex.miniapp.LMAInfo;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMANavBarContorlView;
import com.wellebex.miniapp.LMATabBarManager;
import com.wellebex.miniapp.LMATemplateManager;
import com.wellebex.miniapp.bean.LMAManifestData;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.update.LMAPackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LMABaseActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback, ILMAPage, ILMASplashPage {

	private JSONObject[] mButtons = null;

	private Object[] mGmuObjects = null;

	LMANavBarContorlView mNavBarContorlView;

	private int mMenusLength = 0;

	private int buttonWidth = 0;

	private TabBarGroup tabBar;

	private int highLightColor = 0xFF838383;

	private int normalColor = 0xFFE81F1F;

	private int switchTempIndex = -1;

	private BadgeRedView[] mRedPointView;
	// 说明页面是横屏的，就延时关闭loading
	private boolean isDelayDismissLoading = false;

	private int mHomeIndex = 0;

	private String mMiniAppKey = null;

	private boolean customTab = false;

	// 裂块button
	private HashMap<Integer, JuttingTabBarButton> mJuttingButton;

	private ArrayList<String> mIconImageList;

	private LmaManager lmaManager;

	private void parseManifest(LMAManifestData manifestData) {
		mIconImageList = null;
		String sourecRootPath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
		try {
			JSONObject manifest = manifestData.getManifestJson();
			if (sourecRootPath != null && (sourecRootPath.startsWith("http://") || sourecRootPath.startsWith("https://"))) {
				LMAInfo info = new LMAInfo();
				info.setVersion(manifest.optString("version"));
				//web模式，
				String bundlejsPath = manifest.optString("bundleJS");
				String maincssPath = manifest.optString("bundleCSS");
				if(TextUtils.isEmpty(bundlejsPath)) {
					// 兼容模式
					bundlejsPath = "/app.miniapp.js";
				}
				if(TextUtils.isEmpty(maincssPath)) {
					// 兼容模式
					maincssPath = "/app.miniapp.css";
				}
				info.setBundlejsPath(bundlejsPath);
				info.setMaincssPath(maincssPath);
                String temp = manifest.optString("templateVersion");
                if(TextUtils.isEmpty(temp)){
                    // 兼容模式 当包 没有templateVersion字段时，给他默认为1.0.0版本。
                    temp = "1.0.0";
                }
                info.setTemplateVersion(temp);
				LMATemplateManager.getInstance().putAppInfo(mMiniAppKey, info);
			}

			JSONObject config = manifest.optJSONObject("config");
			JSONObject tabBar = null;
			if (config != null) {
				tabBar = config.optJSONObject("tabBar");
				HybridCore.getInstance().setMiniManifestConfig(mMiniAppKey, config);
				// navbar配置信息
				JSONObject navConfig = config.optJSONObject("window");
				if (navConfig != null) {
					String textStyle = navConfig.optString("navigationBarTextStyle", "white");

					boolean hideOptionMenu = false;
					Boolean hideOpt = BaseTool.toBoolean(navConfig.opt("hideOptionMenu"));
					if (hideOpt != null) {
						hideOptionMenu = hideOpt.booleanValue();
					}
					boolean hideOptMoreMenu = false;
					Boolean hideOptMore = BaseTool.toBoolean(navConfig.opt("hideMoreOptionMenu"));
					if (hideOptMore != null) {
						hideOptMoreMenu = hideOptMore.booleanValue();
					}
					boolean hideOptCloseMenu = false;
					Boolean hideOptClose = BaseTool.toBoolean(navConfig.opt("hideCloseOptionMenu"));
					if (hideOptClose != null) {
						hideOptCloseMenu = hideOptClose.booleanValue();
					}
					if (hideOptMoreMenu && hideOptCloseMenu) {
						hideOptionMenu = true;
					}
					mNavBarContorlView.setTextStyle(textStyle);
					if (hideOptionMenu) {
						mNavBarContorlView.getRightLayout().setVisibility(View.GONE);
					} else {
						mNavBarContorlView.getRightLayout().setVisibility(View.VISIBLE);
						mNavBarContorlView.setSingleNavBarControlStyle(textStyle, hideOptMoreMenu, hideOptCloseMenu);
					}
					
				}

			}else{
                HybridCore.getInstance().setMiniManifestConfig(mMiniAppKey, new JSONObject());
            }
			// 如果没有tabBar配
			if (tabBar == null) {
				tabBar = new JSONObject();
			}
			// 是否自定义tab栏
			customTab = tabBar.optBoolean("custom");

			String color = tabBar.optString("color", "#000000");
			if (TextUtils.isEmpty(color) || color.charAt(0) != '#') {
				color = "#000000";
			}
			try {
				normalColor = Color.parseColor(color);
			} catch (Exception e) {
				LogUtils.e("LMAGMU", e.getMessage());
				normalColor = 0xFF000000;
			}
			color = tabBar.optString("selectedColor", "#3880ff");
			if (TextUtils.isEmpty(color) || color.charAt(0) != '#') {
				color = "#3880ff";
			}
			try {
				highLightColor = Color.parseColor(color);
			} catch (Exception e) {
				LogUtils.e("LMAGMU", e.getMessage());
				highLightColor = 0xFF3880ff;
			}
			color = tabBar.optString("backgroundColor", "#ffffff");
			if (TextUtils.isEmpty(color) || color.charAt(0) != '#') {
				color = "#ffffff";
			}
			try {
				int backColor = Color.parseColor(color);
				this.tabBar.setBackgroundColor(backColor);
			} catch (Exception e) {
				LogUtils.e("LMAGMU", e.getMessage());
				this.tabBar.setBackgroundColor(0xFFFFFFFF);
			}

			JSONArray array = null;
			// A tab list pushed through the JS API outranks both the cached config and the
			// manifest list. It is cleared after one read, so only the next parse sees it.
			if (LMATabBarManager.jsApiTempMpTab != null) {
			    // 说明回调过tabbar信息
			    array = LMATabBarManager.jsApiTempMpTab;
			    // 使用一次后置为null
			    LMATabBarManager.jsApiTempMpTab = null;
            }else {
    			// 首先从本地找到对应更新包的版本号, 如果不存在就从配置文件中取
    			String localUrl = LMAPackManager.getInstance().getMatchedUrlFromLocalFiles(mMiniAppKey);
    			String bundleVersion = "0.0.0";
    			String finalOriMpKey = LMAJSCoreManager.getInstance().getOriginalMpKey(mMiniAppKey);
    			if(!TextUtils.isEmpty(localUrl)) {
    				// Takes the text after "<original key>/" in the local package path as the
    				// bundle version, which keys the cached tab list below. If the key is not in
    				// the path, indexOf returns -1 and the cut starts at key length, so the result
    				// is not a version.
    				bundleVersion = localUrl.substring(localUrl.indexOf(finalOriMpKey) + finalOriMpKey.length() + 1);
    				// If the remainder still holds a separator anywhere, only the final character
    				// is dropped; this assumes the separator is a single trailing one.
    				if(bundleVersion.lastIndexOf(File.separator) != -1) {
    					bundleVersion = bundleVersion.substring(0, bundleVersion.length() - 1);
    				}
    			}
    			if (TextUtils.isEmpty(bundleVersion)) {
    				bundleVersion = "0.0.0";
    			}
    			
    			String cachedConfig = MultiProcessDataHelper.getInstance().get(
    					"jsapi_mp_cachedconfig_" + finalOriMpKey);
    			
    			if(!TextUtils.isEmpty(cachedConfig)) {
    				// The cached config maps bundle versions to tab-list JSON strings. A list
    				// cached for another bundle version is ignored, and the manifest "list" is
    				// used instead.
    				HashMap<String, String> cachedConfigMap = (HashMap<String, String>) LMATabBarManager.transStringToMap(cachedConfig);
    				String cachedList = cachedConfigMap.get(bundleVersion);
    				if(!TextUtils.isEmpty(cachedList)) {
    					array = new JSONArray(cachedList);
    				}else {
    					array = tabBar.optJSONArray("list");
    				}
    			}else {
    				array = tabBar.optJSONArray("list");
    			}
            }

			// An empty or missing list becomes one "/index" page, so mMenusLength is never zero
			// and the width division below cannot divide by zero. The same default is stored in
			// LMATabBarManager so later tab lookups find a list.
			if (array == null || array.length() == 0) {
				// 添加默认页面
				array = new JSONArray();
				JSONObject defPage = new JSONObject();
				defPage.put("pagePath", "/index");
				array.put(defPage);
				//如果tabBar不存在，那么直接设置一个固定的JSON到LMATabBarManager中。防止tabBar没有设置
				JSONArray arrayJSON = new JSONArray();
				arrayJSON.put(defPage);
				LMATabBarManager.getInstance(mMiniAppKey).setCurrentTabArray(arrayJSON);
			}

			// 如果小程序只有一个页面，则不需要显示tab栏，直接显示
			if (array.length() == 1) {
				mLayout.getFooter().setVisibility(View.GONE);
				showJuttingTab(View.GONE);
			} else {
				mLayout.getFooter().setVisibility(View.VISIBLE);
				showJuttingTab(View.VISIBLE);
			}
			mMenusLength = array.length();
			mRedPointView = new BadgeRedView[mMenusLength];
			int width = getResources().getDisplayMetrics().widthPixels;
			// Every tab gets an equal share of the screen width. For example, 1080 px across 4
			// tabs gives 270 px per button, and integer division drops any remainder.
			buttonWidth = width / mMenusLength;
			mButtons = new JSONObject[mMenusLength];
			mGmuObjects = new Object[mMenusLength];
			mIconImageList = new ArrayList<String>();
			// 判断是否直接跳到某个页面
			String lmajumpto = MiniAppInfo.getConfig(mMiniAppKey).optString("lmajumpto");
			if (TextUtils.isEmpty(lmajumpto) && mInputParam !=null) {
				lmajumpto = mInputParam.optString("lmajumpto");
			}
			// mInputParam is dereferenced here without the null check used just above, so a start
			// page needs mInputParam to be set.
			String startPage = mInputParam.optString("startPage");
			if (!TextUtils.isEmpty(startPage)) {
				// Only the part after "#" counts as the start page. A value with no "#" is
				// cleared, so it can neither match a tab nor be opened.
				int index = startPage.indexOf("#");
				if (index != -1) {
					startPage = startPage.substring(index + 1);
				} else {
					startPage = "";
				}
			}

			boolean isTabBarRender = false;// 是否跳转到了tabbar上

			float screenDensity = getResources().getDisplayMetrics().density;
			for (int i = 0; i < mMenusLength; i++) {
				mGmuObjects[i] = null;
				JSONObject button = (JSONObject) array.optJSONObject(i);
				if (button == null) {
					showErrorPage();
					return;
				}
				String pagePath = JOSNUtil.optString(button, "pagePath").trim();
				if (TextUtils.isEmpty(pagePath)) {
					pagePath = "/index";
				}
				// 去掉startPage中的参数项
				int index = startPage.indexOf("?");
				String startPagePath = startPage;
				if (index != -1) {
					startPagePath = startPage.substring(0, index);
				}
				if (!TextUtils.isEmpty(startPagePath)) {
					if (!startPagePath.startsWith("/")) {
						startPagePath = "/" + startPagePath;
					}
				}
				String tabPagePath = pagePath;
				if (!TextUtils.isEmpty(tabPagePath)) {
					if (!tabPagePath.startsWith("/")) {
						tabPagePath = "/" + tabPagePath;
					}
				}
				String jumpPath = lmajumpto;
				if (!TextUtils.isEmpty(jumpPath)) {
					if (!jumpPath.startsWith("/")) {
						jumpPath = "/" + jumpPath;
					}
				}
				// The last tab that matches the start page or the jump target becomes the home
				// index. Until a match is found, mHomeIndex keeps its earlier value, which starts
				// at 0.
				if ((!TextUtils.isEmpty(startPagePath) && startPagePath.equals(tabPagePath)) || (!TextUtils.isEmpty(jumpPath) && tabPagePath.equals(jumpPath))) {
					isTabBarRender = true;
					mHomeIndex = i;
				}

				button.put("page", pagePath);
				button.put("icon", button.optString("iconPath"));
				button.put("iconSelected", button.optString("selectedIconPath"));
				mButtons[i] = button;
				if (!TextUtils.isEmpty(sourecRootPath)
						&& (sourecRootPath.startsWith("http://") || sourecRootPath.startsWith("https://"))) {// 远程文件
					String iconPathStr = (String) mButtons[i].optString("icon");
					String iconSelectPathStr = (String) mButtons[i].optString("iconSelected");

					if (!TextUtils.isEmpty(iconPathStr)) {
						// Remote icon paths are made relative by stripping one leading "." and
						// then one leading "/". For example, "./img/a.png" becomes "img/a.png",
						// which is the form collected for getRemoteIcons.
						if (iconPathStr.startsWith(".")) {
							iconPathStr = iconPathStr.substring(1);
						}
						if (iconPathStr.startsWith("/")) {
							iconPathStr = iconPathStr.substring(1);
						}
						mIconImageList.add(iconPathStr);
						mButtons[i].put("icon", iconPathStr);
					}

					if (!TextUtils.isEmpty(iconSelectPathStr)) {
						if (iconSelectPathStr.startsWith(".")) {
							iconSelectPathStr = iconSelectPathStr.substring(1);
						}
						if (iconSelectPathStr.startsWith("/")) {
							iconSelectPathStr = iconSelectPathStr.substring(1);
						}

						mIconImageList.add(iconSelectPathStr);
						mButtons[i].put("iconSelected", iconSelectPathStr);
					}
				}
				mButtons[i].put("bundle_key_need_cache", true);

				if (button.optBoolean("jutting")) {// 如果是裂块
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					params.weight = 1;

					// An ImageView placeholder holds this tab's slot in the bar. The real jutting
					// button is laid over mLayout at the same horizontal position.
					ImageView img = new ImageView(this);
					img.setMinimumWidth(buttonWidth);
					img.setMinimumHeight(buttonWidth);
					img.setScaleType(ImageView.ScaleType.FIT_CENTER);
					img.setId(ResUtil.generateId());
					img.setLayoutParams(params);
					this.tabBar.addView(img, params);

					// With a single tab the bar is hidden, so no jutting button is made.
					if (mMenusLength != 1) {
						if (mJuttingButton == null) {
							mJuttingButton = new HashMap<Integer, JuttingTabBarButton>();
						}
						JuttingTabBarButton juttingBtn = new JuttingTabBarButton(this);
						int h = (int) (46 * screenDensity);
						juttingBtn.setMinimumHeight(h);
						juttingBtn.setTag(Integer.valueOf(i));
						if (!TextUtils.isEmpty(button.optString("text"))) {
							juttingBtn.getText().setText(button.optString("text"));
							// Colours are chosen against mHomeIndex as it stands at this
							// iteration. A later tab can still become home, and then the earlier
							// tab keeps the highlight colour until the selection is updated.
							if (i == mHomeIndex) {
								juttingBtn.getText().setTextColor(highLightColor);
							} else {
								juttingBtn.getText().setTextColor(normalColor);
							}
							juttingBtn.getText().setWidth(buttonWidth);
						} else {
							juttingBtn.getText().setVisibility(View.GONE);
						}
						android.view.ViewGroup.LayoutParams tempParam = juttingBtn.getText().getLayoutParams();
						tempParam.height = (int) (18 * screenDensity);
						juttingBtn.getText().setLayoutParams(tempParam);
						mJuttingButton.put(Integer.valueOf(i), juttingBtn);
						RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
						layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

						// 获取裂块的突出比例
						double juttedPercent = 0.375;
						// Only numeric values from 0 to 0.5 are accepted as the share of the
						// button that sticks out. Anything else keeps 0.375, and the value used is
						// written back to the button.
						if(button.has("juttedPercent") && button.opt("juttedPercent") instanceof Number) {
							double inputJuttedPercent = button.optDouble("juttedPercent");
							if(inputJuttedPercent >= 0.0d && inputJuttedPercent <= 0.5d) {
								juttedPercent = inputJuttedPercent;
							}
						}
						mButtons[i].put("juttedPercent", juttedPercent);


						if ("selected".equals(button.optString("type"))) {
							if (i == 0) {// 第一个
								if (juttingBtn.getText().getVisibility() == View.VISIBLE) {
									layoutparams.bottomMargin = (int) (7 * screenDensity);
									// The icon is sized so that its in-bar part stays 32 dp. At
									// 0.375 this gives 32 / 0.625 = 51.2 dp, and 18 dp is added
									// for the label.
									double val = 32.0 / (1 - juttedPercent);
									layoutparams.height = (int) (screenDensity * (val + 18));
									layoutparams.width = buttonWidth;
									RelativeLayout.LayoutParams imgLayoutParam = (RelativeLayout.LayoutParams) juttingBtn.getImage().getLayoutParams();
									imgLayoutParam.width = (int) (screenDensity * val);
									imgLayoutParam.height = imgLayoutParam.width;
									juttingBtn.getImage().setLayoutParams(imgLayoutParam);
								} else {
									// Without a label, the 57 dp base grows the same way: 57 /
									// 0.625 = 91.2 dp, and the width is set equal to make it
									// square.
									layoutparams.height = (int) (screenDensity * (57.0 / (1 - juttedPercent)));
									layoutparams.width = layoutparams.height;
								}
							} else { // 其他
								layoutparams.bottomMargin = (int) (7 * screenDensity);
								layoutparams.height = h;
								layoutparams.width = buttonWidth;
							}
						} else {
							if (juttingBtn.getText().getVisibility() == View.VISIBLE) {
								layoutparams.bottomMargin = (int) (7 * screenDensity);
								layoutparams.height = (int) ((32.0 / (1 - juttedPercent) + 18) * screenDensity);
								layoutparams.width = buttonWidth;
							} else {
								layoutparams.height = (int) (screenDensity * (57.0 / (1 - juttedPercent)));
								layoutparams.width = layoutparams.height;
							}
						}
						// The button is centred on its slot. For example, with a 270 px slot, i =
						// 2 and a 300 px button, the left margin is 540 − 15 = 525.
						layoutparams.leftMargin = i * buttonWidth - (layoutparams.width - buttonWidth) / 2; //当宽度变化时，从中间扩散
						mLayout.addView(juttingBtn, layoutparams);
						juttingBtn.setOnClickListener(mJuttingButtonOnClick);

						if (!TextUtils.isEmpty(button.optString("type")) && "event".equals(button.optString("type"))) {
							if (!TextUtils.isEmpty(button.optString("transform"))) {
								juttingBtn.setButtonAnimation(GMUAnimationUtil.parse(button.optString("transform")));
							}
						}
					}
				} else {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GmuUtils.dip2px(this, 49));
					params.weight = 1;
					TabBarButton tabButton = new TabBarButton(this);
					tabButton.getButtonText().setText(button.optString("title"));
					if (i == mHomeIndex) {
						tabButton.getButtonText().setTextColor(highLightColor);
					} else {
						tabButton.getButtonText().setTextColor(normalColor);
					}

					tabButton.setId(ResUtil.generateId());
					tabButton.setWidth(buttonWidth);
					tabButton.getButtonText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
					tabButton.getButtonText().setEllipsize(TextUtils.TruncateAt.END);//超出长度省略
					tabButton.setGravity(Gravity.CENTER);
					tabButton.setBackgroundColor(0x00);
					tabButton.setPadding(0, 0, 0, 0);
					tabButton.getButtonText().setSingleLine(true);
					
					tabButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					getTabBarGroup().addView(tabButton, params);

					if (!TextUtils.isEmpty(button.optString("type"))) {
						if (!TextUtils.isEmpty(button.optString("transform"))) {
							getTabBarGroup().setButtonAnimation(i, GMUAnimationUtil.parse(button.optString("transform")));
						}
					}
				}

				// Orientation is only checked for the home tab's page, and that check decides
				// whether the loading overlay is dismissed later.
				if (i == mHomeIndex) {// 如果是tabbar上面的入口
					checkDelayDismissOverlay(config, pagePath);
				}
			}

			// 如果tabbar上面不包括入口页时，则直接渲染
			if (!TextUtils.isEmpty(lmajumpto) && !isTabBarRender) {
				// A jump target or start page that is not a tab is opened straight away. A return
				// of 0 ends the parse before the tab bar is checked and before any custom hiding.
				if (openJumpFragment(lmajumpto, true) == 0) {
					return;
				}
			}

			if (!TextUtils.isEmpty(startPage) && !isTabBarRender) {
				if (openJumpFragment(startPage, true) == 0) {
					return;
				}
			}

			String remote = lmaManager.getLmaSourceFileData().getMiniappSourceRootPath();
			if (!TextUtils.isEmpty(remote) && lmaManager.getMiniAppPackageType() == 3) {// 远程文件
				// For remote packages the home tab is selected only after the icons have been
				// fetched. The result code is not checked.
				LMAJSCoreManager.getInstance().getRemoteIcons(mIconImageList,remote,new LMAJSCoreManager.WebDataCallback() {

					@Override
					public void onResult(int code, String result) {
						updateTabBarSelection(mHomeIndex);
						LMABaseActivity.this.tabBar.setChecked(mHomeIndex);
					}
				});
			} else {
				this.tabBar.setChecked(mHomeIndex);
			}

			// 如果是custom,tabbar隐藏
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

	@Override
	public Object onMessage(String action, Object param) {
		if ("onLoginSuccess".equalsIgnoreCase(action)) {
			// A tab switch held back for login is replayed once, and then reset to -1 so it does
			// not run again.
			if (this.switchTempIndex >= 0) {
				this.updateTabBarSelection(this.switchTempIndex);
				this.switchTempIndex = -1;// 复位

			}

		}

		return null;
	}

	private View.OnClickListener mJuttingButtonOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tab index is stored as an Integer tag when each jutting button is created.
			if (v.getTag() instanceof Integer) {
				int index = (Integer) v.getTag();
				LMABaseActivity.this.tabBar.setChecked(index);
			}
		}
	};



    private void checkDelayDismissOverlay(JSONObject config, String pagePath) {
        String orientation = "portrait";
            if(config != null) {
                JSONObject windowJSON = config.optJSONObject("window");
                if(windowJSON != null && windowJSON.has("pageOrientation")){
                    orientation = windowJSON.optString("pageOrientation");
                }
                JSONObject pageJSON = config.optJSONObject("pages");
                if(pageJSON != null && pageJSON.has(pagePath)){
                    JSONObject pathJson = pageJSON.optJSONObject(pagePath);
                    if(pathJson != null && pathJson.has("pageOrientation")){
                        String temp = pathJson.optString("pageOrientation", "");
                        // A page-level orientation overrides the window one only when it is
                        // landscape, portrait or auto. The window value itself is not checked, and
                        // anything other than landscape or auto leaves the loading overlay
                        // undelayed.
                        if("landscape".equals(temp) || "portrait".equals(temp) || "auto".equals(temp)){
                            orientation = temp;
                        }
                    }
                }
            }
            if("landscape".equals(orientation)){
                isDelayDismissLoading = true;
            }else if("auto".equals(orientation)){
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                int w = dm.widthPixels;
                int h = dm.heightPixels;
                // For auto, the current screen size decides: a display wider than it is tall
                // counts as landscape.
                if(h < w){
                    isDelayDismissLoading = true;
                }
            }
    }
}
