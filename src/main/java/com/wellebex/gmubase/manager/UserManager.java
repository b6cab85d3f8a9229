/*
 * Reads the host-written profile JSON from HybridCore on every getter call and returns one field.
 * Nothing is cached, so two getters can see different profiles if the host rewrites it in between.
 */
package com.wellebex.gmubase.manager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user.
 */
public class UserManager {

    /** Message a page gets (onMessage) when the user has signed in. */
    public static final String USER_LOGIN_MESSAGE = "userLoginMessage";

    /**
     * HybridCore config key of the signed-in user's profile (JSON: uid, nickname, photoURL,
     * extraInfo, country, province, city, language, gender 0/1/2, token), written by the host.
     */
    private static final String USER_INFO_KEY = "user_info";

    private static JSONObject profile() {
        // A missing HybridCore, a missing entry, or text that is not JSON all give an empty
        // object. Every getter then falls back to its default instead of throwing.
        String text = HybridCore.getInstance() == null ? null : HybridCore.getInstance().readConfig(USER_INFO_KEY);
        try {
            return text == null ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static String getUid() {
        // The null fallback makes an absent uid null rather than an empty string.
        return profile().optString("uid", null);
    }

    public static String getNickname() {
        return profile().optString("nickname", null);
    }

    public static String getPhotoURL() {
        return profile().optString("photoURL", null);
    }

    public static JSONObject getExtraInfo() {
        // Null when extraInfo is absent or not a JSON object.
        return profile().optJSONObject("extraInfo");
    }

    public static String getCountry() {
        return profile().optString("country", null);
    }

    public static String getProvince() {
        return profile().optString("province", null);
    }

    public static String getCity() {
        return profile().optString("city", null);
    }

    public static String getLanguage() {
        return profile().optString("language", null);
    }

    /** 0 unknown, 1 male, 2 female. */
    public static int getGender() {
        return profile().optInt("gender", 0);
    }

    public static String getToken() {
        return profile().optString("token", null);
    }
}
