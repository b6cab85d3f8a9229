/*
 * Makes a list row whose last child slides sideways to uncover its first child. The slide is
 * driven by a ViewDragHelper that captures only the last child and keeps its left edge between 0
 * and minus the first child's width. Drags, flings and the open/close calls all pass each new left
 * edge to dispatchStatus. dispatchStatus turns that edge into CLOSE, OPENING or OPEN and tells the
 * swipe listeners only when the status changes. The notify flag set by the latest move decides
 * whether listeners hear about the positions that follow. A touch sequence in which nothing was
 * captured ends as a click on the item of the enclosing AdapterView.
 */
package com.wellebex.scanninggmu.candeleterefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A list row that swipes open: its last child (the surface) slides left to show its first child
 * (the actions, lying at the right edge). A tap that is no swipe clicks the row in its list.
 */
public class SwipeBaseItem extends FrameLayout {

    private enum Status {
        CLOSE, OPENING, OPEN
    }

    private final ViewDragHelper dragHelper;
    private final List<SwipeOnListener> swipeListeners = new ArrayList<SwipeOnListener>();
    private final List<SwipeLayoutOnListenerI> layoutListeners = new ArrayList<SwipeLayoutOnListenerI>();
    /**
     * Last status dispatched; it is compared with the new one so that listeners fire only on a
     * change.
     */
    private Status status = Status.CLOSE;
    /**
     * Set by each move and by each capture. While false, status is still tracked but no listener
     * is called, so a silent open(false, false) stays silent.
     */
    private boolean notify = true;
    /**
     * Cleared on ACTION_DOWN and set when the surface is captured. An ACTION_UP with it still
     * false counts as a tap.
     */
    private boolean dragged;

    public SwipeBaseItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the surface can be dragged; the actions child stays in place beneath it.
                return child == getSurfaceView();
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                dragged = true;
                notify = true;
                // Once a horizontal drag has begun, the ancestor may no longer take the gesture
                // over, for example as a list scroll.
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getDragDistance();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Keeps left within [-dragDistance, 0]. With actions 120 px wide, a drag to -200
                // stops at -120 and a drag to +30 stays at 0.
                return Math.max(-getDragDistance(), Math.min(0, left));
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                dispatchStatus(left);
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // A leftward fling opens and a rightward one closes. With no horizontal speed the
                // row opens only past halfway: for 120 px actions the limit is -120/2 = -60, so
                // left -61 opens and -60 closes.
                if (xvel < 0 || (xvel == 0 && releasedChild.getLeft() < -getDragDistance() / 2)) {
                    open(true, true);
                } else {
                    close(true, true);
                }
            }
        });
    }

    public void addSwipeListener(SwipeOnListener listener) {
        swipeListeners.add(listener);
    }

    public void addOnLayoutListener(SwipeLayoutOnListenerI listener) {
        layoutListeners.add(listener);
    }

    /** Slides the row closed, telling the swipe listeners. */
    public void close() {
        close(true, true);
    }

    /** smooth: slide there (else jump); notify: tell the swipe listeners. */
    public void open(boolean smooth, boolean notify) {
        moveTo(-getDragDistance(), smooth, notify);
    }

    public void close(boolean smooth, boolean notify) {
        moveTo(0, smooth, notify);
    }

    private void moveTo(int left, boolean smooth, boolean notify) {
        View surface = getSurfaceView();
        // With no children there is nothing to move, and the status stays as it was.
        if (surface == null) {
            return;
        }
        // Stored so that the dispatchStatus calls made while the helper settles, through
        // onViewPositionChanged, follow this move's choice.
        this.notify = notify;
        if (smooth) {
            // smoothSlideViewTo returns false when the surface is already at the target. No
            // animation runs then, so the status is dispatched at once.
            if (dragHelper.smoothSlideViewTo(surface, left, surface.getTop())) {
                // computeScroll then steps the slide on each frame.
                postInvalidateOnAnimation();
            } else {
                dispatchStatus(surface.getLeft());
            }
        } else {
            // offsetLeftAndRight takes a delta: going from -120 to 0 offsets by +120.
            surface.offsetLeftAndRight(left - surface.getLeft());
            dispatchStatus(left);
        }
    }

    private void dispatchStatus(int left) {
        // With a drag distance of 0 (fewer than two children, or not yet laid out), left 0 matches
        // CLOSE first, so the row never reports OPEN.
        Status now = left == 0 ? Status.CLOSE : left == -getDragDistance() ? Status.OPEN : Status.OPENING;
        Status before = status;
        status = now;
        if (!notify || now == before) {
            return;
        }
        // Iterates over a copy so that a listener may add listeners during the callback. Going
        // from OPEN to OPENING, which starts a close, fires nothing; only CLOSE to OPENING counts
        // as a start.
        for (SwipeOnListener listener : new ArrayList<SwipeOnListener>(swipeListeners)) {
            if (now == Status.OPENING && before == Status.CLOSE) {
                listener.onStartOpen(this);
            } else if (now == Status.OPEN) {
                listener.onOpen(this);
            } else if (now == Status.CLOSE) {
                listener.onClose(this);
            }
        }
    }

    private View getSurfaceView() {
        // The last child is drawn on top, so it is the part that covers the actions.
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private int getDragDistance() {
        // The width of the first child, which is 0 before layout.
        return getChildCount() < 2 ? 0 : getChildAt(0).getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (SwipeLayoutOnListenerI listener : layoutListeners) {
            listener.onLayout(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The helper starts intercepting once a move turns into a drag of the surface, and then
        // handles the rest of the gesture.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragged = false;
        }
        dragHelper.processTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !dragged) {
            performItemClick();
        }
        // Always consumes the event, so this row receives the whole sequence, including the
        // ACTION_UP that the tap check needs.
        return true;
    }

    @Override
    public void computeScroll() {
        // continueSettling advances the slide and returns true while it has not finished, so
        // another frame is requested.
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    /** Clicks the list item this row is in. */
    private void performItemClick() {
        View row = this;
        ViewParent parent = getParent();
        // Climbs until the parent is the AdapterView, leaving row as the AdapterView's direct
        // child, which is the view the position is asked for.
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            // With no AdapterView above, or a row the list does not know, the tap does nothing.
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
    }
}
