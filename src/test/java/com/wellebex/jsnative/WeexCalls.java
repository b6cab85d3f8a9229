package com.wellebex.jsnative;

import android.app.Activity;
import android.content.Intent;

import com.wellebex.fzfb.splash.SplashActivity;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.bridge.WXModuleManager;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Drives Weex pages and modules as the app and the engine do: registered by the splash, called by name. */
public class WeexCalls {

    static final String PAGE = "gmu://jsnative?title=%E8%A1%8C%E6%83%85"
            + "&startPage=file%3A%2F%2F%2Fandroid_asset%2Fgmu%2Fpages%2Fquote.js";

    /** The splash's start step that registers the app's modules (SplashActivity.initJsnNative). */
    public static void registerAtStart() throws Exception {
        // initJsnNative is private, so it is fetched by reflection and made accessible.
        Method init = SplashActivity.class.getDeclaredMethod("initJsnNative");
        init.setAccessible(true);
        // The splash is only created with get() and not set up, so none of its own lifecycle runs
        // before the step.
        init.invoke(Robolectric.buildActivity(SplashActivity.class).get());
    }

    /** A page's call module.method(args), a JS function arriving as a JSCallback. */
    public static Object call(WXSDKInstance page, String module, String method, Object... args) throws Exception {
        return WXModuleManager.callModuleMethod(page, module, method, args);
    }

    /** Opens a gmu:// address from the given screen and starts the screen the router asked for. */
    static <T extends Activity> T open(Activity from, String gmuUrl, Class<T> screen) {
        // openGmu must return OPEN_OK; otherwise no screen was started and the next started
        // activity below would be null.
        assertEquals(GmuManager.OPEN_OK, GmuManager.getInstance().openGmu(from, gmuUrl, null, null));
        // The router records the start on the shadow of from, so that intent is taken and replayed
        // to give the target screen the router's extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static Activity anyScreen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Takes the wrapper's first fragment as the page; the cast fails if another fragment comes
     * first.
     */
    static CommonJsNativeFragment page(FragmentWrapperActivity activity) {
        return (CommonJsNativeFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /** The Weex instance of a newly opened gmu://jsnative page. */
    public static WXSDKInstance openPage() {
        return page(open(anyScreen(), PAGE, FragmentWrapperActivity.class)).mInstance;
    }

    /** A page's JS function: keeps what it is answered with. */
    public static class Answers implements JSCallback {
        /**
         * Copy-on-write so answers can be added from another thread while a test reads the list.
         */
        public final List<Map<String, Object>> list = new CopyOnWriteArrayList<>();
        /**
         * first counts down on the first answer; later answers leave it at zero.
         */
        final CountDownLatch first = new CountDownLatch(1);

        @Override
        @SuppressWarnings("unchecked")
        public void invoke(Object data) {
            list.add((Map<String, Object>) data);
            first.countDown();
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Kept-alive answers are recorded the same way, so a callback answered many times
            // appears once per answer in list.
            invoke(data);
        }
    }
}
