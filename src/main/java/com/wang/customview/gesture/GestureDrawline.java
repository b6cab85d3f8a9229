/*
 * Turns touch events over the node list into a code. onTouchEvent adds nodes in the order they are
 * touched to lineList, and onDraw joins them and trails a line to the finger. On lift the node
 * numbers become the code string. lineList, isWrong and isDrawEnable make up the state that
 * clearDrawlineState resets after a pattern.
 */
package com.wang.customview.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The line layer under the gesture grid: a finger drawn over the nodes selects them in order and
 * lines join them. On lift the pattern (the node numbers, e.g. "1235") goes to the callback; in
 * verify mode it is also compared with the password (checkedSuccess / checkedFail, the wrong nodes
 * turn red). Drawing stays off after a pattern until clearDrawlineState resets the grid.
 */
public class GestureDrawline extends View {

    public interface GestureCallBack {
        /** The pattern just drawn. */
        void onGestureCodeInput(String inputCode);

        /** Verify mode: the pattern is the password. */
        void checkedSuccess();

        /** Verify mode: the pattern is not the password. */
        void checkedFail();
    }

    /**
     * All nodes, supplied by the caller; pointAt searches them and clearDrawlineState resets them.
     */
    private final List<GesturePoint> list;
    private final boolean isVerify;
    /**
     * Used only in verify mode and compared with equals, so node order matters: 1235 and 5321
     * differ.
     */
    private final String passWord;
    private final GestureCallBack callBack;
    /**
     * The selected nodes in order, each at most once.
     */
    private final List<GesturePoint> lineList = new ArrayList<GesturePoint>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean isDrawEnable = true;
    /**
     * Set by a wrong verify; it switches the line colour until the reset.
     */
    private boolean isWrong = false;
    /**
     * The finger position; -1 marks no finger and hides the trailing line.
     */
    private float fingerX = -1;
    private float fingerY = -1;

    public GestureDrawline(Context context, List<GesturePoint> list, boolean isVerify, String passWord,
                           GestureCallBack callBack) {
        super(context);
        this.list = list;
        this.isVerify = isVerify;
        this.passWord = passWord;
        this.callBack = callBack;
        paint.setStyle(Paint.Style.STROKE);
        // Three dp of line width, converted to pixels by the density.
        paint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 3);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isDrawEnable) {
            // Touches are still consumed while drawing is off, so the views beneath never get
            // them.
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                GesturePoint point = pointAt(event.getX(), event.getY());
                // A node already in the path is skipped, so passing over it again adds nothing to
                // the code.
                if (point != null && !lineList.contains(point)) {
                    // DOWN and MOVE are handled alike, so a touch that starts between nodes still
                    // picks up nodes as it moves.
                    point.setPointState(GestureConstant.POINT_STATE_SELECTED);
                    lineList.add(point);
                }
                fingerX = event.getX();
                fingerY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Only fingerX is reset, since onDraw tests only that one.
                fingerX = -1;
                if (lineList.isEmpty()) {
                    // A touch that hit no node leaves drawing on and calls nothing.
                    break;
                }
                // Stays off until clearDrawlineState or setDrawLineEnable turns it back on.
                isDrawEnable = false;
                StringBuilder code = new StringBuilder();
                for (GesturePoint p : lineList) {
                    // Example: touching nodes numbered 1, 2, 3, then 5 gives the code 1235.
                    code.append(p.getNum());
                }
                // Runs in both modes, before the verify callbacks.
                callBack.onGestureCodeInput(code.toString());
                if (isVerify) {
                    // A null password never matches, so the pattern counts as wrong.
                    if (code.toString().equals(passWord)) {
                        callBack.checkedSuccess();
                    } else {
                        isWrong = true;
                        for (GesturePoint p : lineList) {
                            p.setPointState(GestureConstant.POINT_STATE_WRONG);
                        }
                        callBack.checkedFail();
                    }
                }
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(isWrong ? Color.parseColor("#EF384E") : Color.parseColor("#1E6FD9"));
        // Starts at 1 so each segment joins a node to the one before it; a single node draws no
        // segment.
        for (int i = 1; i < lineList.size(); i++) {
            GesturePoint a = lineList.get(i - 1);
            GesturePoint b = lineList.get(i);
            canvas.drawLine(a.getCenterX(), a.getCenterY(), b.getCenterX(), b.getCenterY(), paint);
        }
        // The trailing segment runs from the last node to the finger while it is down.
        if (fingerX >= 0 && !lineList.isEmpty()) {
            GesturePoint last = lineList.get(lineList.size() - 1);
            canvas.drawLine(last.getCenterX(), last.getCenterY(), fingerX, fingerY, paint);
        }
    }

    /** After delayTime ms: nodes back to normal, lines gone, drawing on again. */
    public void clearDrawlineState(long delayTime) {
        // Runs on the UI thread after the delay, so the finished or wrong pattern stays visible
        // for delayTime ms.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Resets every node, not only the selected ones.
                for (GesturePoint p : list) {
                    p.setPointState(GestureConstant.POINT_STATE_NORMAL);
                }
                lineList.clear();
                isWrong = false;
                isDrawEnable = true;
                invalidate();
            }
        }, delayTime);
    }

    public void setDrawLineEnable(boolean enable) {
        // Only the flag changes; the selected nodes and lines stay.
        isDrawEnable = enable;
    }

    private GesturePoint pointAt(float x, float y) {
        // The first node whose bounds hold the point wins; between nodes the result is null.
        for (GesturePoint p : list) {
            if (p.contains(x, y)) {
                return p;
            }
        }
        return null;
    }
}
