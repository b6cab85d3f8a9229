/*
 * Replacement of J2V8 (com.eclipsesource.v8) on Rhino: J2V8 is served only for x86 Linux, so the members
 * LMAV8Bridge and V8ParamsReadUtil call are written here and do their work in Rhino (org.mozilla:rhino).
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A handle on a script array (also the arguments a JavaCallback gets).
 */
public class V8Array extends V8Object {

    /** A new empty script array of the runtime. */
    public V8Array(V8 v8) {
        super(v8, v8.newArray());
    }

    V8Array(V8 v8, Scriptable array) {
        super(v8, array);
    }

    public int length() {
        v8.enter();
        try {
            return (int) ScriptRuntime.toNumber(ScriptableObject.getProperty(object, "length"));
        } finally {
            Context.exit();
        }
    }

    /**
     * Element index: null, the undefined handle (toString "undefined"), String, Integer (whole numbers in
     * int range), Double, Boolean, or a V8Object / V8Array / V8Function handle.
     */
    public Object get(int index) {
        return v8.get(object, index);
    }

    /** Element index, which must be a string (or null). */
    public String getString(int index) {
        Object value = get(index);
        if (value != null && !(value instanceof String)) {
            // A wrong element type throws IllegalStateException in this stub, where J2V8 throws
            // its V8ResultUndefined, so a catch written for that type misses these.
            throw new IllegalStateException("element " + index + " is not a string");
        }
        return (String) value;
    }

    /** Element index, which must be a number. */
    public double getDouble(int index) {
        Object value = get(index);
        if (!(value instanceof Number)) {
            throw new IllegalStateException("element " + index + " is not a number");
        }
        return ((Number) value).doubleValue();
    }

    /** Element index, which must be an object (or null). */
    public V8Object getObject(int index) {
        Object value = get(index);
        if (value != null && !(value instanceof V8Object)) {
            throw new IllegalStateException("element " + index + " is not an object");
        }
        return (V8Object) value;
    }

    /** Appends value. */
    public V8Array push(String value) {
        v8.enter();
        try {
            ScriptableObject.putProperty(object, length(), value);
        } finally {
            Context.exit();
        }
        return this;
    }
}
