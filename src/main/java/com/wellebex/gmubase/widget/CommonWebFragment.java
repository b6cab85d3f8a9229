package com.wellebex.gmubase.widget;

/**
 * A fragment page that shows a web view (the H5 page, WebGMUFragment).
 */
public abstract class CommonWebFragment extends PageBaseFragment {

    /** The page's web view, or null before its view is created. */
    public abstract LightWebView getWebView();
}
