/*
 * The framework's form of a page request; only the target Uri is exposed.
 */
package com.wellebex.gmubase.webview;

import android.net.Uri;

/**
 * A request a page makes (the url it navigates to), as a web view's client gets it.
 */
public interface IWebResourceRequest {

    Uri getUrl();
}
