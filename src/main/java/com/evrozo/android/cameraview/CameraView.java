/*
 * Stacks two full-size children in a FrameLayout: the preview surface first, then the finder, so
 * the finder draws on top. CameraActivity reaches both through the getters.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * The OCR camera's screen: the preview surface with the finder frame over it.
 */
public class CameraView extends FrameLayout {

    private final SurfaceView surfaceView;
    private final FinderView finderView;

    /**
     * Usable from XML since it takes an AttributeSet; the children are built in code, not from the
     * layout.
     */
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        finderView = new FinderView(context);
        addView(finderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public FinderView getFinderView() {
        return finderView;
    }
}
