package com.wellebex.gmubase.utils;

import android.text.TextUtils;

/**
 * LightResource:// addresses: local files of the app that pages may read
 * (GmuUtils.getLightResourceFilePath gives the file of one).
 */
public class LightResourcePathUtils {

    public static final String SCHEME = "LightResource://";

    /** LightResource://&lt;miniAppId&gt;/&lt;dir&gt;/&lt;subDir&gt;/&lt;fileName&gt;, empty parts left out. */
    public static String generateGmuMiniAppLightResourcePath(String miniAppId, String dir, String subDir, String fileName) {
        StringBuilder path = new StringBuilder(SCHEME);
        String[] parts = {miniAppId, dir, subDir, fileName};
        boolean first = true;
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            if (!first) {
                path.append('/');
            }
            path.append(part);
            first = false;
        }
        return path.toString();
    }
}
