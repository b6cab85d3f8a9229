/*
 * Builds the mini app's loading screen: a logo, title text, content area and rolling-ball
 * indicator, inflated into this RelativeLayout. The static build factory creates the view and, for
 * package types 2 and 3, adjusts it from the splash settings in the mini app config, which can
 * hide it or replace the title and logo. Callers start the indicator with startDotsAnimator and
 * end the screen with dismiss, which fades the view out and then sets it GONE.
 */
package com.wellebex.miniapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.miniapp.manager.LmaManager;
import com.wellebex.miniapp.ui.RollBallView;

import java.net.URI;

import org.json.JSONObject;

public class LMALoadingView extends LmaBaseLoadingView {
    ImageView mLoadingImg;
    TextView mLoadingText;
    LinearLayout mLoadingContent;
    private RollBallView mLoadingRollBallView;
    private ObjectAnimator objectAnimator;

    public LMALoadingView(Context context) {
        super(context);
        init(context);
    }


    public void init(Context context) {
        // The layout is inflated with this view as parent, so its children attach here; the
        // lookups below assume the layout has these ids.
        View view = View.inflate(context, R.layout.hlma_loading_view, this);
        mLoadingImg =  view.findViewById(R.id.loading_img);
        mLoadingText = view.findViewById(R.id.loading_text);
        mLoadingContent = view.findViewById(R.id.loading_content);
        mLoadingRollBallView =  view.findViewById(R.id.loading_ball);
    }

    @Override
    public void setLoadingText(String text) {
        if (mLoadingText != null){
            mLoadingText.setText(text);
        }

    }

    @Override
    public void startDotsAnimator() {
        if (mLoadingRollBallView != null){
            mLoadingRollBallView.startLoading();
        }
    }

    @Override
    public void dismiss() {
        // The fade runs for 600 ms in the background while the ball stops at once.
        dissmissAlph();
        if (mLoadingRollBallView != null){
            mLoadingRollBallView.stopAnimation();
        }
    }

    private void dissmissAlph() {
        // Each call makes a new animator and overwrites the field; the end listener clears the
        // field only if it still holds this animator, so a newer fade started meanwhile keeps its
        // reference. Alpha is left at 0 afterwards.
        objectAnimator = ObjectAnimator.ofFloat(LMALoadingView.this, "alpha", 1.0f, 0f);
        objectAnimator.setDuration(600);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) { super.onAnimationEnd(animation);
                LMALoadingView.this.setVisibility(View.GONE);
                animation.cancel();
                ((ObjectAnimator) animation).removeAllUpdateListeners();
                if (objectAnimator == animation) {
                    objectAnimator = null;
                }
            }
        });
        objectAnimator.start();
    }


    @Override
    public ImageView getmLoadingImg() {
        return mLoadingImg;
    }

    @Override
    public TextView getLoadingText() {
        return mLoadingText;
    }

    @Override
    public LinearLayout getLoadingContext() {
        return mLoadingContent;
    }

    public RollBallView getRollBallView() {
        return mLoadingRollBallView;
    }

    public static  LMALoadingView build(Context context,String appId) {
        LMALoadingView mLoadingView = new LMALoadingView(context);
        // Types other than 2 and 3 get the unchanged default view, as does any missing config,
        // splashConfig or matching entry below.
        int type = LmaManager.getInstance(appId).getMiniAppPackageType();
        if (type == 3 || type == 2) {
            String key = "";
            if (type == 3) {
                // For example, a root path whose URI authority is abc gives the key
                // abc/app.miniapp.js.
                key = URI.create(LMAJSCoreManager.getInstance().getRootPath(appId)).getAuthority() + "/app.miniapp.js";
            } else if (type == 2) {
                key = HybridCore.getInstance().getCurretnXUIKey() + ".vhost.light.com";
            }
            JSONObject jsonLaunchPages = null;
            jsonLaunchPages = GmuManager.getInstance().loadMiniAppGmuConfig();
            if (jsonLaunchPages == null) {
                return mLoadingView;
            }
            JSONObject jsonConfig = jsonLaunchPages.optJSONObject("config");
            if (jsonConfig == null) {
                return mLoadingView;
            }
            JSONObject jsonSplashConfigs = jsonConfig.optJSONObject("splashConfig");
            if (jsonSplashConfigs == null) {
                return mLoadingView;
            }
            JSONObject jsonSplashConfig = null;
            // The default entry is used only when the key is absent; if the key exists but holds
            // no JSON object, optJSONObject returns null and the method returns without trying
            // default.
            if (jsonSplashConfigs.has(key)) {
                jsonSplashConfig = jsonSplashConfigs.optJSONObject(key);
            } else {
                if (jsonSplashConfigs.has("default")) {
                    jsonSplashConfig = jsonSplashConfigs.optJSONObject("default");
                }
            }
            if (jsonSplashConfig == null) {
                return mLoadingView;
            }
            boolean splashHidden = jsonSplashConfig.optBoolean("splashHidden", false);
            // A hidden splash skips the title and logo settings.
            if (splashHidden) {
                mLoadingView.setVisibility(View.GONE);
            } else {
                Object splashTitile = jsonSplashConfig.opt("splashTitle");
                if (splashTitile instanceof String) {
                    String titile = (String) splashTitile;
                    if (!TextUtils.isEmpty(titile)) {
                        mLoadingView.getLoadingText().setText(titile);
                    }
                }
                Object splashLogo = jsonSplashConfig.opt("splashLogo");
                String fileName = splashLogo instanceof String ? (String) splashLogo : null;
                // The lookup runs even when fileName is null, but the image is applied only for a
                // non-empty string name that yields a bitmap.
                Bitmap drawable = ImageTool.getImageFromGmuIconFolder(context, fileName);
                if (splashLogo instanceof String && !TextUtils.isEmpty(fileName) && drawable != null) {
                    mLoadingView.getmLoadingImg().setImageBitmap(drawable);
                }
            }
        }

        return mLoadingView;
    }

    @Override
    public void updateDefaultLoadingText(String adapterRoot){
        // After the base class handles the text, it is also shown in this view's title.
        super.updateDefaultLoadingText(adapterRoot);
        mLoadingText.setText(adapterRoot);
    }

    @Override
    public void updateDefaultLoadingImage(Drawable adapterRoot) {
        super.updateDefaultLoadingImage(adapterRoot);
        mLoadingImg.setImageDrawable(adapterRoot);
    }

    @Override
    public RelativeLayout getRootLayout() {
        return this;
    }
}
