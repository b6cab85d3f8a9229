/*
 * Runs a real mini app container and talks to its JS core. open() resets the process state, binds
 * the host's MultiProcessService to the intent the core uses, opens demo from a host activity and
 * waits for its title. ask() runs a LightJSBridge.call in the core, and its callback logs the
 * answer data under a numbered mark, which ask() reads back from the LMAV8Bridge log. Tests change
 * the host's sign-in state and grants between asks.
 */
package com.wellebex.miniapp.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.miniapp.GMUMiniApi;
import com.wellebex.miniapp.LMAAuthManager;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMASplashActivity;
import com.wellebex.miniapp.aidlserver.MultiProcessService;
import com.wellebex.webgmu.JsPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.StubsServer;

/**
 * A running mini app's sign-in calls (miniapp.login, checkSession, getSensitiveInfo) go from its JS core
 * through the host's MultiProcessService to the host's global JS nodes; the answer comes back to the JS.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalJSBridgeTest {

    private ActivityController<LMASplashActivity> app;
    /**
     * Counts asks so each answer is logged under its own mark and an earlier answer is never read
     * for a later call.
     */
    private int asked = 0;

    @Before
    public void open() throws Exception {
        StubsServer.start();
        MiniAppFixture.newProcess();
        // the JS core binds the host's service as Android would
        Application context = RuntimeEnvironment.getApplication();
        // Robolectric does no real binding, so the shadow maps this intent to the service's binder
        // and the core's bind reaches MultiProcessService.
        Intent bind = new Intent("com.wellebex.miniapp.multi").setPackage(AppConfig.getAppId());
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(context, MultiProcessService.class), Robolectric.setupService(MultiProcessService.class).onBind(bind));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GMUMiniApi.getInstance().openMiniApp(host, "demo");
        // openMiniApp only starts an intent on the host; that intent is built into the real
        // container here.
        app = Robolectric.buildActivity(LMASplashActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // Waiting for the title means the package has loaded and the core exists before the first
        // ask.
        MiniAppFixture.untilTitle(app.get(), "Demo");
    }

    @After
    public void close() {
        app.pause().stop().destroy();
    }

    /** The data of the answer the app's JS gets to its call of action. */
    private JSONObject ask(String action, String args) throws Exception {
        // With asked at 2 the mark is "answer3 ". The trailing space keeps answer1 from matching
        // the start of answer10.
        String mark = "answer" + (++asked) + " ";
        // The args go in as a JS literal, so unquoted keys such as {scope:'scope.userInfo'} work,
        // and 'p1' is passed as the page id.
        LMAJSCoreManager.getInstance().getBridge("demo").executeScript("LightJSBridge.call('" + action + "'," + args
                + ",function(r){console.log('" + mark + "'+JSON.stringify(r.data))},'p1')");
        final String log = "js_console_log:" + mark;
        final String[] answer = new String[1];
        // Every log item of the tag is scanned on each try, so the last item carrying the mark
        // wins.
        JsPage.until(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LMAV8Bridge")) {
                if (item.msg.startsWith(log)) {
                    answer[0] = item.msg.substring(log.length()).trim();
                }
            }
            return answer[0] != null;
        });
        return new JSONObject(answer[0]);
    }

    @Test
    public void sessionFollowsTheAppsSignInAndLoginEndsAtWeChat() throws Exception {
        assertEquals("checkSession:fail 用户未登录", ask("miniapp.checkSession", "{}").getString("errMsg"));
        // Storing S_LOGIN_STATE with isLogin true is what turns checkSession from fail to ok.
        HybridCore.getInstance().writeConfig("S_LOGIN_STATE", "{\"value\":{\"isLogin\":true}}");
        assertEquals("checkSession:ok", ask("miniapp.checkSession", "{}").getString("errMsg"));
        // no WeChat app on this device: WeChat's own answer
        assertEquals("login:fail 未安装微信", ask("miniapp.login", "{}").getString("errMsg"));
        // The failure also shows a toast with the text that the login answer carries.
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sensitiveInfoNeedsTheSignedInUsersGrant() throws Exception {
        String scope = "{scope:'scope.userInfo'}";
        assertEquals("getSensitiveInfo:fail 用户未登录", ask("miniapp.getSensitiveInfo", scope).getString("errMsg"));
        // A stored user without a grant moves the failure from not signed in to not authorized.
        HybridCore.getInstance().writeConfig("user_info", new JSONObject().put("uid", "u9").put("token", "t1").toString());
        assertEquals("getSensitiveInfo:fail 用户未授权", ask("miniapp.getSensitiveInfo", scope).getString("errMsg"));
        LMAAuthManager.getInstance().saveScopeAuth("demo", "u9", "scope.userInfo", "granted");
        JSONObject info = ask("miniapp.getSensitiveInfo", scope);
        assertEquals("u9", info.getString("uid"));
        assertEquals("t1", info.getString("token"));
        assertFalse(info.has("appId"));
        // wx.authorize is no node of the host: the mini app answers an unknown scope itself
        assertEquals(2, ask("miniapp.authorize", "{scope:'scope.camera'}").getInt("status"));
    }
}
