/*
 * Holds at most one push implementation, found through ServiceLoader. init picks the first listed
 * provider and getInstance hands it out, so callers must null-check the result.
 */
package com.wellebex.gmubase.Interface;

import android.app.Application;
import android.content.Context;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Facade of the push SDK. The implementation is registered like the module initializers, through
 * META-INF/services/com.wellebex.gmubase.Interface.AbstractPushManager; without one getInstance()
 * stays null and push is off.
 */
public abstract class AbstractPushManager {

    private static AbstractPushManager sInstance;

    public static void init(Application application) {
        // Repeated calls return at once and never replace the provider already chosen.
        if (sInstance != null) {
            return;
        }
        Iterator<AbstractPushManager> iterator = ServiceLoader.load(AbstractPushManager.class).iterator();
        if (iterator.hasNext()) {
            // ServiceLoader builds it through its public no-argument constructor.
            sInstance = iterator.next();
        }
    }

    public static AbstractPushManager getInstance() {
        return sInstance;
    }

    /** Starts the push service; called only once the privacy consent is stored. */
    public abstract void initPushService(Context context);
}
