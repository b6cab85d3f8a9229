/*
 * Tracks pages as plain objects in two lists, the visible stack and the hidden pages, and closes a
 * page by finishing the activity behind it. activityOf maps each page to its activity, so every
 * close works for activity pages and fragment pages alike. Nothing here locks the lists.
 * back(count), backWithAnim and clearAllPages copy the stack before finishing, because a finishing
 * page may call removePage and shorten it.
 */
package com.wellebex.gmubase.manager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.wellebex.gmubase.widget.IHybridPage;

import java.util.ArrayList;

/**
 * Stack of the open pages, oldest first. A page is a page activity (PageBaseActivity) or the
 * fragment page that a FragmentWrapperActivity hosts; pages add themselves when created and
 * remove themselves when they finish (or are destroyed).
 */
public class PageManager {

    private final ArrayList<Object> mPages = new ArrayList<Object>();
    /** Pages taken off the stack while they stay open (hidePage), e.g. tabs not in front. */
    private final ArrayList<Object> mHiddenPages = new ArrayList<Object>();

    public void addPage(Object page) {
        // Duplicates and null are refused, so a page appears at most once and indexOf never meets
        // a null entry.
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
        // On an empty stack the index is -1, which getPageAt turns into null.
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

    /** Closes the top count pages (counted before any closes: a closing page may leave the stack at once). */
    public void back(int count) {
        ArrayList<Object> pages = new ArrayList<Object>(mPages);
        // Walks down from the top. With 5 pages and count 2, indices 4 and 3 are finished. A count
        // of 0 or less closes nothing, and a count above the size closes all.
        for (int i = pages.size() - 1; i >= 0 && i >= pages.size() - count; i--) {
            FragmentActivity activity = activityOf(pages.get(i));
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /** Forgets the hidden pages (see hidePage). */
    public void clearCachePages() {
        mHiddenPages.clear();
    }

    /** Closes every page (a page already closing, e.g. the one whose finish() clears its stack, is not closed again). */
    public void clearAllPages() {
        for (Object page : new ArrayList<Object>(mPages)) {
            FragmentActivity activity = activityOf(page);
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        // The stack is emptied at once rather than waiting for each page to remove itself; hidden
        // pages stay in mHiddenPages.
        mPages.clear();
    }

    /** The open or hidden page whose page id is pageId, or null. */
    public Object getPage(String pageId) {
        if (pageId == null) {
            return null;
        }
        // The stack is searched before the hidden pages, so a page present in both is found on the
        // stack.
        for (Object page : mPages) {
            if (page instanceof IHybridPage && pageId.equals(((IHybridPage) page).getPageId())) {
                return page;
            }
        }
        for (Object page : mHiddenPages) {
            if (page instanceof IHybridPage && pageId.equals(((IHybridPage) page).getPageId())) {
                return page;
            }
        }
        return null;
    }

    /** The activity that shows page (the page itself, or the activity of a fragment page). */
    public FragmentActivity getContainerActivity(Object page) {
        return activityOf(page);
    }

    /** Drops the page with page id pageId from the stack (the page stays open). */
    public void removePage(String pageId) {
        Object page = getPage(pageId);
        if (page != null) {
            mPages.remove(page);
        }
    }

    /** Takes the page pageId off the stack into the hidden pages (a tab that is not in front). */
    public void hidePage(String pageId) {
        Object page = getPage(pageId);
        // Only a page currently on the stack moves; hiding a page that is already hidden or
        // unknown changes nothing.
        if (page != null && mPages.remove(page)) {
            mHiddenPages.add(page);
        }
    }

    /** Puts the hidden page pageId back on top of the stack. */
    public void showPage(String pageId) {
        Object page = getPage(pageId);
        if (page != null && mHiddenPages.remove(page)) {
            // The page is re-added at the top wherever it sat before hiding, which makes it the
            // current page.
            mPages.add(page);
        }
    }

    public void removeHiddenPage(String pageId) {
        Object page = getPage(pageId);
        if (page != null) {
            mHiddenPages.remove(page);
        }
    }

    /**
     * Closes the top count pages, back to the first page at most (999 goes back to it): the first
     * page and the activity that shows it stay.
     */
    public void backForward(int count) {
        back(Math.min(count, pagesAboveFirst()));
    }

    /** Closes the top page; without animation the screens change at once. */
    public void back(boolean animated) {
        backWithAnim(1, animated);
    }

    /** As backForward(count); without animation the screens change at once. */
    public void backForward(int count, boolean animated) {
        backWithAnim(Math.min(count, pagesAboveFirst()), animated);
    }

    /** The pages on top of the first page that another activity than the first page's shows. */
    private int pagesAboveFirst() {
        FragmentActivity first = activityOf(getPageAt(0));
        int count = 0;
        // Counts down from the top and stops at the first page that shares the first page's
        // activity. For [A, a fragment in A, B, C] it counts C and B, giving 2, so
        // backForward(999) closes only C and B. With fewer than two pages the count is 0.
        for (int i = mPages.size() - 1; i > 0 && activityOf(mPages.get(i)) != first; i--) {
            count++;
        }
        return count;
    }

    /** Closes the top count pages with the window animations enterAnim/exitAnim (0 = none). */
    public void backWithAnim(int count, int enterAnim, int exitAnim) {
        FragmentActivity last = null;
        ArrayList<Object> pages = new ArrayList<Object>(mPages);
        for (int i = pages.size() - 1; i >= 0 && i >= pages.size() - count; i--) {
            FragmentActivity activity = activityOf(pages.get(i));
            if (activity != null) {
                activity.finish();
                last = activity;
            }
        }
        if (last != null) {
            // The loop runs top-down, so last is the lowest closed activity, and only its
            // transition is overridden.
            last.overridePendingTransition(enterAnim, exitAnim);
        }
    }

    /**
     * Closes count pages counting back from the page pageId (it and the ones under it); the pages
     * above it stay.
     */
    public void backFromByPageId(String pageId, int count, boolean animated) {
        // A page id that is unknown or only hidden gives -1 and closes nothing. Example: index 3
        // with count 2 closes indices 3 and 2.
        int index = mPages.indexOf(getPage(pageId));
        for (int i = index; i >= 0 && i > index - count; i--) {
            FragmentActivity activity = activityOf(mPages.get(i));
            if (activity != null) {
                activity.finish();
                if (!animated) {
                    // Zero animations set right after finish replace the window transition, so the
                    // change is instant.
                    activity.overridePendingTransition(0, 0);
                }
            }
        }
    }

    private void backWithAnim(int count, boolean animated) {
        if (animated) {
            back(count);
        } else {
            backWithAnim(count, 0, 0);
        }
    }

    /** The top page handles a press of the back button. */
    public void backButtonClick() {
        Object page = getCurrentPage();
        // A hybrid page decides itself how to go back; any other page just has its activity
        // finished.
        if (page instanceof IHybridPage) {
            ((IHybridPage) page).onBackButtonClicked(null);
        } else {
            back();
        }
    }

    public void killAppProcess() {
        // Ends the whole process without finishing any page or clearing either list.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static FragmentActivity activityOf(Object page) {
        if (page instanceof FragmentActivity) {
            return (FragmentActivity) page;
        }
        if (page instanceof Fragment) {
            // A fragment without an activity gives null here, and the callers then skip that page.
            return ((Fragment) page).getActivity();
        }
        return null;
    }
}
