/*
 * Registers one global-layout listener on the activity's decor view at construction and compares
 * each layout's visible frame with the last values kept in the fields. Keyboard height and window
 * size are tracked and reported separately. Listeners set later hear only of changes that happen
 * after they are set. hideSoftInputWindow works on its own through InputMethodManager.
 */
package com.wellebex.gmubase.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.wellebex.gmubase.Interface.IKeyBoardHeightChanged;
import com.wellebex.gmubase.Interface.IWindowSizeChanged;

/**
 * Watches a page's window: tells the soft keyboard's height (0 when it is hidden) and the size of the
 * visible window area when they change, and hides the keyboard on request.
 */
public class SoftInputAdapter {

    private final Activity mActivity;
    private IKeyBoardHeightChanged mKeyBoardListener;
    private IWindowSizeChanged mWindowSizeListener;
    private int mKeyboardHeight;
    private int mWidth;
    private int mHeight;

    public SoftInputAdapter(Activity activity) {
        mActivity = activity;
        final View decor = activity.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                decor.getWindowVisibleDisplayFrame(visible);
                int rootHeight = decor.getRootView().getHeight();
                // less than a quarter of the window hidden is a system bar, not a keyboard
                int hidden = rootHeight - visible.bottom;
                // E.g. with a root of 2000 px and a visible bottom of 1100, 900 px are hidden,
                // which is more than 500, so 900 is reported; a visible bottom of 1880 hides 120,
                // reported as 0.
                int keyboard = hidden > rootHeight / 4 ? hidden : 0;
                // Reports only on change, so repeated layouts with the keyboard open don't repeat
                // the callback.
                if (keyboard != mKeyboardHeight) {
                    mKeyboardHeight = keyboard;
                    if (mKeyBoardListener != null) {
                        mKeyBoardListener.onChanged(keyboard);
                    }
                }
                // Width comes from the visible frame, but height comes from the decor view itself.
                if (visible.width() != mWidth || decor.getHeight() != mHeight) {
                    // The first measurement only seeds the fields and is not reported, so size
                    // listeners hear only of later changes.
                    boolean first = mWidth == 0 && mHeight == 0;
                    mWidth = visible.width();
                    mHeight = decor.getHeight();
                    if (!first && mWindowSizeListener != null) {
                        mWindowSizeListener.onChanged(mWidth, mHeight);
                    }
                }
            }
        });
    }

    public void setKeyBoardStateListener(IKeyBoardHeightChanged listener) {
        mKeyBoardListener = listener;
    }

    public void setWindowSizeChangedListener(IWindowSizeChanged listener) {
        mWindowSizeListener = listener;
    }

    public void hideSoftInputWindow() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = mActivity.getCurrentFocus();
        if (imm != null) {
            // Falls back to the decor view's window token when no view has focus; the flags are 0.
            imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken()
                    : mActivity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}
