package com.wellebex.miniapp;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.wellebex.gmubase.manager.AppConfig;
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
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.ui.LMADefaultMenuView;
import com.wellebex.miniapp.ui.LMAHomeButtonView;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public class LMAInMainActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback, ILMAPage,
		ILMASplashPage {
	private static FragmentGroup.ITabBarCallback mSubPageTabBarCallback;

	private LmaManager lmaManager;

	private ILMAJSBridge mBridge;
	private LMAHomeButtonView homeButtonView;

	private LMANavBarLayout mHeader;
	LMANavBarContorlView mNavBarContorlView;
	private RelativeLayout mQuitButton;
	private ImageView mHomeButton;
	private HashMap<Integer, JuttingTabBarButton> mJuttingButton;
	LmaBaseLoadingView mLoadingView;

	private JSONObject[] mButtons = null;
	private int mMenusLength = 0;
	private int highLightColor = 0xff838383;
	private int normalColor = 0xffe81f1f;
	private OrientationEventListener mOriL = null;
	private String mNavBarStyle = "default";
	private boolean isOrientationLocked = false;

	private int mCurrentIndex = -1;
	private int mHomeIndex = 0;
	ILMAMenuView menuView;
	private String mMiniAppKey = null;
	private boolean mKeepExtraData = true;

	public void setListenerToRootViewChangeState()
	{
		final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
		ViewTreeObserver viewTreeObserver = activityRootView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				int[] valueSize = BaseTool.getValidSize(LMAInMainActivity.this);
				HybridCore.getInstance().writeConfig("realwidth", "" + valueSize[0]);
				HybridCore.getInstance().writeConfig("realheight", "" + valueSize[1]);
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			int[] valueSize = BaseTool.getValidSize(LMAInMainActivity.this);
			HybridCore.getInstance().writeConfig("realwidth", "" + valueSize[0]);
			HybridCore.getInstance().writeConfig("realheight", "" + valueSize[1]);
			openJumpPage(null);
		}
	}

	@Override
	public void setTabBarCallback(FragmentGroup.ITabBarCallback callback) {
		mSubPageTabBarCallback = callback;
	}

	@Override
	public void onBackButtonClicked(View view) {
		mKeepExtraData = false;
	}

	@Override
	public LMANavBarLayout getNavigationBar() {
		return mHeader;
	}


	/**
	 * 实现接口 设置页面方向
	 *
	 * @param orientation
	 */
	@Override
	public void setOrientation(int orientation) {
		// -2 and -3 are lock and unlock commands, not orientations. While locked, every real
		// orientation request is ignored until a -3 arrives.
		if (-2 == orientation) {
			isOrientationLocked = true;
		} else if (-3 == orientation) {
			isOrientationLocked = false;
		} else if (!isOrientationLocked) {
			setRequestedOrientation(orientation);
		}
	}

	/**
	 * 设置屏幕旋转监听
	 *
	 * @param oriL
	 */
	@Override
	public void setOrintationChangedListener(OrientationEventListener oriL) {
		mOriL = oriL;
	}

	@Override
	public String getMiniAppKey() {
		return mMiniAppKey;
	}

	@Override
	public JSONObject getNavBarControlViewRect() {
		if (mNavBarContorlView != null && mNavBarContorlView.getVisibility() == View.VISIBLE) {
			DisplayMetrics curMetrics = this.getResources().getDisplayMetrics();
			Rect rect = new Rect();
			mNavBarContorlView.getGlobalVisibleRect(rect);
			// Converts pixels to dp, and the +0.5f rounds to nearest when the later int cast
			// truncates. The control view is reported with a fixed size of 87dp by 28dp, not its
			// measured size.
			float navControlBarRectTop = (float) rect.top / curMetrics.density + 0.5f;
			float navControlBarRectLeft = (float) rect.left / curMetrics.density + 0.5f;
			float navControlBarRectRight = 87f + navControlBarRectLeft;
			float navControlBarRectBottom = 28f + navControlBarRectTop;

			JSONObject rectJson = new JSONObject();
			try {
				rectJson.put("left", (int) navControlBarRectLeft);
				rectJson.put("top", (int) navControlBarRectTop);
				rectJson.put("right", (int) navControlBarRectRight);
				rectJson.put("bottom", (int) navControlBarRectBottom);
				rectJson.put("width", 87);
				rectJson.put("height", 28);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A zero top or left means the view has not been placed on screen yet, so that rect is
			// returned but not stored in the app's dynamic config.
			if (navControlBarRectTop != 0f && navControlBarRectLeft != 0f && mBridge != null && mBridge.getAppInfo() != null) {
				mBridge.getAppInfo().setDynamicConfig("nav_control_rect", rectJson);
			}
			return rectJson;
		}
		return null;
	}

	@Override
	public LMAHomeButtonView getHomeButtonView() {
		return homeButtonView;
	}

	@Override
	public void hideKeyboard() {
		if (getSoftInputAdapter() != null) {
			getSoftInputAdapter().hideSoftInputWindow();
		}
	}

	@Override
	public void hideMenu() {
		if (menuView != null) {
			menuView.hide();
		}
	}

	public void showMenu() {
		if (menuView == null) {
			// The menu view is created once, lazily. A custom class must have a public no-arg
			// constructor and implement ILMAMenuView; otherwise menuView stays null and nothing is
			// shown.
			if (LMAJSCoreManager.getInstance().getCustomMenuViewClass() != null) {
				Class customMenuViewClass = LMAJSCoreManager.getInstance().getCustomMenuViewClass();
				try {
					Object instance = customMenuViewClass.newInstance();
					if (instance instanceof ILMAMenuView) {
						menuView = (ILMAMenuView) instance;
						menuView.show(this);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				menuView = new LMADefaultMenuView();
				menuView.show(this);
			}
		} else {
			menuView.show(this);
		}
	}

	public void setCustomMenuView(ILMAMenuView menuView) {
		this.menuView = menuView;
	}

	public ILMAMenuView getCustomMenuView() {
		return menuView;
	}

	private void showJuttingTab(int visibility) {
		if (mJuttingButton != null) {
		Set<Integer> keys=mJuttingButton.keySet();
		for (int key : keys) {
			JuttingTabBarButton temp=mJuttingButton.get(key);
			temp.setVisibility(visibility);
		 }
		}
	}
	@Override
	public void onBackPressed() {
		PageManager pageManager = HybridCore.getInstance().getMiniAppPageManager(mMiniAppKey);
		if(pageManager == null)
		{
			return;
		}
		Object currentPage = pageManager.getCurrentPage();
		try {
			Class cls = currentPage.getClass();
			// Reads the current page's private "mWebView" field by reflection. If the page class
			// does not declare that field, NoSuchFieldException is caught and the back press falls
			// through to the app-level handling below.
			Field field = cls.getDeclaredField("mWebView");
			if (field != null) {
				field.setAccessible(true);
				IWebviewInterface webView = (IWebviewInterface)field.get(currentPage);
				IWebviewInterface cWebView = null;
				if(webView != null){
					View temp = webView.getChildAt(0);
					if(temp instanceof IWebviewInterface){
						cWebView = (IWebviewInterface) temp;
					}
				}

				// A nested web view in child 0 gets the first chance to go back, then the outer
				// web view. Only when neither has history does the back press leave the page.
				if (webView != null && webView.getChildCount() >= 1 && cWebView != null && cWebView.canGoBack()) {
					cWebView.goBack();
					return;
				}

				if(webView != null && webView.canGoBack()) {
					webView.goBack();
					return;
				}
			}
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// In program mode the back press goes to the activity's default handling; otherwise it
		// returns to the calling mini app or exits.
		if(lmaManager.isMiniApppProgramMode()) {
			super.onBackPressed();
		}else {
			navigateBackMiniapp();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		int mScreenHeight = dm.heightPixels;
		if(mScreenHeight > mScreenWidth){
			if ("custom".equals(mNavBarStyle)) {
				setStatusBarHidden(false);
				setImmersiveMode(true);
			} else {
				setStatusBarHidden(false);
			}
			final float scale = getResources().getDisplayMetrics().density;
			int navHeight = 12;
			// Portrait top margin for the control view is 12dp plus the status bar height, so the
			// view clears the bar. For example, density 3 with a 72px bar gives 36 + 72 = 108px.
			navHeight = (int) (navHeight * scale) + getBaseLayout().getStatusBarHeight();

			RelativeLayout.LayoutParams controlParams = (RelativeLayout.LayoutParams) mNavBarContorlView.getLayoutParams();
			controlParams.setMargins(0, navHeight, (int)(0 * scale), 0);
			mNavBarContorlView.setLayoutParams(controlParams);

			// Divides by mMenusLength, so an activity with zero menus throws ArithmeticException
			// here on rotation. In portrait the jutting buttons get no extra offset.
			updateJuttingButtonMargin(mScreenWidth / mMenusLength, 0);
		}else{
			setStatusBarHidden(true);
			final float scale = getResources().getDisplayMetrics().density;
			int mNavBarContorlMarginTop = (int) (9 * scale);
			int mNavBarContorlMarginRight = (int) (14 * scale);
			// In landscape the control view sits 9dp below the top and 14dp from the right edge,
			// scaled by density to pixels.
			RelativeLayout.LayoutParams controlParams = (RelativeLayout.LayoutParams) mNavBarContorlView.getLayoutParams();
			controlParams.setMargins(0, mNavBarContorlMarginTop, mNavBarContorlMarginRight, 0);
			mNavBarContorlView.setLayoutParams(controlParams);

			// In landscape the status bar is hidden, and the jutting buttons shift right by half
			// its height.
			int margin = getBaseLayout().getStatusBarHeight() / 2;
			updateJuttingButtonMargin(mScreenWidth / mMenusLength, margin);
		}
		hideMenu();
		if (mOriL != null)
			mOriL.onOrientationChanged(newConfig.orientation);
	}

	private void updateJuttingButtonMargin(int perMenuWidth, int margin){
		if(mJuttingButton != null) {
			Set<Integer> keys = mJuttingButton.keySet();
			for (int key : keys) {
				JuttingTabBarButton temp = mJuttingButton.get(key);
				RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) temp.getLayoutParams();
				// Centres each jutting button in its tab slot: for key 2, slot width 360 and
				// button width 120, leftMargin is 2*360 + (360-120)/2 + margin = 840 + margin. The
				// measured width is 0 until the button has been laid out, so an early call places
				// it at the slot's centre line instead.
				btnParams.leftMargin = key * perMenuWidth + (perMenuWidth - temp.getMeasuredWidth()) / 2 + margin;
				temp.requestLayout();
				temp.invalidate();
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


	@Override
	public void setNavBarTextStyle(String textStyle) {
		if ("black".equals(textStyle)) {
			setStausBarTextColor(0xff000000);
			getNavigationBar().setTextStyle(textStyle);
			mNavBarContorlView.setTextStyle(textStyle);
		} else if ("white".equals(textStyle)) {
			setStausBarTextColor(0xffffffff);
			getNavigationBar().setTextStyle(textStyle);
			mNavBarContorlView.setTextStyle(textStyle);
		}
	}

	@Override
	public boolean switchTab(String page, boolean isTriggerTap) {
		// Tab lookup needs at least two buttons; a single-button bar is treated as having no tabs.
		if(TextUtils.isEmpty(page) || mButtons==null || mButtons.length<=1){
			return false;
		}

		for (int i=0;i<mMenusLength;i++){
			JSONObject obj = mButtons[i];
			if(obj != null){
				String tempPage = obj.optString("page");
				if(page.equals(tempPage)){
					if(isTriggerTap){
						// When the home button is showing, switching goes through its click
						// handler with mHomeIndex set, rather than switching directly.
						if(mHomeButton != null && mHomeButton.getVisibility() == View.VISIBLE){
							mHomeIndex = i;
							mHomeButton.performClick();
						}else {
							switchTab(i);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean showTabBar(boolean isShowing, boolean isAnimation) {
		// Asking for the state the footer is already in does nothing and still reports success,
		// and no resize event is sent.
		if(mLayout.getFooter().isShown()==isShowing)
			return true;
		if(isShowing){
			if(isAnimation){
				TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,TranslateAnimation.RELATIVE_TO_SELF, 0f,
						TranslateAnimation.RELATIVE_TO_SELF, 1f,TranslateAnimation.RELATIVE_TO_SELF, 0f
				);
				animation.setDuration(500);
				animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationEnd(Animation animation) {
						mLayout.getFooter().setVisibility(View.VISIBLE);
						showJuttingTab(View.VISIBLE);
					}
				});
				mLayout.getFooter().startAnimation(animation);
			}else{
				mLayout.getFooter().setVisibility(View.VISIBLE);
				showJuttingTab(View.VISIBLE);
			}
			sendResizeEvent("showTabBar");
		}else{
			if(isAnimation){
				TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,TranslateAnimation.RELATIVE_TO_SELF, 0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0f,TranslateAnimation.RELATIVE_TO_SELF, 1f
				);
				animation.setDuration(500);
				animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						// When hiding with animation, the footer is made GONE as the slide starts,
						// not when it ends.
						mLayout.getFooter().setVisibility(View.GONE);
						showJuttingTab(View.GONE);
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationEnd(Animation animation) {
					}
				}) ;
				mLayout.getFooter().startAnimation(animation);
			}else{
				mLayout.getFooter().setVisibility(View.GONE);
				showJuttingTab(View.GONE);
			}
			sendResizeEvent("hideTabBar");
		}
		return true;
	}

	@Override
	public boolean setTabBarStyle(Integer normalColor, Integer highlightColor, Integer backgroundColor) {
		TabBarGroup group=this.getTabBarGroup();
		if(backgroundColor!=null){
			group.setBackgroundColor(backgroundColor);
		}

		if(highlightColor!=null){
			highLightColor=highlightColor;
		}

		if(normalColor!=null){
			this.normalColor=normalColor;
		}

		for(int i=0;i<mMenusLength;i++){
			View button = group.getChildAt(i);
			if(button != null && button instanceof TabBarButton){
				TabBarButton b=(TabBarButton) button;
				if(i == mCurrentIndex){
					b.getButtonText().setTextColor(highLightColor);
				}else{
					b.getButtonText().setTextColor(this.normalColor);
				}
			}

		}



		return true;

	}

	@Override
	public boolean setTabBarItem(int index, final String text, String iconPath, String selectedIconPath) {
		if(mButtons == null || mButtons.length <= 1 || index < 0 || index > mButtons.length - 1){
			return false;
		}
		final String rootpath=LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey);
		JSONObject obj = mButtons[index];
		ArrayList<String> iconList = new ArrayList<String>();
		if (obj == null) {
			return false;
		}
		// With a remote root, leading "." and "/" are stripped so icon paths are relative to the
		// remote root. For example "./img/a.png" becomes "img/a.png".
		boolean isHttpRemote = (!TextUtils.isEmpty(rootpath) && (rootpath.startsWith("http://") || rootpath.startsWith("https://")));

		if(isHttpRemote){
			if(!TextUtils.isEmpty(iconPath)) {
				if (iconPath.startsWith(".")) {
					iconPath = iconPath.substring(1);
				}

				if (iconPath.startsWith("/")) {
					iconPath = iconPath.substring(1);
				}
			}
			if(!TextUtils.isEmpty(selectedIconPath)){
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
			if(!TextUtils.isEmpty(iconPath)){
				if(iconPath.startsWith("http://") || iconPath.startsWith("https://")) {
					iconList.add(iconPath);
					try {
						// Absolute URL icons are stored under their MD5 name, which is the name
						// they are looked up by once downloaded.
						iconPath = MD5Utils.getInstance().getStringMD5(iconPath);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if(isHttpRemote){
					iconList.add(iconPath);
				}

				tempObject.put("icon", iconPath);
			}

			if(!TextUtils.isEmpty(selectedIconPath)){
				if(selectedIconPath.startsWith("http://") || selectedIconPath.startsWith("https://")) {
					iconList.add(selectedIconPath);
					try {
						selectedIconPath = MD5Utils.getInstance().getStringMD5(selectedIconPath);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if(isHttpRemote){
					iconList.add(selectedIconPath);
				}

				tempObject.put("iconSelected", selectedIconPath);
			}

			if (text != null) {
				obj.put("text", text);
			}
			// Any remote icon is downloaded first, and paths are updated in the callback whatever
			// its status code. Only icons that then resolve to a drawable replace the old ones.
			if(!TextUtils.isEmpty(rootpath) && (rootpath.startsWith("http://") || rootpath.startsWith("https://") || iconList.size() > 0)) {
				final JSONObject finalObj = obj;
				// 先下载远程图标，完成后再更新图标路径
				LMAJSCoreManager.getInstance().getExternalRemoteIcons(iconList, rootpath, new LMAJSCoreManager.WebDataCallback() {
					@Override
					public void onResult(int httpStatusCode, String response) {
						updateIconPath(tempObject, finalObj, rootpath);
						updateTabBarSelection(mCurrentIndex);
					}
				});
			} else {
				updateIconPath(tempObject, obj, rootpath);
				updateTabBarSelection(mCurrentIndex);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}


	@Override
	public void navigateBackMiniapp() {
		String fromAppId = null;
		if(mInputParam != null){
			fromAppId = mInputParam.optString("fromAppId");
		}
		int jumpScene = MiniAppInfo.getConfig(mMiniAppKey).optInt("lmajumpscene");
		// Scene 1037 marks a launch from another mini app. Returning writes scene 1038 and this
		// app's key into the caller's config so the caller can tell it was reached by a return.
		if(!TextUtils.isEmpty(fromAppId) && jumpScene == 1037){
			// 返回来源小程序页面
			try {
				JSONObject fromConfig = MiniAppInfo.getConfig(fromAppId);
				try {
					fromConfig.put("lmajumpscene", 1038);
					fromConfig.put("fromAppId", mMiniAppKey);
					// After a back-button press the caller's jump data is replaced by an empty
					// object; otherwise it is kept.
					if(!mKeepExtraData) {
						fromConfig.put("lmajumpdata", new JSONObject());
					}
					MiniAppInfo.setConfig(fromAppId, fromConfig);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘
				}
				finish();
			}catch(Exception e){
				LogUtils.e("LMAGMU", e.getMessage());
			}

		}else{
			//直接走正常返回逻辑
			HybridCore.getInstance().exitXUIMode();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘
			}
			finish();
		}
		// Resets the flag so later returns keep the caller's jump data unless the back button is
		// pressed again.
		mKeepExtraData = true;
	}

	@Override
	public void closeCurrentMiniapp() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mQuitButton.performClick();
			}
		});
	}

	private void updateIconPath(JSONObject tempObject, JSONObject targetObject, String rootPath) {
		String old_iconPath = tempObject.optString("icon");
		String old_selectedIconPath = tempObject.optString("iconSelected");
		if(checkIconExist(rootPath, old_iconPath)){
			try {
				targetObject.put("icon", old_iconPath);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(checkIconExist(rootPath, old_selectedIconPath)){
			try {
				targetObject.put("iconSelected", old_selectedIconPath);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	private boolean checkIconExist(String rootpath, String icon){
		boolean isRemote = false;
		if(TextUtils.isEmpty(icon))
			return false;
		if(!TextUtils.isEmpty(rootpath) && (rootpath.startsWith("http://") || rootpath.startsWith("https://"))){
			// Remote roots resolve icons from the local icon cache instead, using only the file
			// name. For example "/img/a.png" becomes "/a.png" there.
			rootpath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/icon";
			isRemote = true;
		}
		if(!icon.startsWith("/")){
			icon = "/" + icon;
		}
		if(isRemote){
			int lastIndex = icon.lastIndexOf("/");
			if(lastIndex > 0){
				icon = icon.substring(lastIndex);
			}
		}
		String absPath = rootpath + icon;
		// An icon exists only if it can be decoded as a drawable at the combined path.
		return GmuUtils.getDrawable(getActivity(), absPath) == null ? false : true;
	}
}
