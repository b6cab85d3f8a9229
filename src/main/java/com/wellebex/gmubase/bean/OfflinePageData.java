/*
 * String builders only, with no instance state; both overloads produce the same two-key JSON
 * shape.
 */
package com.wellebex.gmubase.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page an offline package was first opened in, stored as JSON {"pageId":..,"url":..}.
 */
public class OfflinePageData {

    public static String generateOfflinePageDataStr(String pageId, String url) {
        JSONObject json = new JSONObject();
        try {
            // Nulls become "", so both keys are always present: ("p1", null) gives
            // {"pageId":"p1","url":""}.
            json.put("pageId", pageId == null ? "" : pageId);
            json.put("url", url == null ? "" : url);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    /** The cleared entry: no page. */
    public static String generateOfflinePageDataStr() {
        return generateOfflinePageDataStr("", "");
    }
}
