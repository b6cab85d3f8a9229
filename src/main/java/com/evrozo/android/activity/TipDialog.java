/*
 * A modal tip dialog that inflates its own layout in onCreate and lets callers replace the text of
 * its single text view afterwards.
 */
package com.evrozo.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evrozo.android.cameraview.R;

/**
 * <p>说明: 提示框</p>
 */
public class TipDialog extends AlertDialog {
    private TextView tipView;

    public TipDialog(Context context) {
        super(context, R.style.dialog_tip);
    }
    /** 文本框内容 **/
    public void setTipText(String text)  {
        // tipView is only assigned in onCreate, so a call made before the dialog has first been
        // shown is silently dropped.
        if(tipView!=null){
            tipView.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_dialog);
        tipView = (TextView) findViewById(R.id.tv_text);
        // Touching outside does not close the dialog; the back key still can, through the
        // inherited onBackPressed.
        setCanceledOnTouchOutside(false);
    }
}
