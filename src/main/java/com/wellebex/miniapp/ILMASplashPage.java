/*
 * The tab-bar operations each return a boolean, while the two navigation calls return nothing;
 * setTabBarStyle takes boxed Integer colours, so any of them may be passed as null.
 */
package com.wellebex.miniapp;

public interface ILMASplashPage {
    //启动小程序页展示tabBar
    boolean showTabBar(boolean isNeed, boolean animation);
    //启动页展示切换tabBar
    boolean switchTab(String url, boolean aniamtion);
    //启动页设置tabBar的item
    boolean setTabBarItem(int index, String text, String iconPath, String selectedPath);
    //启动页设置tabBar背景颜色 边框颜色 文本颜色
    boolean setTabBarStyle(Integer bgColor, Integer boderColor, Integer textColor);

    //关闭当前小程序
    void closeCurrentMiniapp();

    //返回目标小程序
    void navigateBackMiniapp();
}
