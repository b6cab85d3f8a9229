/*
 * Builds a bottom-anchored action sheet as an AlertDialog, turning each added item into a
 * full-width button that carries the item's id, text and click listener. Callers create it with a
 * Context, add items, optionally set a title, then call show(), which builds the whole view tree
 * again on every call. Items are stacked in a rounded group with dividers between rows, and a
 * separate button below the group closes the dialog. dismiss() and isShowing() act on the dialog
 * made by the latest show() and do nothing, or report false, before the first one.
 */
package com.wellebex.gmubase.widget;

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

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.utils.GmuUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ActionSheet {
    private AlertDialog mPopupWindow;
    private String mTitle;
    /**
     * Held weakly, so the sheet does not keep the context alive; every view creation calls get()
     * on it again.
     */
    private WeakReference<Context> mContext;
    /**
     * Items keep insertion order, and show() renders them top to bottom in that order; getItems()
     * returns this same list, so changes made through it affect the next show().
     */
    private ArrayList<ActionItem> mItems;

    public List<ActionItem> getItems() {
        return this.mItems;
    }

    /**
     * Non-static inner class, so instances need an enclosing sheet, e.g. sheet.new
     * ActionItem(...); its id becomes the button's view id.
     */
    public class ActionItem {
        private int id;
        private View.OnClickListener onClickListener;
        private String text;

        public String getName() {
            return this.text;
        }

        public int getId() {
            return this.id;
        }

        public ActionItem(String text, int id, View.OnClickListener onClickListener) {
            this.text = text;
            this.id = id;
            this.onClickListener = onClickListener;
        }
    }

    public ActionSheet(Context context) {
        this.mContext = new WeakReference<>(context);
        this.mItems = new ArrayList<>();
    }

    public void addActionItem(ActionItem actionItem) {
        this.mItems.add(actionItem);
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * Builds one full-width row 45 dp tall, converted by dip2px; it attaches only the item's own
     * listener, so tapping an item does not by itself dismiss the dialog.
     */
    private Button createItemButton(ActionItem item) {
        Button button = new Button(this.mContext.get());
        button.setId(item.id);
        button.setText(item.text);
        button.setTextSize(18.0f);
        button.setTextColor(this.mContext.get().getResources().getColor(R.color.hlgb_action_sheet_item_color));
        // Zero is a fully transparent colour, so the rounded group background shows behind the
        // row.
        button.setBackgroundColor(0);
        button.setPadding(0, 10, 0, 10);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GmuUtils.dip2px(this.mContext.get(), 45.0f)));
        button.setOnClickListener(item.onClickListener);
        return button;
    }

    public void show() {
        // Shows a new dialog first and stores it here, replacing any earlier one; content and
        // window attributes are then applied to the already visible dialog.
        this.mPopupWindow = new AlertDialog.Builder(this.mContext.get()).show();
        LinearLayout linearLayout = new LinearLayout(this.mContext.get());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The layout is attached while still empty; children added to the same instance afterwards
        // still appear in the dialog.
        this.mPopupWindow.setContentView(linearLayout);
        LinearLayout itemGroup = new LinearLayout(this.mContext.get());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        itemGroup.setLayoutParams(layoutParams);
        itemGroup.setBackgroundResource(R.drawable.action_sheet_corners_bg);
        itemGroup.setOrientation(LinearLayout.VERTICAL);
        // A null or empty title skips both the header text and the divider under it.
        if (!TextUtils.isEmpty(this.mTitle)) {
            TextView textView = new TextView(this.mContext.get());
            textView.setText(this.mTitle);
            textView.setTextColor(this.mContext.get().getResources().getColor(R.color.hlgb_gray));
            textView.setTextSize(12.0f);
            textView.setBackgroundColor(0);
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GmuUtils.dip2px(this.mContext.get(), 30.0f)));
            itemGroup.addView(textView);
            View view = new View(this.mContext.get());
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GmuUtils.dip2px(this.mContext.get(), 1.0f)));
            view.setBackgroundResource(R.drawable.hlgb_qii_list_divider);
            itemGroup.addView(view);
        }
        // Dividers go only between rows: with three items they follow indexes 0 and 1 but not 2.
        // With no items the group holds only the title, if any.
        for (int i = 0; i < this.mItems.size(); i++) {
            itemGroup.addView(createItemButton(this.mItems.get(i)));
            if (i != this.mItems.size() - 1) {
                View divider = new View(this.mContext.get());
                divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GmuUtils.dip2px(this.mContext.get(), 1.0f)));
                divider.setBackgroundResource(R.drawable.hlgb_qii_list_divider);
                itemGroup.addView(divider);
            }
        }
        linearLayout.addView(itemGroup);
        // The closing button lives outside the item group, as its own rounded block, and its
        // listener only dismisses the dialog.
        Button button = new Button(this.mContext.get());
        button.setText("取消");
        button.setTextSize(18.0f);
        button.setTextColor(this.mContext.get().getResources().getColor(R.color.hlgb_action_sheet_item_color));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionSheet.this.mPopupWindow.dismiss();
            }
        });
        button.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GmuUtils.dip2px(this.mContext.get(), 45.0f));
        layoutParams2.setMargins(0, 0, 0, 0);
        button.setLayoutParams(layoutParams2);
        button.setBackgroundResource(R.drawable.action_sheet_corners_bg);
        linearLayout.addView(button);
        WindowManager.LayoutParams attributes = this.mPopupWindow.getWindow().getAttributes();
        // Clearing the decor view's default padding lets the MATCH_PARENT width reach both screen
        // edges.
        this.mPopupWindow.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The sheet is pinned to the bottom edge, full width and only as tall as its content.
        attributes.gravity = Gravity.BOTTOM;
        this.mPopupWindow.getWindow().getDecorView().setBackgroundColor(-1);
        // The edited attributes are passed back to the window so the new size and gravity take
        // effect.
        this.mPopupWindow.getWindow().setAttributes(attributes);
    }

    /**
     * Before any show() there is no dialog, so this does nothing; otherwise it closes only the
     * most recently shown dialog.
     */
    public void dismiss() {
        AlertDialog alertDialog = this.mPopupWindow;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Reports false until show() has run; afterwards it reflects only the latest dialog.
     */
    public boolean isShowing() {
        AlertDialog alertDialog = this.mPopupWindow;
        if (alertDialog != null) {
            return alertDialog.isShowing();
        }
        return false;
    }
}
