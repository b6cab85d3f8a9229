/*
 * Connects JS to the app's tab bar. onTabChange installs a listener in a static field of
 * MainActivity that forwards each change's current and previous index to a kept-alive callback.
 * switchTab switches tabs on the first page in the page stack, or otherwise stores the wanted
 * index in AppConfig.
 */
package com.wellebex.extend.module;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.fzfb.MainActivity;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;

import java.util.HashMap;
import java.util.Map;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;

public class WxTabbarModule extends WXModule{

    @JSMethod(uiThread = false)
    public void onTabChange(final JSCallback callback){
        TabChangeListener tabChangeListenner = new TabChangeListener() {
            @Override
            public boolean onTabChange(int curIndex, int preIndex) {
                Map<String, Object> map = new HashMap<>();
                map.put("currentIndex",curIndex);
                map.put("lastIndex",preIndex);
                callback.invokeAndKeepAlive(map);
                // The listener always returns false after notifying JS.
                return false;
            }
        };
        // Only one listener is held, so a later call replaces the earlier callback.
        MainActivity.tabChangeListenner = tabChangeListenner;
    }

    @JSMethod(uiThread = true)
    public void switchTab(Map obj, JSCallback callBack){
        // Tabs live on the first page in the page stack (a page may also be a fragment page).
        Object activity = HybridCore.getInstance().getPageManager().getPageAt(0);
        HashMap<String, Object> result = new HashMap();
        // If the first page is not a GMUActivity, any given index is saved under switchTabIndex
        // and success is false. A missing index also yields false.
        if(activity instanceof GMUActivity&& obj.get("index")!=null){
            ((GMUActivity)activity).switchTab(Integer.parseInt(obj.get("index").toString()));
            result.put("success",true);
        } else{
            if (obj.get("index") != null) {
                AppConfig.setConfig("switchTabIndex",obj.get("index").toString());
            }
            result.put("success",false);
        }
        callBack.invoke(result);
    }
}
