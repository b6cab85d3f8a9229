/*
 * Keeps a process-wide table from names to nodes; register fills it and execute reads it. execute
 * looks up the node and hands it the params and the caller's callback, which the node calls
 * itself.
 */
package com.wellebex.base;

import com.wellebex.gmubase.Interface.IGMUGlobalJSBridge;
import com.wellebex.gmubase.Interface.IGMUGlobalJSCallback;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host app's global JS bridge: the named nodes the app registers at start (register) and that
 * mini apps call (GmuManager.getGMUGlobalJSBridge, also through aidlserver/MultiProcessService). A
 * node answers to the callback it is given, as often as it has results, so persist needs nothing
 * kept here. A node nobody registered runs nothing.
 */
public class GMUGlobalJSBridge implements IGMUGlobalJSBridge {

    /** A node: answers params to callback. */
    public interface Node {
        void run(JSONObject params, IGMUGlobalJSCallback callback);
    }

    /**
     * A concurrent map lets registration and calls come from different threads. Registering a name
     * again replaces the earlier node.
     */
    private static final Map<String, Node> NODES = new ConcurrentHashMap<String, Node>();

    public static void register(String name, Node node) {
        NODES.put(name, node);
    }

    @Override
    public void execute(String node, JSONObject params, boolean persist, IGMUGlobalJSCallback callback) {
        // The null name is checked first because ConcurrentHashMap.get(null) throws.
        Node registered = node == null ? null : NODES.get(node);
        if (registered != null) {
            // Null params become an empty object, so nodes can read them without null checks. When
            // no node matches, the callback is never called.
            registered.run(params == null ? new JSONObject() : params, callback);
        }
    }

    @Override
    public boolean isRegistered(String node) {
        return node != null && NODES.containsKey(node);
    }
}
