/*
 * Two values, read and set through SwipeBaseAdapter's getMode and setMode.
 */
package com.wellebex.scanninggmu.candeleterefresh;

/**
 * How many rows of a swipe list may be open at once.
 */
public enum Mode {
    Single, Multiple
}
