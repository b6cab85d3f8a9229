/*
 * Replacement of J2V8 (com.eclipsesource.v8) on Rhino: J2V8 is served only for x86 Linux, so the members
 * LMAV8Bridge and V8ParamsReadUtil call are written here and do their work in Rhino (org.mozilla:rhino).
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A handle on a script object of a runtime (V8). Handles of the same script object are equal and have
 * the same hash code (J2V8 hands out the object's identity hash, which callers use as an id).
 */
public class V8Object {

    protected V8 v8;
    Scriptable object;
    private boolean released;

    V8Object() {
    }

    /** A new empty script object of the runtime. */
    public V8Object(V8 v8) {
        this(v8, v8.newObject());
    }

    V8Object(V8 v8, Scriptable object) {
        this.v8 = v8;
        this.object = object;
        v8.track(this);
    }

    /** Sets property key of this object to value's script object. */
    public V8Object add(String key, V8Object value) {
        v8.enter();
        try {
            ScriptableObject.putProperty(object, key, value == null ? null : value.object);
        } finally {
            Context.exit();
        }
        return this;
    }

    /** The object in property key (a V8Function for a function), or null. */
    public V8Object getObject(String key) {
        Object value = v8.get(object, key);
        return value instanceof V8Object ? (V8Object) value : null;
    }

    /** Makes property name of this object a script function that calls callback. */
    public V8Object registerJavaMethod(final JavaCallback callback, String name) {
        v8.enter();
        try {
            BaseFunction function = new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    V8Array parameters = new V8Array(v8, cx.newArray(v8.object, args));
                    V8Object receiver = thisObj == null ? null : (V8Object) v8.toJava(thisObj);
                    try {
                        return v8.toJS(callback.invoke(receiver, parameters));
                    } finally {
                        // as in J2V8, the arguments and the receiver are released after the call
                        parameters.close();
                        if (receiver != null) {
                            receiver.close();
                        }
                    }
                }
            };
            ScriptRuntime.setFunctionProtoAndParent(function, v8.object);
            ScriptableObject.putProperty(object, name, function);
        } finally {
            Context.exit();
        }
        return this;
    }

    /** The name of the object's constructor ("Object", "Array", ...). */
    public String getConstructorName() {
        Object constructor = v8.get(object, "constructor");
        if (!(constructor instanceof V8Object)) {
            return null;
        }
        Object name = v8.get(((V8Object) constructor).object, "name");
        return name == null ? null : name.toString();
    }

    /** Lets the script object go; the handle must not be used afterwards. */
    public void close() {
        if (released) {
            return;
        }
        released = true;
        if (v8 != null) {
            v8.untrack(this);
        }
        // J2V8 throws IllegalStateException when a released handle is used again. This stub has no
        // such check and later calls just work on the null object.
        object = null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof V8Object && ((V8Object) other).object == object;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(object);
    }

    /** The script's own text of the object (String(object)). */
    @Override
    public String toString() {
        v8.enter();
        try {
            return Context.toString(object);
        } finally {
            Context.exit();
        }
    }

    /** What J2V8 gives for the script value undefined. */
    static final class Undefined extends V8Object {
        @Override
        public boolean equals(Object other) {
            return other instanceof Undefined;
        }

        @Override
        public int hashCode() {
            return 919;
        }

        @Override
        public String toString() {
            return "undefined";
        }
    }
}
