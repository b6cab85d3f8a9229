/*
 * An immutable result whose fields are fixed in the constructor. The caller checks getErrorCode to
 * know which of the two paths to read.
 */
package com.wellebex.gmubase.bean;

/**
 * Result of an offline data request or of a package download, handed to
 * IOfflineUpdateManager.Callback.result.
 */
public class OfflineResultData {

    /** 1000: the package is on the device; 1001: it can't be had; 1002: use the fallback address. */
    private final int errorCode;
    /**
     * Neither path is checked here; the constructor stores exactly what it is given, null
     * included.
     */
    private final String offlineFileRootPath;
    private final String fallbackPath;

    public OfflineResultData(int errorCode, String offlineFileRootPath, String fallbackPath) {
        this.errorCode = errorCode;
        this.offlineFileRootPath = offlineFileRootPath;
        this.fallbackPath = fallbackPath;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The folder of the package on the device (code 1000). */
    public String getOfflineFileRootPath() {
        return offlineFileRootPath;
    }

    /** The remote address to load the package from instead (code 1002). */
    public String getFallbackPath() {
        return fallbackPath;
    }
}
