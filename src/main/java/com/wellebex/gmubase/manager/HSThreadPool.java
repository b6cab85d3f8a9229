/*
 * Lazily created singleton over one cached thread pool. execute hands each task to it; the pool
 * reuses idle threads and creates new ones without a bound.
 */
package com.wellebex.gmubase.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The framework's pool for background work.
 */
public class HSThreadPool {

    private static HSThreadPool sInstance;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static synchronized HSThreadPool getInstance() {
        if (sInstance == null) {
            sInstance = new HSThreadPool();
        }
        return sInstance;
    }

    public void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
