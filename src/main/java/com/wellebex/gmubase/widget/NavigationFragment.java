/*
 * Gives a fragment page a way to find which of its child pages is on screen.
 */
package com.wellebex.gmubase.widget;

import androidx.fragment.app.Fragment;

/**
 * A fragment page that hosts other fragment pages as its children, one shown at a time.
 */
public class NavigationFragment extends PageBaseFragment {

    /** The child page shown now (the last one not hidden), or null. */
    public Fragment getCurrentFragment() {
        Fragment current = null;
        // For example, children A hidden, B shown and C shown give C; when all are hidden the
        // result is null.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (!child.isHidden()) {
                current = child;
            }
        }
        return current;
    }
}
