package com.wellebex.gmubase.bean;

/**
 * Result of an offline data request or of a package download, handed to
 * IOfflineUpdateManager.Callback.result.
 */
public class OfflineResultData {
}
