/*
 * Resolves theme file names to paths under one fixed folder without touching the file system.
 */
package com.wellebex.gmubase.manager;

import java.io.File;

/**
 * Files of the app's theme (loading images, error pages), kept in the folder "theme" of the app
 * files.
 */
public class ThemeManager {

    private static ThemeManager sInstance;

    public static synchronized ThemeManager getInstance() {
        if (sInstance == null) {
            sInstance = new ThemeManager();
        }
        return sInstance;
    }

    /** Where the theme keeps fileName (the file may not exist). */
    public String getCurrentThemePathWithFileName(String fileName) {
        // The prefix is concatenated as is, so "loading.gif" becomes the prefix plus "theme", a
        // separator and "loading.gif".
        return AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "theme" + File.separator + fileName;
    }
}
