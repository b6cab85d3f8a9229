package com.wellebex.common.download.update;

/**
 * NetClient 持有的 cookie 管理器（请求的 cookie 由 RequestProcessor 的 CookieStore 保存）
 */
public class CookieManager {
}
