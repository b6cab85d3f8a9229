/*
 * Exercises WeChat share and login through a page's share bridge on a device without the WeChat
 * app. share.share fails with error code 10004, and a file share to moments also gets a dialog.
 * share.login shows a toast but leaves its answer open, so a later response can fill it.
 * WXEntryActivity then routes responses: a login code goes to the page that waits, and a share
 * result goes to the share widget's callback.
 */
package com.wellebex.sharegmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.wellebex.share.widget.IShareCallBack;
import com.wellebex.sharegmu.widget.WeiXinShareWidget;
import com.wellebex.webgmu.JsPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.jrj.easyrich.wxapi.WXEntryActivity;

/** WeChat share and login (share.*) as a page calls them, on a device without the WeChat app. */
@RunWith(RobolectricTestRunner.class)
public class WeChatShareTest {

    private static final String PAGE = "file:///android_asset/www/home.html";

    @Test
    public void sharingToAChatWithoutWeChatFailsAndMomentsTakeNoFile() throws Exception {
        JsPage page = JsPage.open(PAGE);
        JSONObject info = page.call("share.share", "{\"type\":\"webpage\",\"title\":\"基金\",\"url\":\"http://127.0.0.1/a.html\"}")
                .getJSONObject("info");
        // The chat share fails straight away and tells the user to install WeChat.
        assertEquals("10004", info.getString("error_code"));
        assertEquals("请确认您手机上已安装微信", ShadowToast.getTextOfLatestToast());

        info = page.call("share.share", "{\"scene\":\"timeline\",\"type\":\"file\",\"url\":\"/sdcard/a.pdf\"}")
                .getJSONObject("info");
        // Files are refused for the timeline scene with the same code, and a dialog explains why.
        assertEquals("10004", info.getString("error_code"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("不支持分享文件", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void wechatAnswersReachWhoWaitsForThem() throws Exception {
        JsPage page = JsPage.open(PAGE);
        String login = page.exec("share.login", "{}");
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        // The login's answer is still open and is filled later by the response.
        assertNull(page.answer(login));

        // an intent that does not come from WeChat: the SDK refuses it and the entry closes
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        assertTrue(entry.isFinishing());

        // WeChat hands the login's code back: the page gets it (no app secret is configured)
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "c0de";
        // Responses are handed to onResp directly, even though this entry has already finished.
        entry.onResp(auth);
        // The code comes back nested under data.result.
        assertEquals("c0de", page.answer(login).getJSONObject("data").getJSONObject("result").getString("code"));

        // and a share's result goes to the widget that shared
        final String[] result = new String[1];
        // This widget is not used to share here; setting its callback is enough for the later
        // share response to reach it.
        new WeiXinShareWidget("微信").setShareCallBack(new IShareCallBack() {
            @Override
            public void shareSuccess() {
                result[0] = "success";
            }

            @Override
            public void shareFailed() {
                result[0] = "failed";
            }
        });
        SendMessageToWX.Resp sent = new SendMessageToWX.Resp();
        sent.errCode = -2;
        // A response with a non-zero error code, here -2, ends in shareFailed.
        entry.onResp(sent);
        assertEquals("failed", result[0]);
    }
}
