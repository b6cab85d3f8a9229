/*
 * Holds the single framework instance that initHybridFramework creates and getInstance returns.
 * Its constructor registers an ActivityWatcher on the Application. The watcher tracks the current
 * activity and counts started activities: the count going from 0 to 1 raises onActivated, and
 * returning to 0 raises onDeactivated. It also forwards every lifecycle event to the registered
 * activity callbacks. Config values sit in the hybrid-config preferences, encrypted with
 * Encrypt3Des. Mini-app state lives in concurrent maps keyed by mini-app key: the app in front,
 * page stacks, in-main modes and manifests.
 */
package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.wellebex.appsecuritygmu.utils.AntiHijackingUtil;
import com.wellebex.gmubase.utils.Encrypt3Des;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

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

    /** Told of every activity's lifecycle (e.g. the safe keyboard hides when its page pauses). */
    public interface IActivityStateCallback {
        void onActivityCreated(Activity activity, Bundle savedInstanceState);

        void onActivityStarted(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityStopped(Activity activity);

        void onActivitySaveInstanceState(Activity activity, Bundle outState);

        void onActivityDestroyed(Activity activity);
    }

    /** Prefs file of the config; the splash reads S_LOGINACCOUNT from it directly with this key. */
    private static final String CONFIG_FILE = "hybrid-config";
    private static final String CONFIG_KEY = "<CONFIG_DECRYPT_KEY>";

    private static HybridCore sInstance;

    private final Context mContext;
    private final SharedPreferences mConfig;
    private final PageManager mPageManager = new PageManager();
    private final TemplateParser mTemplateParser = new TemplateParser();
    private final ArrayList<IAppStateCallback> mAppStateCallbacks = new ArrayList<IAppStateCallback>();
    private final ArrayList<IActivityStateCallback> mActivityStateCallbacks = new ArrayList<IActivityStateCallback>();
    private WeakReference<Activity> mCurrentActivity;
    private int mStartedActivities = 0;

    private HybridCore(Context context) {
        // The application context is kept so the singleton does not hold an activity. A context
        // with no application context is kept as given.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mConfig = mContext.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
        AppConfig.init(mContext);
        // Lifecycle tracking needs the stored context to be an Application. Otherwise the current
        // activity, the foreground callbacks and the activity callbacks are never updated.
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
        // The same application context means the framework is already running. A different one
        // replaces the instance and its state, and the new instance registers its own watcher.
        if (sInstance != null && sInstance.mContext == context.getApplicationContext()) {
            return;
        }
        sInstance = new HybridCore(context);
        if (sInstance.mContext instanceof Application) {
            // Application-level init services run only when a new instance is made on an
            // Application.
            AppInitServices.getInstance().invokeInitOnApplicationCreate((Application) sInstance.mContext);
        }
    }

    /** The running core, or null before initHybridFramework. */
    public static HybridCore getInstance() {
        return sInstance;
    }

    /** Keeps the console output of a mini app under preview (a debug module's). */
    public interface IAppPreviewLogManager {
        void saveLog(String type, String message, String url, String time);
    }

    private static IAppPreviewLogManager sAppPreviewLogManager;
    private static boolean sAppPreviewLogManagerLoaded = false;

    /** The preview log keeper of a debug module (registered for java.util.ServiceLoader), or null. */
    public static synchronized IAppPreviewLogManager getAppPreviewLogManager() {
        // The lookup runs once, and a null result is cached as well.
        if (!sAppPreviewLogManagerLoaded) {
            sAppPreviewLogManagerLoaded = true;
            sAppPreviewLogManager = GmuManager.first(IAppPreviewLogManager.class);
        }
        return sAppPreviewLogManager;
    }

    public Context getContext() {
        return mContext;
    }

    /** The GMU templates (name -> page class). */
    public TemplateParser getTemplateParser() {
        return mTemplateParser;
    }

    public PageManager getPageManager() {
        return mPageManager;
    }

    // Mini apps ("XUI" mode): the key of the mini app in front, one page stack per mini app key,
    // the keys that run inside the host's main page and each app's manifest config.
    private volatile String mCurrentXUIKey;
    private final Map<String, PageManager> mMiniAppPageManagers = new ConcurrentHashMap<String, PageManager>();
    private final Map<String, Boolean> mMiniProgramAppModes = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, JSONObject> mMiniManifestConfigs = new ConcurrentHashMap<String, JSONObject>();

    /** The mini app key becomes the one in front. */
    public void enterXUIMode(String key) {
        mCurrentXUIKey = key;
    }

    /** No mini app is in front any more. */
    public void exitXUIMode() {
        mCurrentXUIKey = null;
    }

    /** True while a mini app is in front (between enterXUIMode and exitXUIMode). */
    public boolean isMiniAppMode() {
        return mCurrentXUIKey != null;
    }

    /** The key of the mini app in front, or null. */
    public String getCurretnXUIKey() {
        return mCurrentXUIKey;
    }

    /** The page stack of mini app key (made on first use). */
    public PageManager getMiniAppPageManager(String key) {
        // A null key is mapped to one shared stack instead of failing in the map.
        if (key == null) {
            key = "";
        }
        PageManager pageManager = mMiniAppPageManagers.get(key);
        if (pageManager == null) {
            pageManager = new PageManager();
            mMiniAppPageManagers.put(key, pageManager);
        }
        return pageManager;
    }

    /** The page stacks of the mini apps, by key. */
    public Map<String, PageManager> getMiniAppPageManagers() {
        return mMiniAppPageManagers;
    }

    /** Whether mini app key runs inside the host's main page (LMAInMainActivity). */
    public void setMiniProgramAppMode(String key, boolean inMain) {
        mMiniProgramAppModes.put(key, inMain);
    }

    public void removeMiniProgramAppMode(String key) {
        mMiniProgramAppModes.remove(key);
    }

    public boolean isMiniProgramAppMode(String key) {
        Boolean inMain = key == null ? null : mMiniProgramAppModes.get(key);
        // Unknown and null keys count as not running in the main page.
        return inMain != null && inMain;
    }

    /** The "config" part of mini app key's manifest.json. */
    public void setMiniManifestConfig(String key, JSONObject config) {
        mMiniManifestConfigs.put(key, config);
    }

    /** The activity last resumed (any activity, not only pages), or null. */
    public Activity getCurrentActivity() {
        return mCurrentActivity == null ? null : mCurrentActivity.get();
    }

    /** True while no activity of the app is started. */
    public boolean isIsAppBackground() {
        // The count rises in onActivityStarted and falls in onActivityStopped. So this is true
        // before any activity starts, and after the last one stops.
        return mStartedActivities <= 0;
    }

    public void registerAppStateCallbacks(IAppStateCallback callback) {
        // Duplicates are skipped, so a callback is told once per event however often it registers.
        if (callback != null && !mAppStateCallbacks.contains(callback)) {
            mAppStateCallbacks.add(callback);
        }
    }

    public void removeAppStateCallBacks(IAppStateCallback callback) {
        mAppStateCallbacks.remove(callback);
    }

    public void registerActivityStateCallbacks(IActivityStateCallback callback) {
        if (callback != null && !mActivityStateCallbacks.contains(callback)) {
            mActivityStateCallbacks.add(callback);
        }
    }

    public void removeActivityStateCallBacks(IActivityStateCallback callback) {
        mActivityStateCallbacks.remove(callback);
    }

    private ArrayList<IActivityStateCallback> activityStateCallbacks() {
        // Dispatch iterates a copy, so a callback may register or remove callbacks while it is
        // being told.
        return new ArrayList<IActivityStateCallback>(mActivityStateCallbacks);
    }

    /** The value stored under key, or null. */
    public String readConfig(String key) {
        // Values are stored encrypted. A missing key returns null without calling decrypt.
        String stored = mConfig.getString(key, null);
        if (stored == null) {
            return null;
        }
        return Encrypt3Des.decrypt(stored, CONFIG_KEY);
    }

    public void writeConfig(String key, String value) {
        // Writing null deletes the key, so readConfig then returns null.
        if (value == null) {
            deleteConfig(key);
            return;
        }
        // apply updates the in-memory prefs at once and writes to disk in the background.
        mConfig.edit().putString(key, Encrypt3Des.encrypt(value, CONFIG_KEY)).apply();
    }

    public void deleteConfig(String key) {
        mConfig.edit().remove(key).apply();
    }

    private class ActivityWatcher implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Also set on create, so the activity is current before its first resume.
            mCurrentActivity = new WeakReference<Activity>(activity);
            for (IActivityStateCallback callback : activityStateCallbacks()) {
                callback.onActivityCreated(activity, savedInstanceState);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            for (IActivityStateCallback callback : activityStateCallbacks()) {
                callback.onActivityStarted(activity);
            }
            // Only the step from 0 to 1 raises onActivated. Moving from page A to page B starts B
            // before A stops, so the count goes 1, 2, 1 and nothing fires.
            mStartedActivities++;
            if (mStartedActivities == 1) {
                // App-state callbacks are also told from a copy, so CachedStartActivityManager can
                // register during dispatch.
                for (IAppStateCallback callback : new ArrayList<IAppStateCallback>(mAppStateCallbacks)) {
                    callback.onActivated();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mCurrentActivity = new WeakReference<Activity>(activity);
            // a page of the app in front: no anti-hijack notice for the one that paused before it
            AntiHijackingUtil.getInstance().cancelNotice();
            for (IActivityStateCallback callback : activityStateCallbacks()) {
                callback.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // the notice shows unless another page of the app resumes within its delay
            AntiHijackingUtil.getInstance().alertNoticeDelayed(activity);
            for (IActivityStateCallback callback : activityStateCallbacks()) {
                callback.onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            for (IActivityStateCallback callback : activityStateCallbacks()) {
                callback.onActivityStopped(activity);
            }
            mStartedActivities--;
            // Only reaching 0, after the last started activity stops, raises onDeactivated.
            if (mStartedActivities == 0) {
                for (IAppStateCallback callback : new ArrayList<IAppStateCallback>(mAppStateCallbacks)) {
                    callback.onDeactivated();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            for (IActivityStateCallback callback : activityStateCallbacks()) {
                callback.onActivitySaveInstanceState(activity, outState);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            for (IActivityStateCallback callback : activityStateCallbacks()) {
                callback.onActivityDestroyed(activity);
            }
            // Cleared only when the destroyed activity is still the current one, so an activity
            // resumed later is kept.
            if (getCurrentActivity() == activity) {
                mCurrentActivity = null;
            }
        }
    }
}
