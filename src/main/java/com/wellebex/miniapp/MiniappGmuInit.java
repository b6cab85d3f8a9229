/*
 * Mini app GMU initializer. It starts LMAPreloadService when the application is created. After
 * privacy consent it reads the lightweb GMU config and passes any "preload_widgetid" entries to
 * LMAContextFactory.prepare. It reports priority 1 and asks to run first after privacy consent.
 */
package com.wellebex.miniapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.wellebex.gmubase.manager.DefaultAppInitializerImpl;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.miniapp.service.LMAPreloadService;

import org.json.JSONArray;

/**
 * 快应用初始化
 */
public class MiniappGmuInit extends DefaultAppInitializerImpl {

    public MiniappGmuInit() {
    }

    @Override
    public boolean initOnApplicationCreate(Application application) {
        preloadService(application);

        return true;
    }

    @Override
    public boolean initAfterPrivacy() {
        prepareLightWeb();
        return true;
    }

    /**
     * 启动预加载服务
     */
    private void preloadService(Context context) {
        Intent intent = new Intent(context, LMAPreloadService.class);
        context.startService(intent);
    }

    /**
     * 隐私同意后预加载容器
     */
    private void prepareLightWeb() {
        GmuConfig gmuConfig = GmuManager.getInstance().parseGmuConfig("gmu://lightweb");
        // Nothing is prepared when the config or its "preload_widgetid" key is missing.
        if (gmuConfig != null && gmuConfig.getConfig() != null && gmuConfig.getConfig().has("preload_widgetid")) {
            JSONArray preloadWidgetIds = gmuConfig.getConfig().optJSONArray("preload_widgetid");
            String[] ids = null;

            // If the key exists but is not a non-empty array, prepare is still called, with a null
            // id array.
            if (preloadWidgetIds != null && preloadWidgetIds.length() > 0) {
                ids = new String[preloadWidgetIds.length()];

                for (int i = 0; i < preloadWidgetIds.length(); i++) {
                    String preId = preloadWidgetIds.optString(i);
                    ids[i] = preId;
                }
            }

            LMAContextFactory.prepare(HybridCore.getInstance().getContext(), ids);
        }
    }

    @Override
    public int priority() {
        return 1;
    }

    @Override
    public boolean shouldFirstInitAfterPrivacy() {
        return true;
    }

    @Override
    public String getInitializerName() {
        return "MINIAPP_GMU";
    }
}
