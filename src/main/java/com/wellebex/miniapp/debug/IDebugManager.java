/*
 * Declares start, stop with a force flag, and a setter for the current JS bridge.
 */
package com.wellebex.miniapp.debug;

import com.wellebex.miniapp.ILMAJSBridge;

public interface IDebugManager {

    void stop(boolean force);

    void start();

    void setCurrentJSBridge(ILMAJSBridge jsBridge);
}
