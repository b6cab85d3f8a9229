/*
 * Holds a native reference as a long; on finalization asks the manager's bridge, if one exists, to
 * dispose it, then zeroes the field.
 */
package com.wellebex.miniapp;

public class LMAJSCoreObject {

    public static final String TAG = LMAJSCoreObject.class.getName();
    public long objectNativeRef;

    @Override
    protected void finalize() throws Throwable {
        if(LMAJSCoreManager.getInstance().getBridge() != null)
            LMAJSCoreManager.getInstance().getBridge().disposeNativeRef(this);
        objectNativeRef = 0;
        super.finalize();
    }
}
