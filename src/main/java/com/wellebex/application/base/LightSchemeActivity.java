/*
 * A pass-through activity: each time it resumes, it runs the shared static callback if one is set,
 * and then finishes itself.
 */
package com.wellebex.application.base;

import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;

import com.wellebex.common.JSAPI.CommonCallback;

public class LightSchemeActivity extends AppCompatActivity {
    public static CommonCallback gmuCallback;
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onResume() {
        if (gmuCallback != null) {
            // The callback is never cleared here, so it runs again on every later resume of any
            // instance.
            gmuCallback.callCMBWebViewCallback();
        }
        super.onResume();
        finish();
    }

}
