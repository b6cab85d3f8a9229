package com.wellebex.gmubase.Interface;

/**
 * Callback of IOfflineUpdateManager.checkPkgUpdate / doPkgUpdate.
 */
public interface IPkgUpdateCallback {
}
