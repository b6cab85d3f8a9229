/*
 * Queues mini-app route requests made while the app is in the background and replays them when it
 * returns to the foreground. addMiniAppCachedParams appends a {tag, params} item under the
 * instance lock and registers the singleton with HybridCore as an app-state callback. HybridCore
 * calls onActivated when the first activity starts. That call posts to the main thread, takes the
 * queue out under the same lock and runs each item through GmuJsBridge as action miniapp.<tag>,
 * with a callback built from ids stored in the item's params.
 */
package com.wellebex.gmubase.manager;

import android.os.Handler;
import android.os.Looper;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.miniapp.HSJSBridgeCallback;
import com.wellebex.plugin.GmuJsBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page opens a mini app asked for while the app was in the background (openGmu, switchTab,
 * reLaunch), kept in the order they came as {"tag": ..., "params": ...}. Once the app is back in
 * front (its page resumed), each runs once, in that order, as the mini-app API miniapp.&lt;tag&gt;
 * with its params, answering the page that asked.
 */
public class CachedStartActivityManager implements HybridCore.IAppStateCallback {

    private static CachedStartActivityManager sInstance;
    /**
     * Pending items in arrival order. Both the add and the replay take this instance's monitor
     * before touching the list.
     */
    private final List<JSONObject> mCached = new ArrayList<JSONObject>();

    public static synchronized CachedStartActivityManager getInstance() {
        if (sInstance == null) {
            sInstance = new CachedStartActivityManager();
        }
        return sInstance;
    }

    public synchronized void addMiniAppCachedParams(JSONObject params, String tag) {
        JSONObject item = new JSONObject();
        try {
            item.put("tag", tag);
            // A null params becomes an empty object, so the replay can always call toString and
            // optString on it.
            item.put("params", params == null ? new JSONObject() : params);
        } catch (JSONException ignored) {
        }
        mCached.add(item);
        // Registering on every add registers only once, because HybridCore skips a callback it
        // already holds.
        HybridCore.getInstance().registerAppStateCallbacks(this);
    }

    @Override
    public void onActivated() {
        // The replay always runs later on the main thread, not inside the activation callback
        // itself.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<JSONObject> cached;
                // Copy and clear happen under the lock, so an item added while the bridge runs
                // waits for the next activation instead of running twice or being lost.
                synchronized (CachedStartActivityManager.this) {
                    cached = new ArrayList<JSONObject>(mCached);
                    mCached.clear();
                }
                for (JSONObject item : cached) {
                    final JSONObject params = item.optJSONObject("params");
                    new GmuJsBridge.Builder().setAction("miniapp." + item.optString("tag"))
                            .setApiJsonParams(params.toString())
                            .setCommonCallbackCreator(new GmuJsBridge.IPluginCallbackCreator() {
                                @Override
                                public IPluginCallback create() {
                                    // The bridge calls this creator when it needs the callback.
                                    // Ids missing from params become empty strings through
                                    // optString.
                                    return new HSJSBridgeCallback(params.optString("callbackid"),
                                            params.optString("lmaPageid"), params.optString("lmabridgeid"));
                                }
                            }).build().exec();
                }
            }
        });
    }

    /**
     * Going to the background neither drops nor runs anything, so queued items wait for the next
     * activation.
     */
    @Override
    public void onDeactivated() {
    }
}
