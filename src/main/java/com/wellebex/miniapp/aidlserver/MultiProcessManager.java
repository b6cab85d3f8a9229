/*
 * Process-wide registry that maps a mini-app id to the HSMultiProcessCallSub it registered, so
 * that server-side code can send events back to that app. It is a lazily created singleton, and
 * the Hashtable synchronises each put and get.
 */
package com.wellebex.miniapp.aidlserver;

import android.text.TextUtils;

import com.wellebex.miniapp.HSMultiProcessCallSub;

import java.util.Hashtable;

/**
 * @ClassName MultiProcessManager.java
 * @Description mulit process call sub manager for server
 */
public class MultiProcessManager {
    private Hashtable<String, HSMultiProcessCallSub> mStubTable = new Hashtable<String, HSMultiProcessCallSub>();
    private static MultiProcessManager mInstance;

    public static MultiProcessManager getInstance(){
        if (mInstance == null){
            mInstance = new MultiProcessManager();
        }

        return mInstance;
    }

    public void setMultiProcessSubService(String appId, HSMultiProcessCallSub sub) {
        // An empty appId or a null sub is ignored; registering the same appId again replaces the
        // earlier sub.
        if (mStubTable != null && !TextUtils.isEmpty(appId) && sub != null ) {
            mStubTable.put(appId, sub);
        }
    }

    public HSMultiProcessCallSub getMultiProcessSubService(String appId) {
        HSMultiProcessCallSub sub = null;
        if (mStubTable != null) {
            sub = mStubTable.get(appId);
        }
        return sub;
    }
}
