/*
 * Lazily created shared instance holding one custom loading callback. Each set replaces the
 * previous callback, and the getter returns null until one is set.
 */
package com.wellebex.miniapp.manager;

import com.wellebex.miniapp.ILmaLoadingCallBack;

public class LmaLoadingManager {

    private static LmaLoadingManager lmaLoadingManager;

    private ILmaLoadingCallBack lmaLoadingCallBack;

    public static LmaLoadingManager getInstance() {
        if (lmaLoadingManager == null) {
            lmaLoadingManager = new LmaLoadingManager();
        }
        return lmaLoadingManager;
    }
    public void setCustomLoadingCallBack(ILmaLoadingCallBack loadingCallBack) {
        lmaLoadingCallBack = loadingCallBack;
    }

    public ILmaLoadingCallBack getLmaLoadingCallBack() {
        return lmaLoadingCallBack;
    }
}
