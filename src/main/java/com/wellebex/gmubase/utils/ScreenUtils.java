/*
 * Static screen helpers. They read the system brightness through HybridCore's context and override
 * the brightness of HybridCore's current activity window only. They also read the display width in
 * pixels and switch the navigation bar between immersive-hidden and visible by setting the decor
 * view's system UI flags.
 */
package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * Screen brightness, size and the navigation keys.
 */
public class ScreenUtils {

    /** The system screen brightness, 0..255 (255 when it can't be read). */
    public static int getScreenBrightness() {
        try {
            return Settings.System.getInt(HybridCore.getInstance().getContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            return 255;
        }
    }

    /** Sets the brightness (0..1) of the current activity's window; the system setting stays. */
    public static void changeAppBrightness(float brightness) {
        Activity activity = HybridCore.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // A negative value such as -1 (BRIGHTNESS_OVERRIDE_NONE) hands control back to the system
        // brightness; 0 to 1 overrides it for this window.
        lp.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Hides the navigation keys (full screen, e.g. for a video); a swipe shows them for a while. */
    public static void hideNavKey(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void showNavKey(Activity activity) {
        if (activity == null) {
            return;
        }
        // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every flag hideNavKey set, full screen
        // included.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
