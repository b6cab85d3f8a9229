/*
 * Drives each payment web view from the page call to the answer. open() runs the action on the
 * home page, checks which screen Robolectric recorded as started and builds that screen from the
 * same intent. navigate() hands a URL to the screen's WebViewClient as if the loaded page went
 * there. page and id are set by open() and read later by page.answer(id), so a test must open
 * before it asks for the answer.
 */
package com.wellebex.common.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.jrj.easyrich.R;

import com.wellebex.application.base.LightSchemeActivity;
import com.wellebex.fzfb.AllInPayCMBWebViewActivity;
import com.wellebex.fzfb.CommonWebViewActivity;
import com.wellebex.fzfb.WebViewActivity;
import com.wellebex.fzfb.WebViewCMBActivity;
import com.wellebex.webgmu.JsPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The bank / payment web views: each loads the bank's page (here the stubs server's pay.html), and when that page
 * sends the user back to the caller's return address the result goes back to the calling page.
 */
@RunWith(RobolectricTestRunner.class)
public class BankWebViewJobTest {

    /**
     * The port comes from the system property stubs.port, 18080 when it is unset, so the stubs
     * server must listen on the same port.
     */
    static final String BASE = "http://127.0.0.1:" + System.getProperty("stubs.port", "18080") + "/";
    static final String BACK = BASE + "jsapi/back.html";
    static final String PAY = BASE + "jsapi/pay.html?back=" + Uri.encode(BACK);

    private JsPage page;
    private String id;

    /** Calls action from the page; the screen it started, created. */
    private <T extends Activity> ActivityController<T> open(String action, JSONObject args, Class<T> screen) throws Exception {
        page = JsPage.open(PermissionJobTest.HOME);
        id = page.exec(action, args.toString());
        // Only the next recorded start is taken, so the action must start the expected screen as
        // its first activity.
        Intent next = shadowOf(page.page.get()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume, so the screen has loaded its first URL before the
        // test reads it.
        return Robolectric.buildActivity(screen, next).setup();
    }

    private static WebView web(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView);
    }

    /** The bank's page navigates to url. */
    private static boolean navigate(Activity screen, String url) {
        WebViewClient client = shadowOf(web(screen)).getWebViewClient();
        // True means the screen's client handled the URL itself; false lets the web view load it
        // as usual.
        return client.shouldOverrideUrlLoading(web(screen), url);
    }

    @Test
    public void unionPayAnswersTheResultTheReturnAddressCarries() throws Exception {
        ActivityController<WebViewActivity> screen = open("common.unionPayCertification",
                new JSONObject().put("unionPayUrl", PAY).put("pageUrl", BACK).put("title", "银联认证"), WebViewActivity.class);
        assertEquals(PAY, shadowOf(web(screen.get())).getLastLoadedUrl());
        // A step inside the bank's page is not the return address, so the client lets it load and
        // no answer is sent yet.
        assertFalse(navigate(screen.get(), BASE + "jsapi/pay.html?step=2"));
        // The query of the return address becomes the answer's data with every value as a string:
        // respCode=00&orderId=1 gives {"respCode":"00","orderId":"1"}.
        assertTrue(navigate(screen.get(), BACK + "?respCode=00&orderId=1"));
        assertEquals("{\"respCode\":\"00\",\"orderId\":\"1\"}", page.answer(id).getJSONObject("data").toString());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void cmbWebViewPostsTheRequestThroughTheJumpPage() throws Exception {
        ActivityController<WebViewCMBActivity> screen = open("common.callCMBWebView", new JSONObject().put("url", PAY)
                .put("jsonRequestData", "{\"reqData\":{\"orderNo\":\"1\"}}").put("pageUrl", BACK)
                .put("title", "招商银行").put("titleColor", "FFFFFF"), WebViewCMBActivity.class);
        // titleColor FFFFFF, given without a '#', still comes out as a white title bar.
        assertEquals(Color.WHITE, ((ColorDrawable) screen.get().findViewById(R.id.title).getBackground()).getColor());
        WebView web = web(screen.get());
        // The screen first loads the bundled jump page rather than the bank URL, and the request
        // is posted from that page.
        assertEquals("file:///android_asset/jumpPage.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("jumpPage.html")) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("function goCMBNewPage(data)"));
        }
        // Robolectric finishes no loads by itself, so the test reports the jump page as finished
        // and then idles the main looper so that anything posted from that handler runs.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/jumpPage.html");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The argument is the JSON of url and jsonRequestData: slashes are escaped as \/ and the
        // request data stays one string, hence the doubled escapes.
        assertEquals("javascript:goCMBNewPage({\"url\":\"" + PAY.replace("/", "\\/") + "\",\"jsonRequestData\":"
                + "\"{\\\"reqData\\\":{\\\"orderNo\\\":\\\"1\\\"}}\"})", shadowOf(web).getLastLoadedUrl());
        // The bare return address, with no query, still counts as the return.
        assertTrue(navigate(screen.get(), BACK));
        // For this screen the test reads error_code "0" under info rather than the return
        // parameters.
        assertEquals("0", page.answer(id).getJSONObject("info").getString("error_code"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void commonWebViewAnswersTheParametersOfTheReturnAddress() throws Exception {
        ActivityController<CommonWebViewActivity> screen = open("common.callCommonWebView",
                new JSONObject().put("url", PAY).put("returnUrl", BACK), CommonWebViewActivity.class);
        assertEquals(PAY, shadowOf(web(screen.get())).getLastLoadedUrl());
        // Percent-encoded values are decoded before they go back, so %E6%88%90%E5%8A%9F arrives as
        // 成功.
        assertTrue(navigate(screen.get(), BACK + "?respCode=00&msg=%E6%88%90%E5%8A%9F"));
        assertEquals("成功", page.answer(id).getJSONObject("data").getString("msg"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void allInPayWebViewShowsTheHtmlAndAnswersTheReturnAddress() throws Exception {
        // The markup submits a form to the stubs page as soon as it loads, so the screen is given
        // HTML instead of a URL.
        String html = "<form action=\"" + PAY + "\" method=\"post\"></form><script>document.forms[0].submit()</script>";
        ActivityController<AllInPayCMBWebViewActivity> screen = open("common.callAllInPayCMBWebView", new JSONObject()
                .put("html", html).put("pageUrl", BACK).put("title", "支付").put("titleColor", "#1E6FD9"), AllInPayCMBWebViewActivity.class);
        // The screen loads the markup through loadDataWithBaseURL, and the recorded data must
        // equal it exactly.
        assertEquals(html, shadowOf(web(screen.get())).getLastLoadDataWithBaseURL().data);
        assertTrue(navigate(screen.get(), BACK + "?payResult=1"));
        assertEquals("1", page.answer(id).getJSONObject("data").getString("payResult"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void theBanksAppOpensAndItsReturnAnswersThePage() throws Exception {
        page = JsPage.open(PermissionJobTest.HOME);
        // No screen of this app opens here; the URL leaves as a VIEW intent for another app to
        // handle.
        id = page.exec("common.callCMBApp", "{\"url\":\"cmbmobilebank://cmbls/functionjump\"}");
        Intent bank = shadowOf(page.page.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bank.getAction());
        assertEquals("cmbmobilebank://cmbls/functionjump", bank.getDataString());
        // the bank's app opens this app's scheme when it is done
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("easyrich://back"));
        // The scheme intent carries the app's package and goes straight to LightSchemeActivity,
        // which answers the pending call and finishes.
        back.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<LightSchemeActivity> scheme = Robolectric.buildActivity(LightSchemeActivity.class, back).setup();
        assertEquals("0", page.answer(id).getJSONObject("info").getString("error_code"));
        assertTrue(scheme.get().isFinishing());
    }
}
