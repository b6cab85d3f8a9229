package com.wellebex.miniapp.bean;

import com.wellebex.gmubase.utils.GmuUtils;

/**
 * Holds the root directory path of a mini app's source files and builds the manifest file path
 * from it.
 */
public class LMASourceFileData {
    private String miniappSourceRootPath;


    public LMASourceFileData(String rootPath) {
        this.miniappSourceRootPath = rootPath;
    }

    public String getMiniappSourceRootPath() {
        // Maps a null root to an empty string for callers.
        if (miniappSourceRootPath == null) {
            return "";
        }
        return miniappSourceRootPath;
    }

    public void setMiniappSourceRootPath(String rootPath) {
        miniappSourceRootPath = rootPath;
    }

    public String getMiniAppManifestJsonFilePath() {
        // Uses the raw field, not the null-mapped getter, joined with "manifest.json" through
        // GmuUtils.appendUrl.
        return GmuUtils.appendUrl(miniappSourceRootPath, "manifest.json");
    }

}
