package com.wellebex.hybrid.app;

import android.app.Application;
import android.content.Context;

/**
 * Root of the app's Application chain (CommonApplication extends it); the framework itself starts
 * in CommonApplication.init through HybridCore.initHybridFramework.
 */
public class SingletonManagerApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
