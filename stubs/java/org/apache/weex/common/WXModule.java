// Stand-in for the Weex SDK (org.apache.weex), not served by any registry.
package org.apache.weex.common;

import org.apache.weex.WXSDKInstance;

/** Base of native modules; one object per module name and page instance. */
public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;

    /**
     * Weex's WXModule has further lifecycle hooks.
     */
    public void onActivityDestroy() {
    }
}
