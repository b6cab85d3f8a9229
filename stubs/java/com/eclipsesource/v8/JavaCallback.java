/*
 * Replacement of J2V8 (com.eclipsesource.v8) on Rhino: J2V8 is served only for x86 Linux, so the members
 * LMAV8Bridge and V8ParamsReadUtil call are written here and do their work in Rhino (org.mozilla:rhino).
 */
package com.eclipsesource.v8;

/**
 * A Java function that scripts call by the name it was registered under (V8Object.registerJavaMethod).
 */
public interface JavaCallback {

    /** receiver is the script's this, parameters its arguments; the result goes back to the script. */
    Object invoke(V8Object receiver, V8Array parameters);
}
