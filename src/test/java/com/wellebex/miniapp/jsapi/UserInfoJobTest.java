/*
 * Checks miniapp.getUserInfo. The host's user_info config plus a granted scope.userInfo for that
 * uid let the page read the user's profile, with uid and token removed. With no signed-in user the
 * answer is the code 10003.
 */
package com.wellebex.miniapp.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.miniapp.LMAAuthManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A mini-app page reads the host's signed-in user, once the user has let the mini app have it. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoJobTest {

    @Test
    public void aGrantedUserIsAnsweredWithoutIdOrToken() throws Exception {
        MiniApi app = MiniApi.start();
        HybridCore.getInstance().writeConfig("user_info",
                new JSONObject().put("uid", "u9").put("token", "t1").put("nickname", "小明").put("city", "上海").toString());
        // The grant is stored under the app's key and the same uid, u9, that the user config
        // holds.
        LMAAuthManager.getInstance().saveScopeAuth(MiniApi.KEY, "u9", "scope.userInfo", "granted");
        JSONObject user = app.await(app.exec("miniapp.getUserInfo", "{}", "page1")).getJSONObject("data").getJSONObject("userinfo");
        assertEquals("小明", user.getString("nickname"));
        assertEquals("上海", user.getString("city"));
        // uid and token are in the stored config, but they are dropped from what the page
        // receives.
        assertFalse(user.has("uid"));
        assertFalse(user.has("token"));
    }

    @Test
    public void withoutASignedInUserThereIsNoData() throws Exception {
        MiniApi app = MiniApi.start();
        assertEquals("10003", MiniApi.code(app.await(app.exec("miniapp.getUserInfo", "{}", "page1"))));
    }
}
