/*
 * Opens asset pages with JsPage and checks two things. Back presses go through the WebView's
 * history before they close the page. JS-API calls that cannot be served are answered with error
 * codes in the answer's info object.
 */
package com.wellebex.webgmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.FragmentWrapperActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** gmu://lightweb pages: back inside the page then out of it, and the page's JS-API calls. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    private static final String NEWS = "file:///android_asset/www/news.html";

    @Test
    public void backGoesBackInThePageThenClosesIt() {
        JsPage news = JsPage.open(NEWS);
        FragmentWrapperActivity page = news.page.get();
        // Opening the page makes its activity the page manager's current activity.
        assertEquals(page, HybridCore.getInstance().getPageManager().getCurrentActivity());
        // the page follows its link to mine.html (the web engine keeps the history)
        shadowOf(news.web).pushEntryToHistory(NEWS);
        shadowOf(news.web).pushEntryToHistory("file:///android_asset/www/mine.html");
        // With two history entries, the first back press moves the WebView back to the first entry
        // and keeps the activity; only the second one, with no history left, finishes it.
        page.onBackPressed();
        assertFalse(page.isFinishing());
        assertFalse(news.web.canGoBack());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void anUnknownApiAnswers10000() throws Exception {
        // An unknown action is still answered at once, with error_code given as a string and
        // error_extinfo naming the action.
        JSONObject info = JsPage.open(NEWS).call("nosuchmodule.doIt", "{}").getJSONObject("info");
        assertEquals("10000", info.getString("error_code"));
        assertEquals("不支持或未集成的API:nosuchmodule.doIt", info.getString("error_extinfo"));
    }

    @Test
    public void aPageFromAHostNotInTheWhiteListAnswers10005() throws Exception {
        // A localhost page is expected to lie outside the white list, so even a known API is
        // refused with 10005.
        JSONObject info = JsPage.open("http://localhost:1/page.html")
                .call("common.isAppInstalled", "{\"packageName\":\"x\"}").getJSONObject("info");
        assertEquals("10005", info.getString("error_code"));
    }
}
