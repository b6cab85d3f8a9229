/*
 * Shows a dialog pinned to the bottom of the screen: an optional title and the caller's buttons
 * sit in one rounded group, with a separate cancel button below it. Callers collect items with
 * addActionItem and setTitle, then call show(), which rebuilds every view from those fields on
 * each call. dismiss() and isShowing() act on the dialog created by the latest show(). All views
 * are built from the weakly held context, so show() needs that context to still be reachable.
 */
package com.wellebex.miniapp.image.dao;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.miniapp.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ActionSheet {

    /**
     * Returns the live list rather than a copy, so edits made through it change what the next
     * show() builds.
     */
    public List<ActionItem> getItems() {
        return mItems;
    }

    /**
     * Non-static inner class, so creating one needs an enclosing sheet instance, as in sheet.new
     * ActionItem(...).
     */
    public class ActionItem {
        public String getName() {
            return text;
        }

        public int getId() {
            return id;
        }

        private String text;
        private int id;
        private View.OnClickListener onClickListener;

        public ActionItem(String text, int id, View.OnClickListener onClickListener) {
            this.text = text;
            this.id = id;
            this.onClickListener = onClickListener;
        }
    }

    /**
     * The sheet does not keep the context reachable; every view construction reads it through
     * get(), which returns null once the context is collected.
     */
    private WeakReference<Context> mContext;
    private ArrayList<ActionItem> mItems;
    /**
     * Null until the first show(); each later show() replaces it with a new dialog.
     */
    private AlertDialog mPopupWindow;
    private String mTitle;
    public ActionSheet(Context context) {
        this.mContext = new WeakReference<>(context);
        mItems = new ArrayList<ActionItem>();
    }
    public void addActionItem(ActionItem item) {
        mItems.add(item);
    }
    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * The item's id becomes the button's view id, and its listener is attached as given, so a
     * click does not close the sheet unless that listener does.
     */
    private Button createItemButton(ActionItem item) {
        Button result = new Button(mContext.get());
        result.setId(item.id);
        result.setText(item.text);
        result.setTextSize(18);
        result.setTextColor(0xFF2484EF);
        // Transparent, so the rounded background of the enclosing group shows through the button.
        result.setBackgroundColor(0x00000000);
        result.setPadding(0, 10, 0, 10);
        result.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                GmuUtils.dip2px(mContext.get(), 45)
        ));
        result.setOnClickListener(item.onClickListener);

        return result;
    }

    public void show() {
        // Builder.show() creates and displays the dialog at once; the content view set next
        // replaces its default layout.
        mPopupWindow = new AlertDialog.Builder(mContext.get()).show();
        LinearLayout alwaysLayout = new LinearLayout(mContext.get());
        alwaysLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        alwaysLayout.setOrientation(LinearLayout.VERTICAL);
        mPopupWindow.setContentView(alwaysLayout);
        LinearLayout layout = new LinearLayout(mContext.get());
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lllp.setMargins(10, 0, 10, 0);
        layout.setLayoutParams(lllp);
        layout.setBackgroundResource(R.drawable.hlma_action_sheet_corners_bg);
        layout.setOrientation(LinearLayout.VERTICAL);
        // TextUtils.isEmpty covers both null and "", so the title row and its divider are added
        // only for a non-empty title.
        if(!TextUtils.isEmpty(mTitle)) {
            TextView tv = new TextView(mContext.get());
            tv.setText(mTitle);
            tv.setTextColor(0xFFDCDCDC);
            tv.setTextSize(12);
            tv.setBackgroundColor(0x00000000);
            tv.setGravity(Gravity.CENTER);
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    GmuUtils.dip2px(mContext.get(), 30)
            ));
            layout.addView(tv);
            View v = new View(mContext.get());
            v.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    GmuUtils.dip2px(mContext.get(), 1)
            ));

            v.setBackgroundResource(R.drawable.hlma_qii_list_divider);
            layout.addView(v);
        }
        for(int i = 0; i < mItems.size(); i ++) {
            layout.addView(createItemButton(mItems.get(i)));
            // Puts a divider only between buttons: with 3 items, dividers follow items 0 and 1 but
            // not item 2, giving 2 dividers.
            if(i != mItems.size() - 1) {
                View v = new View(mContext.get());
                v.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        GmuUtils.dip2px(mContext.get(), 1)
                ));

                v.setBackgroundResource(R.drawable.hlma_qii_list_divider);
                layout.addView(v);
            }
        }
        alwaysLayout.addView(layout);

        Button cancel = new Button(mContext.get());
        cancel.setText("取消");
        cancel.setTextSize(18);
        cancel.setTextColor(0xFF2484EF);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide() only makes the window invisible without dismissing it; isShowing() then
                // returns false, and dismiss() can still release it later.
                mPopupWindow.hide();
            }
        });

        cancel.setPadding(0, 10, 0, 10);
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                GmuUtils.dip2px(mContext.get(), 45)
        );
        cancelLp.setMargins(10, 10, 10, 10);
        cancel.setLayoutParams(cancelLp);
        cancel.setBackgroundResource(R.drawable.hlma_action_sheet_corners_bg);
        alwaysLayout.addView(cancel);

        // Attributes are changed after show(), so the visible window is resized to full width and
        // moved to the bottom edge.
        WindowManager.LayoutParams layoutParams = mPopupWindow.getWindow().getAttributes();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.BOTTOM;
        mPopupWindow.getWindow().setAttributes(layoutParams);

    }

    /**
     * Does nothing if show() has never been called.
     */
    public void dismiss() {
        if(null != mPopupWindow) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Reports false before the first show().
     */
    public boolean isShowing() {
        if(null != mPopupWindow) {
            return mPopupWindow.isShowing();
        }
        return false;
    }
}
