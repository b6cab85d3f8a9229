/*
 * Wraps an Android Dialog that shows a message and two buttons, set up through chained setters
 * after construction and then shown. Button taps and every dismissal go to one DialogListener as
 * CANCEL, SUBMIT or DISMISS, together with the caller's token and the values collected by addArg.
 * The dialog can't be cancelled with the back key, so it closes only through dismiss() or, after
 * isOnClickDismiss(true), a button tap.
 */
package com.wellebex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.com.jrj.easyrich.R;

import java.util.ArrayList;
import java.util.List;

public class NoXDialog implements View.OnClickListener,  DialogInterface.OnDismissListener {
    private Dialog dlg;
    private TextView tv_context;
    private TextView tv_ok;
    private TextView tv_no;
    private View v_line;

    private boolean mIsOnclickDismiss = false;
    /**
     * Passed back with every event so one listener can tell several dialogs apart; it is -1 when a
     * constructor without a token is used.
     */
    private int mToken;
    private NoXDialog.DialogListener mListener;
    /**
     * Created by the first addArg call and otherwise left null, so listeners then receive null
     * args rather than an empty array.
     */
    private List<Object> mDlgArgs;

    public NoXDialog(Context context) {
        this(context, -1, null, null, new Object[0]);
    }

    public NoXDialog(Context context, String text, Object... args) {
        this(context, -1, null, text, args);
    }

    public NoXDialog(Context context, NoXDialog.DialogListener listener, String text, Object... args) {
        this(context, -1, listener, text, args);
    }

    /**
     * The layout must contain tv_context, tv_ok, tv_no and v_line, because each is looked up here
     * and two get click listeners. String.format runs only when args are given, so text with a '%'
     * is shown unchanged without args; with args, "%d items" and 3 gives "3 items".
     */
    public NoXDialog(Context context, int token, NoXDialog.DialogListener listener, String text, Object... args) {
        mToken = token;
        dlg = new Dialog(context, R.style.csDialog);
        dlg.setCancelable(false);
        dlg.setContentView(getContentView());
        // Because this is the dismiss listener, every close, whether by a tap or by dismiss(),
        // reaches the listener as DISMISS.
        dlg.setOnDismissListener(this);
        tv_context = dlg.findViewById(R.id.tv_context);
        if (text != null) {
            if ((args == null) || (args.length == 0)) {
                tv_context.setText(text);
            } else {
                tv_context.setText(String.format(text, args));
            }
        }
        tv_ok = dlg.findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(this);
        tv_no = dlg.findViewById(R.id.tv_no);
        tv_no.setOnClickListener(this);
        v_line = dlg.findViewById(R.id.v_line);
        mListener = listener;
    }

    public NoXDialog setListener(NoXDialog.DialogListener listener) {
        mListener = listener;
        return this;
    }

    public NoXDialog isOnClickDismiss(boolean dismissOnClick) {
        mIsOnclickDismiss = dismissOnClick;
        return this;
    }

    public NoXDialog setContext(String text) {
        tv_context.setText(text);
        return this;
    }

    public NoXDialog setCancleTxt(String text) {
        tv_no.setText(text);
        return this;
    }

    public NoXDialog setCancleTxtColor(int color) {
        tv_no.setTextColor(color);
        return this;
    }

    public NoXDialog setSubmitTxt(String text) {
        tv_ok.setText(text);
        return this;
    }

    public NoXDialog setSubmitTxtColor(int color) {
        tv_ok.setTextColor(color);
        return this;
    }

    public NoXDialog setNoShow(boolean show) {
        if (show) {
            tv_no.setVisibility(View.VISIBLE);
            v_line.setVisibility(View.VISIBLE);
        } else {
            tv_no.setVisibility(View.GONE);
            v_line.setVisibility(View.GONE);
        }

        return this;
    }

    public NoXDialog setTextLeft() {
        tv_context.setGravity(Gravity.LEFT);
        return this;
    }

    public NoXDialog addArg(Object arg) {
        if (mDlgArgs == null) {
            mDlgArgs = new ArrayList<>();
        }

        mDlgArgs.add(arg);
        return this;
    }

    public void show() {
        dlg.show();
    }

    public void dismiss() {
        dlg.dismiss();
    }

    /**
     * Without the dismiss flag a tap leaves the dialog open, so the listener must close it itself.
     * With the flag set, the dismissal also produces its own DISMISS event. Taps on views other
     * than the two buttons send nothing.
     */
    public void onClick(View view) {
        if (mIsOnclickDismiss) {
            dlg.dismiss();
        }

        if (mListener == null) {
            return;
        }

        if (R.id.tv_no == view.getId()) {
            mListener.onDlgEvent(this, mToken, NoXDialog.DialogListener.CANCEL, mDlgArgs != null ? mDlgArgs.toArray() : null);
        } else if (R.id.tv_ok == view.getId()) {
            mListener.onDlgEvent(this, mToken, NoXDialog.DialogListener.SUBMIT, mDlgArgs != null ? mDlgArgs.toArray() : null);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mListener == null) {
            return;
        }

        mListener.onDlgEvent(this, mToken, NoXDialog.DialogListener.DISMISS, mDlgArgs == null ? null : mDlgArgs.toArray());
    }

    /**
     * Subclasses may return another layout, but it is read inside the constructor, so an override
     * can't rely on the subclass's own fields, which are not yet assigned.
     */
    protected int getContentView() {
        return R.layout.dialog_nox;
    }

    public interface DialogListener {
        int CANCEL = 1;
        int SUBMIT = 2;
        int DISMISS = 3;

        void onDlgEvent(NoXDialog dialog, int token, int event, Object... args);
    }
}
