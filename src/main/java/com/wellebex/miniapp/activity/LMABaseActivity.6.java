package com.wellebex.miniapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JOSNUtil;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.JuttingTabBarButton;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarButton;
import com.wellebex.gmubase.widget.TabBarGroup;
import com.wellebex.miniapp.ILMAJSBridge;
import com.wellebex.miniapp.ILMAPage;
import com.wellebex.miniapp.ILMASplashPage;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMATemplateManager;
import com.wellebex.miniapp.LmaBaseLoadingView;
import com.wellebex.miniapp.manager.LMAInterceptor;
import com.wellebex.miniapp.manager.LmaManager;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LMABaseActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback,
		ILMAPage, ILMASplashPage {

	/* 获取 tabbar 的 配置项 */
	private JSONObject[] mButtons = null;

	/**
	 * Taken from the runtime class, so subclasses get distinct tab page ids such as
	 * "<subclass>.lmaTab2".
	 */
	private final String CLASSNAME = getClass().getName();

	private ILMAJSBridge mBridge;

	/**
	 * An empty jumpUrl falls back to the stored "jumpto" value. A match on a tab's pagePath only
	 * selects that tab; any other URL is opened as a new page. The stored value is cleared in both
	 * cases, but the tab-match path returns before the clear and leaves it in place.
	 */
	private void openJumpPage(String jumpUrl) {
		SharedPreferences preferences = getSharedPreferences("gmu", MODE_PRIVATE);
		if (TextUtils.isEmpty(jumpUrl)) {
			jumpUrl = preferences.getString("jumpto", "");
		}

		if (!TextUtils.isEmpty(jumpUrl)) {
			// Compares against bundle URL + "#" + pagePath, so jumpUrl must carry the full bundle
			// prefix to select a tab.
			for (int i = 0; i < mMenusLength; i++) {
				String url = LMAJSCoreManager.getInstance().getBundleJSUrl(mMiniAppKey);
				url = url + "#" + mButtons[i].optString("pagePath");
				if (jumpUrl.equals(url)) {
					getTabBarGroup().setChecked(i);
					return;
				}
			}
			String url = LMAJSCoreManager.getInstance().getBundleJSUrl(mMiniAppKey);
			url = url + "#" + jumpUrl;
			GmuManager.getInstance().openGmu(this, url);
		}
		// Resets "jumpto" to an empty string so a later call with no argument does not reopen the
		// same page.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("jumpto", "");
		editor.apply();
	}

	private int mMenusLength = 0;

	/**
	 * The highlight colour goes on the selected tab's text and the normal colour on every other
	 * tab, whatever the names suggest.
	 */
	private int highLightColor = 0xff838383;
	private int normalColor = 0xffe81f1f;
	LmaBaseLoadingView mLoadingView;
	private Handler postDelayHandler = new Handler();


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the result to the fragment registered under this tag before the activity's own
		// handling runs.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragmentOnActivityResultTag");
		if (fragment != null)
			fragment.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	// 打开页面返回 -12 时记录的 tab 下标
	private int switchTempIndex = -1;

	private int mCurrentIndex = -1;
	private int mHomeIndex = 0;

	/**
	 * 小程序 key
	 */
	private String mMiniAppKey = null;

	private boolean customTab = false;

	/**
	 * Always returns false, so the tab group never changes selection by itself. Selection is drawn
	 * by updateTabBarSelection only after openGmu returns 0. If the tab cannot be matched or the
	 * open fails, the error page is shown.
	 */
	@Override
	public boolean beforeTabChange(int selectedId, int clickedId) {
		// mCurrentIndex stays -1 until the first tab opens. That first pass shows the last APNG
		// frame statically instead of playing the animation.
		if (mCurrentIndex == -1) {
			isFirstLoadTabbar = true;
		} else {
			isFirstLoadTabbar = false;
		}

		if (isStartException) {
			return false;
		}

		// openGmu 的返回值，0 表示打开成功
		int result = -1;
		int clickedTabIndex = -1;
		// Jutting tabs wrap their button in a FrameLayout, so the id compared is the one on the
		// first child. Only the first mMenusLength children are searched.
		for (int i = 0; i < mMenusLength; i++) {
			View view = getTabBarGroup().getChildAt(i);
			int viewId;
			if (view instanceof FrameLayout) {
				viewId = ((FrameLayout) view).getChildAt(0).getId();
			} else {
				viewId = view.getId();
			}
			if (viewId == clickedId) {
				clickedTabIndex = i;
				break;
			}
		}

		if (clickedTabIndex != -1) {
			String pageId = CLASSNAME + ".lmaTab" + clickedTabIndex;
			String id = mInputParam.optString("id");
			String pageUrl;
			// With an "id" parameter the tab's "page" is used as is. Otherwise the fragment of
			// startPage is cut off and replaced. For example, "a.js#home" with page "list" gives
			// "a.js#list". An empty startPage gives "#list".
			if (!TextUtils.isEmpty(id)) {
				pageUrl = mButtons[clickedTabIndex].optString("page");
			} else {
				pageUrl = mInputParam.optString("startPage");
				if (!TextUtils.isEmpty(pageUrl)) {
					int index = pageUrl.indexOf("#");
					if (index != -1) {
						pageUrl = pageUrl.substring(0, index);
					}
				}
				pageUrl = pageUrl + "#" + mButtons[clickedTabIndex].optString("page");
			}

			// 重复点击
			boolean isSameTag = false;
			// A tab that is already current, either by id or by its selected state, is not
			// reopened. The click is only reported to the JS side, and only when it comes from the
			// user rather than from switchTab.
			if (mCurrentIndex != -1 && (selectedId == clickedId || getTabBarGroup().getChildAt(clickedTabIndex).isSelected())) {
				isSameTag = true;
			}

			if (isSameTag) {
				if (!isCallbySwitchTab) {
					LMAJSCoreManager.getInstance().getBridgeEventManager(mMiniAppKey).sendOnTabBarClick(clickedTabIndex, pageUrl, pageId);
				}
				return false;
			}

			boolean sendClick = false;
			// Reports the click unless this is the first load, the bridge is absent, or the change
			// was made by switchTab. Clicking the home tab while another tab is current still
			// counts.
			if (mCurrentIndex != -1 && mBridge != null && (clickedTabIndex != mHomeIndex || mCurrentIndex != clickedTabIndex) && !isCallbySwitchTab) {
				sendClick = true;
			}

			if (sendClick) {
				LmaManager.getInstance(mMiniAppKey).sendTabBarClickEvent(clickedTabIndex, pageId, pageUrl);
			}
			// Updated before openGmu, so a failed open still leaves this index as current.
			mCurrentIndex = clickedTabIndex;

			try {
				JSONObject params = new JSONObject();
				// The tag of the content area tells the opened page where to attach.
				params.put("containerId", mLayout.getContent().getId());//通知内容区域的tag
				params.put("pageid", pageId);
				if (!TextUtils.isEmpty(id)) {
					params.put("id", id);
					params.put("path", pageUrl);
				} else {
					params.put("startPage", pageUrl);
				}
				// Only the home tab's page gets the "nlb" flag.
				if (clickedTabIndex == mHomeIndex) {
					params.put("nlb", true);
				}
				Bundle bundle = new Bundle();
				bundle.putString("bundle_key_gmu_title", JOSNUtil.optString(mButtons[clickedTabIndex], "text"));
				bundle.putBoolean("bundle_key_need_cache", true);
				bundle.putString("lma_key", mMiniAppKey);
				bundle.putBoolean("miniapp", true);
				bundle.putString("lmaPageid", mButtons[clickedTabIndex].optString("page"));
				bundle.putBoolean("hastabbar", mMenusLength > 1);

				if (!isCallbySwitchTab && sendClick) {
					bundle.putBoolean("tabBarOnClick", true);
					bundle.putInt("tabBarCurrentIndex", clickedTabIndex);
				}
				result = GmuManager.getInstance().openGmu(getActivity(), "gmu://lightweb", params, bundle);
				// A result of -12 saves the tab index for later use. Any other non-zero result
				// falls through to the error page below.
				if (result == -12) {
					switchTempIndex = clickedTabIndex;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (result == 0) {
			// The overlay is dismissed here only for template version "1.0.0". With delayed
			// dismissal the loading view closes first and the overlay closes 800 ms later.
			if ("1.0.0".equals(LMATemplateManager.getInstance().getMatchTemplateVersion(mMiniAppKey))) {
				if (mLoadingView != null && isDelayDismissLoading) {
					mLoadingView.dismiss();
					postDelayHandler.postDelayed(new Runnable() {
						@Override
						public void run() {

							dismissOverlayView();
						}
					}, 800);
				} else {
					dismissOverlayView();
				}
			}
			updateTabBarSelection(clickedTabIndex);
		} else {
			showErrorPage();
		}


		return false;
	}

	private int buttonWidth;
	private boolean isDelayDismissLoading = false;
	private HashMap<Integer, JuttingTabBarButton> mJuttingButton;

	private boolean isFirstLoadTabbar = true;
	private boolean isCallbySwitchTab = false;

	/**
	 * Redraws every tab: text, colour, icon and the jutting button's geometry. The tab at index is
	 * drawn as selected. All tabs are then disabled for 300 ms to drop rapid repeat clicks.
	 */
	private void updateTabBarSelection(int index) {
		String currentRootPath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
		boolean needSafeCheck = false;
		// Icons for a remote root are read from a fixed local icon folder by file name only, and
		// the safety interception is skipped. Local roots keep the relative path and are checked
		// before use.
		if(!TextUtils.isEmpty(currentRootPath) && (currentRootPath.startsWith("http://") || currentRootPath.startsWith("https://"))){
			currentRootPath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/icon";
			needSafeCheck = true;
		}
		final boolean isSafeCheckImage = needSafeCheck;
		TabBarGroup tabBar = getTabBarGroup();
		float DESITITY = getResources().getDisplayMetrics().density;
		for (int i = 0; i < mMenusLength; i++) {

			View view = tabBar.getChildAt(i);
			String iconPathSection = JOSNUtil.optString(mButtons[i], "text");

			// Stops at the first missing child. Later tabs keep their old look and are not
			// disabled below.
			if(view == null){
				return;
			}
			String jutter_type = mButtons[i].optString("bundle_key_type");
			boolean jutting = mButtons[i].optBoolean("jutting");
			boolean isSelected;
			String iconPath = null;
			if (i == index) {
				isSelected = true;
				// A selected tab without iconSelected falls back to icon and writes it back into
				// the config. A tab with no icon has no image at all, even if iconSelected is set.
				if (TextUtils.isEmpty(mButtons[i].optString("iconSelected"))) {
					if (TextUtils.isEmpty(mButtons[i].optString("icon"))) {
						iconPath = null;
					} else {
						try {
							mButtons[i].put("iconSelected", mButtons[i].optString("icon"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						iconPath = mButtons[i].optString("icon");
					}

				} else {
					if (TextUtils.isEmpty(mButtons[i].optString("icon"))) {
						iconPath = null;
					} else {
						iconPath = mButtons[i].optString("iconSelected");
					}
				}
			} else {
				isSelected = false;
				if (!TextUtils.isEmpty(mButtons[i].optString("icon"))) {
					iconPath = mButtons[i].optString("icon");
				}
			}

            // 本地根路径下的图标进行安全检测
            if(!isSafeCheckImage && !TextUtils.isEmpty(iconPath)){
                if(!iconPath.startsWith("/")){
                    iconPath = "/" + iconPath;
                }
                // Only flags the file. The drawing below goes ahead without waiting for
                // onComplete.
                if(LMAInterceptor.getInstance().needMiniCheckSafe(mMiniAppKey, currentRootPath + iconPath)){
                    LMAInterceptor.getInstance().interceptFile(mMiniAppKey, currentRootPath + iconPath, new IInterceptListener() {
                        @Override
                        public void onComplete(int code, String msg) {
                            if(code == 0){
                                LMAInterceptor.getInstance().reCoverCompleteDialog(mMiniAppKey);
                            }
                        }
                    });
                }
            }

			if (view instanceof FrameLayout) {
				view = ((FrameLayout) view).getChildAt(0);
			}

			if (view instanceof TabBarButton) {
				TabBarButton btn = (TabBarButton) view;
				btn.getButtonText().setText(iconPathSection);
				// 设置初始颜色
				if (i == index) {
					btn.getButtonText().setTextColor(highLightColor);
				} else {
					btn.getButtonText().setTextColor(normalColor);
				}

				Drawable btnDraw = null;
				ApngDrawable apng_draw = null;

				if (iconPath != null) {
					if(!iconPath.startsWith("/")){
						iconPath = "/" + iconPath;
					}
                    if(isSafeCheckImage){
                        // With a remote root only the last segment is kept. For example,
                        // "/img/tab/home.png" becomes "/home.png".
                        int lastIndex = iconPath.lastIndexOf("/");
                        if(lastIndex > 0){
                            iconPath = iconPath.substring(lastIndex);
                        }
                    }

					// The selected APNG plays once when the user switches tabs, but on first load
					// only its final frame is shown, so it does not animate on launch.
					if (isSelected && isFirstLoadTabbar && ApngParser.isApng(currentRootPath + iconPath)) {
						btnDraw = ApngDrawable.fromFile(currentRootPath + iconPath).getLastFrameDrawable();
					} else if(isSelected && !isFirstLoadTabbar && ApngParser.isApng(currentRootPath + iconPath)) {
						apng_draw = ApngDrawable.fromFile(currentRootPath + iconPath);
						apng_draw.setLoopLimit(1);
					} else {
						btnDraw = GmuUtils.getDrawable(getActivity(), currentRootPath + iconPath);
					}
				}

				if (btnDraw != null) {
					btn.getButtonImage().setVisibility(View.VISIBLE);
					btn.getButtonImage().setImageDrawable(btnDraw);
				} else {
					if (apng_draw != null) {
						btn.getButtonImage().setVisibility(View.VISIBLE);
						btn.getButtonImage().setImageDrawable(apng_draw);
					} else {
						btn.hideImage();
					}
				}
			} else if (view instanceof ImageView) {

				// 凸起按钮
				if(jutting) {
					Drawable btnDraw = null;
					ApngDrawable apng_draw = null;
					if (!TextUtils.isEmpty(iconPath)) {
						if(!iconPath.startsWith("/")){
							iconPath = "/" + iconPath;
						}
                        if(isSafeCheckImage){
                            int lastIndex = iconPath.lastIndexOf("/");
                            if(lastIndex > 0){
                                iconPath = iconPath.substring(lastIndex);
                            }
                        }

						// The extra "/" makes paths such as "root//icon.png" here, unlike the
						// other branches.
						if (isSelected && isFirstLoadTabbar && ApngParser.isApng(currentRootPath + "/" + iconPath)) {
							btnDraw = ApngDrawable.fromFile(currentRootPath + "/" + iconPath).getLastFrameDrawable();
						} else if(isSelected && !isFirstLoadTabbar && ApngParser.isApng(currentRootPath + "/" + iconPath)) {
							apng_draw = ApngDrawable.fromFile(currentRootPath + "/" + iconPath);
							apng_draw.setLoopLimit(1);
						} else {
							btnDraw = GmuUtils.getDrawable(getActivity(), currentRootPath + "/" + iconPath);
						}

						if (btnDraw != null) {
							if(mJuttingButton != null && mJuttingButton.get(i) != null) {
								btnDraw.setBounds(0, 0, buttonWidth, buttonWidth);
								mJuttingButton.get(i).setImageDrawable(btnDraw);
							}
						} else if (apng_draw != null) {
							if(mJuttingButton != null && mJuttingButton.get(i) != null) {
								apng_draw.setBounds(0, 0, buttonWidth, buttonWidth);
								mJuttingButton.get(i).setImageDrawable(apng_draw);
							}
						}
					}

                    // The jutting button holds the visible icon, and the tab's own ImageView is
                    // cleared to transparent beneath it. Visibility is restored only when the tab
                    // bar is not custom.
                    if((btnDraw != null || apng_draw != null) && mJuttingButton != null && mJuttingButton.get(i) != null) {
                        if(mJuttingButton.get(i).getVisibility() == View.GONE && !customTab) {
                            mJuttingButton.get(i).setVisibility(View.VISIBLE);
                        }
                        mJuttingButton.get(i).setText(iconPathSection);

                        if(!TextUtils.isEmpty(iconPath)) {
                            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
                            ((ImageView) view).setImageDrawable(colorDrawable);

                            // The share of the button raised above the bar. Missing, non-numeric
                            // or out-of-range values (outside 0 to 0.5) fall back to 3/8.
                            double juttedPercent = 3.0 / 8.0;
                            if (mButtons[i].has("juttedPercent") && mButtons[i].opt("juttedPercent") instanceof Number) {
                                juttedPercent = mButtons[i].optDouble("juttedPercent");

                                if (juttedPercent < 0 || juttedPercent > 0.5) {
                                    juttedPercent = 3.0 / 8.0;
                                }
                            }

                            if (i == index) {
                                mJuttingButton.get(i).getText().setTextColor(highLightColor);
                                if ("selected".equals(jutter_type)) {
                                    RelativeLayout.LayoutParams jutterButtonParams = (RelativeLayout.LayoutParams) mJuttingButton.get(i).getLayoutParams();
                                    if (mJuttingButton.get(i).getText().getVisibility() == View.VISIBLE) {
                                        jutterButtonParams.bottomMargin = (int) ((7) * DESITITY);
                                        jutterButtonParams.width = buttonWidth;
                                        // The icon is enlarged so the part inside the bar stays 32
                                        // dp. With 3/8 that gives 32 / 0.625 = 51.2 dp for the
                                        // image and 69.2 dp in height with 18 dp of text.
                                        jutterButtonParams.height = (int) (((32 / (1 - juttedPercent)) + 18) * DESITITY);
                                        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) mJuttingButton.get(i).getImage().getLayoutParams();
                                        imageParams.width = (int) (DESITITY * (32 / (1 - juttedPercent)));
                                        imageParams.height = imageParams.width;
                                        mJuttingButton.get(i).getImage().setLayoutParams(imageParams);
                                    } else {
                                        jutterButtonParams.bottomMargin = 0;
                                        // Without text the button is square. With 3/8 it is 57 /
                                        // 0.625 = 91.2 dp on each side.
                                        jutterButtonParams.height = (int) (DESITITY * (57 / (1 - juttedPercent)));
                                        jutterButtonParams.width = jutterButtonParams.height;
                                    }
                                    // Centres the wider button over tab i. For example, a width of
                                    // 150 and buttonWidth of 100 at i=2 give 200 - 25 = 175.
                                    jutterButtonParams.leftMargin = buttonWidth * i - (jutterButtonParams.width - buttonWidth) / 2;

                                    mJuttingButton.get(i).setLayoutParams(jutterButtonParams);
                                }
                            } else {
                                mJuttingButton.get(i).getText().setTextColor(normalColor);
                                RelativeLayout.LayoutParams jutterButtonParams = (RelativeLayout.LayoutParams) mJuttingButton.get(i).getLayoutParams();
                                if ("selected".equals(jutter_type)) {
                                    jutterButtonParams.bottomMargin = (int) ((7) * DESITITY);
                                    jutterButtonParams.width = buttonWidth;
                                    // When not selected, a "selected"-type jutter sits flat at 46
                                    // dp and its image fills it.
                                    jutterButtonParams.height = (int) ((82 - 36) * DESITITY);
                                    RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) mJuttingButton.get(i).getImage().getLayoutParams();
                                    imageParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                                    imageParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                                    mJuttingButton.get(i).getImage().setLayoutParams(imageParams);
                                } else {
                                    if (mJuttingButton.get(i).getText().getVisibility() == View.VISIBLE) {
                                        jutterButtonParams.bottomMargin = (int) ((7) * DESITITY);
                                        jutterButtonParams.width = buttonWidth;
                                        jutterButtonParams.height = (int) (((32 / (1 - juttedPercent)) + 18) * DESITITY);
                                        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) mJuttingButton.get(i).getImage().getLayoutParams();
                                        imageParams.width = (int) (DESITITY * (32 / (1 - juttedPercent)));
                                        imageParams.height = imageParams.width;
                                        mJuttingButton.get(i).getImage().setLayoutParams(imageParams);
                                    } else {
                                        jutterButtonParams.bottomMargin = 0;
                                        jutterButtonParams.height = (int) (DESITITY * (57 / (1 - juttedPercent)));
                                        jutterButtonParams.width = jutterButtonParams.height;
                                    }
                                }
                                jutterButtonParams.leftMargin = buttonWidth * i - (jutterButtonParams.width - buttonWidth) / 2;
                                mJuttingButton.get(i).setLayoutParams(jutterButtonParams);
                            }
                        }
                    }

				} else {
					if (!TextUtils.isEmpty(iconPath)) {
						Drawable btnDraw = null;
						ApngDrawable apng_draw = null;
						// Always draws "icon" here, even for the selected tab, and only when some
						// icon path resolved.
						String btnPath = mButtons[i].optString("icon");

						if(!btnPath.startsWith("/")){
							btnPath = "/" + btnPath;
						}
                        if(isSafeCheckImage){
                            int lastIndex = btnPath.lastIndexOf("/");
                            if(lastIndex > 0){
                                btnPath = btnPath.substring(lastIndex);
                            }
                        }

						if (isSelected && isFirstLoadTabbar && ApngParser.isApng(currentRootPath + btnPath)) {
							btnDraw = ApngDrawable.fromFile(currentRootPath + btnPath).getLastFrameDrawable();
						} else if(isSelected && !isFirstLoadTabbar &&  ApngParser.isApng(currentRootPath + btnPath)) {
							apng_draw = ApngDrawable.fromFile(currentRootPath + btnPath);
							apng_draw.setLoopLimit(1);
						} else {
							btnDraw = GmuUtils.getDrawable(getActivity(), currentRootPath + btnPath);
						}

						if (btnDraw != null) {
							view.setVisibility(View.VISIBLE);
							// Uses the current view size. The size is 0 before the first layout
							// pass.
							btnDraw.setBounds(0, 0, view.getWidth(), view.getHeight());
							((ImageView)view).setImageDrawable(btnDraw);
						} else if(apng_draw != null){
							view.setVisibility(View.VISIBLE);
							apng_draw.setBounds(0, 0, view.getWidth(), view.getHeight());
							((ImageView) view).setImageDrawable(apng_draw);
						} else {
							view.setVisibility(View.GONE);
						}
					}
				}
			}
		}

		final TabBarGroup tabBar2 = tabBar;
		for (int i = 0; i < mMenusLength; i++) {
			View item = tabBar2.getChildAt(i);
			item.setEnabled(false);
			item.setClickable(false);
		}

		// Clicks are enabled again for all tabs 300 ms later, based on mMenusLength at that
		// moment.
		postDelayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				for (int i = 0; i < mMenusLength; i++) {
					View item = tabBar2.getChildAt(i);
					item.setEnabled(true);
					item.setClickable(true);
				}
			}
		}, 300);

	}
}
