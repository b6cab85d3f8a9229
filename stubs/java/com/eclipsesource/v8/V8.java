/*
 * Replacement of J2V8 (com.eclipsesource.v8) on Rhino: J2V8 is served only for x86 Linux, so the members
 * LMAV8Bridge and V8ParamsReadUtil call are written here and do their work in Rhino (org.mozilla:rhino).
 */
package com.eclipsesource.v8;

import com.eclipsesource.v8.utils.MemoryManager;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

import java.util.ArrayList;

/**
 * A script runtime: its global object (this V8Object) and the scripts run in it. Rhino runs the scripts
 * interpreted (no class generation), which also works on Android.
 */
public class V8 extends V8Object {

    private static final V8Object UNDEFINED = new V8Object.Undefined();

    private final ContextFactory factory = new ContextFactory();
    private final ArrayList<MemoryManager> memoryManagers = new ArrayList<MemoryManager>();

    private V8() {
        v8 = this;
        Context cx = enter();
        try {
            object = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public static V8 createV8Runtime() {
        return new V8();
    }

    /** Runs script in the global scope; its value, as get gives values. */
    public Object executeScript(String script) {
        Context cx = enter();
        try {
            return toJava(cx.evaluateString(object, script, "script", 1, null));
        } catch (RhinoException e) {
            throw new V8ScriptException(e);
        } finally {
            Context.exit();
        }
    }

    /** Calls the global function name with parameters (V8Objects as their script objects). */
    public Object executeJSFunction(String name, Object... parameters) {
        Object function = get(object, name);
        if (!(function instanceof V8Function)) {
            throw new IllegalStateException(name + " is not a function");
        }
        Context cx = enter();
        try {
            Object[] args = new Object[parameters == null ? 0 : parameters.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = toJS(parameters[i]);
            }
            return toJava(((Function) ((V8Function) function).object).call(cx, object, object, args));
        } catch (RhinoException e) {
            throw new V8ScriptException(e);
        } finally {
            Context.exit();
        }
    }

    /** Ends the runtime; its handles must not be used afterwards. */
    @Override
    public void close() {
        // J2V8's close releases the runtime and throws IllegalStateException while handles are
        // still open. This stub throws nothing and leaves open handles as they are.
        super.close();
        memoryManagers.clear();
    }

    /**
     * Any thread can enter here. J2V8 binds a runtime to the thread that created it and throws an
     * Error on use from another thread; this stub never checks.
     */
    Context enter() {
        Context cx = factory.enterContext();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    Scriptable newObject() {
        Context cx = enter();
        try {
            return cx.newObject(object);
        } finally {
            Context.exit();
        }
    }

    Scriptable newArray() {
        Context cx = enter();
        try {
            return cx.newArray(object, 0);
        } finally {
            Context.exit();
        }
    }

    /** Property key (a String name or an Integer index) of target, as toJava gives it. */
    Object get(Scriptable target, Object key) {
        enter();
        try {
            Object value = key instanceof Integer ? ScriptableObject.getProperty(target, (Integer) key)
                    : ScriptableObject.getProperty(target, (String) key);
            return toJava(value == Scriptable.NOT_FOUND ? org.mozilla.javascript.Undefined.instance : value);
        } finally {
            Context.exit();
        }
    }

    /** Hands handle to the memory managers opened on this runtime. */
    void track(V8Object handle) {
        for (MemoryManager manager : memoryManagers) {
            manager.persist(handle);
        }
    }

    /** A closed handle leaves the memory managers. */
    void untrack(V8Object handle) {
        for (MemoryManager manager : new ArrayList<MemoryManager>(memoryManagers)) {
            manager.forget(handle);
        }
    }

    public void addMemoryManager(MemoryManager manager) {
        memoryManagers.add(manager);
    }

    public void removeMemoryManager(MemoryManager manager) {
        memoryManagers.remove(manager);
    }

    /** A script value as J2V8 hands it to Java: Integer for whole numbers in int range, else Double; handles for objects. */
    Object toJava(Object value) {
        if (value == null) {
            return null;
        }
        if (value == org.mozilla.javascript.Undefined.instance) {
            return UNDEFINED;
        }
        if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap();
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (number == (int) number && !(number == 0 && 1 / number < 0)) {
                return (int) number;
            }
            return number;
        }
        if (value instanceof Function) {
            return new V8Function(this, (Scriptable) value);
        }
        if (value instanceof NativeArray) {
            return new V8Array(this, (Scriptable) value);
        }
        if (value instanceof Scriptable) {
            return new V8Object(this, (Scriptable) value);
        }
        return value;
    }

    /** A Java value for the script: handles as their script objects, undefined for the undefined handle. */
    Object toJS(Object value) {
        if (value instanceof V8Object.Undefined) {
            return org.mozilla.javascript.Undefined.instance;
        }
        if (value instanceof V8Object) {
            return ((V8Object) value).object;
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return Context.javaToJS(value, object);
    }
}
