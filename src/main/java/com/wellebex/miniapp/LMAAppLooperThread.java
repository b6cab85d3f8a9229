/*
 * Runs a dedicated looper thread and exposes the LMAAppLooperHandler it creates. start() waits up
 * to 100 ms on a latch for run() to build the handler; getHandler() polls in 20 ms steps for
 * callers that still find it unset. If an exception escapes the loop, run() logs it and, when a
 * current XUI key exists, sends a local broadcast with that key and the error message.
 */
package com.wellebex.miniapp;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.LogUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LMAAppLooperThread extends Thread {

    private static final String TAG = "LMAV8Bridge";

    /**
     * volatile so the handler written on the looper thread in run() is seen by threads polling in
     * getHandler().
     */
    volatile LMAV8Bridge.LMAAppLooperHandler mHandler;

    volatile CountDownLatch handlerPrepareWait;

    public LMAV8Bridge.LMAAppLooperHandler getHandler() {
        // Interrupts are logged and swallowed, so the loop only ends once run() has set the
        // handler; if the thread never starts, it keeps polling.
        while (mHandler == null) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "wait for handler error context", e);
            }

        }

        return mHandler;
    }

    /**
     * Looper.myLooper() returns the calling thread's looper, so this is the thread's own looper
     * only when called from code running on it.
     */
    Looper getLooper() {
        return Looper.myLooper();
    }

    @Override
    public synchronized void start() {
        handlerPrepareWait = new CountDownLatch(1);
        super.start();
        try {
            // The wait is capped at 100 ms, so start() can return before the handler exists;
            // getHandler() covers that case.
            handlerPrepareWait.await(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "error creating thread", e);
        }

    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            mHandler = new LMAV8Bridge.LMAAppLooperHandler();
            // The latch is counted down only after the handler is assigned, so a caller released
            // from start() sees it; Looper.loop() then blocks until the looper quits.
            handlerPrepareWait.countDown();
            Looper.loop();
            Log.v(TAG, "looper quit and thread quit");
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            LogUtils.e(TAG, "exception in miniapp native context " + e.getMessage());
            Intent intent = new Intent();
            intent.setAction(LMAConstant.BC_JSCORE_EXCEPTION_OCCUR);
            if (!TextUtils.isEmpty(HybridCore.getInstance().getCurretnXUIKey())) {
                intent.putExtra(LMAConstant.MINIAPP_BRIDGEID, HybridCore.getInstance().getCurretnXUIKey());
                intent.putExtra(LMAConstant.KEY_ERROR_DETAIL_INFO, errorMessage);
                LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(intent);
            }
        }
    }

}
