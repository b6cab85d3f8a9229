package com.wellebex.miniapp;

/**
 * 生命周期监听
 */
public abstract class LmaLifeCycleListener {

    /***
     * 小程序显示回调
     */
    public void onShow(){}

    /**
     * 小程序隐藏回调
     */
    public void onHide(){}

    /**
     * 小程序加载完成回调 页面回掉
     */
    public void onLoad(){}

    /**
     * 小程序页面onLoad()执行完成回调
     */
    public void onReady(){}

    /**
     * 小程序页面卸载
     */
    public void onUnload(){}

    /***
     * 回调出错
     * */
    public void onError(){}
}
