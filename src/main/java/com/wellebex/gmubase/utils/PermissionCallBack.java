/*
 * Callbacks that PermissionsHelper.checkPermission calls: onSucessed when every asked permission
 * is granted, onFailed when any is not, each with the same bundle.
 */
package com.wellebex.gmubase.utils;

import android.os.Bundle;

/**
 * Result of PermissionsHelper.checkPermission. The bundle holds the int[] "result_grantresult"
 * (PackageManager.PERMISSION_GRANTED/DENIED per asked permission, in the asked order).
 */
public interface PermissionCallBack {
    void onSucessed(Bundle bundle);

    void onFailed(Bundle bundle);
}
