/*
 * Presents a sheet asking the user to let a mini app use their profile, and reports the choice.
 * show checks the app key and that the activity is an ILMAPage, inflates the sheet and fills in
 * the app name and icon from the package info. It also fills in the user's nickname and photo from
 * the app's bridge, then pops the sheet up from the bottom in portrait or from the end side in
 * landscape. While the sheet is up, a transparent overlay on the page swallows touches. Either
 * button, or an orientation change, calls hide, which removes the overlay, dismisses the popup and
 * drops the activity reference; the button then notifies the registered IButtonClickListener.
 */
package com.wellebex.miniapp.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.gmubase.widget.BaseLayout;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.miniapp.ILMAMenuView;
import com.wellebex.miniapp.ILMAPage;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.MenuPopupWindow;
import com.wellebex.miniapp.R;
import com.wellebex.miniapp.util.ExternalRemoteIconsAsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class LMAUserInfoView implements ILMAMenuView{

	/**
	 * Values passed to IButtonClickListener.onClick to tell which button closed the sheet.
	 */
	public static final int BUTTON_ALLOW = 1;
	public static final int BUTTON_REFUSE = 2;
	
	private Activity mPage;
	private MenuPopupWindow mMenuWindow;
	private ImageView mOverlayView;
	/**
	 * Key of the mini app being asked about; show does nothing while it is null or empty.
	 */
	private String mMiniAppKey = null;

	public LMAUserInfoView(String appKey){
		mMiniAppKey=appKey;
	}
	
	/**
	 * Optional; when it is null, the buttons still close the sheet but report nothing.
	 */
	private IButtonClickListener mButtonClickListener = null;
	public void show(final Activity p,String rightMesg)  {
		// Needs the mini app's key and one of its pages (ILMAPage), which p is cast to below.
		if (TextUtils.isEmpty(mMiniAppKey) || !(p instanceof ILMAPage)) {
			return;
		}

		mPage = p;
		((ILMAPage)mPage).setOrintationChangedListener(new OrientationEventListener(p) {
			
			@Override
			public void onOrientationChanged(int arg0) {
				LMAUserInfoView.this.hide();
			}
		});
		
		View lmaUserInfoRoot =  View.inflate(p, R.layout.hlma_userinfo_layout, null);
		if (lmaUserInfoRoot != null){
			TextView miniappNameTV = (TextView) lmaUserInfoRoot.findViewById(R.id.hlma_userinfo_name);
			final ImageView miniappIcon = (ImageView) lmaUserInfoRoot.findViewById(R.id.hlma_userinfo_icon);
			TextView usernameTV = (TextView) lmaUserInfoRoot.findViewById(R.id.hlma_userinfo_username);
			final ImageView usericon = (ImageView) lmaUserInfoRoot.findViewById(R.id.hlma_userinfo_usericon);
			
			TextView rightTV = (TextView) lmaUserInfoRoot.findViewById(R.id.hlma_userinfo_right);
			TextView refuseBtn = (TextView) lmaUserInfoRoot.findViewById(R.id.hlma_userinfo_refuse);
			TextView allowBtn = (TextView) lmaUserInfoRoot.findViewById(R.id.hlma_userinfo_allow);
			
			if(!TextUtils.isEmpty(rightMesg)){
				rightTV.setText(rightMesg);
			}
			
			if (refuseBtn != null){
				refuseBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// hide runs before the callback, so the listener sees the sheet already
						// closed and mPage already cleared.
						hide();
						if (mButtonClickListener != null){
							mButtonClickListener.onClick(BUTTON_REFUSE);
						}
					}
				});
			}
			
			if (allowBtn != null){
				allowBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						hide();
						if (mButtonClickListener != null){
							mButtonClickListener.onClick(BUTTON_ALLOW);
						}
					}
				});
			}
			
			// 没有小程序包信息时,SDK设置默认名称
			String name= "Light";
			String icon = "";

			JSONObject packageInfo = LMAJSCoreManager.getInstance().getLMAPackageInfo(((ILMAPage)mPage).getMiniAppKey());
			if(packageInfo!=null) {
				// When package info is present, the default name is replaced by showName, which
				// may be empty; an empty name leaves the TextView with its layout text.
				name = packageInfo.optString("showName");
				icon = packageInfo.optString("icon");
			}

			if (!TextUtils.isEmpty(name)&&miniappNameTV!=null){
				miniappNameTV.setText(name);
			}
			
			ArrayList<String> srcs = new ArrayList<String>();
			if(!TextUtils.isEmpty(icon)){
				srcs.add(icon);
				final String iconPath = icon;
				// Icons are fetched in the background. Result code 1 means success, and the local
				// file is then looked up as the returned directory plus the MD5 of the icon URL.
				ExternalRemoteIconsAsyncTask asyncLoader = new ExternalRemoteIconsAsyncTask(new LMAJSCoreManager.WebDataCallback() {
					
					@Override
					public void onResult(int resultcode, String aParams) {
						String iconPathPre;
						if (1 == resultcode) {
							try {
								iconPathPre =  aParams + MD5Utils.getInstance().getStringMD5(iconPath);
							} catch (IOException e) {
								e.printStackTrace();
								iconPathPre = "";
							}
							if (!TextUtils.isEmpty(iconPathPre) ) {
								Drawable d = GmuUtils.getDrawable(mPage,iconPathPre);
								if(d != null){
									miniappIcon.setImageDrawable(d);
								}
							}
						}
					}
				});
				// Downloads go under the root path for mMiniAppKey, while the package info above
				// was read with the page's own key.
				asyncLoader.execute(srcs,LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey));
			}

			//获取用户信息
			String nickName = "";
			try {
				if(LMAJSCoreManager.getInstance().getBridge(mMiniAppKey) !=null ) {
					// The bridge returns the user info as a JSON string. A null or malformed
					// string throws, the exception is caught below, and the name and photo stay
					// unset.
					nickName = LMAJSCoreManager.getInstance().getBridge(mMiniAppKey).getMultiProcessJSAPI().getUserInfo();
					JSONObject userInfoObj = new JSONObject(nickName);
					nickName = userInfoObj.optString("nickname");
					final String icon2 = userInfoObj.optString("photoURL");
					if (nickName != null&&usernameTV!=null) {
						usernameTV.setText(nickName);
					}

					if(!TextUtils.isEmpty(icon2)){
						ArrayList<String> usersrcs = new ArrayList<String>();
						usersrcs.add(icon2);
						ExternalRemoteIconsAsyncTask asyncLoader2 = new ExternalRemoteIconsAsyncTask(new LMAJSCoreManager.WebDataCallback() {
							@Override
							public void onResult(int resultCode, String data) {
								String iconPathPre2;
								if (1 == resultCode) {
									try {
										iconPathPre2 =  data + MD5Utils.getInstance().getStringMD5(icon2);
									} catch (IOException e) {
										e.printStackTrace();
										iconPathPre2 = "";
									}
									if (!TextUtils.isEmpty(iconPathPre2) ) {
										Drawable d = GmuUtils.getDrawable(mPage,iconPathPre2);
										if(d != null){
											usericon.setImageDrawable(d);
										}
									}
								}
							}
						});
						asyncLoader2.execute(usersrcs,LMAJSCoreManager.getInstance().getRootPath(mMiniAppKey));
					}
				}


			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		try {
			DisplayMetrics metric = new DisplayMetrics();
			mPage.getWindowManager().getDefaultDisplay().getMetrics(metric);
			int width = metric.widthPixels;  // 屏幕宽度（像素）
			int height = metric.heightPixels;  // 屏幕高度（像素）
			
			//竖屏时，从底部弹出全宽窗口
			if(height > width) {
				mMenuWindow = new MenuPopupWindow(lmaUserInfoRoot, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, null,mPage);
				mMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
					}
				});
				mMenuWindow.setAnimationStyle(R.style.hlma_anim_menu);
				mMenuWindow.setFocusable(false);
				// The popup is neither focusable nor outside-touchable, so touches outside the
				// sheet do not dismiss it; the overlay added below consumes them instead.
				mMenuWindow.setOutsideTouchable(false);
				mMenuWindow.update();
				mMenuWindow.showAtLocation(((ILMAPage)mPage).getBaseLayout(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			} else {
				//横屏时，从右侧弹出，有布局参数则使用其宽高
				ViewGroup.LayoutParams params = lmaUserInfoRoot.getLayoutParams();;
				if(params != null){
					mMenuWindow = new MenuPopupWindow(lmaUserInfoRoot, null,mPage);
					mMenuWindow.setHeight(lmaUserInfoRoot.getLayoutParams().height);
					mMenuWindow.setWidth(lmaUserInfoRoot.getLayoutParams().width);
				}else{
					mMenuWindow = new MenuPopupWindow(lmaUserInfoRoot, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, null,mPage);
				}
				mMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
					}
				});
				mMenuWindow.setAnimationStyle(R.style.hlma_anim_menu_landscape);
				mMenuWindow.setFocusable(false);
				mMenuWindow.setOutsideTouchable(false);
				mMenuWindow.update();
				mMenuWindow.showAtLocation(((ILMAPage)mPage).getBaseLayout(), Gravity.END | Gravity.CENTER_VERTICAL, 0, 0);
			}
			
			// 透明遮罩，拦截页面触摸
			mOverlayView = new ImageView(p);
			ViewGroup.LayoutParams overlayParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mOverlayView.setLayoutParams(overlayParams);
			mOverlayView.setBackgroundColor(Color.TRANSPARENT);
			((ILMAPage)mPage).getBaseLayout().addView(mOverlayView);
			mOverlayView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		} catch (Exception e) {
		    // Failures to measure or show are only logged; any window or overlay already created
		    // stays referenced, so hide can still remove it.
		    LogUtils.e("LMAUserInfo","Menu show error"+ (e.getMessage()!=null?e.getMessage():""));
		}
	}
	
	public  interface  IButtonClickListener{
		public void onClick(int type);
	}
	
	public void setButtonClickListener(IButtonClickListener l){
		mButtonClickListener = l;
	}

	@Override
	public void show(Activity p) {
		// A null message keeps the permission text from the layout.
		show(p, null);
	}

	@Override
	public void hide() {
		if (mOverlayView != null){
			// Removal goes through PageBaseActivity.getBaseLayout, so the overlay is detached only
			// when the page is of that type.
			if(mPage != null && mPage instanceof PageBaseActivity){
				BaseLayout base = ((PageBaseActivity)mPage).getBaseLayout();
				if (base != null){
					base.removeView(mOverlayView);
				}
			}
			mOverlayView = null;
		}
		if (mMenuWindow != null){
			mMenuWindow.dismiss();
			mMenuWindow = null;
		}
		
		// Cleared so that the sheet keeps no reference to the activity; a later show supplies it
		// again.
		mPage = null;
	}

	public boolean isShowing() {
		// False when show never created a window or hide has already dropped it.
		return mMenuWindow != null ? mMenuWindow.isShowing() : false;
	}
}
