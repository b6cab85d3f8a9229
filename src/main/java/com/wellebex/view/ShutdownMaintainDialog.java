/*
 * Maintenance notice dialog with a title, a message and one confirm button, and it cannot be
 * cancelled. The Builder collects the texts and the confirm listener, and create inflates the
 * layout, fills it in and wires the button to that listener.
 */
package com.wellebex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.com.jrj.easyrich.R;

/**
 * 停机维护提示框：标题、内容和一个确定按钮，不可取消
 */
public class ShutdownMaintainDialog extends Dialog {

    public ShutdownMaintainDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Fluent builder; each setter returns the builder so calls can be chained before create.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String content;
        private DialogInterface.OnClickListener positiveButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        /**
         * The listener is the only way the dialog closes, since the dialog cannot be cancelled.
         */
        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            this.positiveButtonClickListener = listener;
            return this;
        }

        public ShutdownMaintainDialog create() {
            // The dialog uses the app's R.style.Dialog theme rather than the default dialog theme.
            final ShutdownMaintainDialog dialog = new ShutdownMaintainDialog(context, R.style.Dialog);
            // The layout is inflated with no parent; setContentView below attaches it.
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_shutdown_maintain, null);
            ((TextView) layout.findViewById(R.id.tv_title)).setText(title);
            ((TextView) layout.findViewById(R.id.tv_context)).setText(content);
            layout.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the dialog and BUTTON_POSITIVE; the click does not
                    // dismiss the dialog itself, so the listener must dismiss it or act some other
                    // way.
                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
            dialog.setContentView(layout);
            // Not cancellable: the back key and touches outside the dialog do not close it.
            dialog.setCancelable(false);
            return dialog;
        }
    }
}
