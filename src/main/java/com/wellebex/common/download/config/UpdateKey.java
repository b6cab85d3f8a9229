/*
 * Static flags that choose dialog or notification mode, plus two blank API identifiers.
 */
package com.wellebex.common.download.config;

/**
 * 功能：升级静态key
 */
public class UpdateKey {

     /**
      * 弹提示框、接收通知方式标识
      */
      public final static int WITH_DIALOG = 1;
      public final static int WITH_NOTIFITION = 2;
      /**
       * Starts at WITH_DIALOG, and UpdateMiniSilence sets it to WITH_DIALOG again.
       */
      public static int DialogOrNotification = 1;
      /**
       * 获取最新版本时所需标识
       */
      public static String API_TOKEN = "";
      public static String APP_ID = "";
}
