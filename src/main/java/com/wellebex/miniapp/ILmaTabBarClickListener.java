/*
 * Reports a tab-bar tap with the item's index, text and url.
 */
package com.wellebex.miniapp;

public interface ILmaTabBarClickListener {
    void onTabBarClick(int index, String text, String url);
}
