/*
 * Optionally turns on a performance monitor panel by reading two shared config flags and passing
 * them by reflection to a monitor manager class looked up by name. Nothing happens unless
 * hasMonitorManager is true.
 */
package com.wellebex.miniapp.util;

import android.content.Context;
import android.text.TextUtils;

import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MultiProcessConfigHelper;

import java.lang.reflect.Method;

/**
 * Monitor 处理
 */
public class MonitorHelper {

    /**
     * Gate for showMonitor; it starts false, and nothing in this class sets it.
     */
    public static boolean hasMonitorManager = false;
    public MonitorHelper() {

    }

    /**
     * 展示性能分析面板
     */
    static public void showMonitor(Context mContext) {

        if (!hasMonitorManager){
            return;
        }
        MultiProcessConfigHelper.readConfig(mContext, new MultiProcessConfigHelper.OnConfigReadListener() {
            @Override
            public void onConfigRead(String[] params) {
                // Only a reply of exactly two values, in the order the keys are requested, is
                // used; any other shape is ignored. An empty start flag becomes "false", and the
                // hidden flag is passed as read.
                if (params != null && params.length == 2) {
                    try {
                        String is_start_perfmonitor = params[0];
                        if (TextUtils.isEmpty(is_start_perfmonitor)) {
                            //判空处理，默认为false
                            is_start_perfmonitor = "false";
                        }
                        String monitor_should_hidden = params[1];

                        // If the class or either method is absent, or a call throws, the exception
                        // is logged at debug level and the monitor is not synced.
                        Class managerClass = Class.forName("com.wellebex.lightview.monitor.MonitorManager");
                        Method getInstancMethod = managerClass.getDeclaredMethod("getInstance");
                        Object classObject = getInstancMethod.invoke(null);
                        Method syncMonitorServiceMethod = classObject.getClass().getMethod("syncMonitorService", String.class, String.class);
                        syncMonitorServiceMethod.invoke(classObject, is_start_perfmonitor, monitor_should_hidden);
                    } catch (Exception e) {
                        LogUtils.d("Monitor", e.getMessage());
                    }
                }

            }
        }, "is_start_perfmonitor", "monitor_should_hidden");
    }
}
