/*
 * Checks runtime permissions and asks the user for the missing ones through a RequestFragment that
 * has no view and is added to the activity. checkPermission(Activity, ...) first reads each
 * permission's state; if all are granted, or the platform predates runtime permissions, it reports
 * at once through deliver. Otherwise the fragment holds the permissions and the callback, requests
 * them in onCreate, removes itself when the answer arrives and hands the grant array to deliver,
 * which picks onSucessed or onFailed. The static checkPermission(String[]) is a separate
 * synchronous yes/no check against HybridCore's context.
 */
package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.wellebex.gmubase.manager.HybridCore;

import java.util.Arrays;

/**
 * Runtime permissions: asks the user for the permissions not granted yet (through a fragment
 * without a view added to the activity) and tells the callback whether all are granted.
 */
public class PermissionsHelper {

    private static final String RESULT_GRANTRESULT = "result_grantresult";
    private static final String FRAGMENT_TAG = "PermissionsHelper";
    /**
     * The request code the fragment asks with; onRequestPermissionsResult ignores answers that
     * carry any other code.
     */
    private static final int REQUEST_CODE = 0x5e1;

    public static void checkPermission(Activity activity, String[] permissions, PermissionCallBack callBack) {
        int[] grants = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            grants[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
        }
        // Below API 23 permissions are granted at install, so the states just read are final. An
        // empty permissions array counts as all granted and goes straight to onSucessed.
        if (allGranted(grants) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            deliver(callBack, grants);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.callBack = callBack;
        // commitAllowingStateLoss lets the fragment be added even after the activity has saved its
        // state, instead of throwing.
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /** 1 when the app holds all the permissions, 0 when it lacks one. */
    public static int checkPermission(String[] permissions) {
        Context context = HybridCore.getInstance().getContext();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Returns false at the first entry that is not PERMISSION_GRANTED, and true for an empty
     * array.
     */
    private static boolean allGranted(int[] grants) {
        for (int grant : grants) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static void deliver(PermissionCallBack callBack, int[] grants) {
        Bundle bundle = new Bundle();
        bundle.putIntArray(RESULT_GRANTRESULT, grants);
        if (allGranted(grants)) {
            callBack.onSucessed(bundle);
        } else {
            callBack.onFailed(bundle);
        }
    }

    /** Asks for the permissions once it is added, hands the answer on and removes itself. */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        PermissionCallBack callBack;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // re-created by the system without the request it was added for
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // An empty result array is replaced by one PERMISSION_DENIED per asked permission. The
            // callback then still gets one entry per permission in the asked order, and onFailed
            // runs.
            if (grantResults.length == 0) {
                grantResults = new int[permissions.length];
                Arrays.fill(grantResults, PackageManager.PERMISSION_DENIED);
            }
            deliver(callBack, grantResults);
        }
    }
}
