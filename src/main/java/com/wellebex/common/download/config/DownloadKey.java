/*
 * Process-wide mutable settings shared by the update classes: paths, URLs, versions, CRC values
 * and flags, all static and unsynchronised.
 */
package com.wellebex.common.download.config;

import android.content.Context;

public class DownloadKey {
    //FROMACTIVITY保存进入时的context
    public static Context FROMACTIVITY;
    /**
     * UpdateMiniSilence.onResume acts only when this equals 2. The int defaults to 0.
     */
    public static int TOShowDownloadView;
    //保存路径
    public static String savePath = "";

    /**
     * This is evaluated once at class load, while savePath is still empty, so it is just
     * "newversion.apk" until reassigned. saveMiniFileName works the same way until
     * showDownloadView rewrites it.
     */
    public static String saveFileName = DownloadKey.savePath + "newversion.apk"; //apk更新包的本地保存地址
    public static String saveH5FileName = DownloadKey.savePath + "h5.zip"; //h5更新包的本地保存地址
    public static String apkUrl = ""; //native 下载地址
    public static String h5Url = ""; //h5 下载地址
    //服务器获取的H5版本号
    public static String serviceResourceVersion = "";
    //服务器获取H5更新提示信息
    public static String h5UpdateMessage = "";

    //检查是否拦截
    public static boolean interceptFlag = false;
    //服务器返回的apk CRC校验号
    public static String androidPackageCrc32 = "";
    //服务器返回的h5 CRC校验号
    public static String androidUpdateH5PackageCrc32 = "";

    //mini更新包的本地保存地址
    public static String saveMiniFileName = DownloadKey.savePath + "mini.zip";
    //小程序下载地址
    public static String miniDownloadUrl = "";
    //小程序应用appNo
    public static String serviceMiniappNo = "";
    //服务器获取的小程序版本号
    public static String serviceMiniVersion = "";

    //是否手动点击更新
    public static boolean handUpdate = false;
}
