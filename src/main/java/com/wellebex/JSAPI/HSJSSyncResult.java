/*
 * Builds the JSON text a page receives from a synchronous JS-API call. One result object is filled
 * by generateSuccessInfo or generateFailInfo, and toString hands back its text. Each generate call
 * replaces "info" and drops any earlier "data", so only the last call on an instance counts. The
 * String helpers chain a generate call with toString.
 */
package com.wellebex.JSAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of a synchronous JS-API call, as the text the page gets back: the same
 * {"info":{..},"data":..} shape the asynchronous callbacks send.
 */
public class HSJSSyncResult {

    /**
     * Shared by every generate call and starts empty, so toString before any call gives "{}".
     */
    private final JSONObject mResult = new JSONObject();

    /** Makes this a success with data (left out when null or empty); returns this. */
    public HSJSSyncResult generateSuccessInfo(JSONObject data) {
        // An empty object counts as no data: passing {} gives {"info":{...}} with no "data" key.
        return success(data != null && data.length() > 0 ? data : null);
    }

    /** Makes this a success with the array data (left out when null); returns this. */
    public HSJSSyncResult generateSuccessInfo(JSONArray data) {
        return success(data);
    }

    private HSJSSyncResult success(Object data) {
        try {
            JSONObject info = new JSONObject();
            info.put("error_code", "0");
            info.put("error_message", "success");
            mResult.put("info", info);
            // Dropped first so that data from an earlier success does not survive a later success
            // without data.
            mResult.remove("data");
            if (data != null) {
                mResult.put("data", data);
            }
        } catch (JSONException ignored) {
        }
        return this;
    }

    /**
     * Makes this a failure with errorCode (one of JSErrors') and the details errorMsg; a param
     * without a message is a plugin's own error object, sent as 10004 with its code in error_no.
     * Returns this.
     */
    public HSJSSyncResult generateFailInfo(JSONObject param, String errorCode, String errorMsg) {
        try {
            JSONObject info = new JSONObject();
            // The plugin-error layout is chosen only when param is given and errorMsg is empty.
            // For example, param {"k":1}, errorCode "x" and errorMsg "" give error_code "10004",
            // error_no "x" and error_message "{\"k\":1}".
            if (param != null && (errorMsg == null || errorMsg.length() == 0)) {
                info.put("error_code", "10004");
                info.put("error_no", errorCode);
                info.put("error_info", param);
                info.put("error_message", param.toString());
                info.put("error_extinfo", "API内部错误:API内部处理失败");
            } else {
                info.put("error_code", errorCode);
                info.put("error_no", errorCode);
                // A code missing from ERROR_MAP yields null, and org.json's put with a null value
                // leaves the key out.
                info.put("error_message", JSErrors.ERROR_MAP.get(errorCode));
                info.put("error_info", JSErrors.ERROR_MAP.get(errorCode));
                info.put("error_extinfo", errorMsg);
            }
            mResult.put("info", info);
            mResult.remove("data");
        } catch (JSONException ignored) {
        }
        return this;
    }

    public String generateSuccessInfoString(JSONObject data) {
        return generateSuccessInfo(data).toString();
    }

    public String generateFailInfoString(JSONObject param, String errorCode, String errorMsg) {
        return generateFailInfo(param, errorCode, errorMsg).toString();
    }

    @Override
    public String toString() {
        return mResult.toString();
    }
}
