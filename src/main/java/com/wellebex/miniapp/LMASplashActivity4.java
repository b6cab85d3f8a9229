/*
 * Overrides two hooks of LMABaseActivity: it swaps preload services by stopping LMAPreloadService4
 * and starting LMAPreloadService5, and reports the fully qualified class name of its own monitor
 * service.
 */
package com.wellebex.miniapp;

import android.content.Intent;

import com.wellebex.miniapp.activity.LMABaseActivity;
import com.wellebex.miniapp.service.LMAPreloadService4;
import com.wellebex.miniapp.service.LMAPreloadService5;

public class LMASplashActivity4 extends LMABaseActivity
{

    @Override
    protected void closePreLoadServiceAndOpenNext() {
       stopService(new Intent(this, LMAPreloadService4.class));
       startService(new Intent(this, LMAPreloadService5.class));
    }

    @Override
    protected String getMonitorServicesName() {
        return "com.wellebex.lightview.monitor.lmaservices.MonitorLMAServices4";
    }
}
