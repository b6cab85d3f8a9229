package com.wellebex.gmubase.Interface;

/**
 * Told when the page's window changes size (e.g. on rotation).
 */
public interface IWindowSizeChanged {
    void onChanged(int width, int height);
}
