/*
 * Shows a dialog with an optional title, scrollable content and cancel and confirm buttons.
 * Callers set it up through setters that return the dialog, so calls can be chained, and then call
 * showPopover. A click on either button reports to the registered IKeyPressed with null data and
 * then dismisses the dialog. The back key reports onBackButton before the default handling runs.
 * The content height is capped to the screen height minus 210dp, and the cap is recomputed after
 * orientation changes when the context is an ILMAPage.
 */
package com.wellebex.miniapp.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;

import com.wellebex.miniapp.ILMAPage;
import com.wellebex.miniapp.R;

import org.json.JSONObject;

public class LMAPopoverView extends Dialog {

    /**
     * Read only when a click or the back key happens, so it can be registered after construction;
     * while it is null, the buttons only dismiss.
     */
    private IKeyPressed mKeyPressed;

    private TextView mTitle;
    private TextView mContent;
    private TextView mCancelText;
    private TextView mConfirmText;

    public interface IKeyPressed {
        void onBackButton();
        void onCancel(JSONObject data);
        void onConfirm(JSONObject data);
    }

    public LMAPopoverView(Context context) {
        this(context, R.style.hlma_Custom_Progress);
    }

    protected LMAPopoverView(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.hlma_miniapp_modal_dialog);
        mTitle = findViewById(R.id.title);
        mContent = findViewById(R.id.content);
        mCancelText = findViewById(R.id.cancel);
        mConfirmText = findViewById(R.id.confirm);

        // The back key closes the dialog, but a touch outside it does not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        // 取消和确定按钮
        if (mCancelText != null) {
            mCancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before dismiss, so it sees the dialog still showing.
                    if (mKeyPressed != null)
                        mKeyPressed.onCancel(null);
                    LMAPopoverView.this.dismiss();
                }
            });
        }
        if (mConfirmText != null) {
            mConfirmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mKeyPressed != null)
                        mKeyPressed.onConfirm(null);

                    LMAPopoverView.this.dismiss();
                }
            });
        }
        // For example, heightPixels 1920 and density 3 give 1920 - 630 = 1290 px for the content,
        // and anything longer scrolls.
        mContent.setMaxHeight((int) (context.getResources().getDisplayMetrics().heightPixels - 210 * context.getResources().getDisplayMetrics().density));
        mContent.setMovementMethod(ScrollingMovementMethod.getInstance());//到带滚动条的TextView的文字内容，需要处理如下代码

        // With any other context, the cap keeps the value computed here for the life of the
        // dialog.
        if (context instanceof ILMAPage) {
            // 屏幕方向变化后按新的屏幕高度重新限制内容高度
            ((ILMAPage) context).setOrintationChangedListener(new OrientationEventListener(context) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Posting defers reading the display metrics to a later pass of the content
                    // view's message queue.
                    mContent.post(new Runnable() {
                        @Override
                        public void run() {
                            mContent.setMaxHeight((int) (context.getResources().getDisplayMetrics().heightPixels - 210 * context.getResources().getDisplayMetrics().density));
                        }
                    });
                }
            });
        }
    }

    public void showPopover() {
        show();
    }

    /**
     * Null or empty text hides the title, and any other text shows it again.
     */
    public LMAPopoverView setTitle(String title) {
        mTitle.setText(title);
        if (TextUtils.isEmpty(title)) {
            mTitle.setVisibility(View.GONE);
        } else {
            mTitle.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public LMAPopoverView setContent(String content) {
        mContent.setText(content);
        if (TextUtils.isEmpty(content)) {
            mContent.setVisibility(View.GONE);
        } else {
            mContent.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * Only hides the button; passing true does not bring back a button hidden earlier.
     */
    public LMAPopoverView showCancle(boolean show) {
        if (!show) {
            mCancelText.setVisibility(View.GONE);
        }
        return this;
    }

    public LMAPopoverView setCancelText(String cancelText) {
        mCancelText.setText(cancelText);
        return this;
    }

    public LMAPopoverView setConfirmText(String confirm) {
        mConfirmText.setText(confirm);
        return this;
    }

    public LMAPopoverView setCancelColor(String cancelColor) {
        // Opaque black is kept when parsing fails for any reason, such as a null or malformed
        // string.
        int color = 0xFF000000;
        try {
            color = Color.parseColor(cancelColor);
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        mCancelText.setTextColor(color);
        return this;
    }

    public LMAPopoverView setConfirmColor(String confirmColor) {
        int color;
        // The fallback colour used when confirmColor cannot be parsed.
        int defaultColor = Color.parseColor("#FF576B95");
        try {
            color = Color.parseColor(confirmColor);
        } catch(Exception e)
        {
            color = defaultColor;
            e.printStackTrace();
        }
        mConfirmText.setTextColor(color);
        return this;
    }

    public void setOnKeyPressed(IKeyPressed mKeyPressed) {
        this.mKeyPressed = mKeyPressed;
    }

    /**
     * Because the dialog is cancelable, super then closes it, so the listener is told before that
     * happens.
     */
    @Override
    public void onBackPressed() {
        if (mKeyPressed != null)
            mKeyPressed.onBackButton();
        super.onBackPressed();
    }
}
