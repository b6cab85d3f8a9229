/*
 * Gives each test a fresh process state. newProcess clears the singleton fields and points the
 * static folder fields at this test's sandbox, all through set, which writes private static
 * fields, final ones included. packUpdate listens for the pack-update broadcast, runs the install,
 * then waits for its result. untilTitle waits on the container's title, and both waits go through
 * JsPage.until.
 */
package com.wellebex.miniapp.support;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.R;
import com.wellebex.miniapp.network.LMAServiceHelper;
import com.wellebex.miniapp.network.LMAUpdateManager;
import com.wellebex.miniapp.network.MiniUpdateManager;
import com.wellebex.update.LMAPackManager;
import com.wellebex.webgmu.JsPage;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/** A fresh app process for the mini-app jobs: no singletons of an earlier test, paths of this test's files folder. */
public final class MiniAppFixture {

    /**
     * Call this before a test opens an app. Clearing LocalBroadcastManager too means receivers
     * from an earlier test get no broadcasts of this one. All folders come from one sandbox path:
     * for a sandbox /x they become /x/stream, /x/streamtemp and /x/streamzip, and
     * MINIPACK_FILE_PATH shares /x/stream.
     */
    public static void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{MiniUpdateManager.class, LMAServiceHelper.class, LMAUpdateManager.class,
                LMAPackManager.class, LMAJSCoreManager.class}) {
            set(c, "mInstance", null);
        }
        set(LocalBroadcastManager.class, "mInstance", null);
        set(GmuManager.class, "sInstance", null);
        // MiniUpdateManager and LMALocalCacheUtils keep folders in static finals made once per JVM; each test app has its own sandbox
        String sandbox = GmuUtils.getSandBoxPathNoSlash();
        set(MiniUpdateManager.class, "OFFLINE_PATH", sandbox);
        set(MiniUpdateManager.class, "PACKAGE_DIRECTORY", sandbox + "/stream");
        set(MiniUpdateManager.class, "PACKAGE_TEMP_DIRECTORY", sandbox + "/streamtemp");
        set(MiniUpdateManager.class, "PACKAGE_ZIP_DIRECTORY", sandbox + "/streamzip");
        set(com.wellebex.miniapp.util.LMALocalCacheUtils.class, "MINIPACK_FILE_PATH", sandbox + "/stream");
    }

    /** The result code the install of mpKey broadcasts (LMA_PACK_UPDATE; 1 done, -1 failed, -3 no info). */
    static int packUpdate(String mpKey, Runnable start) throws Exception {
        // Zero means no result yet, so the wait ends on any nonzero code such as 1, -1 or -3.
        final AtomicInteger result = new AtomicInteger();
        final String key = mpKey;
        // The receiver is registered before start runs, so a broadcast sent at once is not missed.
        // It stays registered until newProcess drops the broadcast manager.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a broadcast with an extra named by mpKey is taken; other broadcasts on the
                // same action are ignored.
                if (intent.hasExtra(key)) {
                    result.set(intent.getIntExtra(key, 0));
                }
            }
        }, new IntentFilter("LMA_PACK_UPDATE"));
        start.run();
        JsPage.until(() -> result.get() != 0);
        return result.get();
    }

    /** Runs the main looper until the mini app's container shows title (the app's or "加载失败"), at most 20 s. */
    static void untilTitle(final Activity container, final String title) throws Exception {
        JsPage.until(() -> title.contentEquals(((TextView) container.findViewById(R.id.xui_head_title)).getText()));
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Plain reflection cannot write a static final field, so such a value goes in through
        // sun.misc.Unsafe at the field's static base and offset; other fields take a plain set.
        if (java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
            Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), value);
        } else {
            f.set(null, value);
        }
    }
}
