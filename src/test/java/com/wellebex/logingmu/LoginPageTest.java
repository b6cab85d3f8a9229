package com.wellebex.logingmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;
import com.wellebex.webgmu.JsPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/** The web login page (gmu://login, LoginWebGmuFragment) and what it does once the user has signed in. */
@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {

    private static final String LOGIN = "http://127.0.0.1/sso/login.html";

    private final Application app = RuntimeEnvironment.getApplication();
    private JsPage js;
    private ActivityController<FragmentWrapperActivity> page;
    private LoginWebGmuFragment login;

    /**
     * query is appended raw after the encoded loginUrl, so it must be empty or start with "&";
     * extra is handed to the router as the page's bundle.
     */
    private void open(String query, Bundle extra) {
        js = JsPage.openGmu("gmu://login?loginUrl=" + Uri.encode(LOGIN) + query, extra);
        page = js.page;
        // The login fragment is taken as the wrapper's first fragment.
        login = (LoginWebGmuFragment) page.get().getSupportFragmentManager().getFragments().get(0);
    }

    /** The login page's JS reports the signed-in user to the framework's config store. */
    private void signIn() throws Exception {
        // call returns the answer for user_info, whose error_code must be "0".
        assertEquals("0", js.call("config.writeConfig", "{\"key\":\"user_info\",\"value\":{\"uid\":\"u1\",\"nickname\":\"小明\"}}")
                .getJSONObject("info").getString("error_code"));
        // The login flag is nested under value.value, and exec sends it without reading its
        // answer.
        js.exec("config.writeConfig", "{\"key\":\"S_LOGIN_STATE\",\"value\":{\"value\":{\"isLogin\":true}}}");
    }

    private String loaded() {
        // The login fragment's view is its WebView, whose shadow keeps the last URL loaded,
        // including javascript: URLs.
        return shadowOf((WebView) login.getView()).getLastLoadedUrl();
    }

    @Test
    public void theLoginPageLoadsWithTheDeviceIdAndAppliesTheCallbackOnLogin() throws Exception {
        open("&callbackMode=0&callback=" + Uri.encode("http://127.0.0.1/after.html"), null);
        // The page loads loginUrl with the device id as its only query parameter: LOGIN +
        // "?device_uid=" + the UUID.
        assertEquals(LOGIN + "?device_uid=" + AppConfig.getDeviceUUID(), loaded());
        // While the login page is open, the "gmu" preferences hold isLoginPage = "yes".
        assertEquals("yes", app.getSharedPreferences("gmu", Context.MODE_PRIVATE).getString("isLoginPage", null));

        signIn();
        // With callbackMode=0 the WebView replaces its location with the callback URL, which is
        // quoted as a JSON string.
        assertEquals("javascript:window.location.replace(" + JSONObject.quote("http://127.0.0.1/after.html") + ")", loaded());
    }

    @Test
    public void theSignInThePageReportsOpensTheTabPageItWasOpenedFor() throws Exception {
        Bundle target = new Bundle();
        target.putString("targetGmuName", "lightweb");
        target.putString("targetExtraParams", "{\"startPage\":\"mine.html\"}");
        open("", target);
        signIn();
        assertEquals("小明", UserManager.getNickname());
        // Advancing the main looper by one second runs the posted steps that finish the login
        // screen and start the target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(page.get().isFinishing());
        Intent next = shadowOf(page.get()).getNextStartedActivity();
        // targetExtraParams arrives in the next screen's config as inputParams, with
        // isFromLoginWebPage added.
        JSONObject input = new JSONObject(next.getStringExtra(GmuManager.KEY_GMU_CONFIG)).getJSONObject("inputParams");
        assertEquals("mine.html", input.getString("startPage"));
        assertTrue(input.getBoolean("isFromLoginWebPage"));
    }

    @Test
    public void aForcedLoginHasNoBackAndWarnsBeforeLeaving() throws Exception {
        // The local config is written before opening, so the page finds mustForcedToLogin when it
        // starts.
        File config = new File(AppConfig.QII_LOCAL_GMU_PATH, "login.json");
        config.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(config)) {
            out.write("{\"name\":\"login\",\"page\":\"com.wellebex.logingmu.LoginWebGmuFragment\",\"config\":{\"mustForcedToLogin\":true}}");
        }
        open("", null);
        // Forced login hides the header's back button.
        assertEquals(View.GONE, login.getHeader().getBackBtn().getVisibility());
        page.get().onBackPressed();
        // Back shows the toast text instead of finishing the screen.
        assertEquals("再按一次退出程序 ", ShadowToast.getTextOfLatestToast());
        assertFalse(page.get().isFinishing());
    }

    @Test
    public void aNativeLoginPageTakesOverWithTheTarget() {
        Bundle target = new Bundle();
        target.putString("targetGmuName", "main");
        assertEquals(0, GmuManager.getInstance().openGmu(app, "gmu://login?loginUrl="
                + Uri.encode("gmu://jsnative?startPage=login.js"), null, target));
        page = Robolectric.buildActivity(FragmentWrapperActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertTrue(page.get().isFinishing());
        Intent next = shadowOf(page.get()).getNextStartedActivity();
        assertEquals("gmu://jsnative?startPage=login.js", next.getStringExtra(GmuManager.KEY_GMU_URL));
        assertEquals("main", next.getStringExtra("targetGmuName"));
        // The default of true means the check fails both when the extra is missing and when it is
        // true.
        assertFalse(next.getBooleanExtra("mCanNotBack", true));
    }
}
