/*
 * Receives what the WeChat app sends back through the open SDK. onCreate and onNewIntent hand each
 * intent to the IWXAPI, which calls onReq or onResp on this activity. A successful login passes
 * its auth code to WeiXinLogin, and a share's error code goes to both share widgets. Both
 * callbacks end with finish().
 */
package cn.com.jrj.easyrich.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wellebex.sharegmu.JSAPI.LightJSAPI;
import com.wellebex.sharegmu.login.WeiXinLogin;
import com.wellebex.sharegmu.widget.FriendsCircleShareWidget;
import com.wellebex.sharegmu.widget.WeiXinShareWidget;

/**
 * Where the WeChat app returns to (&lt;package&gt;.wxapi.WXEntryActivity): a login's code goes to
 * WeiXinLogin, a share's result to the share widget waiting for it.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Built in onCreate from the app key in the WeChat config; onNewIntent relies on it being set.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, LightJSAPI.getWeChatConfig().optString("wechat_appKey"), false);
        // handleIntent returns false when it cannot dispatch the intent; no callback will then
        // close the screen, so it closes here.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the newest intent, since this running instance is reused for
        // it.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // Any other login error code, such as a cancel, reaches WeiXinLogin not at all.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                WeiXinLogin.callBackFromWXEntryActivity(((SendAuth.Resp) resp).code);
            }
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            // only the widget that shared holds a callback
            WeiXinShareWidget.callBackFromWXEntry(resp.errCode);
            FriendsCircleShareWidget.callBackFromCircle(resp.errCode);
        }
        finish();
    }
}
