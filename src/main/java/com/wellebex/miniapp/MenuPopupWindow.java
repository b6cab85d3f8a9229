/*
 * Popup menu that darkens its activity while shown: showAtLocation sets the window alpha to 0.6
 * and turns dim-behind on, and dismiss sets the alpha back to 1.0 and clears the dim. Each view
 * whose id was passed at construction forwards its click to the OnItemClickListener and then
 * closes the popup. The activity is held through a WeakReference, so both steps are skipped once
 * it has been collected.
 */
package com.wellebex.miniapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;

/***
 *
 * 自定义popupWindow
 */
public class MenuPopupWindow extends PopupWindow {

    private View contentView;
    protected Context context;
    private WindowManager windowManager;
    private OnItemClickListener listener;
    private View maskView;
    private WeakReference<Activity> mActivity;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private int[] mIds;

    public MenuPopupWindow(View contentView, int[] clickIds, Activity activity) {
        // A width and height of 0 are passed through to PopupWindow unchanged.
        this(contentView, 0, 0, clickIds, activity);
    }

    public MenuPopupWindow(View contentView, int width, int height, int[] clickIds, Activity activity) {
        super(contentView, width, height);
        this.contentView = contentView;
        this.mActivity = new WeakReference<Activity>(activity);
        this.context = contentView.getContext();
        this.windowManager = (WindowManager) contentView.getContext().getSystemService(Context.WINDOW_SERVICE);
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);
        // Setting a background drawable lets outside touches and the back key close the popup.
        setBackgroundDrawable(new ColorDrawable());//决定动画效果，并且响应返回键和外部点击
        this.mIds = clickIds;

        initListener(); //初始化监听事件
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Only this show path dims the activity.
        if (mActivity != null && mActivity.get() != null) {
            setBackgroundAlpha(mActivity.get(), 0.6f);
        }

        super.showAtLocation(parent, gravity, x, y);
    }

    // 初始化监听事件
    private void initListener() {
        if (mIds != null) {
            for (int id : mIds) {
                View itemView;
                // Ids not found in the content view are skipped silently.
                if ((itemView = contentView.findViewById(id)) != null) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener is read at click time, so one set after construction
                            // still receives clicks.
                            if (listener != null) {
                                listener.OnItemClick(v);
                            }
                            dismiss();
                        }
                    });
                }
            }
        }

    }

    /**
     * @param bgAlpha
     * 用于在popuwindow弹出时，把页面的背景调为灰色
     * @目的为了对比popuwindow，使其显得更明显
     */
    private void setBackgroundAlpha(Activity context, float bgAlpha) {

        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        // An alpha of exactly 1 clears dim-behind; any other value turns it on.
        if (bgAlpha == 1) {
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        context.getWindow().setAttributes(lp);
    }

    @Override
    public void dismiss() {
        if (mActivity != null && mActivity.get() != null) {
            setBackgroundAlpha(mActivity.get(), 1.0f);
        }

        super.dismiss();
    }

    // 自定义item点击监听事件
    public interface OnItemClickListener {
        void OnItemClick(View view);
    }
}
