package com.wellebex.fzfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.TabBarButton;
import com.wellebex.gmubase.widget.TabBarGroup;
import com.wellebex.jsnative.WeexCalls;
import com.wellebex.jsnative.WeexCalls.Answers;
import com.wellebex.view.ProxyPopActivity;
import com.wellebex.webgmu.JsPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** gmu://main: the tab host from GMU config main.json, its tabs, the login gate and the proxy watch. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void tearDown() {
        // A listener left in this static field would keep receiving tab changes from the next
        // test's MainActivity.
        MainActivity.tabChangeListenner = null;
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static MainActivity openMain() {
        Application app = RuntimeEnvironment.getApplication();
        // openGmu returns 0 on success and only starts an intent. The intent is read back from the
        // shadow application and replayed into a controller.
        assertEquals(0, GmuManager.getInstance().openGmu(app, "gmu://main", null, null));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume, so the tabs and the first fragment exist before
        // the activity is returned.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * Reads the label of the i-th child. The cast fails if that child is not a TabBarButton.
     */
    private static String tabTitle(TabBarGroup tabs, int i) {
        return ((TabBarButton) tabs.getChildAt(i)).getButtonText().getText().toString();
    }

    @Test
    public void gmuMainShowsTheMenusAsTabsWithTheirPages() {
        MainActivity main = openMain();
        TabBarGroup tabs = main.getTabBarGroup();
        assertEquals(3, tabs.getChildCount());
        assertEquals("首页", tabTitle(tabs, 0));
        assertEquals("我的", tabTitle(tabs, 2));
        assertTrue(tabs.getChildAt(0).isSelected());
        assertEquals("首页", main.getHeader().getTitle());
        Fragment page = main.getSupportFragmentManager().getFragments().get(0);
        assertTrue(page instanceof MwebGMUFragment);
        assertEquals("file://" + new File(main.getFilesDir(), "data/home.html").getPath(),
                shadowOf((WebView) page.getView()).getLastLoadedUrl());
        assertEquals(main, HybridCore.getInstance().getPageManager().getCurrentActivity());
    }

    @Test
    public void aTabThatNeedsLoginStaysClosedUntilLoggedIn() throws Exception {
        MainActivity main = openMain();
        // the login gate works once a Weex page follows the tabs
        WeexCalls.registerAtStart();
        Answers told = new Answers();
        // told collects every onTabChange answer from here on. By the end it must hold three, and
        // the last must describe the move from index 1 to index 2.
        WeexCalls.call(WeexCalls.openPage(), "tabbar", "onTabChange", told);
        TabBarGroup tabs = main.getTabBarGroup();
        tabs.getChildAt(1).performClick();
        assertEquals("资讯", main.getHeader().getTitle());

        // Tab 2 needs login. The click is refused, so the header, the selection and the two
        // fragments created so far all stay as they were.
        tabs.getChildAt(2).performClick();
        assertEquals("资讯", main.getHeader().getTitle());
        assertTrue(tabs.getChildAt(1).isSelected());
        assertFalse(tabs.getChildAt(2).isSelected());
        assertEquals(2, main.getSupportFragmentManager().getFragments().size());

        // Opens the login GMU page and writes S_LOGIN_STATE through its config bridge. The value
        // uses the nested value.value.isLogin shape, and after it the same click on tab 2 goes
        // through.
        JsPage.openGmu("gmu://login?loginUrl=" + Uri.encode("http://127.0.0.1/sso/login.html"), null)
                .call("config.writeConfig", "{\"key\":\"S_LOGIN_STATE\",\"value\":{\"value\":{\"isLogin\":true}}}");
        tabs.getChildAt(2).performClick();
        assertEquals("我的", main.getHeader().getTitle());
        assertTrue(tabs.getChildAt(2).isSelected());
        assertEquals(3, told.list.size());
        assertEquals(2, told.list.get(2).get("currentIndex"));
        assertEquals(1, told.list.get(2).get("lastIndex"));
    }

    @Test
    public void aNetworkChangeWithAWifiProxyShowsTheProxyPopup() {
        MainActivity main = openMain();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8888");
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The connectivity broadcast is delivered on the main looper, so it must be idled before
        // the started popup can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent popup = shadowOf(main).getNextStartedActivity();
        assertEquals(ProxyPopActivity.class.getName(), popup.getComponent().getClassName());
    }
}
