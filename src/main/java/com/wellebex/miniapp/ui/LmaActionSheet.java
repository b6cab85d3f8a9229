/*
 * Builds and shows a dialog anchored to the bottom of the screen. It lists ActionSheetItem entries
 * as full-width buttons, with an optional title row above and a fixed cancel button below. Callers
 * add items and may set a title, style and listener, then call show(), which builds the whole view
 * tree from the current state on each call. Every outcome reaches the single
 * IActionSheetOnClickListener as an int: the item's id for an item tap, and -1 for the cancel
 * button, a back or outside cancel, or an orientation change. Colors come from the inner
 * ActionSheetStyle, which reads mStyleMode when show() runs, so setStyle must come before show to
 * have any effect.
 */
package com.wellebex.miniapp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.miniapp.R;
import com.wellebex.miniapp.bean.ActionSheetItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LmaActionSheet {
    /**
     * Pixel sizes are converted once in the constructor from 56 dp, 1 dp and 8 dp. show() uses
     * them both for layout params and for the height estimate that decides whether the item list
     * has to scroll.
     */
    private final int WIDGET_ITEM_HEIGHT;
    private final int DIVIDER_HEIGHT_1;
    private final int DIVIDER_HEIGHT_8;
    private static final int STYLE_DARK = 0; // 暗黑风格
    private static final int STYLE_LIGHT = 1; // 明亮风格

    private int mStyleMode = STYLE_LIGHT; // 菜单样式 默认值为明亮风格
    /**
     * Held weakly, so this reference does not keep the Context from being collected; each get()
     * result is used directly by show() and createItemButton.
     */
    private final WeakReference<Context> mContext;
    private final ActionSheetStyle mStyle;
    /**
     * getItems returns this same list, so callers can also add or reorder items through it; only
     * the contents present when show() runs are rendered.
     */
    private final ArrayList<ActionSheetItem> mItems;
    /**
     * A new dialog replaces this on every show(); dismiss and isShowing act only on the latest
     * one.
     */
    private AlertDialog mPopupWindow;
    private IActionSheetOnClickListener mListener;
    private String mTitle;

    public LmaActionSheet(Context context) {
        mContext = new WeakReference<>(context);
        mItems = new ArrayList<>();
        mStyle = new ActionSheetStyle();
        // All item buttons share this handler. It reports the tapped view's id, which
        // createItemButton set from the item, then dismisses. Because dismiss sits inside the null
        // check, a tap with no listener set leaves the sheet open.
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(v.getId());
                    dismiss();
                }
            }
        };
        WIDGET_ITEM_HEIGHT = GmuUtils.dip2px(context, 56);
        DIVIDER_HEIGHT_1 = GmuUtils.dip2px(context, 1);
        DIVIDER_HEIGHT_8 = GmuUtils.dip2px(context, 8);
    }

    public List<ActionSheetItem> getItems() {
        return mItems;
    }

    public void addActionSheetItem(ActionSheetItem item) {
        mItems.add(item);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setOnClickListener(IActionSheetOnClickListener listener) {
        mListener = listener;
    }

    /**
     * The item id becomes the view id, which the shared click handler forwards. The fixed
     * WIDGET_ITEM_HEIGHT matters because show() estimates the total height as multiples of it. The
     * middle ellipsis keeps both ends of a long name visible.
     */
    public Button createItemButton(ActionSheetItem item) {
        Button btn = new Button(mContext.get());
        btn.setId(item.getId());
        btn.setText(item.getName());
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        btn.setTextColor(item.getTextColor());
        btn.setSingleLine();
        btn.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setPadding(0, 10, 0, 10);

        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, WIDGET_ITEM_HEIGHT);
        btn.setLayoutParams(params);
        btn.setOnClickListener(this.mOnClickListener);
        return btn;

    }

    private final View.OnClickListener mOnClickListener;

    /**
     * Root of the dialog content. Overriding onConfigurationChanged lets the sheet close on
     * rotation, because the width fixed in show() from the old screen size is never recomputed.
     */
    private class ContentView extends LinearLayout {
        public ContentView(Context context) {
            super(context);
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Both orientation values close the sheet and report -1, the same code a cancel
            // produces; changes to any other orientation value leave the sheet open.
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                case Configuration.ORIENTATION_PORTRAIT:
                    dismiss();
                    if (mListener != null) {
                        mListener.onClick(-1);
                    }
                    break;
            }
        }
    }

    public void show() {
        if (mContext == null) {
            return;
        }
        // Builder.show() creates and displays an empty dialog first, so the content view and
        // window attributes below are applied to a window that is already visible.
        mPopupWindow = new AlertDialog.Builder(mContext.get()).show();
        ContentView content = new ContentView(mContext.get());
        LinearLayout.LayoutParams contentParams = null;
        // Width is capped at the usable height (screen height minus status bar). In landscape at
        // 1920x1080 with an 80 px status bar, the sheet is 1000 px wide rather than full width.
        int screenWidth = mContext.get().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mContext.get().getResources().getDisplayMetrics().heightPixels - BaseTool.getStatusBarHeight();
        if(screenWidth > screenHeight){
            screenWidth = screenHeight;
        }
        contentParams = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        content.setLayoutParams(contentParams);

        content.setOrientation(LinearLayout.VERTICAL);
        mPopupWindow.setContentView(content);
        // The title row and its 1 dp divider are added only when the title is non-empty.
        if (!TextUtils.isEmpty(mTitle)) {
            TextView tv = new TextView(mContext.get());
            tv.setText(mTitle);
            int padding = GmuUtils.dip2px(mContext.get(), 20);
            tv.setPadding(padding, 0, padding, 0);
            tv.setTextColor(mStyle.getTitleTextColor());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tv.setSingleLine();
            tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            tv.setBackgroundColor(Color.TRANSPARENT);
            tv.setGravity(Gravity.CENTER);
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, WIDGET_ITEM_HEIGHT);
            tv.setLayoutParams(params);

            content.addView(tv);

            View line = new View(mContext.get());
            line.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DIVIDER_HEIGHT_1));
            line.setBackgroundColor(mStyle.getDividerColor());
            content.addView(line);
        }

        ScrollView scrollView = new ScrollView(mContext.get());
        LinearLayout itemlin = new LinearLayout(mContext.get());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        itemlin.setLayoutParams(layoutParams);
        itemlin.setBackgroundColor(Color.TRANSPARENT);
        itemlin.setOrientation(LinearLayout.VERTICAL);
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            ActionSheetItem item = mItems.get(i);
            Button btn = createItemButton(item);
            itemlin.addView(btn);
            // Dividers go only between items, so n items get n-1 dividers.
            if (i != size - 1) {
                View line = new View(mContext.get());
                line.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DIVIDER_HEIGHT_1));
                line.setBackgroundColor(mStyle.getDividerColor());
                itemlin.addView(line);
            }
        }
        scrollView.addView(itemlin);
        // Estimates the full sheet height as title row, each item plus a divider, the 8 dp gap and
        // the cancel row. It counts a title row and one divider per item even when they are
        // absent. With 112, 2 and 16 px sizes and 3 items: 112 + 114*3 + 16 + 112 = 582 px.
        int contentHeight = WIDGET_ITEM_HEIGHT + (WIDGET_ITEM_HEIGHT + DIVIDER_HEIGHT_1) * size + DIVIDER_HEIGHT_8 + WIDGET_ITEM_HEIGHT;
        // 内容超过可用高度时限制滚动区域高度
        if (contentHeight > screenHeight) {
            LinearLayout.LayoutParams scrollViewLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            scrollView.setLayoutParams(scrollViewLp);
            // The scroll area gets the height left after the title row, gap and cancel row; for a
            // usable height of 1000 px that is 1000 - 112 - 16 - 112 = 760 px.
            scrollViewLp.height = screenHeight - WIDGET_ITEM_HEIGHT - DIVIDER_HEIGHT_8 - WIDGET_ITEM_HEIGHT;
            scrollView.setLayoutParams(scrollViewLp);
        }
        content.addView(scrollView);

        // An 8 dp colored band between the list and the cancel button; the TextView serves only as
        // a filled block.
        TextView line = new TextView(mContext.get());
        line.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DIVIDER_HEIGHT_8));
        line.setBackgroundColor(mStyle.getDividerColor());
        content.addView(line);


        Button btn = new Button(mContext.get());
        // -1 is the id callers receive for every kind of cancel.
        btn.setId(-1);
        btn.setText("取消");
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        btn.setTextColor(mStyle.getCancleTextColor());
        // Unlike item buttons, this calls the listener only if one is set but always dismisses.
        // dismiss() does not fire the OnCancelListener registered below, so the listener sees -1
        // only once.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(v.getId());
                }
                dismiss();
            }
        });
        btn.setPadding(0, 0, 0, 0);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, WIDGET_ITEM_HEIGHT);
        btnParams.setMargins(0, 0, 0, 0);
        btn.setLayoutParams(btnParams);
        btn.setBackgroundColor(Color.TRANSPARENT);
        content.addView(btn);

        // Window attributes are edited in place and written back with setAttributes. Zero decor
        // padding and a width of screenWidth let the content fill the window, and BOTTOM gravity
        // pins it to the screen's lower edge.
        WindowManager.LayoutParams layoutParams1 = mPopupWindow.getWindow().getAttributes();
        mPopupWindow.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        layoutParams1.width = screenWidth;
        layoutParams1.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams1.gravity = Gravity.BOTTOM;

        // The rounded background drawable is chosen from mStyleMode as it is now; calling setStyle
        // after show does not restyle an open sheet.
        if (mStyleMode == STYLE_DARK) { // 暗黑风格
            mPopupWindow.getWindow().getDecorView().setBackgroundResource(R.drawable.hlma_action_sheet_two_corners_bg_dark);
        } else { // 明亮风格
            mPopupWindow.getWindow().getDecorView().setBackgroundResource(R.drawable.hlma_action_sheet_two_corners_bg_light);
        }

        mPopupWindow.getWindow().setAttributes(layoutParams1);
        mPopupWindow.getWindow().setWindowAnimations(R.style.hlma_anim_menu);
        // Back press and outside touch close the dialog through cancel rather than dismiss, so
        // those paths also report -1 here.
        mPopupWindow.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onClick(-1);
                }
            }
        });
    }

    /** 设置菜单样式（有明亮和暗黑两种样式）
     *
     * @param styleMode STYLE_DARK or STYLE_LIGHT
     */
    public void setStyle(int styleMode){
        // Any value other than the two known constants falls back to the light style.
        switch (styleMode) {
            case STYLE_LIGHT:
                mStyleMode = STYLE_LIGHT;
                break;
            case STYLE_DARK:
                mStyleMode = STYLE_DARK;
                break;
            default:
                mStyleMode = STYLE_LIGHT;
        }
    }

    /**
     * Does nothing before the first show().
     */
    public void dismiss() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        if (mPopupWindow != null) {
            return mPopupWindow.isShowing();
        } else {
            return false;
        }
    }

    public interface IActionSheetOnClickListener {
        void onClick(int id);
    }
	
    /**
     * Each getter re-reads mStyleMode, so colors follow the mode at the moment show() asks for
     * them. The 0x80 and 0xE6 alpha bytes make the title and cancel text partly transparent.
     */
    private class ActionSheetStyle{		
        public int getItemTextColor() {
            return mStyleMode == STYLE_DARK ? 0xFFFFFFFF : 0xFF000000;
        }

        public  int getBackgroundColor() {
            return mStyleMode == STYLE_DARK ? 0xFF1E1E1E : 0xFFFFFFFF;
        }

        public  int getDividerColor() {
            return mStyleMode == STYLE_DARK ? 0xFF111111 : 0xFFF2F2F2;
        }

        public  int getTitleTextColor() {
            return mStyleMode == STYLE_DARK ? 0x80FFFFFF : 0x80000000;
        }

        public  int getCancleTextColor() {
            return mStyleMode == STYLE_DARK ? 0xE6FFFFFF : 0xE6000000;
        }
    }
}
