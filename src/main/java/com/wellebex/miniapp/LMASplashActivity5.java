/*
 * Overrides two hooks of LMABaseActivity: it swaps preload services by stopping LMAPreloadService5
 * and starting the unnumbered LMAPreloadService, and reports the fully qualified class name of its
 * monitor service.
 */
package com.wellebex.miniapp;

import android.content.Intent;

import com.wellebex.miniapp.activity.LMABaseActivity;
import com.wellebex.miniapp.service.LMAPreloadService;
import com.wellebex.miniapp.service.LMAPreloadService5;

public class LMASplashActivity5 extends LMABaseActivity
{

    @Override
    protected void closePreLoadServiceAndOpenNext() {
        stopService(new Intent(this, LMAPreloadService5.class));
        startService(new Intent(this, LMAPreloadService.class));
    }

    @Override
    protected String getMonitorServicesName() {
        return "com.wellebex.lightview.monitor.lmaservices.MonitorLMAServices5";
    }
}
