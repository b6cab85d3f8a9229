package com.wellebex.extend.module;

/**
 * Return value is not read by the listener registered in WxTabbarModule.
 */
public interface TabChangeListener {

    /**
     * @param curIndex 当前的page index
     * @param preIndex 上个page index
     */
    boolean onTabChange(int curIndex, int preIndex);

}
