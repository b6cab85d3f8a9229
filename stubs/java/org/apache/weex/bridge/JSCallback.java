// Stand-in for the Weex SDK (org.apache.weex), not served by any registry.
package org.apache.weex.bridge;

/** A page's function handed to a module method; invoke answers once, invokeAndKeepAlive may answer again. */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
