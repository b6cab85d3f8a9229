/*
 * Declares what a script-execution bridge offers: running scripts and delivering messages and
 * events, loading bundles for a page, tracking LMAContext objects by ID, and exposing the
 * cross-process API, app info and looper thread it works with.
 */
package com.wellebex.miniapp;

import java.util.ArrayList;

import org.json.JSONObject;

//js 脚本的运行桥
public interface ILMAJSBridge {

    void onMessage(String data, JSONObject fetchDataModel);

    void clearData();

    void executeScript(String script);

    void triggerEvent(LMAJSCoreEvent event);

    void disposeInstance();

    void disposeNativeRef(LMAJSCoreObject obj);

    void addToContextList(String contextID, LMAContext context);

    void removeFromContextList(String contextID);

    boolean loadBundlejs(LMAContext context, String destPath, String pageName);

    ArrayList<String> queryPatchCache(String pageName);

    HSMultiProcessJSAPI getMultiProcessJSAPI();

    LMAInfo getAppInfo();

    LMAContext getCurrentContext();

    LMAContext getContextByID(String contextID);

    LMAAppLooperThread getThread();
}
