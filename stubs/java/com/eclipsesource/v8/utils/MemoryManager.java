/*
 * Replacement of J2V8 (com.eclipsesource.v8) on Rhino: J2V8 is served only for x86 Linux, so the members
 * LMAV8Bridge and V8ParamsReadUtil call are written here and do their work in Rhino (org.mozilla:rhino).
 */
package com.eclipsesource.v8.utils;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Keeps every handle made on a runtime after it was opened, and lets them all go at once (release).
 */
public class MemoryManager {

    private final V8 v8;
    private final Set<V8Object> handles = Collections.newSetFromMap(new IdentityHashMap<V8Object, Boolean>());
    private boolean released;

    public MemoryManager(V8 v8) {
        this.v8 = v8;
        v8.addMemoryManager(this);
    }

    /** Takes handle into this manager (done by the runtime for each new handle). */
    public void persist(V8Object handle) {
        // J2V8's persist does the reverse: it takes the object out of the manager, so release
        // leaves it open.
        handles.add(handle);
    }

    /** Takes a closed handle out of this manager. */
    public void forget(V8Object handle) {
        handles.remove(handle);
    }

    /** Closes the handles made since this manager was opened (and not closed yet). */
    public void release() {
        v8.removeMemoryManager(this);
        for (V8Object handle : new ArrayList<V8Object>(handles)) {
            handle.close();
        }
        handles.clear();
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
