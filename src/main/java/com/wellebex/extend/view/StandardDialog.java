/*
 * Wraps an Android Dialog that has a submit and a cancel button, configured through chained
 * setters. The constructor inflates the layout from getContentView, binds its views and fills the
 * message. The caller-chosen setters then adjust text, visibility and style before show is called.
 * Button clicks and every dismissal are reported to one DialogListener as an action code, together
 * with the token and any objects collected through addArg.
 */
package com.wellebex.extend.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.jrj.easyrich.R;

import com.wellebex.common.Values;
import com.wellebex.common.util.GeneralUtil;

import java.util.ArrayList;
import java.util.List;

public class StandardDialog implements View.OnClickListener,
        android.content.DialogInterface.OnDismissListener {
    private Dialog dlg = null;
    private TextView tv_content = null;
    private TextView tv_ok = null;
    private TextView tv_no = null;
    private View v_line = null;
    private DialogListener mListener = null;
    /**
     * When true, either button click dismisses the dialog, even if no listener is set, so the
     * listener then also gets a DISMISS event through onDismiss.
     */
    private boolean mIsOnclickDismiss = false;
    /**
     * Passed back unchanged in every event so one listener can tell several dialogs apart; the
     * shorter constructors leave it at -1.
     */
    private int mToken = -1;
    /**
     * Created on the first addArg call; while it is null, events carry null instead of an empty
     * array.
     */
    private List<Object> mDlgArgs = null;
    private TextView tv_title;

    public StandardDialog(Context context) {
        this(context, -1, null, null);
    }

    public StandardDialog(Context context, String message, Object... args) {
        this(context, -1, null, message, args);
    }

    public StandardDialog(Context context, DialogListener listener,
                          String message, Object... args) {
        this(context, -1, listener, message, args);
    }

    /**
     * Every other constructor delegates here, passing token -1 and, where omitted, a null listener
     * and message.
     */
    public StandardDialog(Context context, int token,
                          DialogListener listener, String message, Object... args) {
        this.mToken = token;
        dlg = new Dialog(context, R.style.standardDialog);
        // A non-cancelable dialog cannot be closed with the back key, so it closes through
        // dismiss() or a click with isOnClickDismiss(true).
        dlg.setCancelable(false);
        dlg.setContentView(getContentView());
        // Registering here means each dismissal, whatever triggered it, reaches onDismiss.
        dlg.setOnDismissListener(this);
        tv_content = (TextView) dlg.findViewById(R.id.tv_context);
        if (null != message) {
            // Without args the message is shown literally, so "50%" displays as-is, whereas
            // String.format("50%") would throw; with args the specifiers must match them.
            if (null == args || 0 == args.length) {
                tv_content.setText(message);
            } else {
                tv_content.setText(String.format(message, args));
            }
        }

        tv_ok = (TextView) dlg.findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(this);
        tv_no = (TextView) dlg.findViewById(R.id.tv_no);
        tv_no.setOnClickListener(this);
        v_line = dlg.findViewById(R.id.v_line);
        tv_title = (TextView) dlg.findViewById(R.id.tv_title);
        mListener = listener;

        // Render the whole dialog in grayscale
        if (Values.LAMENT_ENABLE) {
            Paint paint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            // The filter is set on a hardware layer of the decor view, so every child view is
            // drawn through it, including text and colors set later.
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(f);
            dlg.getWindow().getDecorView()
                    .setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        }
    }

    public StandardDialog setListener(DialogListener listener) {
        this.mListener = listener;
        return this;
    }

    public StandardDialog isOnClickDismiss(boolean dismiss) {
        mIsOnclickDismiss = dismiss;
        return this;
    }

    public StandardDialog setContent(String content) {
        tv_content.setText(content);
        // LinkMovementMethod lets ClickableSpan objects in the content receive taps; both
        // setContent overloads install it.
        tv_content.setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }

    public StandardDialog setContent(SpannableStringBuilder spannableString) {
        tv_content.setMovementMethod(LinkMovementMethod.getInstance());
        tv_content.setText(spannableString, TextView.BufferType.SPANNABLE);
        // A transparent highlight hides the background normally drawn behind a pressed clickable
        // span.
        tv_content.setHighlightColor(Color.TRANSPARENT);
        return this;
    }

    public StandardDialog setContentMaxHeight(float maxHeightDIP) {
        tv_content.setMaxHeight((int) GeneralUtil.dip2px(dlg.getContext(),
                maxHeightDIP));
        return this;
    }

    public StandardDialog setTitleFontBold(boolean perform) {
        if (tv_title != null) {
            if (perform) {
                tv_title.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                tv_title.setTypeface(Typeface.DEFAULT);
            }
        }
        return this;
    }

    public StandardDialog setTitle(String title) {
        if (tv_title != null) {
            // Null or empty hides the title entirely so it takes no space; the null check on
            // tv_title lets layouts without a title view work.
            if (TextUtils.isEmpty(title)) {
                tv_title.setText("");
                tv_title.setVisibility(View.GONE);
            } else {
                tv_title.setText(title);
                tv_title.setVisibility(View.VISIBLE);
            }
        }
        return this;
    }

    public StandardDialog setCancleTxt(String content) {
        tv_no.setText(content);
        return this;
    }

    public StandardDialog setCancleTxtColor(int color) {
        tv_no.setTextColor(color);
        return this;
    }

    public StandardDialog setSubmitTxt(String str) {
        tv_ok.setText(str);
        return this;
    }

    public StandardDialog setSubmitTxtColor(int color) {
        tv_ok.setTextColor(color);
        return this;
    }

    /**
     * The cancel button and its divider are toggled together; false leaves only the submit button.
     */
    public StandardDialog setNoShow(boolean isShow) {
        if (isShow) {
            tv_no.setVisibility(View.VISIBLE);
            v_line.setVisibility(View.VISIBLE);
        } else {
            tv_no.setVisibility(View.GONE);
            v_line.setVisibility(View.GONE);
        }
        return this;
    }

    public StandardDialog setTextLeft() {
        tv_content.setGravity(Gravity.LEFT);
        return this;
    }

    /**
     * Objects accumulate in call order with duplicates kept, and each event receives a new array
     * built by toArray.
     */
    public StandardDialog addArg(Object obj) {
        if (null == mDlgArgs) {
            mDlgArgs = new ArrayList<Object>();
        }
        mDlgArgs.add(obj);
        return this;
    }

    public StandardDialog setDialogStyle() {
        // The container id comes from another package's R class, so the layout must hold a
        // LinearLayout with that id.
        LinearLayout lv_dialog = (LinearLayout) dlg
                .findViewById(com.wellebex.webgmu.R.id.lv_dialog);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // The background becomes a white rectangle with radius dip2px(5), and the width is fixed
        // at dip2px(300) with wrap-content height.
        drawable.setCornerRadius(GeneralUtil.dip2px(dlg.getContext(), 5));
        drawable.setColor(Color.parseColor("#ffffff"));
        lv_dialog.setBackground(drawable);
        lv_dialog.setLayoutParams(new LinearLayout.LayoutParams((int) (GeneralUtil.dip2px(
                dlg.getContext(), 300)), LinearLayout.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public void show() {
        dlg.show();
    }

    public void dismiss() {
        dlg.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (mIsOnclickDismiss) {
            dlg.dismiss();
        }
        if (null == mListener) {
            return;
        }

        // Any view other than the two buttons produces no event.
        if (R.id.tv_no == v.getId()) {
            mListener.onDlgEvent(this, mToken, DialogListener.CANCEL,
                    null == mDlgArgs ? null : mDlgArgs.toArray());
        } else if (R.id.tv_ok == v.getId()) {
            mListener.onDlgEvent(this, mToken, DialogListener.SUBMIT,
                    null == mDlgArgs ? null : mDlgArgs.toArray());
        }
    }

    /**
     * Actions are CANCEL 1, SUBMIT 2 and DISMISS 3; args is null when addArg was never called.
     */
    public interface DialogListener {
        int CANCEL = 1;
        int SUBMIT = 2;
        int DISMISS = 3;

        void onDlgEvent(StandardDialog dlg, int token, int action,
                        Object... args);
    }

    /**
     * It is called from the constructor, so an override runs before the subclass's own fields are
     * set; its layout needs tv_ok, tv_no and v_line, since these are used without null checks.
     */
    protected int getContentView() {
        return R.layout.dialog_standard;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (null == mListener) {
            return;
        }
        mListener.onDlgEvent(this, mToken, DialogListener.DISMISS,
                null == mDlgArgs ? null : mDlgArgs.toArray());
    }
}
