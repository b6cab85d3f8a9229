/*
 * Builds a title-less, non-cancelable update dialog. Builder setters store texts and listeners;
 * create inflates download_update_new_dialog, fills the views and wires the buttons. A click does
 * not close the dialog: the listener receives the dialog and must dismiss it itself.
 */
package com.wellebex.common.download.service;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.jrj.easyrich.R;

/**
 * 版本升级提示框：标题、升级内容、确定按钮，可选的取消按钮（强制升级时没有）
 */
public class UpdateNewDialog extends Dialog {

    public UpdateNewDialog(Context context) {
        super(context);
    }

    /**
     * Each setter returns the builder for chaining, and any value not set stays null.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public UpdateNewDialog create() {
            final UpdateNewDialog dialog = new UpdateNewDialog(context);
            // Must come before setContentView, because Android requires window features to be
            // requested before content is added.
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.download_update_new_dialog);
            // 只能通过按钮关闭
            dialog.setCancelable(false);
            ((TextView) dialog.findViewById(R.id.download_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.download_message)).setText(message);
            Button positive = (Button) dialog.findViewById(R.id.download_positive);
            positive.setText(positiveButtonText);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets the dialog and BUTTON_POSITIVE, as a DialogInterface click
                    // would.
                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
            Button negative = (Button) dialog.findViewById(R.id.download_negative);
            // Without negative text the button is hidden, and the negative listener is never used.
            if (negativeButtonText == null) {
                negative.setVisibility(View.GONE);
            } else {
                negative.setText(negativeButtonText);
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }
            // The dialog is returned unshown; the caller calls show().
            return dialog;
        }
    }
}
