/*
 * Wraps one parsed GMU config JSON object and carries it across Parcel boundaries as its JSON
 * text. The getters read straight from the wrapped object, so config and inputParams are null when
 * absent, while name and page fall back to empty strings. writeToParcel stores the text, and
 * CREATOR parses it back; text that does not parse gives an empty config instead of an exception.
 */
package com.wellebex.gmubase.manager;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One GMU (framework module) config, as read from gmu/&lt;name&gt;.json: "name", "page" (class of
 * the screen: an Activity, or a Fragment that FragmentWrapperActivity or a tab hosts),
 * "inputParams" (merged with the query of the gmu:// url and the caller's params), "config",
 * "style" (colours) and, for the tab host, "mainMenus" ([{title, icon, page, needLogin}]).
 */
public class GmuConfig implements Parcelable {

    public static final Creator<GmuConfig> CREATOR = new Creator<GmuConfig>() {
        @Override
        public GmuConfig createFromParcel(Parcel in) {
            try {
                return new GmuConfig(new JSONObject(in.readString()));
            } catch (JSONException e) {
                return new GmuConfig(null);
            }
        }

        @Override
        public GmuConfig[] newArray(int size) {
            return new GmuConfig[size];
        }
    };

    private final JSONObject mJson;

    public GmuConfig(JSONObject json) {
        // A null json becomes an empty object, so no getter needs a null check on mJson.
        mJson = json == null ? new JSONObject() : json;
    }

    public String getName() {
        return mJson.optString("name");
    }

    public String getPage() {
        return mJson.optString("page");
    }

    public JSONObject getConfig() {
        return mJson.optJSONObject("config");
    }

    public JSONObject getInputParams() {
        return mJson.optJSONObject("inputParams");
    }

    public JSONArray getMainMenus() {
        JSONArray menus = mJson.optJSONArray("mainMenus");
        // Gives an empty array when absent, so callers can iterate without checking.
        return menus == null ? new JSONArray() : menus;
    }

    /** Colour of style[key] ("#RRGGBB" or "#AARRGGBB"); 0 when missing or not a colour. */
    public int getStyleColor(String key) {
        JSONObject style = mJson.optJSONObject("style");
        // The null fallback keeps a missing key apart from an empty string.
        String value = style == null ? null : style.optString(key, null);
        if (value == null) {
            return 0;
        }
        try {
            // For example "#FF0000" gives 0xFFFF0000. A value Color.parseColor rejects throws
            // IllegalArgumentException and yields 0, the same as a missing key.
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJson.toString());
    }

    /** The whole config, e.g. to pass it to the page in an intent extra. */
    public String toJSONString() {
        return mJson.toString();
    }
}
