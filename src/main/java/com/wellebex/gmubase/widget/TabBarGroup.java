package com.wellebex.gmubase.widget;

import android.content.Context;

/**
 * The tab bar of the main screen (GMUActivity): one TabBarButton per main menu.
 */
public class TabBarGroup extends FragmentGroup {

    public TabBarGroup(Context context) {
        super(context);
    }
}
