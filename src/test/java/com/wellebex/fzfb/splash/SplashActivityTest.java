/*
 * Tests SplashActivity's start sequence one step at a time. setUp starts the local stub server and
 * launches the splash as a launcher activity. Later tests call a private step through step() and
 * wait with JsPage.until until background work reaches the UI. tearDown restores the proxy
 * properties and the static flags Values.LAMENT_ENABLE and BaseApplication.DOMESTICCIPHER_ENABLE,
 * and cancels the anti-hijack listener. Those flags and the listener are process-wide, so a
 * changed value would leak into other tests. dataWith writes a single JSON file into a fresh temp
 * directory that the stub server can be told to serve.
 */
package com.wellebex.fzfb.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cn.com.jrj.easyrich.R;

import com.wellebex.appsecuritygmu.AppsecurityManager;
import com.wellebex.base.BaseApplication;
import com.wellebex.common.Values;
import com.wellebex.fzfb.GuardActivity;
import com.wellebex.fzfb.MainActivity;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.view.ProxyPopActivity;
import com.wellebex.view.ShutdownMaintainDialog;
import com.wellebex.webgmu.JsPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import backend.StubsServer;

/**
 * The splash's steps. The signature check stays in force, so a start ends at its dialog; the steps after it
 * are called directly, as the check would call them.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The controller is kept so a test can drive the splash's lifecycle, for example pausing it to
     * send the app to the background.
     */
    private ActivityController<SplashActivity> start;
    private SplashActivity splash;

    @Before
    public void setUp() throws Exception {
        // The stub server must be running before the activity is built, because the start sequence
        // begins talking to it during setup.
        StubsServer.start();
        // ACTION_MAIN plus CATEGORY_LAUNCHER makes the intent look like a start from the launcher.
        start = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        splash = start.get();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        Values.LAMENT_ENABLE = false;
        BaseApplication.DOMESTICCIPHER_ENABLE = true;
        AppsecurityManager.getInstance().cancelAntiHijackListener();
    }

    @Test
    public void bootOpensFrameworkAndDatabaseThenSignatureCheckStopsTheStart() throws Exception {
        // Boot must have created HybridCore and the DAO session, and the session's database file
        // is named cfzd-db.
        assertNotNull(HybridCore.getInstance());
        assertNotNull(BaseApplication.getInstance().getDaoSession());
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("cfzd-db").exists());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("非正版APP", shadowOf(dialog).getTitle().toString());
        // bt_next stays gone because the sequence stops at the dialog and never reaches the
        // countdown.
        assertEquals(View.GONE, splash.findViewById(R.id.bt_next).getVisibility());
    }

    @Test
    public void noNetworkAsksToRetryAndRetryGoesOnWhenConnected() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, checkNetWork treats the device as offline and shows the
        // retry dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        step("checkNetWork");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("无网络连接", shadowOf(dialog).getTitle().toString());

        // A connected Wi-Fi network is installed before retry is pressed, so the retry passes. The
        // sequence then continues on other threads, which is why the test polls until bt_next
        // becomes visible.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JsPage.until(() -> splash.findViewById(R.id.bt_next).getVisibility() == View.VISIBLE);
    }

    @Test
    public void wifiProxyOpensTheProxyPopup() throws Exception {
        // The proxy is detected from the http.proxyHost/http.proxyPort system properties, and
        // tearDown clears them.
        System.setProperty("http.proxyHost", "proxy.test");
        System.setProperty("http.proxyPort", "8888");
        step("checkProxy");
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ProxyPopActivity.class.getName(), next.getComponent().getClassName());
        // The isFromSplash extra marks the popup as raised by the splash rather than by a later
        // screen.
        assertTrue(next.getBooleanExtra("isFromSplash", false));
    }

    @Test
    public void appSecurityChecksOnTheWayToMainWarnOfAWifiProxy() throws Exception {
        System.setProperty("http.proxyHost", "proxy.test");
        System.setProperty("http.proxyPort", "8888");
        step("nextMain");
        assertEquals("当前手机不安全，检测到网络被代理", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheAppShowsTheAntiHijackNoticeGoingToItsNextPageDoesNot() throws Exception {
        // After nextMain, the splash is paused while another activity of the app (the guide) comes
        // up. Sleeping 2.5 s and idling the looper lets any delayed check run, and it must show no
        // notice. Pausing the guide with nothing of the app in front then makes the background
        // notice appear.
        step("nextMain");
        start.pause();
        ActivityController<GuardActivity> guide = Robolectric.buildActivity(GuardActivity.class).setup();
        Thread.sleep(2500);
        ShadowLooper.idleMainLooper();
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        guide.pause();
        JsPage.until(() -> "应用已切换至后台运行，请注意账户安全".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void outageNoticeShowsDialogAndSetsGreyModeAndCipherFlag() throws Exception {
        // The notice has enable true and shutdown false, so the dialog can be dismissed. It also
        // turns lament on and the domestic cipher off.
        File data = dataWith("outage.json", "{\"notices\":[{\"appno\":\"1001\",\"merId\":\"800001\",\"mode\":\"prod\","
                + "\"enable\":true,\"title\":\"停机维护\",\"content\":\"今晚维护\",\"shutdown\":false,"
                + "\"lament\":{\"enabled\":true},\"domesticCipher\":{\"enabled\":false}}]}");
        // useData points the running stub server at the temp directory, so the outage request is
        // answered from outage.json.
        StubsServer.start().useData(data);
        step("shutdownMaintain");
        JsPage.until(() -> ShadowDialog.getLatestDialog() instanceof ShutdownMaintainDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("停机维护", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("今晚维护", ((TextView) dialog.findViewById(R.id.tv_context)).getText().toString());
        // The lament flag puts the splash into grey mode, which shows up as a hardware layer on
        // the decor view. The cipher flag follows domesticCipher.enabled=false.
        assertTrue(Values.LAMENT_ENABLE);
        assertFalse(BaseApplication.DOMESTICCIPHER_ENABLE);
        assertEquals(View.LAYER_TYPE_HARDWARE, splash.getWindow().getDecorView().getLayerType());

        // Because shutdown is false, tv_ok only closes the dialog.
        dialog.findViewById(R.id.tv_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void serverThatDoesNotAnswerGoesStraightToTheCountdown() throws Exception {
        // With the server stopped, the outage request fails. The splash skips the start pages and
        // goes straight to the countdown, so bt_next shows the countdown text and the pager stays
        // empty.
        StubsServer.stop();
        step("shutdownMaintain");
        JsPage.until(() -> ((TextView) splash.findViewById(R.id.bt_next)).getText().toString().startsWith("跳过"));
        assertEquals(0, ((ViewPager) splash.findViewById(R.id.vp_start)).getChildCount());
    }

    @Test
    public void startCopiesAssetsChecksVersionAndShowsServerStartPages() throws Exception {
        // Against the stub server, shutdownMaintain leads on through the asset copy and the
        // version check to the start pages. The test waits until the adapter is set and bt_next is
        // visible.
        step("shutdownMaintain");
        JsPage.until(() -> ((ViewPager) splash.findViewById(R.id.vp_start)).getAdapter() != null
                && splash.findViewById(R.id.bt_next).getVisibility() == View.VISIBLE);
        // The asset copy leaves main.json under QII_LOCAL_GMU_PATH, and the version check records
        // resourceVersion "1.0".
        assertTrue(new File(AppConfig.QII_LOCAL_GMU_PATH, "main.json").exists());
        assertEquals("1.0", splash.getSharedPreferences("Version", Context.MODE_PRIVATE).getString("resourceVersion", ""));

        ViewPager pager = splash.findViewById(R.id.vp_start);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_dot).getVisibility());
        // Moving to page 1 and back runs the page-change handling before the click on page 0.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        java.lang.reflect.Field views = SplashActivity.class.getDeclaredField("views");
        views.setAccessible(true);
        ((java.util.List<View>) views.get(splash)).get(0).performClick();
        assertEquals("gmu://main", new org.json.JSONObject(HybridCore.getInstance().readConfig("S_APP_GUIDEIMG_CLICK")).getString("value"));
        assertEquals(GuardActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void birthdayShowsTheGreetingInsteadOfStartPages() throws Exception {
        // Appending today's MMdd to 1990 makes the stored birthday fall on the run date. For
        // example, on 15 March it is 19900315.
        String today = new SimpleDateFormat("MMdd").format(new Date());
        HybridCore.getInstance().writeConfig("S_LOGINACCOUNT", "{\"value\":{\"birthday\":\"1990" + today + "\"}}");
        step("initTask");
        JsPage.until(() -> splash.findViewById(R.id.bt_next).getVisibility() == View.VISIBLE);
        // A null adapter shows the greeting replaced the start pages instead of adding to them.
        assertEquals(null, ((ViewPager) splash.findViewById(R.id.vp_start)).getAdapter());
    }

    @Test
    public void countdownEntersMainWhenTheGuideWasSeen() throws Exception {
        SharedPreferences sp = splash.getSharedPreferences("config", Context.MODE_PRIVATE);
        // These are the values the guide writes on its last page, so nextMain goes to main instead
        // of the guide. commit() is used so they are on disk before the step reads them.
        sp.edit().putBoolean("isFirst", false).putString("version", "1.0").commit();
        step("nextMain");
        // The first idle runs the first tick of the countdown, which shows 3. Advancing the looper
        // by 4 seconds runs the remaining ticks past zero, which starts MainActivity and finishes
        // the splash.
        ShadowLooper.idleMainLooper();
        assertEquals("跳过 3", ((TextView) splash.findViewById(R.id.bt_next)).getText().toString());
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void startPageDotsFollowThePagesAndStopAtTheLast() throws Exception {
        step("dynamicStartPage");
        ViewPager pager = (ViewPager) splash.findViewById(R.id.vp_start);
        JsPage.until(() -> pager.getAdapter() != null);
        android.widget.LinearLayout dots = (android.widget.LinearLayout) splash.findViewById(R.id.ll_dot);
        // On page 1 the second dot is enabled and the first is disabled, so the enabled dot marks
        // the current page.
        pager.setCurrentItem(1);
        assertTrue(dots.getChildAt(1).isEnabled());
        assertFalse(dots.getChildAt(0).isEnabled());
        // one past the last of the two images: the dots stay as they are
        Method setCurDot = SplashActivity.class.getDeclaredMethod("setCurDot", int.class);
        setCurDot.setAccessible(true);
        setCurDot.invoke(splash, 2);
        assertTrue(dots.getChildAt(1).isEnabled());
    }

    /**
     * Calls a private no-argument step of the splash by reflection. An exception thrown inside the
     * step arrives wrapped in InvocationTargetException and fails the test.
     */
    private void step(String name) throws Exception {
        Method method = SplashActivity.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(splash);
    }

    /**
     * Each call makes a new temp directory, so outage data from one test never mixes with
     * another's. The JSON is written as UTF-8 so its Chinese text survives.
     */
    private static File dataWith(String name, String json) throws Exception {
        File dir = Files.createTempDirectory("stubs").toFile();
        Files.write(new File(dir, name).toPath(), json.getBytes("UTF-8"));
        return dir;
    }
}
