/*
 * Checks checkVersion, updateApp and openMiniApp against release records that releases() writes to
 * a temp directory and the stubs server serves. checkVersion stores what it found under HybridCore
 * config keys. updateApp then copies the URLs and messages into DownloadKey's static fields and
 * starts the download dialog. openMiniApp opens the mini app's online version in the mini-app
 * container and records the package to fetch. After each test the server is started again, because
 * one test stops it.
 */
package com.wellebex.common.JSAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.wellebex.common.download.config.DownloadKey;
import com.wellebex.common.download.view.DownLoadAPPDialog;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.miniapp.LMAInMainActivity;
import com.wellebex.miniapp.core.MiniAppRunTest;
import com.wellebex.webgmu.JsPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import backend.StubsServer;

/** checkVersion against the server's release records, updateApp and openMiniApp handing over to the download flows. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {

    private static final String BASE = BankWebViewJobTest.BASE;

    @After
    public void serverBack() throws Exception {
        StubsServer.start();
    }

    /** The server's release records: this app's (appno 1001) with the given fields, and a mini app's. */
    private static File releases(String... keyValues) throws Exception {
        // Each call gets a fresh directory, so records from one test never reach the next.
        File data = Files.createTempDirectory("jsapi-data").toFile();
        JSONObject app = new JSONObject().put("appno", "1001").put("merId", "800001").put("mode", "prod").put("channel", "official")
                .put("androidversion", "1.0").put("androidresourceVersion", "1.0");
        // keyValues are pairs, key then value, put over the defaults: ("androidversion", "2.0")
        // replaces "1.0"; an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            app.put(keyValues[i], keyValues[i + 1]);
        }
        JSONObject mini = new JSONObject().put("appno", "M001").put("merId", "800001").put("mode", "prod").put("channel", "official")
                .put("miniappNo", "M001").put("version", "1.2").put("downloadurl", BASE + "mini/M001.zip")
                .put("onlineUrl", BASE + "mini/M001/app.miniapp.js");
        Files.write(new File(data, "version.json").toPath(),
                new JSONObject().put("releases", new JSONArray().put(app).put(mini)).toString().getBytes("UTF-8"));
        // The server serves files from this directory, and it is returned so a test can add files
        // under files/.
        StubsServer.start().useData(data);
        return data;
    }

    @Test
    public void aNewerAppIsFoundAndUpdateAppStartsItsDownload() throws Exception {
        // Only androidversion rises, so the update found is of the app (type "1"), and the
        // relative app.apk comes back as BASE + app.apk.
        releases("androidversion", "2.0", "androidupdateApkUrl", "app.apk", "androidupdateMessage", "修复问题");
        JsPage page = JsPage.open(PermissionJobTest.HOME);
        assertTrue(page.await(page.exec("common.checkVersion", "{}")).getJSONObject("data").getBoolean("needUpdate"));
        HybridCore core = HybridCore.getInstance();
        assertEquals("1", core.readConfig("S_APP_UPDATE_TYPE"));
        assertEquals(BASE + "app.apk", core.readConfig("S_APP_UPDATE_URL"));
        assertEquals("修复问题", core.readConfig("S_APP_UPDATE_MESSAGE"));
        assertEquals("2.0", core.readConfig("S_APP_UPDATE_VERSION"));

        // With package installs allowed, updateApp goes straight to the download and starts the
        // dialog for a result.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        page.exec("common.updateApp", "{}");
        assertTrue(DownloadKey.handUpdate);
        assertEquals(BASE + "app.apk", DownloadKey.apkUrl);
        Intent dialog = shadowOf(page.page.get()).getNextStartedActivityForResult().intent;
        assertEquals(DownLoadAPPDialog.class.getName(), dialog.getComponent().getClassName());
    }

    @Test
    public void aNewerH5PackageGoesToTheH5UpdateWithItsOwnMessage() throws Exception {
        // Only the resource version rises here, giving update type "3", and updateApp takes the H5
        // message rather than the general one.
        releases("androidresourceVersion", "1.1", "androidupdateH5Url", "h5.zip",
                "androidupdateMessage", "新版本", "androidh5UpdateMessage", "页面更新");
        JsPage page = JsPage.open(PermissionJobTest.HOME);
        assertTrue(page.await(page.exec("common.checkVersion", "{}")).getJSONObject("data").getBoolean("needUpdate"));
        assertEquals("3", HybridCore.getInstance().readConfig("S_APP_UPDATE_TYPE"));
        page.exec("common.updateApp", "{}");
        assertEquals(BASE + "h5.zip", DownloadKey.h5Url);
        assertEquals("1.1", DownloadKey.serviceResourceVersion);
        assertEquals("页面更新", DownloadKey.h5UpdateMessage);
    }

    @Test
    public void noAnswerFromTheServerMeansNoUpdate() throws Exception {
        JsPage page = JsPage.open(PermissionJobTest.HOME);
        // The server stops after the page opens, so only checkVersion's own request finds no
        // server, and it answers needUpdate false rather than failing.
        StubsServer.stop();
        assertFalse(page.await(page.exec("common.checkVersion", "{}")).getJSONObject("data").getBoolean("needUpdate"));
    }

    @Test
    public void openMiniAppOpensTheOnlineVersionAndFetchesThePackage() throws Exception {
        // files/mini/M001 under the data directory is what BASE + mini/M001/ serves, the online
        // address in the mini release record.
        File online = new File(releases(), "files/mini/M001");
        online.mkdirs();
        Files.write(new File(online, "manifest.json").toPath(), ("{\"version\":\"1.2\",\"config\":{\"window\":{},"
                + "\"pages\":{\"pages/fund\":{}}}}").getBytes("UTF-8"));
        // The script registers pages/fund, keeps the code query value on load and renders it into
        // an <i> element, which is what the final check looks for as "fund 001".
        Files.write(new File(online, "app.miniapp.js").toPath(), ("App({});Page('pages/fund',{onLoad:function(q){this.data.code=q.code},"
                + "render:function(d){return '<i>fund '+d.code+'</i>'}});").getBytes("UTF-8"));
        final JsPage page = JsPage.open(PermissionJobTest.HOME);
        page.exec("common.openMiniApp", "{\"miniappNo\":\"M001\",\"path\":\"pages/fund\",\"extraData\":{\"code\":\"001\"}}");
        // A one-slot array lets the anonymous Callable store the intent it found, since a captured
        // local must be effectively final.
        final Intent[] opened = new Intent[1];
        JsPage.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (opened[0] = shadowOf(page.page.get()).getNextStartedActivity()) != null;
            }
        });
        // the mini-app runtime's entry in the host's task (GMU miniapp with standaloneMode false)
        assertEquals("com.wellebex.miniapp.LMAInMainActivity", opened[0].getComponent().getClassName());
        // The start page is the online script with the path and extraData as a fragment query, so
        // code 001 gives #pages/fund?code=001, URL-encoded as a whole.
        assertEquals("gmu://miniapp?standaloneMode=false&startPage="
                + java.net.URLEncoder.encode(BASE + "mini/M001/app.miniapp.js#pages/fund?code=001", "UTF-8"),
                opened[0].getStringExtra(GmuManager.KEY_GMU_URL));
        // The zip URL, number and version come from the mini release record, so the package is
        // fetched while the online version runs.
        assertEquals(BASE + "mini/M001.zip", DownloadKey.miniDownloadUrl);
        assertEquals("M001", DownloadKey.serviceMiniappNo);
        assertEquals("1.2", DownloadKey.serviceMiniVersion);
        // the container shows the online app's page
        final LMAInMainActivity main = Robolectric.buildActivity(LMAInMainActivity.class, opened[0]).setup().get();
        MiniAppRunTest.waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 1);
        final WebView fund = MiniAppRunTest.webViewOf(main.getSupportFragmentManager().getFragments().get(0).getView());
        // The bridgeLoadFinish message goes to the page's web view through
        // MiniAppRunTest.template, after which the rendered page shows up in the evaluated
        // JavaScript.
        MiniAppRunTest.template(fund, "hal", "{\"type\":\"bridgeLoadFinish\"}");
        MiniAppRunTest.waitFor(() -> String.valueOf(shadowOf(fund).getLastEvaluatedJavascript()).contains("fund 001</i>"));
    }
}
