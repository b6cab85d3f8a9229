/*
 * Replacement of J2V8 (com.eclipsesource.v8) on Rhino: J2V8 is served only for x86 Linux, so the members
 * LMAV8Bridge and V8ParamsReadUtil call are written here and do their work in Rhino (org.mozilla:rhino).
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.RhinoException;

/**
 * An error a script raised (syntax error, thrown value, failed lookup), with the script's stack.
 */
public class V8ScriptException extends RuntimeException {

    /**
     * J2V8's V8ScriptException is abstract and extends V8RuntimeException; this one extends
     * RuntimeException directly.
     */
    private final String jsStackTrace;

    V8ScriptException(RhinoException cause) {
        super(cause.details(), cause);
        jsStackTrace = cause.getScriptStackTrace();
    }

    /** The stack of the script at the error ("\tat script:3 (f)" lines). */
    public String getJSStackTrace() {
        return jsStackTrace;
    }
}
