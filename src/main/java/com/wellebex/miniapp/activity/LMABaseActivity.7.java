package com.wellebex.miniapp.activity;

import android.app.ActivityManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.MiniAppInfo;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.gmubase.webview.IWebviewInterface;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.JuttingTabBarButton;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarButton;
import com.wellebex.gmubase.widget.TabBarGroup;
import com.wellebex.miniapp.ILMAJSBridge;
import com.wellebex.miniapp.ILMAPage;
import com.wellebex.miniapp.ILMASplashPage;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMANavBarContorlView;
import com.wellebex.miniapp.LMATemplateManager;
import com.wellebex.miniapp.LmaBaseLoadingView;
import com.wellebex.miniapp.R;
import com.wellebex.miniapp.ui.LMAHomeButtonView;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LMA小程序容器
 * 该页面根据配置信息(Json格式)在容器内创建TabBar, 并通过Fragment方式加载不同页面
 */
public abstract class LMABaseActivity extends PageBaseActivity
		implements FragmentGroup.ITabBarCallback, ILMAPage, ILMASplashPage {

	private static FragmentGroup.ITabBarCallback mSubPageTabBarCallback = null; // 标签页面接口，保存在本地，多页面共用

	private JSONObject[] mButtons = null;               // TabBar按钮配置信息
	private int mMenusLength = 0;                       // TabBar按钮个数
	private int highLightColor = 0xFF838383;            // 选中状态色
	private int normalColor = 0xFFE81F1F;               // 非选中状态色
	private OrientationEventListener mOriL = null;
	private ImageView mHomeButton;
	private String mNavBarStyle = "default";
	private TabBarGroup tabBar;                         // TabBar 控件

	private int mCurrentIndex = -1;                     // 当前选中Tab,默认为-1,表示尚未选中Tab
	private int mHomeIndex = 0;							// 首页Index
	LmaBaseLoadingView mLoadingView;
	LMANavBarContorlView mNavBarContorlView;
	private ArrayList<String> mIconImageList;
	private boolean mKeepExtraData = true; // true表示返回时保留extraData
	private String mJumpToFragmentPageid = "";
	private String mMiniAppKey = null;
	private String animationType;
	private RelativeLayout mQuitButton;
	private LMAHomeButtonView homeButtonView;
	private ILMAJSBridge mBridge;
	private boolean customTab = false;   // 用于标记是否使用自定义tab
	private HashMap<Integer, JuttingTabBarButton> mJuttingButton;


	private int openJumpFragment(String pagePath, boolean nlb) {
		int result = -1;

		try {
			JSONObject mMiniAppOptions = new JSONObject();

			// 放入rootview的id
			mMiniAppOptions.put("containerId", mLayout.getContent().getId());
			String miniappid = mInputParam.optString("id");
			if (!TextUtils.isEmpty(miniappid)) {
				mMiniAppOptions.put("id", miniappid);
				mMiniAppOptions.put("path", pagePath);
			} else {
				// 使用startPage来传递相关信息
				String rootPath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
				mMiniAppOptions.put("startPage", rootPath + "#" + pagePath);
			}

			// 生成一个唯一的pageid（在key后面加上当前的毫秒数，这样每次打开都是新的）
			mJumpToFragmentPageid = pagePath + System.currentTimeMillis();
			mMiniAppOptions.put("pageid", mJumpToFragmentPageid);
			mMiniAppOptions.put("nlb", nlb);

			Bundle extraData = new Bundle();
			extraData.putString("lma_key", mMiniAppKey);    // 有lma_key就表示这是一个小程序webapp
			extraData.putBoolean("miniapp", true);
			extraData.putString("lmaPageid", pagePath);

			extraData.putBoolean("bundle_key_need_cache", true);
			extraData.putBoolean("hastabbar", false);  // 下级Fragment有TabBar情况

			result = GmuManager.getInstance().openGmu(getActivity(), "gmu://lightweb", mMiniAppOptions, extraData);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// openGmu returning 0 is treated as success; any other value, or a JSON failure that
		// leaves result at -1, skips the home button and footer changes and is passed back to the
		// caller.
		if (result == 0) {
			if (mHomeButton == null) {
				mHomeButton = homeButtonView.getHomeButton();
				mHomeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mHomeButton.setVisibility(View.GONE);

						PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey);
						if (pageManager != null) {
							pageManager.removePage(mJumpToFragmentPageid);
						}
						// A single-item TabBar or a custom tab never shows the footer, so it stays
						// hidden here as well.
						if (mMenusLength > 1 && !customTab) {
							mLayout.getFooter().setVisibility(View.VISIBLE);
                            showJuttingTab(View.VISIBLE);
						}
						// Resetting to -1 before setChecked lets setChecked(mHomeIndex) count as a
						// change even when the home tab was the last one selected.
						mCurrentIndex = -1; // 按下小程序首页按钮后，TabBar上当前没有任何选中状态
						mJumpToFragmentPageid = null;
						tabBar.setChecked(mHomeIndex);
					}
				});
			}
			mHomeButton.setVisibility(View.VISIBLE);
			// While a jump page is open, the footer and the jutting tab buttons stay hidden until
			// the home button brings them back.
			mLayout.getFooter().setVisibility(View.GONE);
            showJuttingTab(View.GONE);
			// 预加载远程的icon
			String rootPath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
			// Icons are fetched ahead of time only when the root path is an http or https URL;
			// local roots read icons from disk directly.
			boolean isRemoteImage = !TextUtils.isEmpty(rootPath) && (rootPath.startsWith("http://") || rootPath.startsWith("https://"));

			if (isRemoteImage) {
				LMAJSCoreManager.getInstance().getRemoteIcons(mIconImageList, rootPath, new LMAJSCoreManager.WebDataCallback() {

					@Override
					public void onResult(int resultCode, String res) {
						// iconselected缓存下来了
					}
				});
			}

			// 1.0.0 版本模板不显示过渡页
			String tplVersion = LMATemplateManager.getInstance().getMatchTemplateVersion(mMiniAppKey);
			// Only an exact "1.0.0" template version dismisses the overlay at this point; any
			// other version, or a null one, leaves it showing.
			if ("1.0.0".equals(tplVersion)) {
				dismissOverlayView();
			}

		}
		return result;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		int[] windowSize = BaseTool.getValidSize(this);
		HybridCore.getInstance().writeConfig("realwidth", "" + windowSize[0]);
		HybridCore.getInstance().writeConfig("realheight", "" + windowSize[1]);
	}

	/**
	 * @api {method} onWindowFocusChanged  LMAWindowFocusChanged
	 * @apiParam {boolean} hasFocus 是否有焦点
	 * @apiDescription 窗口焦点变化
	 * @apiGroup Native/GMUPage
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			int[] windowSize = BaseTool.getValidSize(this);
			HybridCore.getInstance().writeConfig("realwidth", "" + windowSize[0]);
			HybridCore.getInstance().writeConfig("realheight", "" + windowSize[1]);
			// 获得焦点时打开jumppage
			openJumpPage(null);
		}
	}


	@Override
	public void setTabBarCallback(FragmentGroup.ITabBarCallback callback) {
		mSubPageTabBarCallback = callback;
	}

	/******************
	 * 返回上层按钮点击事件，返回时不保留extraData
	 * 
	 * @param (View) v 返回上层按钮对象
	 ******************/
	@Override
	public void onBackButtonClicked(View v) {
		mKeepExtraData = false;
	}

	@Override
	public void onBackPressed() {
		final PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey);
		final Object iPage = pageManager.getCurrentPage();
		try {
			// 通过反射取当前页面的WebView，能回退则先回退
			Field mField = iPage.getClass().getDeclaredField("mWebView");
			if (null != mField) {
				mField.setAccessible(true);
				IWebviewInterface mWebView = (IWebviewInterface) mField.get(iPage);

				IWebviewInterface mWebViewChildView = null;
				// A nested WebView at child 0 is asked first, so its history is walked back before
				// the outer WebView's history.
				if (mWebView != null && mWebView.getChildAt(0) instanceof IWebviewInterface) {
					mWebViewChildView = (IWebviewInterface) mWebView.getChildAt(0);
				}
				if (mWebViewChildView != null && mWebView.getChildCount() >= 1 && mWebViewChildView.canGoBack()) {
					mWebViewChildView.goBack();
					return;
				}
				if (mWebView != null && mWebView.canGoBack()) {
					mWebView.goBack();
					return;
				}
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Reached only when neither WebView can go back, or the field could not be read.
		navigateBackMiniapp();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// 检测实际宽高
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;  // 屏幕宽度（像素）
		int height = metric.heightPixels;  // 屏幕高度（像素）

		if (height > width) {//竖屏

			if ("custom".equals(mNavBarStyle)) {
				setStatusBarHidden(false);
				setImmersiveMode(true);
			} else {
				setStatusBarHidden(false);
			}

			float density = getResources().getDisplayMetrics().density;
			// 12dp below the status bar in portrait. For example, at density 3 with a 72px status
			// bar the top margin is 36 + 72 = 108px.
			int newTopMargin = (int) (12 * density) + getBaseLayout().getStatusBarHeight();
			int newRightMargin = (int) (0 * density);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mNavBarContorlView.getLayoutParams();
			layoutParams.setMargins(0, newTopMargin, newRightMargin, 0);
			mNavBarContorlView.setLayoutParams(layoutParams);
            // mMenusLength is the divisor, so a value of 0 throws ArithmeticException. The same
            // holds for the landscape branch below.
            updateJuttingButtonMargin(width/mMenusLength, 0);
		} else {
			// 横屏时隐藏状态栏
			setStatusBarHidden(true);

			float density = getResources().getDisplayMetrics().density;
			// In landscape the status bar is hidden, so the top margin does not include its
			// height. At density 3 this gives 27px top and 42px right.
			int newTopMargin = (int) (9 * density);
			int newRightMargin = (int) (14 * density);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mNavBarContorlView.getLayoutParams();
			layoutParams.setMargins(0, newTopMargin, newRightMargin, 0);
			mNavBarContorlView.setLayoutParams(layoutParams);

            // 横屏时微调角标的位置
            updateJuttingButtonMargin(width/mMenusLength, (int)(getBaseLayout().getStatusBarHeight()/2));
		}
        hideMenu();

		if (mOriL != null) {
			mOriL.onOrientationChanged(newConfig.orientation);
		}
	}

	/**
	 * 按Tab宽度重新计算角标按钮的左边距
	 */
	private void updateJuttingButtonMargin(int itemWidth, int offset) {
		if (mJuttingButton != null) {
			for (Integer index : mJuttingButton.keySet()) {
				JuttingTabBarButton button = mJuttingButton.get(index);
				// getMeasuredWidth is 0 before the first layout pass, so this result is only
				// correct once the buttons have been measured.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
				// Centres each button inside its tab slot. For example, with index 2, itemWidth
				// 360, a button 120 wide and offset 0, the margin is 720 + 120 = 840px.
				params.leftMargin = index.intValue() * itemWidth + (itemWidth - button.getMeasuredWidth()) / 2 + offset;
				button.requestLayout();
				button.invalidate();
			}
		}
	}


	@Override
	public LMANavBarContorlView getNavBarControlView() {
		return mNavBarContorlView;
	}

	@Override
	public void setNavBarStyle(String style) {
		mNavBarStyle = style;
	}

	public LmaBaseLoadingView getLoadingView() {
		return mLoadingView;
	}

	/**
	 * 设置LMA状态栏文字样式为:black/white
	 */
	@Override
	public void setNavBarTextStyle(String style) {
		if ("black".equals(style)) {
			setStausBarTextColor(0xFF000000);
            getNavigationBar().setTextStyle(style);
			mNavBarContorlView.setTextStyle(style);
		} else if ("white".equals(style)) {
			setStausBarTextColor(0xffffffff);
            getNavigationBar().setTextStyle(style);
			mNavBarContorlView.setTextStyle(style);
		}
	}

	@Override
	public boolean switchTab(String page, boolean sameSwitch) {

		// 设置当前选中项
		boolean result = false;
		// Tab switching is only done with more than one button configured; with a single button
		// the TabBar is not used.
		if ((!TextUtils.isEmpty(page)) && mButtons != null && mButtons.length > 1) {
			for (int index = 0; index < mMenusLength; index++) {
				JSONObject mButtonInfo = mButtons[index];
				// The first button whose "page" equals the given page wins; later duplicates are
				// never matched.
				if (mButtonInfo != null && page.equals(mButtonInfo.optString("page"))) {
					// 设置TabBar菜单状态选中状态
					if (sameSwitch) {
						// If a jump page is showing, the home tab index is changed and a home
						// click is simulated, so closing the jump page selects the requested tab.
						if (mHomeButton != null && mHomeButton.getVisibility() == View.VISIBLE) {
							mHomeIndex = index;
							mHomeButton.performClick();
						} else {
		                    switchTab(index);
						}
					}
					result = true;
					break;
				}
			}
		}
		return result;
	}


	/**
	 * 显示或隐藏底部TabBar
	 */
	@Override
	public boolean showTabBar(boolean show, boolean animation) {
		// 做了动画处理
		if (mLayout.getFooter().isShown() != show) {
			if (show) {
				// 显示TabBar
				if (animation) {
					// 动画向上平移，从屏幕底部往上显示
					TranslateAnimation anim = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
							TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
					anim.setDuration(500);
					anim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mLayout.getFooter().setVisibility(View.VISIBLE);
							showJuttingTab(View.VISIBLE);
						}
					});
					mLayout.getFooter().startAnimation(anim);
				} else {
					mLayout.getFooter().setVisibility(View.VISIBLE);
                    showJuttingTab(View.VISIBLE);
				}
				// 通知JS端Page可用区域的变化
                sendResizeEvent("showTabBar");
			} else {
				// 隐藏TabBar
				if (animation) {
					// 动画向下平移，从当前屏幕往下隐藏
					TranslateAnimation anim = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f);
					anim.setDuration(500);
					anim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							// The footer is set to GONE as the hide animation starts. When
							// showing, VISIBLE is set only when the animation ends.
							mLayout.getFooter().setVisibility(View.GONE);
                            showJuttingTab(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {

						}
					});
					mLayout.getFooter().startAnimation(anim);
				} else {
					mLayout.getFooter().setVisibility(View.GONE);
                    showJuttingTab(View.GONE);
				}
                sendResizeEvent("hideTabBar");
			}
		}
		return true;
	}

	/**
	 * 设置底部TabBar一级菜单样式
	 * 
	 * @return 设置是否成功
	 */
	@Override
	public boolean setTabBarStyle(Integer normalColor, Integer selectColor, Integer borderColor) {
		// 设置TabBar背景色

		TabBarGroup tabbarGroup = getTabBarGroup();
		if (null != borderColor) {
			tabbarGroup.setBackgroundColor(borderColor);
		}

		// 设置文本“选中”颜色，若参数为null，则不改变原来颜色设置
		if (null != selectColor) {
			this.highLightColor = selectColor;
		}
		// 设置文本“未选中”颜色，若参数为null，则不改变原来颜色设置
		if (null != normalColor) {
			this.normalColor = normalColor;
		}
		for (int i = 0; i < mMenusLength; i++) {
			View comp = tabbarGroup.getChildAt(i);
			if (comp != null && comp instanceof TabBarButton) {
				TabBarButton tabBarButton = (TabBarButton) comp;
				if (i == mCurrentIndex) {
					tabBarButton.getButtonText().setTextColor(this.highLightColor);
				} else {
					tabBarButton.getButtonText().setTextColor(this.normalColor);
				}
			}
		}
		return true;
	}

	/**
	 * 动态刷新TabBar菜单项
	 * @param index 索引
	 * @param text 文字
	 * @param iconPath 图片正常
	 * @param selectedIconPath 图片高亮
	 * @return boolean
	 */
	@Override
	public boolean setTabBarItem(int index, String text, String iconPath, String selectedIconPath) {

		// The index must fall inside mButtons, and mButtons must hold more than one entry;
		// otherwise the method returns false.
		if (mButtons != null && mButtons.length > 1 && (index > -1 && index < mButtons.length)) {

			final String rootpath = LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
			final JSONObject mButtonInfo = mButtons[index];
			final ArrayList<String> imageList = new ArrayList<String>();

			if (null == mButtonInfo) {
				return false;
			}

			boolean isRemoteImage = !TextUtils.isEmpty(rootpath) && (rootpath.startsWith("http://") || rootpath.startsWith("https://"));

			if (isRemoteImage) {
				// 去掉开头的"."和"/"
				if (!TextUtils.isEmpty(iconPath)) {
					if (iconPath.startsWith(".")) {
						iconPath = iconPath.substring(1);
					}
					if (iconPath.startsWith("/")) {
						iconPath = iconPath.substring(1);
					}
				}

				if (!TextUtils.isEmpty(selectedIconPath)) {
					if (selectedIconPath.startsWith(".")) {
						selectedIconPath = selectedIconPath.substring(1);
					}
					if (selectedIconPath.startsWith("/")) {
						selectedIconPath = selectedIconPath.substring(1);
					}
				}
			}

			final JSONObject tempObject = new JSONObject();
			try {
				if (!TextUtils.isEmpty(iconPath)) {
					String realPath;
					if (iconPath.startsWith("http://") || iconPath.startsWith("https://")) {
						realPath = iconPath;
						imageList.add(iconPath);
						try {
							// The MD5 of the URL becomes the stored icon name. If hashing fails,
							// the raw URL is kept instead.
							realPath = MD5Utils.getInstance().getStringMD5(iconPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						realPath = iconPath;
						if (isRemoteImage) {
							imageList.add(iconPath);
						}
					}

					tempObject.put("icon", realPath);
				}

				if (!TextUtils.isEmpty(selectedIconPath)) {
					String realPath;
					if (selectedIconPath.startsWith("http://") || selectedIconPath.startsWith("https://")) {
						realPath = selectedIconPath;
						imageList.add(selectedIconPath);
						try {
							realPath = MD5Utils.getInstance().getStringMD5(selectedIconPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						realPath = selectedIconPath;
						if (isRemoteImage) {
							imageList.add(selectedIconPath);
						}
					}

					tempObject.put("iconSelected", realPath);
				}

				if (text != null) {
					mButtonInfo.put("text", text);
				}

				// A download runs when the root is remote, or when any icon is itself an http(s)
				// URL even though the root is local.
				boolean needNetDownload = !TextUtils.isEmpty(rootpath) && (rootpath.startsWith("http://") || rootpath.startsWith("https://")
						|| imageList.size() > 0);

				if (needNetDownload) {
					LMAJSCoreManager.getInstance().getExternalRemoteIcons(imageList, rootpath, new LMAJSCoreManager.WebDataCallback() {

						@Override
						public void onResult(int resultCode, String res) {
							// iconselected缓存下来了
							updateIconPath(tempObject, mButtonInfo, rootpath);
							// 设置TabBar菜单状态选中状态
							updateTabBarSelection(mCurrentIndex);
						}
					});
				} else {
					updateIconPath(tempObject, mButtonInfo, rootpath);
					// 设置TabBar菜单状态选中状态
					updateTabBarSelection(mCurrentIndex);
				}

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}


	@Override
	public void navigateBackMiniapp() {
		final String fromAppId = mInputParam != null ? mInputParam.optString("fromAppId") : null;
		final String fromComponent = mInputParam !=null ? mInputParam.optString("fromPageComponent") : null;
		final int lmaJumpScene = MiniAppInfo.getConfig(mMiniAppKey).optInt("lmajumpscene");
		// The caller is returned to only when a fromAppId exists and the jump scene is 1037. In
		// every other case the app leaves through the task stack.
		if (TextUtils.isEmpty(fromAppId) || lmaJumpScene != 1037) {
			try {
				if (mBridge != null && mBridge.getMultiProcessJSAPI() != null) {
					// 告诉主进程，退出XUI模式
					mBridge.getMultiProcessJSAPI().exitXUIMode();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// 关闭输入法
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
			}

			// SDK 27及以下切换到第一个非LMA的任务栈，否则将当前任务栈退到后台
			if (Build.VERSION.SDK_INT <= 27) {
				ActivityManager manage = (ActivityManager) HybridCore.getInstance().getContext().getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> list = manage.getRunningTasks(30);
				int taskId = 0;
				for (int i = 0; i < list.size(); i++) {
					if (!list.get(i).baseActivity.getShortClassName().contains("LMA")) {
						taskId = list.get(i).id;
						break;
					}
				}
				manage.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION);
			} else {
				// 执行“home”按钮功能
				moveTaskToBack(true);
			}

			// animationType must be non-null here, or a NullPointerException is thrown.
			if (!animationType.equals("right")) {
				// 执行过渡动画
				overridePendingTransition(R.anim.hlma_miniapp_hold, R.anim.hlma_miniapp_exit);
			}

		} else {

			try {
				JSONObject appConfig = MiniAppInfo.getConfig(fromAppId);
				try {
					// Marks the caller's config with scene 1038 and this app as the referrer
					// before the caller's task is brought back to the front.
					appConfig.put("lmajumpscene", 1038);
					appConfig.put("fromAppId", mMiniAppKey);
					JSONObject referrerInfo = appConfig.optJSONObject("lmajumpreferrerInfo");
					if (null == referrerInfo) {
						referrerInfo = new JSONObject();
					}
					referrerInfo.put("appId", mMiniAppKey);
					// After the back button is pressed, the jump data and the referrer extraData
					// are cleared, so the caller receives empty objects.
					if (!mKeepExtraData) {
						appConfig.put("lmajumpdata", new JSONObject());
						referrerInfo.put("extraData", new JSONObject());
					}
					appConfig.put("lmajumpreferrerInfo", referrerInfo);

					MiniAppInfo.setConfig(fromAppId, appConfig);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				ActivityManager manage = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> runningTaskInfos = manage.getRunningTasks(30);
				String selfPackageName = getPackageName();

				for (int i = 0; i < runningTaskInfos.size(); i++) {
					// 取出包名数组进行判断
					if (selfPackageName.equals(runningTaskInfos.get(i).topActivity.getPackageName())) {
						// 找到发起小程序所在的任务栈
						if (runningTaskInfos.get(i).baseActivity.toShortString().equals(fromComponent)
								|| runningTaskInfos.get(i).topActivity.toShortString().equals(fromComponent)) {
							// 直接将该页面移动到顶层即可
							manage.moveTaskToFront(runningTaskInfos.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
							if (!animationType.equals("right")) {
								// 执行过渡动画
								overridePendingTransition(R.anim.hlma_miniapp_hold, R.anim.hlma_miniapp_exit);
							}
							break;
						}
					}
				}
			} catch (Exception e) {
				LogUtils.e("LMAGMU", e.getMessage());
			}
		}
		// Resets the flag so the next return keeps extraData unless the back button is pressed
		// again.
		mKeepExtraData = true;
	}

	/**
	 * 通过退出按钮关闭当前小程序
	 */
	@Override
	public void closeCurrentMiniapp() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posted to the UI thread because this may be called from the JS bridge thread,
				// and performClick touches views.
				mQuitButton.performClick();
			}
		});
	}

	/**
	 * An icon counts as present only if a drawable loads from the resolved path. An empty value
	 * always returns false.
	 */
	private boolean checkIconExist(String rootPath, String value) {
		String realPath = rootPath;
		boolean result = false;

		boolean isCache = !TextUtils.isEmpty(realPath) && (realPath.startsWith("http://") || realPath.startsWith("https://"));

		if (isCache) {
			// Remote icons are read from the local icon cache instead of the remote root.
			realPath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/icon";
		}

		if (!TextUtils.isEmpty(value)) {
			if (!value.startsWith("/")) {
				value = "/" + value;
			}
			// 文件名和url保持一致.
			if (isCache) {
				// For cached icons only the last path segment, "/" included, is kept. For example,
				// "/img/tab/a.png" becomes "/a.png".
				int index = value.lastIndexOf("/");
				if (index > 0) {
					value = value.substring(index);
				}
			}

			if (null != GmuUtils.getDrawable(getActivity(), realPath + value)) {
				result = true;
			}

		} else {
			result = false;
		}
		return result;
	}
}
