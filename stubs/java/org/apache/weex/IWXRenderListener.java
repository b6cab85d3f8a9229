// Stand-in for the Weex SDK (org.apache.weex), not served by any registry.
package org.apache.weex;

import android.view.View;

/**
 * Only onViewCreated; Weex's listener also declares onRenderSuccess, onRefreshSuccess and
 * onException.
 */
public interface IWXRenderListener {
    /** The page's root view is ready to be put on screen. */
    void onViewCreated(WXSDKInstance instance, View view);
}
