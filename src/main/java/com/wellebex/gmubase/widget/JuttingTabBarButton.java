/*
 * Builds a tab button with an icon over a label, and plays an animation on click. The icon is
 * placed by a rule relative to the text, so when callers resize the params the icon still sits on
 * the text. performClick starts the animation before the click listener runs.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A tab button that juts out of the tab bar: a large icon above its text (both laid out with
 * RelativeLayout params that callers resize). A button animation plays on the icon when it is clicked.
 */
public class JuttingTabBarButton extends RelativeLayout {

    private final ImageView mImage;
    private final TextView mText;
    private Animation mAnimation;

    public JuttingTabBarButton(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mText = new TextView(context);
        // The icon's ABOVE rule finds the text by id, so the text needs a generated id.
        mText.setId(View.generateViewId());
        mText.setTextSize(12);
        mText.setGravity(Gravity.CENTER);
        mText.setSingleLine(true);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(mText, textParams);

        mImage = new ImageView(context);
        mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A 32 dp square, for example 96 px at density 3; FIT_CENTER keeps the drawable's aspect
        // ratio inside it.
        int size = (int) (32 * density);
        LayoutParams imageParams = new LayoutParams(size, size);
        imageParams.addRule(ABOVE, mText.getId());
        imageParams.addRule(CENTER_HORIZONTAL);
        addView(mImage, imageParams);
    }

    public TextView getText() {
        return mText;
    }

    public ImageView getImage() {
        return mImage;
    }

    public void setText(String text) {
        mText.setText(text);
    }

    public void setImageDrawable(Drawable drawable) {
        mImage.setImageDrawable(drawable);
    }

    /** The animation the icon plays on each click (e.g. from GMUAnimationUtil.parse). */
    public void setButtonAnimation(Animation animation) {
        mAnimation = animation;
    }

    @Override
    public boolean performClick() {
        // The same Animation object restarts on each click. A tab checked through
        // FragmentGroup.setChecked goes through check() directly rather than performClick, so it
        // does not animate.
        if (mAnimation != null) {
            mImage.startAnimation(mAnimation);
        }
        return super.performClick();
    }
}
