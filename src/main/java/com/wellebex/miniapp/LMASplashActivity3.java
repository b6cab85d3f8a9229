/*
 * Third splash activity in the chain of numbered preload services; it names its own monitor
 * service class.
 */
package com.wellebex.miniapp;

import android.content.Intent;

import com.wellebex.miniapp.activity.LMABaseActivity;
import com.wellebex.miniapp.service.LMAPreloadService3;
import com.wellebex.miniapp.service.LMAPreloadService4;

public class LMASplashActivity3 extends LMABaseActivity {

    @Override
    protected String getMonitorServicesName() {
        return "com.wellebex.lightview.monitor.lmaservices.MonitorLMAServices3";
    }

    /**
     * Stops LMAPreloadService3 and starts LMAPreloadService4, the next service in the chain.
     */
    @Override
    protected void closePreLoadServiceAndOpenNext() {
        stopService(new Intent(this, LMAPreloadService3.class));
        startService(new Intent(this, LMAPreloadService4.class));
    }
}
