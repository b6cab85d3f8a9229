/*
 * Runs showPDF from the home page against the stubs server's agreement PDF. open() starts the
 * server, runs the action and builds ShowPDFActivity from the intent the page started for a
 * result. operate() hands the finished screen's result back to the page and reads the answer's
 * operate field. In between, the test steps the main looper to follow the agree button through its
 * countdown, its read-to-end state and its enabled state.
 */
package com.wellebex.common.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import cn.com.jrj.easyrich.R;

import com.wellebex.fzfb.ShowPDFActivity;
import com.wellebex.webgmu.JsPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import backend.StubsServer;

/** showPDF: the agreement PDF from the server, the agree button after the countdown and reading to the end. */
@RunWith(RobolectricTestRunner.class)
public class ShowPdfJobTest {

    private JsPage page;
    private String id;
    private ShadowActivity.IntentForResult request;

    private ShowPDFActivity open(JSONObject args) throws Exception {
        // The server must be up first, because the screen fetches the PDF from it.
        StubsServer.start();
        page = JsPage.open(PermissionJobTest.HOME);
        id = page.exec("common.showPDF", args.put("url", BankWebViewJobTest.BASE + "jsapi/agreement.pdf").toString());
        request = shadowOf(page.page.get()).getNextStartedActivityForResult();
        // The page starts the screen with request code 100, and operate() hands the result back
        // against this same request.
        assertEquals(100, request.requestCode);
        return Robolectric.buildActivity(ShowPDFActivity.class, request.intent).setup().get();
    }

    /** The screen's result, as the system hands it to the page that opened it. */
    private String operate(ShowPDFActivity screen) throws Exception {
        assertTrue(screen.isFinishing());
        // Robolectric delivers no results between activities, so the test passes the screen's
        // result code and intent to the page by hand.
        shadowOf(page.page.get()).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return page.answer(id).getJSONObject("data").getString("operate");
    }

    @Test
    public void agreeOpensAfterTheCountdownAndTheLastPage() throws Exception {
        final ShowPDFActivity screen = open(new JSONObject().put("title", "服务协议").put("countdownTime", "3")
                .put("agreeBtnText", "同意并继续").put("readToEndBtnText", "请阅读到底"));
        Button agree = (Button) screen.findViewById(R.id.pdf_agree);
        // The remaining seconds are shown in brackets after the agree text, starting from
        // countdownTime 3.
        assertEquals("同意并继续(3s)", agree.getText().toString());
        assertFalse(agree.isEnabled());
        JsPage.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The pages layout holds the PDF's two pages once loading ends; only then does its
                // height reach the end of the document.
                return ((LinearLayout) screen.findViewById(R.id.pdf_pages)).getChildCount() == 2;
            }
        });
        // Three seconds of main-looper time run the countdown out, and the button then asks the
        // user to read to the end and stays disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("请阅读到底", agree.getText().toString());
        assertFalse(agree.isEnabled());

        ((NestedScrollView) screen.findViewById(R.id.pdf_scroll)).scrollTo(0, screen.findViewById(R.id.pdf_pages).getHeight());
        // The scroll just made covers the full height of the pages and so reaches the bottom;
        // idling lets that reach the button, which switches to the plain agree text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("同意并继续", agree.getText().toString());
        agree.performClick();
        assertEquals("agree", operate(screen));
    }
}
