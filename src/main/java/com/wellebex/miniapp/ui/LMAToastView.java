/*
 * Shows a toast overlay with an optional icon and a message trimmed to two lines, and removes it
 * again. show inflates the toast layout into a container the caller supplies and picks the icon
 * from the built-in success or loading drawables or from a named drawable. It spins loading icons
 * and, when mask is false, adds a transparent view that swallows clicks over the activity layout.
 * hide removes both additions and clears the stored views, so show and hide are paired calls on
 * the same instance. Nothing is shown unless the context is a PageBaseActivity that is not
 * finishing.
 */
package com.wellebex.miniapp.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.miniapp.R;

import java.lang.ref.WeakReference;

public class LMAToastView {

	public static final String ICON_BIG_LOADING = "big_Loading";
	public static final String ICON_NONE = "none";
	public static final String ICON_LOADING = "loading";
	public static final String ICON_SUCCESS = "success";
	
	/**
	 * Held weakly so that a live toast does not keep the activity alive; each use reads it again
	 * and may get null.
	 */
	private WeakReference<Context> mContext;
    private ViewGroup mContainer;
    private LinearLayout mOverlayout;
    private ImageView mMaskLayout;
	
	public LMAToastView(Context context) {
		mContext = new WeakReference<>(context);
	}
	
	public void show(ViewGroup container,String message,boolean mask,final String iconName){

        this.mContainer = container;
        if(mContext.get() instanceof PageBaseActivity){
            mOverlayout = (LinearLayout) View.inflate(mContext.get(), R.layout.hlma_miniapp_toast_dialog, null);
            if(mOverlayout!=null){
                LinearLayout bgLayout = (LinearLayout)mOverlayout.findViewById(R.id.bg_ll);
                TextView tv = (TextView)mOverlayout.findViewById(R.id.message);
                ImageView  icon = (ImageView)mOverlayout.findViewById(R.id.icon);

                if (TextUtils.isEmpty(message)){
                    tv.setVisibility(View.GONE);
                }
                // 如果没有图片资源,则不显示图标
    			if(TextUtils.isEmpty(iconName)){
                    if(icon != null){
                        icon.setVisibility(View.GONE);
                    }
    				if(!TextUtils.isEmpty(message)&&tv!=null){
    					// Without an icon the full width is available, so lines break at 14 wide
    					// units (two per char counted as CJK); with an icon the width drops to 7.
    					tv.setText(formatMessage(message, 14));
    				}
    			}else{
    				icon.setVisibility(View.VISIBLE);
    				Drawable iconRes = null;
    				// ICON_NONE leaves iconRes null, so it takes the no-icon branch below and the
    				// message wraps at 14.
    				if(ICON_NONE.equals(iconName)){
    				}else if(ICON_SUCCESS.equals(iconName)){
    				    iconRes = mContext.get().getResources().getDrawable(R.drawable.hlma_toast_icon_sucess);
    				}else if(ICON_LOADING.equals(iconName)||ICON_BIG_LOADING.equals(iconName)){
    				    iconRes = mContext.get().getResources().getDrawable(R.drawable.hlma_toast_icon_loading);
    				}else {
    				    // Any other name is resolved as a drawable by GmuUtils; if that yields
    				    // null, the icon is hidden as it is for ICON_NONE.
    				    iconRes = GmuUtils.getDrawable((PageBaseActivity)mContext.get(), iconName);
    				}
    				if(iconRes != null){
						icon.setImageDrawable(iconRes);
    					if (!TextUtils.isEmpty(message)&&tv!=null){
    						tv.setText(formatMessage(message, 7));
    					}
    				}else{
    					icon.setVisibility(View.GONE);
    					if(!TextUtils.isEmpty(message)&&tv!=null){
    						tv.setText(formatMessage(message, 14));
    					}
    				}
    				// Big loading uses a 136dp square background, a 50dp icon and a 17dp top
    				// margin above the text.
    				if(ICON_BIG_LOADING.equals(iconName)){
        				LinearLayout.LayoutParams bgParams = new LinearLayout.LayoutParams(GmuUtils.dip2px(mContext.get(), 136), GmuUtils.dip2px(mContext.get(), 136));
    					bgLayout.setLayoutParams(bgParams);
    					// loading状态下,文字大小统一为17号字体
    					tv.setTextSize(17);
    					LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(tv.getLayoutParams());
    					textParams.topMargin = GmuUtils.dip2px(mContext.get(), 17);
    					tv.setLayoutParams(textParams);
        				LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(GmuUtils.dip2px(mContext.get(), 50), GmuUtils.dip2px(mContext.get(), 50));
        				icon.setLayoutParams(iconParams);
    				}    				
    			}
    			// Checked after inflating but before attaching, so no views are added to an
    			// activity that is finishing.
    			if(((PageBaseActivity)mContext.get()).isFinishing()){
    				return;
    			}
    			
    			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    			mOverlayout.setLayoutParams(params);
    			container.addView(mOverlayout);
				if(ICON_LOADING.equals(iconName) || ICON_BIG_LOADING.equals(iconName)) {//圆圈转动图标动画
					// Rotates around the icon's centre once per second and restarts indefinitely
					// until hide removes the view.
					RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					anim.setInterpolator(new LinearInterpolator());
					anim.setRepeatCount(Animation.INFINITE);
					anim.setRepeatMode(Animation.RESTART);
					anim.setFillAfter(true);
					anim.setDuration(1000);
					icon.startAnimation(anim);
				}
    			// With mask false, a transparent full-size view with an empty click handler is
    			// added to the activity's layout; it consumes taps so they do not reach the page
    			// beneath.
    			if(!mask){
    				mMaskLayout = new ImageView(mContext.get());
    				RelativeLayout.LayoutParams maskParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    				mMaskLayout.setLayoutParams(maskParams);
    				mMaskLayout.setBackgroundColor(Color.parseColor("#00000000"));
    				((PageBaseActivity)mContext.get()).getmLayout().addView(mMaskLayout);
    				mMaskLayout.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    					}
    				});
    			}
            }
        }
	}
	
	
	public void hide(){
		// Acts only when show stored a container. The mask is removed from the activity layout
		// even if none was added, and then all references are cleared, so a second hide does
		// nothing.
		if(mOverlayout != null){
			if(mContainer != null){
				mContainer.removeView(mOverlayout);
				if(mContext.get() instanceof PageBaseActivity) {
					((PageBaseActivity) mContext.get()).getmLayout().removeView(mMaskLayout);
				}
				mMaskLayout = null;
				mOverlayout = null;
				mContainer = null;
			}
		}
	}

	
	/**
	 * Builds at most two lines, counting chars at or above 0x4E00 as two units and all others as
	 * one, and breaks a line once its count reaches numPerLine*2. When the second line fills, its
	 * last char is replaced by "..." and the rest is dropped. Example: with numPerLine 7 and
	 * twenty CJK chars, seven chars reach 14 and a newline is added; seven more reach 14 again,
	 * giving seven chars, a newline, six chars and "...".
	 */
	private String formatMessage(String des ,int numPerLine) {
		int max = 2 ;//行数
		String sub = "...";
		char ch;
		int k = 0;
		int totalCount = 0;
		int length = des.length(); 
		String result = "";
		for(int i = 0; i < length; i++) {
			ch = des.charAt(i);
			if(ch <= 0x29FA5 && ch >=0x4E00) {  //如果是中文
				totalCount += 2;
			} else {  //如果是英文
				totalCount++;
			}
			result += des.charAt(i);
			if(totalCount >= numPerLine *2) {
				k++;
				//截断 离最后一行只差一个字的
				if(k == max ) {
					result = result.substring(0, result.length()-1) + sub;
					break;
				}
				// No newline is added after the final char, so text that exactly fills one line
				// has no trailing break.
				if(i<length-1) result += "\n";
				totalCount = 0;
			}
		}
		return result;
	}
}
