/*
 * Callback that SwipeBaseItem calls after each of its layout passes.
 */
package com.wellebex.scanninggmu.candeleterefresh;

/**
 * Told when a swipe row has been laid out (e.g. to put it back open or closed).
 */
public interface SwipeLayoutOnListenerI {

    void onLayout(SwipeBaseItem v);
}
