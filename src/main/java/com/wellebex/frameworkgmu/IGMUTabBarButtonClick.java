/*
 * Single-method callback; the host calls it on each tab press with the pressed tab's position.
 */
package com.wellebex.frameworkgmu;

/**
 * Told when a tab of the host's tab bar is clicked (index of the tab); a page hands one to its host
 * activity's setTabBarClickListener(pageId, listener).
 */
public interface IGMUTabBarButtonClick {

    void onTabBarClick(int index);
}
