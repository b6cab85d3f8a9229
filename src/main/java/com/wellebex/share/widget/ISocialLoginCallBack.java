/*
 * Single callback that receives the JSON result of a social login.
 */
package com.wellebex.share.widget;

import org.json.JSONObject;

/**
 * Result of a social (WeChat) login: {result: {...}}.
 */
public interface ISocialLoginCallBack {
    void loginResult(JSONObject result);
}
