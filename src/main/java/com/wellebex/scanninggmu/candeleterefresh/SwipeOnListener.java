/*
 * Empty callbacks that SwipeBaseItem calls on status changes, so a subclass overrides only what it
 * needs.
 */
package com.wellebex.scanninggmu.candeleterefresh;

/**
 * Told when a swipe row starts opening, is open and is closed; override what you need.
 */
public class SwipeOnListener {

    public void onStartOpen(SwipeBaseItem layout) {
    }

    public void onOpen(SwipeBaseItem layout) {
    }

    public void onClose(SwipeBaseItem layout) {
    }
}
