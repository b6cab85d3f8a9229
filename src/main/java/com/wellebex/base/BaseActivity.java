/*
 * Base screen that makes the status and navigation bars translucent and gives subclasses helpers:
 * a non-cancelable loading dialog, string storage in the private INFO preferences file, a jump to
 * the login module, and background-image fitting. scaleImages and both scaleImage overloads scale
 * a bitmap to cover the screen while keeping its aspect ratio. Just before the image view draws,
 * they crop the overflow evenly from both sides to the view's measured size. closeLoading needs an
 * earlier showLoading, and it dismisses whichever dialog mDialog last held. The static scaleImages
 * keeps its bitmap in locals, while scaleImage stores it in instance fields shared across calls.
 */
package com.wellebex.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.jrj.easyrich.R;

import com.wellebex.gmubase.manager.GmuManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity implements View.OnClickListener {
	private Dialog mDialog;
	public static int count = 0;

	public static final String USER_NAME = "USER_NAME";
	public static final String USER_CARD_ID = "USER_CARD_ID";
	public static final String UPDATE_OVER = "UPDATE_OVER";


	public static final String UPDATE_FAIL_UNZIP = "UPDATE_FAIL_UNZIP";

	private ImageView im_back;

	private TextView tv_title, tv_right;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With these flags the window content can extend under the status and navigation bars, so
		// layouts handle any padding for them.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
	}

	/**
	 * This method and initTitleRight have empty bodies, so calling them on this class changes
	 * nothing.
	 */
	public void initTitle(int resId) {
	}

	public void initTitleRight(int resId, View.OnClickListener onClickListener) {
	}
	/**
	 * Hides the title's back image; a screen without that title (im_back unset) has nothing to hide.
	 */
	public void HideTitleLift() {
		if (im_back != null) {
			im_back.setVisibility(View.INVISIBLE);
		}
	}
	protected void toLogin() {
		JSONObject mKeyValueJson = new JSONObject();
		try {
			mKeyValueJson.put("from", "forgetGesture");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		GmuManager.getInstance().openGmu(this, "gmu://login" ,mKeyValueJson,null);

	}

	/**
	 * 得到自定义的progressDialog
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.loading_animation);
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);// 设置加载信息

		// Each call builds a new Dialog with its own inflated view, so a caller that wants one
		// dialog must keep and reuse it, as showLoading() does.
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;

	}

	public void showLoading() {
		// Reuses any earlier dialog: after showLoading("Saving"), the no-argument form shows the
		// Saving dialog again instead of the default text.
		if (mDialog == null) {
			mDialog = createLoadingDialog(this, "数据处理中...");
		}
		mDialog.show();
	}

	public void showLoading(String loadingText) {
		// Always builds a new dialog and overwrites mDialog, so a dialog still showing from an
		// earlier call can no longer be reached by closeLoading.
		mDialog = createLoadingDialog(this, loadingText);
		mDialog.show();
	}

	public void closeLoading() {
		// mDialog must already be set by a showLoading call; dismiss hides the dialog, and cancel
		// then also fires any cancel listener.
		mDialog.dismiss();
		mDialog.cancel();
	}


	/**
	 * SaveKey
	 * @param key   key
	 * @param value value
	 */
	public void SaveKey(String key, String value) {

		// commit writes synchronously and returns once stored, so a GetValue right after sees the
		// new value.
		SharedPreferences.Editor editor = this.getSharedPreferences("INFO", MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();

	}

	/**
	 * GetValue
	 * @param key key
	 * @return value
	 */
	public String GetValue(String key) {
		String result = "";
		SharedPreferences preference = this.getSharedPreferences("INFO",
				MODE_PRIVATE);
		// A missing key yields the empty string, so callers cannot tell it from a stored empty
		// value.
		result = preference.getString(key, "");
		return result;
	}


	@Override
	public void onClick(View v) {
	}
	public static void scaleImages(Activity mActivity,final ImageView imageView,Bitmap mBitmap) {

		int finalBitmapScaledWidth;
		Bitmap finalScaledBitmap;

		// Get the height and width of the device screen
		Point screenSize = new Point();
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		screenSize.x = metrics.widthPixels;
		screenSize.y = metrics.heightPixels;

		// If a height change is necessary
		Bitmap scaledBitmap = mBitmap;
		if (mBitmap == null) {
			return ;
		}
		float bitmapWidth = mBitmap.getWidth() * 1.0f;
		float bitmapHeight = mBitmap.getHeight() * 1.0f;

		float widthRatio = bitmapWidth / (float) screenSize.x;
		float heightRatio = bitmapHeight / (float) screenSize.y;
		// The ratio test picks the side that fits the screen while the other overflows: a 720x1600
		// bitmap on a 1080x1920 screen gives 0.667 <= 0.833, so it becomes 1080 wide and
		// round(1080*1600/720)=2400 high, overflowing vertically.
		if (widthRatio <= heightRatio) {

			int scaledHeight = Math.round(screenSize.x* bitmapHeight / bitmapWidth);
			scaledBitmap = Bitmap.createScaledBitmap(mBitmap, screenSize.x,
					scaledHeight, false);
			finalScaledBitmap = scaledBitmap;
			// Zero tells the listener to crop height; the else branch stores the scaled width,
			// which is positive because createScaledBitmap rejects a zero width.
			finalBitmapScaledWidth = 0;
		}
		// If a width change is necessary
		else {
			// Here the bitmap is relatively wider: 1600x720 on 1080x1920 gives 1.48 > 0.375, so it
			// becomes 1920 high and round(1920*1600/720)=4267 wide.
			int scaledWidth = Math.round(screenSize.y* bitmapWidth / bitmapHeight);
			scaledBitmap = Bitmap.createScaledBitmap(mBitmap, scaledWidth,
					screenSize.y, false);
			finalScaledBitmap = scaledBitmap;
			finalBitmapScaledWidth = scaledWidth;
		}



		// Trigger the showing the scaled bitmap for just before the first time
		// it is drawn when the app starts or a user changes screen orientation.

		imageView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {

						// After a crop the uncropped source is recycled, so later passes return
						// here and leave the cropped image in place; returning true lets the draw
						// go on.
						if (finalScaledBitmap.isRecycled()) {
							return true;
						}
						// Crop any part of the background bitmap that will not be visible when the view is drawn
						Bitmap finalScaledBitmapCropped = finalScaledBitmap;
						if (finalBitmapScaledWidth == 0) {
							int height = imageView.getMeasuredHeight();
							// Trims evenly from top and bottom: a 2400-high bitmap in a 1920-high
							// view loses 240 rows at each edge; an odd difference leaves the
							// result one row taller than the view.
							int croppedHeight = (finalScaledBitmap.getHeight() - height) / 2;

							// A view at least as tall as the bitmap gives zero or less, and the
							// bitmap is shown uncropped.
							if (croppedHeight > 0) {



								finalScaledBitmapCropped = Bitmap.createBitmap(
										finalScaledBitmap, 0, croppedHeight,
										finalScaledBitmap.getWidth(),
										finalScaledBitmap.getHeight()
												- croppedHeight * 2);

							}
						} else {


							int width = imageView.getMeasuredWidth();
							int croppedWidth = (finalScaledBitmap.getWidth() - width) / 2;

							if (croppedWidth > 0) {
								finalScaledBitmapCropped = Bitmap.createBitmap(
										finalScaledBitmap, croppedWidth, 0,
										finalScaledBitmap.getWidth()
												- croppedWidth * 2,
										finalScaledBitmap.getHeight());

							}
						}

						// The cropped variable is only reassigned when a crop was made, so a
						// different object means the scaled source is no longer needed.
						if (!finalScaledBitmapCropped.equals(finalScaledBitmap)) {
							// Recycle the non-cropped scaled bitmap to save RAM
							finalScaledBitmap.recycle();
							System.gc();
						}


						imageView.setImageBitmap(finalScaledBitmapCropped);

						return true;
					}
				});
	}

	/**
	 * Read by the listeners that scaleImage registers; each call overwrites both fields, so a
	 * listener from an earlier call on the same activity then crops the newer bitmap.
	 */
	Bitmap finalScaledBitmap = null;
	int finalBitmapScaledWidth = 0;
	public void scaleImage(Activity mActivity,final ImageView imageView,int mBitmapResourceId) {
		// A resource that fails to decode ends the call without touching the view.
		Bitmap mBitmap = decodeResource(mActivity.getResources(), mBitmapResourceId);
		if (mBitmap == null) {
			return ;
		}
		scaleImage(mActivity, imageView, mBitmap);
	}

	public void scaleImage(Activity mActivity,final ImageView imageView,Bitmap mBitmap) {


		// Get the height and width of the device screen
		Point screenSize = new Point();
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		screenSize.x = metrics.widthPixels;
		screenSize.y = metrics.heightPixels;

		// If a height change is necessary
		if (mBitmap == null) {
			return ;
		}
		Bitmap scaledBitmap = mBitmap;

		float bitmapWidth = mBitmap.getWidth() * 1.0f;
		float bitmapHeight = mBitmap.getHeight() * 1.0f;

		float widthRatio = bitmapWidth / (float) screenSize.x;
		float heightRatio = bitmapHeight / (float) screenSize.y;
		// Same fit and crop rules as scaleImages, but the results go into the instance fields
		// instead of locals.
		if (widthRatio <= heightRatio) {

			int scaledHeight = Math.round(screenSize.x* bitmapHeight / bitmapWidth);
			scaledBitmap = Bitmap.createScaledBitmap(mBitmap, screenSize.x,
					scaledHeight, false);
			finalScaledBitmap = scaledBitmap;
			finalBitmapScaledWidth = 0;
		}
		// If a width change is necessary
		else {
			int scaledWidth = Math.round(screenSize.y* bitmapWidth / bitmapHeight);
			scaledBitmap = Bitmap.createScaledBitmap(mBitmap, scaledWidth,
					screenSize.y, false);
			finalScaledBitmap = scaledBitmap;
			finalBitmapScaledWidth = scaledWidth;
		}



		// Trigger the showing the scaled bitmap for just before the first time
		// it is drawn when the app starts or a user changes screen orientation.

		imageView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {

						if (finalScaledBitmap.isRecycled()) {
							return true;
						}
						// Crop any part of the background bitmap that will not be visible when the view is drawn
						Bitmap finalScaledBitmapCropped = finalScaledBitmap;
						if (finalBitmapScaledWidth == 0) {
							int height = imageView.getMeasuredHeight();
							int croppedHeight = (finalScaledBitmap.getHeight() - height) / 2;

							if (croppedHeight > 0) {



								finalScaledBitmapCropped = Bitmap.createBitmap(
										finalScaledBitmap, 0, croppedHeight,
										finalScaledBitmap.getWidth(),
										finalScaledBitmap.getHeight()
												- croppedHeight * 2);

							}
						} else {


							int width = imageView.getMeasuredWidth();
							int croppedWidth = (finalScaledBitmap.getWidth() - width) / 2;

							if (croppedWidth > 0) {
								finalScaledBitmapCropped = Bitmap.createBitmap(
										finalScaledBitmap, croppedWidth, 0,
										finalScaledBitmap.getWidth()
												- croppedWidth * 2,
										finalScaledBitmap.getHeight());

							}
						}

						if (!finalScaledBitmapCropped.equals(finalScaledBitmap)) {
							// Recycle the non-cropped scaled bitmap to save RAM
							finalScaledBitmap.recycle();
							System.gc();
						}

						imageView.setImageBitmap(finalScaledBitmapCropped);

						return true;
					}
				});
	}








	/**

	 * 将资源图片转为位图

	 */

	private static Bitmap decodeResource(Resources resources, int id) {

		TypedValue value = new TypedValue();

		// Called here only so that value is filled with the resource's density; the returned
		// stream is not used.
		resources.openRawResource(id, value);

		BitmapFactory.Options opts = new BitmapFactory.Options();

		// A target density equal to the resource's own density makes decodeResource scale by one,
		// so the bitmap keeps the pixel size stored in the file.
		opts.inTargetDensity = value.density;

		return BitmapFactory.decodeResource(resources, id, opts);

	}

}
