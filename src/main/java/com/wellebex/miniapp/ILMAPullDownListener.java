/*
 * A single callback with no arguments and no result, invoked for a pull-down.
 */
package com.wellebex.miniapp;

public interface ILMAPullDownListener {
    void onPullDown();
}
