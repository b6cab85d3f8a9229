/*
 * Contract for a share target: init with a context and its JSON config, register a result callback
 * with setShareCallBack, then call share to send the payload.
 */
package com.wellebex.share.widget;

import android.content.Context;

import org.json.JSONObject;

/**
 * A share target (WeChat chat, Moments, ...): set up from its config (e.g. wechat_appKey), then
 * share() sends the payload its AbstractShareWidget holds.
 */
public interface IShareWidget {
    void init(Context context, JSONObject config);

    void share();

    void setShareCallBack(IShareCallBack callBack);
}
