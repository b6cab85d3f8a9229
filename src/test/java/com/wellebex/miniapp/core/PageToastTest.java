/*
 * A mini app's page asks for a toast through the JS bridge, and the test checks where the toast
 * lands on screen. The test installs a one-page app whose save handler calls miniapp.showToast,
 * opens it in a main activity and tells the page that its bridge has loaded. It then fires the
 * save event and waits until the toast view appears. Finally it lays the window out at a fixed
 * size and checks the toast's text and its horizontal centre.
 */
package com.wellebex.miniapp.core;

import static com.wellebex.miniapp.core.MiniAppRunTest.MANIFEST;
import static com.wellebex.miniapp.core.MiniAppRunTest.install;
import static com.wellebex.miniapp.core.MiniAppRunTest.open;
import static com.wellebex.miniapp.core.MiniAppRunTest.template;
import static com.wellebex.miniapp.core.MiniAppRunTest.waitFor;
import static com.wellebex.miniapp.core.MiniAppRunTest.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.wellebex.miniapp.LMAFragment;
import com.wellebex.miniapp.LMAInMainActivity;
import com.wellebex.miniapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** miniapp.showToast from a mini app's page: the toast lies over the page, in its middle. */
@RunWith(RobolectricTestRunner.class)
public class PageToastTest {

    @Test
    public void theToastIsShownOverThePage() throws Exception {
        // The manifest is the shared demo manifest with every "demoapp" replaced by "toastapp".
        // The save handler passes this.pageId as the last argument so that the toast is tied to
        // the page that asked for it.
        install("toastapp", MANIFEST.replace("demoapp", "toastapp"), "App({});Page('index',{render:function(){return '<b>home</b>'},"
                + "save:function(){LightJSBridge.call('miniapp.showToast',{title:'Saved'},function(r){},this.pageId)}});");
        final LMAInMainActivity main = open("toastapp").get();
        // The app's first tab is expected to be the activity's only fragment, so exactly one
        // fragment means that the tab exists.
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1);
        LMAFragment tab = (LMAFragment) main.getSupportFragmentManager().getFragments().get(0);
        final WebView page = webViewOf(tab.getView());
        template(page, "hal", "{\"type\":\"bridgeLoadFinish\"}");
        // The page only renders after bridgeLoadFinish, so the test waits until script holding the
        // rendered "<b>home</b>" has been run in the WebView.
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("home</b>"));
        // The pageId is the activity's class name followed by ".lmaTab0", so the save handler runs
        // on the first tab's page.
        template(page, "execute", "__thread__.triggerEvent('pageEvent',{pageId:'com.wellebex.miniapp.LMAInMainActivity.lmaTab0',handler:'save'})");
        waitFor(() -> main.findViewById(R.id.bg_ll) != null);

        View window = main.getWindow().getDecorView();
        // The window is measured and laid out by hand at 1080 by 1920, so that the toast gets real
        // positions and widths to check.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        View toast = main.findViewById(R.id.bg_ll);
        assertEquals("Saved", ((TextView) toast.findViewById(R.id.message)).getText().toString());
        int[] at = new int[2];
        toast.getLocationInWindow(at);
        // The toast's centre is its left edge plus half its width. Centred in a 1080-wide window,
        // that comes to 540.
        assertEquals(540, at[0] + toast.getWidth() / 2);
    }
}
