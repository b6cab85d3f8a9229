// Stand-in for the Weex SDK (org.apache.weex), not served by any registry.
package org.apache.weex.common;

/** What the http adapter got: status code (or -1), body bytes, or an error message. */
public class WXResponse {
    /**
     * Weex's WXResponse also carries errorCode and data.
     */
    public String statusCode;
    public byte[] originalData;
    public String errorMsg;
}
