/*
 * Checks that the application's start-up chain starts push and the file viewer only once a privacy
 * version is stored. The test clears the viewer flag and confirms that no push start was logged
 * yet. It then writes the privacy version through HybridCore, runs Application.onCreate again,
 * scans the push log and polls the config flag until the viewer has reported.
 */
package com.wellebex.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.webgmu.JsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The Application chain: the file viewer (X5) and push start only once a privacy version is stored. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void privacyVersionStartsFileViewerAndPush() throws Exception {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        // Clearing the flag first means the poll at the end only ends once this start-up has
        // written a value.
        AppConfig.setConfig("fileviewer_init", null);
        assertFalse(pushStarted());

        // The version is written before onCreate runs again so the chain finds it; before this
        // write no push start was logged, as the first assertion checks.
        HybridCore.getInstance().writeConfig("S_PRIVACY_VERSION", "1.0");
        app.onCreate();
        // the push stand-in logs each start (the log is this test's own; a stand-in's state would outlive it)
        assertTrue(pushStarted());
        // without an X5 core on this machine the viewer reports that it did not load
        JsPage.until(() -> "".equals(AppConfig.getConfig("fileviewer_init")));
    }

    /**
     * Scans only the tag "push" and matches by prefix, so any logged start line counts and several
     * starts still give true; AppServicesJobTest reuses it.
     */
    public static boolean pushStarted() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("push")) {
            if (item.msg.startsWith("push service started")) {
                return true;
            }
        }
        return false;
    }
}
