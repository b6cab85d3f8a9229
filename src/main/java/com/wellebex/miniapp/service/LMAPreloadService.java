/*
 * Service that only logs when it is constructed and when bound; onBind returns null, so a bind to
 * it yields no interface.
 */
package com.wellebex.miniapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.wellebex.gmubase.utils.LogUtils;

public class LMAPreloadService extends Service {

    public LMAPreloadService() {
        LogUtils.d("LMAPreload", "preload process!");
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.d("LMAPreload", "preload process!onBind");
        return null;
    }
}
