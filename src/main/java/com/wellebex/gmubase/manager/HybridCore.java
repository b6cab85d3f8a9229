package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.wellebex.gmubase.utils.Encrypt3Des;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Core of the hybrid framework: the app context, the encrypted key/value config (prefs file
 * "hybrid-config"), the page stack (PageManager) and whether the app is in the foreground.
 */
public class HybridCore {

    /** Thrown by initHybridFramework when it gets no context. */
    public static class InstantiationException extends Exception {
        public InstantiationException(String message) {
            super(message);
        }
    }

    /** Told when the app comes to the foreground (onActivated) and goes to the background. */
    public interface IAppStateCallback {
        void onActivated();

        void onDeactivated();
    }

    /** Prefs file of the config; the splash reads S_LOGINACCOUNT from it directly with this key. */
    private static final String CONFIG_FILE = "hybrid-config";
    private static final String CONFIG_KEY = "<CONFIG_DECRYPT_KEY>";

    private static HybridCore sInstance;

    private final Context mContext;
    private final SharedPreferences mConfig;
    private final PageManager mPageManager = new PageManager();
    private final ArrayList<IAppStateCallback> mAppStateCallbacks = new ArrayList<IAppStateCallback>();
    private WeakReference<Activity> mCurrentActivity;
    private int mStartedActivities = 0;

    private HybridCore(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mConfig = mContext.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
        AppConfig.init(mContext);
        if (mContext instanceof Application) {
            ((Application) mContext).registerActivityLifecycleCallbacks(new ActivityWatcher());
        }
    }

    /**
     * Starts the framework once per application; later calls keep the running instance.
     */
    public static synchronized void initHybridFramework(Context context) throws InstantiationException {
        if (context == null) {
            throw new InstantiationException("initHybridFramework needs a context");
        }
        if (sInstance != null && sInstance.mContext == context.getApplicationContext()) {
            return;
        }
        sInstance = new HybridCore(context);
        if (sInstance.mContext instanceof Application) {
            AppInitServices.getInstance().invokeInitOnApplicationCreate((Application) sInstance.mContext);
        }
    }

    /** The running core, or null before initHybridFramework. */
    public static HybridCore getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public PageManager getPageManager() {
        return mPageManager;
    }

    /** The activity last resumed (any activity, not only pages), or null. */
    public Activity getCurrentActivity() {
        return mCurrentActivity == null ? null : mCurrentActivity.get();
    }

    /** True while no activity of the app is started. */
    public boolean isIsAppBackground() {
        return mStartedActivities <= 0;
    }

    public void registerAppStateCallbacks(IAppStateCallback callback) {
        if (callback != null && !mAppStateCallbacks.contains(callback)) {
            mAppStateCallbacks.add(callback);
        }
    }

    /** The value stored under key, or null. */
    public String readConfig(String key) {
        String stored = mConfig.getString(key, null);
        if (stored == null) {
            return null;
        }
        return Encrypt3Des.decrypt(stored, CONFIG_KEY);
    }

    public void writeConfig(String key, String value) {
        if (value == null) {
            deleteConfig(key);
            return;
        }
        mConfig.edit().putString(key, Encrypt3Des.encrypt(value, CONFIG_KEY)).apply();
    }

    public void deleteConfig(String key) {
        mConfig.edit().remove(key).apply();
    }

    private class ActivityWatcher implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            mCurrentActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            mStartedActivities++;
            if (mStartedActivities == 1) {
                for (IAppStateCallback callback : new ArrayList<IAppStateCallback>(mAppStateCallbacks)) {
                    callback.onActivated();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mCurrentActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mStartedActivities--;
            if (mStartedActivities == 0) {
                for (IAppStateCallback callback : new ArrayList<IAppStateCallback>(mAppStateCallbacks)) {
                    callback.onDeactivated();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (getCurrentActivity() == activity) {
                mCurrentActivity = null;
            }
        }
    }
}
