/*
 * Registers itself as a global layout listener of the root view when constructed. On every layout
 * pass it measures how much of the root view's height the visible window frame leaves out.
 * Crossing a quarter of that height flips mOpened and notifies the listeners once per change.
 * releaseWatcher drops the listeners and unregisters from the view tree.
 */
package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells when the soft keyboard opens and closes, from the visible height of the activity's root view.
 */
public class SoftKeyboardStateWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> mListeners = new ArrayList<SoftKeyboardStateListener>();
    private final View mRootView;
    /**
     * The last state reported, so listeners hear of each change once and not on every layout pass.
     */
    private boolean mOpened;

    public SoftKeyboardStateWatcher(View rootView, Activity activity) {
        mRootView = rootView;
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        mRootView.getWindowVisibleDisplayFrame(visible);
        // For example, a root height of 2000 px and a visible frame of 1200 px give hidden = 800.
        // The threshold is 2000 / 4 = 500, so the keyboard counts as open and the listeners get
        // 800.
        int hidden = mRootView.getRootView().getHeight() - visible.height();
        // more than a quarter of the screen covered: the keyboard is up
        if (!mOpened && hidden > mRootView.getRootView().getHeight() / 4) {
            mOpened = true;
            // Iterates over a copy so a listener may add listeners, or release the watcher, during
            // the callback without a ConcurrentModificationException.
            for (SoftKeyboardStateListener listener : new ArrayList<SoftKeyboardStateListener>(mListeners)) {
                listener.onSoftKeyboardOpened(hidden);
            }
        } else if (mOpened && hidden <= mRootView.getRootView().getHeight() / 4) {
            mOpened = false;
            for (SoftKeyboardStateListener listener : new ArrayList<SoftKeyboardStateListener>(mListeners)) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        mListeners.add(listener);
    }

    /** Stops watching. */
    public void releaseWatcher() {
        mListeners.clear();
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
