/*
 * Splash activity in a chain of numbered preload services; it names its own monitor service class.
 */
package com.wellebex.miniapp;

import android.content.Intent;

import com.wellebex.miniapp.activity.LMABaseActivity;
import com.wellebex.miniapp.service.LMAPreloadService;
import com.wellebex.miniapp.service.LMAPreloadService2;

public class LMASplashActivity extends LMABaseActivity {

    @Override
    protected String getMonitorServicesName() {
        return "com.wellebex.lightview.monitor.lmaservices.MonitorLMAServices";
    }

    /**
     * Stops LMAPreloadService and starts LMAPreloadService2, the next service in the chain.
     */
    @Override
    protected void closePreLoadServiceAndOpenNext() {
        stopService(new Intent(this, LMAPreloadService.class));
        startService(new Intent(this, LMAPreloadService2.class));
    }
}
