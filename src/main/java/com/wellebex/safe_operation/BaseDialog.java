/*
 * Wraps an Android Dialog built from the safe_dialog layout and reports its button clicks and its
 * dismissal to one DialogListener. Texts given to the setters hide their view when empty, and the
 * divider between the buttons shows only while both buttons are visible. The dialog cannot be
 * cancelled, so it closes only through dismiss() or through a click while click dismissal is on.
 */
package com.wellebex.safe_operation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Dialog of the safe screen: an optional fingerprint icon, a message line (title or fingerprint
 * tip), a text and up to two buttons (a null text hides the button). One listener gets cancel (1),
 * submit (2) and dismiss (3).
 */
public class BaseDialog implements View.OnClickListener, DialogInterface.OnDismissListener {

    public interface DialogListener {
        /**
         * Here which is always -1 and args is always empty; code tells which event happened.
         */
        void onDlgEvent(BaseDialog dialog, int which, int code, Object... args);
    }

    private final Dialog dlg;
    private final TextView tv_msg;
    private final TextView tv_context;
    private final TextView tv_cancel;
    private final TextView tv_submit;
    private boolean mIsOnClickDismiss = false;
    private DialogListener mListener;

    public BaseDialog(Context context) {
        dlg = new Dialog(context, R.style.csDialog);
        dlg.setCancelable(false);
        dlg.setContentView(R.layout.safe_dialog);
        dlg.setOnDismissListener(this);
        tv_msg = dlg.findViewById(R.id.safe_dlg_msg);
        tv_context = dlg.findViewById(R.id.safe_dlg_context);
        tv_cancel = dlg.findViewById(R.id.safe_dlg_cancel);
        tv_submit = dlg.findViewById(R.id.safe_dlg_submit);
        tv_cancel.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
    }

    public void setMsg(String msg) {
        tv_msg.setTextColor(Color.parseColor("#333333"));
        setText(tv_msg, msg);
    }

    /** A tip under the icon: grey, or red when grey is false. */
    public void setMsg(String msg, boolean grey) {
        tv_msg.setTextColor(Color.parseColor(grey ? "#999999" : "#EF384E"));
        setText(tv_msg, msg);
    }

    public void setContext(String text) {
        setText(tv_context, text);
    }

    public void setContextColorSize(int color, int sp) {
        tv_context.setTextColor(color);
        tv_context.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public void setCancelTxt(String text) {
        setText(tv_cancel, text);
        updateLine();
    }

    public void setSubmitTxt(String text) {
        setText(tv_submit, text);
        updateLine();
    }

    /** Whether a button click also closes the dialog (off by default). */
    public void isOnClickDismiss(boolean dismiss) {
        mIsOnClickDismiss = dismiss;
    }

    public void showFingerprintIcon() {
        dlg.findViewById(R.id.safe_dlg_icon).setVisibility(View.VISIBLE);
    }

    public void setListener(DialogListener listener) {
        mListener = listener;
    }

    public void show() {
        dlg.show();
    }

    public void dismiss() {
        dlg.dismiss();
    }

    @Override
    public void onClick(View view) {
        if (mIsOnClickDismiss) {
            // With click dismissal on, the click also closes the dialog, so the listener gets a 3
            // through onDismiss as well as the click code.
            dlg.dismiss();
        }
        if (mListener != null) {
            // Any view other than tv_cancel reports 2; only tv_cancel and tv_submit have this
            // click listener, so 2 means submit.
            mListener.onDlgEvent(this, -1, view == tv_cancel ? 1 : 2);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onDlgEvent(this, -1, 3);
        }
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // Null and empty text both hide the view; e.g. setCancelTxt(null) removes the cancel
        // button.
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    private void updateLine() {
        // Runs after every button text change so the divider stays in step; with one visible
        // button or none, the divider is hidden.
        boolean both = tv_cancel.getVisibility() == View.VISIBLE && tv_submit.getVisibility() == View.VISIBLE;
        dlg.findViewById(R.id.safe_dlg_line).setVisibility(both ? View.VISIBLE : View.GONE);
    }
}
