/*
 * Gives page code access to a page's layout, home button, navigation bar and its control view,
 * with setters for orientation, orientation listener, and navigation-bar style and text style;
 * getNavBarControlViewRect returns the control view's rect as a JSONObject.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.view.OrientationEventListener;

import com.wellebex.gmubase.widget.BaseLayout;
import com.wellebex.miniapp.ui.LMAHomeButtonView;

import org.json.JSONObject;

//该接口 为 LMA 页面提供功能性支持
public interface ILMAPage {
    BaseLayout getBaseLayout();
    LMAHomeButtonView getHomeButtonView();
    LMANavBarLayout getNavigationBar();
    LMANavBarContorlView getNavBarControlView();
    Context getContext();
    void setOrientation(int orientation);
    void setOrintationChangedListener(OrientationEventListener orientationEventListener);
    void setNavBarStyle(String navigationStyle);
    void hideMenu();
    JSONObject getNavBarControlViewRect();
    void setNavBarTextStyle(String style);
    void hideKeyboard();

    String getMiniAppKey();
}
