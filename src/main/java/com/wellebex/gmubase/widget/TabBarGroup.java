/*
 * Adds a tap animation per tab to FragmentGroup: setButtonAnimation finds a child tab by index and
 * plays the given animation when a touch on it is released.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

/**
 * The tab bar of the main screen (GMUActivity): one TabBarButton per main menu.
 */
public class TabBarGroup extends FragmentGroup {

    public TabBarGroup(Context context) {
        super(context);
    }

    public TabBarGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The tab at index plays animation each time it is tapped. */
    public void setButtonAnimation(int index, final Animation animation) {
        final View tab = getChildAt(index);
        // An out-of-range index or a null animation leaves the tab unchanged.
        if (tab == null || animation == null) {
            return;
        }
        // Replaces any touch listener the tab had before.
        tab.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    tab.startAnimation(animation);
                }
                // Returning false leaves the event to the tab's own click handling, so selecting
                // the tab still works.
                return false;
            }
        });
    }
}
