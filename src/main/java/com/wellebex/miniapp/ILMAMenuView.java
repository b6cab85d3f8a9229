/*
 * Two calls: show takes the Activity to display in, and hide takes nothing.
 */
package com.wellebex.miniapp;

import android.app.Activity;

//处理 LMA右上角menu相关逻辑事件（显示、隐藏等）
public interface ILMAMenuView {
    void show(Activity activity);
    void hide();
}
