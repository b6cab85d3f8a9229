/*
 * A native view layered over web content. It carries an id and a JSON param that callers set and
 * read back, and it reports events to the listener given by setEventListener. create builds it
 * inside a parent and destroy releases it; onAttach receives a state object.
 */
package com.wellebex.gmubase.Interface;

import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * A native view that a page places over its web content (cover-view, cover-image, ...), created,
 * updated and removed from the page's JS.
 */
public interface INativePlugin {
    void setEventListener(INativePluginEvent pluginEvent);

    void setPluginId(String pluginId);

    String getPluginId();

    /** Creates the view of type at x, y with the given size in parent. */
    void create(String type, int x, int y, int width, int height, ViewGroup parent);

    void onAttach(JSONObject state);

    void setParam(JSONObject param);

    JSONObject getParam();

    void destroy();
}
