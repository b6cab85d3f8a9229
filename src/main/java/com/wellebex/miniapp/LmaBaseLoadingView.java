/*
 * Base for loading views. The update methods only record that custom text or a custom image was
 * requested, and ignore their argument. The accessors return null and the animation and text hooks
 * do nothing until a subclass overrides them. Only dismiss must be implemented.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * LightApp加载动画，默认loading view的基类
 * 展示非默认的文案和图片时需要调用 updateDefaultLoadingText和updateDefaultLoadingImage进行标记
 */
public abstract class LmaBaseLoadingView extends RelativeLayout {

    private boolean isUpdateCustomImage = false;

    private boolean isUpdateCustomText = false;

    public LmaBaseLoadingView(Context context) {
        super(context);
    }

    /**
     * Only sets the flag read by isUpdateCustomText; the text itself is left to subclasses.
     */
    public void updateDefaultLoadingText(String loadingText) {
        this.isUpdateCustomText = true;
    }

    public void updateDefaultLoadingImage(Drawable loadingImage) {
        this.isUpdateCustomImage = true;
    }

    /**
     * Returns null unless overridden, so callers must handle a missing view.
     */
    public ViewGroup getLoadingContext() {
        return null;
    }

    public RelativeLayout getRootLayout() {
        return null;
    }
    
    public ImageView getmLoadingImg() {
        return null;
    }

    public TextView getLoadingText() {
        return null;
    }
    
    /**
     * Loading点点动画
     */
    public void startDotsAnimator() {

    }

    /**
     * show loading时传入自定义文案
     */
    public void setLoadingText(String loadingText) {

    }

    public boolean isUpdateCustomImage() {
        return isUpdateCustomImage;
    }

    public boolean isUpdateCustomText() {
        return isUpdateCustomText;
    }

    /***
     * 隐藏loading
     */
    public abstract void dismiss();
}
