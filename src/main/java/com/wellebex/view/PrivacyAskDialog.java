/*
 * Builds a non-cancellable dialog that shows the consent text with two tappable titles and two
 * buttons. Builder.create inflates the layout and wires each button to dismiss the dialog and then
 * call the OnBtnClickListener. It also turns the two bracketed titles into clickable spans that
 * open PrivacyWebViewActivity with a document page. The listener must be set before create,
 * because create reads it only once.
 */
package com.wellebex.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.jrj.easyrich.R;

/**
 * 隐私协议提示
 */
public class PrivacyAskDialog extends Dialog {

    /**
     * The span offsets in create count from the first 《 and assume two six-character bracketed
     * titles joined by one character, as in this text. Changing the wording without changing those
     * offsets moves the links onto the wrong characters.
     */
    public static String contentStr = "根据相关法律法规，我们将在充分保障您的知情权且获得您的明确授权之后收集、使用您的个人信息，请您务必仔细阅读《隐私协议》和《注册协议》，并确保您已全部了解关于您的个人信息的收集使用规则";

    public PrivacyAskDialog(Context context) {
        super(context);
    }

    public PrivacyAskDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        private Context context;
        private OnBtnClickListener onBtnClickListener;

        public Builder(Context context) {
            this.context = context;
        }


        public Builder setBtnClickListener(OnBtnClickListener listener) {
            this.onBtnClickListener = listener;
            return this;
        }

        public PrivacyAskDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final PrivacyAskDialog dialog = new PrivacyAskDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_privacy_agreement, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Without a listener neither button gets a click handler. A tap then does nothing, and
            // since the dialog is not cancellable, it stays open.
            if (onBtnClickListener != null) {
                ((TextView) layout.findViewById(R.id.tv_left)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        onBtnClickListener.onBtnLeftClick();
                    }
                });
                ((TextView) layout.findViewById(R.id.tv_right)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        onBtnClickListener.onBtnRightClick();
                    }
                });

            }

            // With the first 《 at index s, the first span covers s up to s+6 exclusive, which is
            // 《隐私协议》. The character at s+6 is skipped, and the second span covers s+7 up to s+13,
            // which is 《注册协议》.
            if (contentStr.contains("《") && contentStr.contains("》")) {
                int CLASS1_START = contentStr.indexOf("《");
                int CLASS1_END = CLASS1_START + 6;
                int CLASS2_START = CLASS1_END + 1;
                int CLASS2_END = CLASS1_END + 7;

                SpannableString ss3 = new SpannableString(contentStr);
                ClickableSpan url3 = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // The context is the one given to the Builder, and the tap starts the page
                        // activity from it.
                        if(context!=null) {
                            PrivacyWebViewActivity.startActivity(context,"https://policy.example/web/privacy-policy.html", "隐私协议");
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                        ds.setColor(Color.parseColor("#F05348"));
                    }
                };

                ClickableSpan url4 = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if(context!=null) {
                            PrivacyWebViewActivity.startActivity(context,"https://policy.example/web/user-policy.html", "注册协议");
                        }
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                        ds.setColor(Color.parseColor("#F05348"));
                    }
                };

                ss3.setSpan(url3, CLASS1_START, CLASS1_END, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss3.setSpan(url4, CLASS2_START, CLASS2_END, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) layout.findViewById(R.id.tv_content)).setText(ss3);
                ((TextView) layout.findViewById(R.id.tv_content)).setHighlightColor(Color.parseColor("#00000000"));
                ((TextView) layout.findViewById(R.id.tv_content)).setMovementMethod(LinkMovementMethod.getInstance());

            }

            ((TextView) layout.findViewById(R.id.tv_content)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            dialog.setContentView(layout);
            // The back key can't cancel the dialog, so the user leaves it only through the two
            // buttons.
            dialog.setCancelable(false);
            return dialog;
        }


        public interface OnBtnClickListener {
            void onBtnLeftClick();

            void onBtnRightClick();
        }

    }
}
