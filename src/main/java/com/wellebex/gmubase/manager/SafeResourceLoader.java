/*
 * Checks one offline-package URL against its hash list through the offline pack manager. When the
 * local file fails, it starts an asynchronous recovery.
 */
package com.wellebex.gmubase.manager;

import com.wellebex.gmubase.Interface.IInterceptListener;
import com.wellebex.update.GmuOfflinePackManager;

/**
 * Makes sure a file of an offline package is the one the package shipped: a file whose hash does
 * not match the package's hash list is fetched again.
 */
public class SafeResourceLoader {

    private static SafeResourceLoader sInstance;

    public static synchronized SafeResourceLoader getInstance() {
        if (sInstance == null) {
            sInstance = new SafeResourceLoader();
        }
        return sInstance;
    }

    /** Recovers the file of url when it fails its check; listener (may be null) gets the result. */
    public void loadSafeDataForURL(String url, IInterceptListener listener) {
        GmuOfflinePackManager manager = GmuOfflinePackManager.getInstance();
        // Recovery starts only for a URL that needs checking and fails the check. Otherwise the
        // method returns at once without calling the listener.
        if (manager.needOfflineCheckSafe(url) && !manager.checkLocalOfflineFileSafe(url)) {
            manager.reCoverOfflineAsync(url, listener);
        }
    }
}
