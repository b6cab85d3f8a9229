/*
 * Launches the system app-details screen for this package on first creation, and finishes as soon
 * as that screen returns, whatever its result code.
 */
package com.wellebex.fzfb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * 透明页：打开本应用的系统设置页（权限在那里开关），从设置页回来即关闭。
 */
public class ToSettingTransparentActivity extends Activity {

    private static final int REQUEST_SETTING = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when the activity is recreated from saved state, so a rotation does not open the
        // settings screen a second time.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(intent, REQUEST_SETTING);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTING) {
            finish();
        }
    }
}
