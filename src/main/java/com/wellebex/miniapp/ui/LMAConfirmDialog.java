/*
 * Shows a confirm-style dialog built from an inflated layout holding a message, a confirm button,
 * a cancel button and a separator between the buttons. The constructor inflates the layout and
 * looks up its views once; the color setters change those views and may be called before or after
 * show(). show() builds the AlertDialog only when none exists. Confirm dismisses and then calls
 * the listener, cancel only dismisses, and dismiss() clears the dialog so the next show() builds a
 * new one.
 */
package com.wellebex.miniapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.miniapp.R;

/**
 * 模拟Confirm的dialog(对alertdialog进行了封装)
 */
public class LMAConfirmDialog {

    private Activity activity;
    private AlertDialog dialog;
    private final View view;
    private TextView text;
    private TextView confirm;
    private TextView cancel;
    private final View sperate;


    public LMAConfirmDialog(Activity activity) {
        this.activity = activity;
        view = View.inflate(activity, R.layout.hlma_confirm_dialog, null);
        text = view.findViewById(R.id.hlma_cd_text);
        confirm = view.findViewById(R.id.hlma_cd_confirm);
        cancel = view.findViewById(R.id.hlma_cd_cancel);
        sperate = view.findViewById(R.id.hlma_cd_sperate);

    }

    /**
     * An unparseable color string makes Color.parseColor throw; the exception is logged and the
     * text keeps its previous color.
     */
    public void setContentColor(String textColor) {
        if (text != null)
            try {
                text.setTextColor(Color.parseColor(textColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Both buttons get the same color, each call wrapped in its own try, so a null button is
     * skipped without affecting the other.
     */
    public void setButtonTextColor(String buttonTextColor) {
        if (confirm != null)
            try {
                confirm.setTextColor(Color.parseColor(buttonTextColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        if (cancel != null)
            try {
                cancel.setTextColor(Color.parseColor(buttonTextColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public void show(String content, String confirmText, String cancelText, final OnConfirmListener confirmListener) {
        // Empty content keeps whatever text the layout or an earlier show() left in place.
        if (!TextUtils.isEmpty(content)) {
            text.setText(content);
        }
        // Buttons, their texts and the listener are set only when the dialog is created; a second
        // show() while a dialog exists only updates the content text and ignores the new button
        // texts and listener.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(activity).create();
            dialog.setCancelable(false);
            dialog.show();
            // setContentView comes after show() so the dialog's window exists and the custom
            // layout replaces the default AlertDialog content.
            dialog.setContentView(view);
            // A transparent window background leaves only the layout's own drawing visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));


            // Integer division runs first: a 1080 px wide screen gives 1080 / 4 * 3 = 810 px, and
            // 1081 px also gives 810.
            dialog.getWindow().setLayout(GmuUtils.getCurrScreenWidth(activity) / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);//width比例，0.75
            if (!TextUtils.isEmpty(confirmText)) {
                confirm.setText(confirmText);
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is closed before the listener runs, so the listener may open
                        // another dialog without this one on top.
                        dialog.dismiss();
                        if (null != confirmListener) {
                            confirmListener.onConfirmClick();
                        }
                    }
                });
            } else {
                // With no confirm text the button and the separator are hidden, leaving only
                // cancel.
                confirm.setVisibility(View.GONE);
                sperate.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(cancelText)) {
                cancel.setText(cancelText);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            } else {
                // With no cancel text the separator is hidden too, so a single button never shows
                // a dangling divider.
                cancel.setVisibility(View.GONE);
                sperate.setVisibility(View.GONE);
            }
        }
    }

    public interface OnConfirmListener {
        void onConfirmClick();
    }

    public void dismiss() {
        // Only a dialog that is showing is dismissed and released; setting the field to null lets
        // the next show() build fresh buttons and listener.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

}
