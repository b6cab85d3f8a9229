/*
 * A single callback with no arguments and no result, which implementations supply as onBind.
 */
package com.wellebex.miniapp;

//跨进程服务绑定成功后回调
public interface IMultiProcessOnBind {
    void onBind();
}
