/*
 * Pairs a node's hit rectangle with its ImageView. GestureDrawline uses contains for hits, the
 * centre for line ends and num for the code, and setPointState swaps the image.
 */
package com.wang.customview.gesture;

import android.widget.ImageView;

import com.wellebex.safe_operation.R;

/**
 * One node of the 3x3 gesture grid: its bounds, its image and its number (1-9, the character it
 * adds to the pattern).
 */
public class GesturePoint {

    private final int leftX;
    private final int rightX;
    private final int topY;
    private final int bottomY;
    private final ImageView image;
    private final int num;

    public GesturePoint(int leftX, int rightX, int topY, int bottomY, ImageView image, int num) {
        this.leftX = leftX;
        this.rightX = rightX;
        this.topY = topY;
        this.bottomY = bottomY;
        this.image = image;
        this.num = num;
    }

    public boolean contains(float x, float y) {
        // Left and top edges count as inside and right and bottom edges as outside, so two nodes
        // that share an edge never both match.
        return x >= leftX && x < rightX && y >= topY && y < bottomY;
    }

    public int getCenterX() {
        // An integer midpoint: 0 and 101 give 50.
        return (leftX + rightX) / 2;
    }

    public int getCenterY() {
        return (topY + bottomY) / 2;
    }

    public int getNum() {
        return num;
    }

    public void setPointState(int state) {
        // Any state other than selected or wrong shows the normal image.
        if (state == GestureConstant.POINT_STATE_SELECTED) {
            image.setImageResource(R.drawable.gesture_node_pressed);
        } else if (state == GestureConstant.POINT_STATE_WRONG) {
            image.setImageResource(R.drawable.gesture_node_wrong);
        } else {
            image.setImageResource(R.drawable.gesture_node_normal);
        }
    }
}
