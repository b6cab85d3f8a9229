// Stand-in for the Weex SDK (org.apache.weex), not served by any registry.
package org.apache.weex.common;

import java.util.Map;

/** A request of the stream module, handed to the http adapter. */
public class WXRequest {
    /** request headers */
    public Map<String, String> paramMap;
    public String url;
    public String method;
    public String body;
    public int timeoutMs = 3000;
}
