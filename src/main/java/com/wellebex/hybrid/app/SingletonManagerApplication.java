package com.wellebex.hybrid.app;

import android.app.Application;

/**
 * Root of the app's Application chain (CommonApplication extends it); the framework itself starts
 * in CommonApplication.init through HybridCore.initHybridFramework.
 */
public class SingletonManagerApplication extends Application {
}
