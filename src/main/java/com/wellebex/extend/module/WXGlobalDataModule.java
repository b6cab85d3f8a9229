/*
 * Exposes the static key-value store in GlobalDataUtils to JS, with each method delegating
 * directly and none running on the UI thread. Because the store is static, a value set from one
 * instance is visible to all others. getItems hands back the live store object.
 */
package com.wellebex.extend.module;

import com.alibaba.fastjson.JSONObject;
import com.wellebex.extend.utils.GlobalDataUtils;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.common.WXModule;

public class WXGlobalDataModule extends WXModule {

    @JSMethod(uiThread = false)
    public Object getItem(String name) {
        return GlobalDataUtils.getItem(name);
    }

    @JSMethod(uiThread = false)
    public void setItem(String name, Object value) {
        GlobalDataUtils.setItem(name, value);
    }

    @JSMethod(uiThread = false)
    public Object getItemOrDefault(String name, Object defaultValue) {
        return GlobalDataUtils.getItemOrDefault(name, defaultValue);
    }

    @JSMethod(uiThread = false)
    public void removeItem(String key){
        GlobalDataUtils.removeItem(key);
    }

    @JSMethod(uiThread = false)
    public JSONObject getItems(){
        return GlobalDataUtils.getAllItems();
    }

    @JSMethod(uiThread = false)
    public void clearItems(){
        GlobalDataUtils.clearAllItems();
    }
}
