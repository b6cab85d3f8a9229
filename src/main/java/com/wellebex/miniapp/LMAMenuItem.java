/*
 * Builds one menu cell in code: a 70dp-wide RelativeLayout with a 56dp image button, a 24dp icon
 * drawn over it and a caption of up to two lines under it. setEnable switches the caption colour,
 * the button's clickability and its opacity between the active and inactive look.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LMAMenuItem extends RelativeLayout {

    ImageButton mButton;
    ImageView   mIcon;
    TextView    mText;

    public LMAMenuItem(Context context) {
        super(context);

        float density = getResources().getDisplayMetrics().density;

        // All sizes are dp scaled by density; at density 2 the cell is 140 px wide.
        this.setLayoutParams(new LayoutParams((int)(70 * density), LayoutParams.WRAP_CONTENT));

        mButton = new ImageButton(context);
        mButton.setBackgroundResource(R.drawable.hlma_icon_menu_about_selector);
        mButton.setContentDescription(null);

        LayoutParams layoutParams = new LayoutParams((int)(56 * density), (int)(56 * density));
        layoutParams.addRule(CENTER_HORIZONTAL);
        mButton.setLayoutParams(layoutParams);

        this.addView(mButton);

        //icon
        mIcon = new ImageView(context);
        layoutParams = new LayoutParams((int)(24 * density), (int)(24 * density));
        layoutParams.addRule(CENTER_HORIZONTAL);
        // A 16dp top margin plus the 24dp icon leaves 16dp below it, so the icon sits centered
        // inside the 56dp button (16 + 24 + 16 = 56).
        layoutParams.setMargins(0, (int) (16 * density), 0, 0);
        mIcon.setLayoutParams(layoutParams);
        mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mIcon.setContentDescription(null);
        this.addView(mIcon);

        //text
        mText = new TextView(context);

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_HORIZONTAL);
        // A 60dp top margin puts the caption 4dp under the 56dp button.
        layoutParams.setMargins(0, (int) (60 * density), 0, 0);
        mText.setLayoutParams(layoutParams);

        mText.setTextColor(Color.parseColor("#666666"));
        mText.setTextSize(12);

        // Captions longer than two lines are cut at the end with an ellipsis.
        mText.setMaxLines(2);
        mText.setEllipsize(TextUtils.TruncateAt.END);
        mText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        this.addView(mText);
    }

    public ImageButton getButton() {
        return mButton;
    }

    public ImageView getIcon() {
        return mIcon;
    }

    public TextView getText(){
        return mText;
    }


    public void setEnable(boolean enable) {
        if (enable) {
            mText.setTextColor(Color.parseColor("#666666"));
            mButton.setFocusable(true);
            mButton.setClickable(true);
            mButton.setAlpha(1);
        } else {
            mText.setTextColor(Color.parseColor("#A9A9A9"));
            mButton.setFocusable(false);
            mButton.setClickable(false);
            mButton.setAlpha(0.65f);
        }
    }
}
