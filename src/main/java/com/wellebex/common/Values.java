/*
 * Holds shared settings that any code can reassign at runtime: a feature flag that starts off, and
 * relative request paths for launch images, guide images and outage notices.
 */
package com.wellebex.common;

public class Values {

    // 跑马灯功能是否开启
    public static boolean LAMENT_ENABLE = false;

    // 启动页的图片
    public static String MAIN_IMAGE = "product/product/startPageQuery.json?channelno=app";
    // 引导页的图片
    public static String MAIN_GUARD_IMAGE = "product/product/guidPageQuery.json?channelno=app";
    // 动态启动页的图片
    public static String DYNAMIC_STARTPAGE = "product/gildata/startPageQuery.json";
    // 停服维护设置
    public static String SHOTDOWN_MAINTAIN = "outage/notice/query.json";

}
