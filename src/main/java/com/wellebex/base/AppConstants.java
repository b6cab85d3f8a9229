/*
 * Holds a string key tied to privacy agreement and the web addresses of the user-agreement and
 * privacy-policy pages as shared constants.
 */
package com.wellebex.base;

public class AppConstants {

    public static final String AGREE_PRIVACY_FLAG = "YLB_AGREE_PRIVACY_FLAG";

    public static final String USER_AGREEMENT = "https://app.example/web/user-policy.html";
    public static final String PRIVACY_POLICY = "https://app.example/web/privacy-policy.html";
}
