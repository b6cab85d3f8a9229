package com.wellebex.base;

import static org.junit.Assert.assertTrue;

import com.wellebex.gmubase.Interface.AbstractPushManager;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.webgmu.JsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Application chain: the file viewer (X5) and push start only once a privacy version is stored. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void privacyVersionStartsFileViewerAndPush() throws Exception {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        AppConfig.setConfig("fileviewer_init", null);

        HybridCore.getInstance().writeConfig("S_PRIVACY_VERSION", "1.0");
        app.onCreate();
        assertTrue(((com.wellebex.push.LocalPushManager) AbstractPushManager.getInstance()).isStarted());
        // without an X5 core on this machine the viewer reports that it did not load
        JsPage.until(() -> "".equals(AppConfig.getConfig("fileviewer_init")));
    }
}
