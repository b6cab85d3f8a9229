/*
 * Public mutable fields for a native plugin's frame, references, type, parameters and page.
 */
package com.wellebex.miniapp.manager;

import org.json.JSONObject;

public class NativePluginHolder {
    public int x;
    public int y;
    public int width;
    public int height;
    public String parentRef;
    public String type;
    public String ref;
    public JSONObject params;
    public String pageid;
}
