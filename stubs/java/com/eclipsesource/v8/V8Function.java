/*
 * Replacement of J2V8 (com.eclipsesource.v8) on Rhino: J2V8 is served only for x86 Linux, so the members
 * LMAV8Bridge and V8ParamsReadUtil call are written here and do their work in Rhino (org.mozilla:rhino).
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * A handle on a script function, kept to be called later (e.g. by a timer).
 */
public class V8Function extends V8Object {

    V8Function(V8 v8, Scriptable function) {
        super(v8, function);
    }

    /** Calls the function with receiver as this (the global object when null) and the elements of parameters. */
    public Object call(V8Object receiver, V8Array parameters) {
        Context cx = v8.enter();
        try {
            Scriptable thisObj = receiver == null ? v8.object : receiver.object;
            Object[] args = new Object[parameters == null ? 0 : parameters.length()];
            for (int i = 0; i < args.length; i++) {
                args[i] = v8.toJS(parameters.get(i));
            }
            return v8.toJava(((Function) object).call(cx, v8.object, thisObj, args));
        } catch (RhinoException e) {
            throw new V8ScriptException(e);
        } finally {
            Context.exit();
        }
    }
}
