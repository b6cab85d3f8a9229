/*
 * Keeps one process-wide map from event key to its listener list, with every method synchronized
 * on the singleton. Callers read a copy with getListData, change it, and store it back whole with
 * updateGlobalEventMap. Because no list held by the map is handed out, edits outside cannot reach
 * it. clearData sweeps all keys by scope and drops keys left without listeners, so the map never
 * holds an empty list.
 */
package com.wellebex.gmubase.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Listeners of the event channels pages open to each other, per event key.
 */
public class EventChannelManager {

    private static EventChannelManager sInstance;
    private final Map<String, ArrayList<EventBean>> mEventMap = new HashMap<String, ArrayList<EventBean>>();

    public static synchronized EventChannelManager getInstance() {
        if (sInstance == null) {
            sInstance = new EventChannelManager();
        }
        return sInstance;
    }

    /** The listeners of key (a copy; empty when there are none). */
    public synchronized ArrayList<EventBean> getListData(String key) {
        ArrayList<EventBean> list = mEventMap.get(key);
        return list == null ? new ArrayList<EventBean>() : new ArrayList<EventBean>(list);
    }

    public synchronized void updateGlobalEventMap(String key, ArrayList<EventBean> eventBeans) {
        // A null or empty list removes the key instead of storing an empty entry, the same rule
        // clearData keeps.
        if (eventBeans == null || eventBeans.isEmpty()) {
            mEventMap.remove(key);
        } else {
            // Stored as a copy, so later changes to the caller's list do not reach the map.
            mEventMap.put(key, new ArrayList<EventBean>(eventBeans));
        }
    }

    /** Drops every listener whose scope is scope (a mini app that closes or starts again). */
    public synchronized void clearData(String scope) {
        Iterator<Map.Entry<String, ArrayList<EventBean>>> entries = mEventMap.entrySet().iterator();
        while (entries.hasNext()) {
            ArrayList<EventBean> list = entries.next().getValue();
            Iterator<EventBean> beans = list.iterator();
            while (beans.hasNext()) {
                EventBean bean = beans.next();
                // A listener with a null scope is never removed by scope.
                if (bean.getScope() != null && bean.getScope().equals(scope)) {
                    // Removal goes through the iterators so that the lists and the map can change
                    // while they are walked.
                    beans.remove();
                }
            }
            if (list.isEmpty()) {
                entries.remove();
            }
        }
    }
}
