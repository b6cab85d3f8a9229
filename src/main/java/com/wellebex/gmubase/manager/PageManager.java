package com.wellebex.gmubase.manager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.widget.IHybridPage;

import java.util.ArrayList;

/**
 * Stack of the open pages, oldest first. A page is a page activity (PageBaseActivity) or the
 * fragment page that a FragmentWrapperActivity hosts; pages add themselves when created and
 * remove themselves when destroyed.
 */
public class PageManager {

    private final ArrayList<Object> mPages = new ArrayList<Object>();

    public void addPage(Object page) {
        if (page != null && !mPages.contains(page)) {
            mPages.add(page);
        }
    }

    public void removePage(Object page) {
        mPages.remove(page);
    }

    public int getPageCount() {
        return mPages.size();
    }

    /** The page at index (0 = the oldest, e.g. the main tab host), or null. */
    public Object getPageAt(int index) {
        return index >= 0 && index < mPages.size() ? mPages.get(index) : null;
    }

    public Object getCurrentPage() {
        return getPageAt(mPages.size() - 1);
    }

    /** The activity of the top page, or null when no page is open. */
    public FragmentActivity getCurrentActivity() {
        return activityOf(getCurrentPage());
    }

    public String getCurrentPageId() {
        Object page = getCurrentPage();
        return page instanceof IHybridPage ? ((IHybridPage) page).getPageId() : null;
    }

    /** Closes the top page. */
    public void back() {
        FragmentActivity activity = getCurrentActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /** Closes every page. */
    public void clearAllPages() {
        for (Object page : new ArrayList<Object>(mPages)) {
            FragmentActivity activity = activityOf(page);
            if (activity != null) {
                activity.finish();
            }
        }
        mPages.clear();
    }

    public void killAppProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static FragmentActivity activityOf(Object page) {
        if (page instanceof FragmentActivity) {
            return (FragmentActivity) page;
        }
        if (page instanceof Fragment) {
            return ((Fragment) page).getActivity();
        }
        return null;
    }
}
