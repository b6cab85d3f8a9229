/*
 * Holds the string and int constants shared across the mini app code: bridge event names, JSON,
 * intent and preference keys, local broadcast actions and error codes. Values are matched as
 * exact, case-sensitive literals, so changing one breaks any code or stored preference that still
 * uses the old text.
 */
package com.wellebex.miniapp;

public class LMAConstant {
    public static final String RELOAD_MINIAPP_TAB = "RELOAD_MINIAPP_TAB";
    public static final String RELOAD_MINIAPP_TAB_HOME = "RELOAD_MINIAPP_TAB_HOME";
    public static final String KEY_PAGE_SUBCSS_PATH = "page_subcss_path";
    //远程native首页模板的html路径地址
    public static final String REMOTE_MINIAPP_TEMPLATE = "template.html";
    /**
     * Relative path with no leading slash, unlike an absolute file path.
     */
    public static final String REMOTE_MINIAPP_THREAD_JS = "core/miniapp.thread.js";
    /**
     * Each error event name is its success name plus "Error": "onJsLoad" pairs with
     * "onJsLoadError" and "onCssLoad" pairs with "onCssLoadError".
     */
    public static final String BRIDGE_LOAD_FINISH = "bridgeLoadFinish";
    public static final String BRIDGE_PLUGIN_JS_LOADED = "onJsLoad";
    public static final String BRIDGE_PLUGIN_JS_LOADED_ERROR = "onJsLoadError";
    public static final String BRIDGE_CSS_LOADED = "onCssLoad";
    public static final String BRIDGE_CSS_LOADED_ERROR = "onCssLoadError";
    public static final String BRIDGE_ON_LOAD = "pageLoad";

    //当前的JSPage加载完成
    public static final String BRIDGE_JS_PAGE_LOAD = "onJSPageLoad";
    /**
     * A two-value status: 0 for failure, 1 for success.
     */
    public static final int MINIAPP_WEBDATA_FAILED = 0;
    public static final int MINIAPP_WEBDATA_SUCCESS = 1;
    /**
     * Showing and hiding the tab bar use two separate keys rather than one boolean key.
     */
    public static final String KEY_SHOW_TAB_BAR = "showTabBar";
    public static final String KEY_HIDE_TAB_BAR = "hideTabBar";
    public static final String KEY_BACKGROUND_COLOR = "backgroundColor";
    public static final String KEY_TAB_BAR_CURRENT_INDEX = "tabBarCurrentIndex";
    public static final String KEY_TAB_BAR_ON_CLICK = "tabBarOnClick";
    public static final String KEY_NAVIGATION_BAR_TEXT_STYLE = "navigationBarTextStyle";
    public static final String KEY_NAVIGATION_BAR_TITLE_TEXT = "navigationBarTitleText";
    public static final String KEY_NAVIGATION_BAR_BACKGROUND_COLOR = "navigationBarBackgroundColor";
    //导航栏按钮的text
    public static final String KEY_NAVIGATION_BAR_BTNTEXT = "navigationBar_btn_text";
    //导航栏按钮的图标
    public static final String KEY_NAVIGATION_BAR_BTNICON = "navigationBar_btn_icon";
    //导航栏左侧按钮
    public static final String KEY_NAVIGATION_BAR_LEFT_ITEM = "navigationBar_left_item";
    //导航栏右侧按钮
    public static final String KEY_NAVIGATION_BAR_RIGHT_ITEM = "navigationBar_right_item";
    public static final String TAG_OVERLAY = "_overlay";
    /**
     * The three codes 1, 2 and 3 are distinct, so a new code needs a value none of them uses.
     */
    public static final int HANDLE_KEY_SHOWTOAST = 1;
    public static final int HANDLE_KEY_HIDETOAST = 2;
    public static final int HANDLE_KEY_HIDETOAST_DELAY = 3;
    /**
     * "miniapp" and "lightweb" are alternative mode values; "nlb" is a separate key.
     */
    public static final String MINIAPP_JSON_KEY_MINIAPP_MODE = "miniapp";
    public static final String MINIAPP_JSON_KEY_LIGHTWEB_MODE = "lightweb";
    public static final String MINIAPP_JSON_KEY_NEED_LOAD_BUNDLEJS = "nlb";

    /**
     * The two user keys share the dotted "user." prefix, unlike most keys here.
     */
    public static final String KEY_TOKEN = "user.token";
    public static final String KEY_UID = "user.uid";
    //调试模式的key
    public static final String SP_DEBUG_MODE = "debugMode";
    public static final String DEBUG_TAG = "lmadebug";
    public static final int HTTP_UPLOAD_IMAGE = 273;
    public static final int HTTP_UPLOAD_FEEDBACK = 274;
    public static final String KEY_REMOTE_DEBUG_SERVER_URL = "lmadebugurl";
    public static final String KEY_MINIAPP_IS_IN_MAIN = "lmainmain";
    /**
     * Extra key that carries the exception message in the BC_JSCORE_EXCEPTION_OCCUR broadcast sent
     * by LMAAppLooperThread.
     */
    public static final String KEY_ERROR_DETAIL_INFO = "edinfo";
    public static final String KEY_NAVIGATION_NATIVE_TITLE = "lma_native_title";
    public static final String KEY_NAVIGATION_BAR_SHOW_LOADING = "nav_show_loading";
    public static final String KEY_NAVIGATION_CONTROL_RECT = "nav_control_rect";
    /**
     * In that same broadcast this extra key carries HybridCore's current XUI key.
     */
    public static final String MINIAPP_BRIDGEID = "lmabridgeid";
    public static final String MINIAPP_PAGEID = "lmaPageid";
    public static final String MINIAPP_DEFAULT = "multiload";
    public static final String BC_DEBUG_REFRESH = "debugRefresh";
    /**
     * Action of the local broadcast LMAAppLooperThread.run sends when an exception escapes its
     * looper; it goes through LocalBroadcastManager, so only receivers registered there for this
     * exact text get it.
     */
    public static final String BC_JSCORE_EXCEPTION_OCCUR = "lma.jscore.excp";
    public static final String BC_ADD_TABBAR_BADGE = "lma.add_tabbarBadge";
    public static final String BC_REMOVE_TABBAR_BADGE = "lma.remove_tabbarBadge";
    public static final int KEY_FORCE_LOCK_ORIENTATION = -2; //强制锁定方向
    public static final int KEY_FORCE_UNLOCK_ORIENTATION = -3; //强制解锁方向
    public static final String MINIAPP_SWITCHTAB = "miniapp_switchTab";
    public static final String MINIAPP_SCREEN_ON = "lmascreenon";
    public static final String MINIAPP_SCREEN_BRIGHTNESS = "lmascreenbrightness";
    public static final String MINIAPP_PRELOAD = "preloadLma";

    public static final String BRIDGE_INIT_VCONSOLE = "initVConsole";
    public static final String KEY_DEVICE_ID = "device_uid";

    /**
     * All five jump keys share the "lmajump" prefix and each carries one item under its own key.
     */
    public static final String MINIAPP_JUMPTO = "lmajumpto";
    public static final String MINIAPP_JUMPTO_QUERY = "lmajumpquery";
    public static final String MINIAPP_JUMPTO_SCENE = "lmajumpscene";
    public static final String MINIAPP_JUMPTO_REFERINFO = "lmajumpreferrerInfo";
    public static final String MINIAPP_JUMPTO_EXTRADATA = "lmajumpdata";

    public static final String MINIAPP_FROMAPPID = "fromAppId";
    public static final String MINIAPP_FROMPAGECOMPONENT = "fromPageComponent";
    /**
     * Error codes are short literal strings, compared as text like the other keys.
     */
    public static final String ERROR_NOAPP = "noapp";
    public static final String ERROR_BADNETWORK = "badnet";
    //与JS层的约定，应用信息不存在
    public static final String MP_INFO_UNEXITS = "noData";
    public static final String ERROR_JSCORE_EXCEPTION = "jsexcp";
}
