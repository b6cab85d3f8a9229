/*
 * Covers the two steps of loading a preview. reqeustMiniInfo answers through the nested Callback,
 * while requestMiniResource signals through a Handler message instead.
 */
package com.wellebex.gmubase.Interface;

import android.os.Handler;

import org.json.JSONObject;

/**
 * Fetches the info and the package of a mini app preview (the input params carry
 * isMiniPreview/previewId); a debug module supplies it (found by GmuManager.getPreviewUpdateManager).
 */
public interface IPreviewUpdateManager {
    /** The preview's info (showName, icon, ...) to callback; onError("noData") when there is none. */
    void reqeustMiniInfo(JSONObject inputParams, Callback callback);

    /** Installs the preview package; sends message 111 to handler when it is in place. */
    void requestMiniResource(JSONObject inputParams, Handler handler);

    /**
     * onSuccess receives the info object; onError receives a reason string such as "noData".
     */
    interface Callback {
        void onSuccess(JSONObject data);

        void onError(String error);
    }
}
