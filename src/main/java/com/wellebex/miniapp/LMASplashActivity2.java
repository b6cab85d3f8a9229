/*
 * Second splash activity in the chain of numbered preload services; it names its own monitor
 * service class.
 */
package com.wellebex.miniapp;

import android.content.Intent;

import com.wellebex.miniapp.activity.LMABaseActivity;
import com.wellebex.miniapp.service.LMAPreloadService2;
import com.wellebex.miniapp.service.LMAPreloadService3;

public class LMASplashActivity2 extends LMABaseActivity {

    @Override
    protected String getMonitorServicesName() {
        return "com.wellebex.lightview.monitor.lmaservices.MonitorLMAServices2";
    }

    /**
     * Stops LMAPreloadService2 and starts LMAPreloadService3, the next service in the chain.
     */
    @Override
    protected void closePreLoadServiceAndOpenNext() {
        stopService(new Intent(this, LMAPreloadService2.class));
        startService(new Intent(this, LMAPreloadService3.class));
    }
}
