/*
 * A height of 0 is how a listener learns that the keyboard is hidden.
 */
package com.wellebex.gmubase.Interface;

/**
 * Told when the soft keyboard's height changes (0 when it hides).
 */
public interface IKeyBoardHeightChanged {
    void onChanged(int height);
}
