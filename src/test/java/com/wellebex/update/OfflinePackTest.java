package com.wellebex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.MD5Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** J28: offline package URLs resolve to the newest local version, and its files are checked against the hash list. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePackTest {

    @Before
    public void newProcess() {
        // the stream folder is kept in a static field; each test app has its own files folder
        GmuOfflinePackManager.getInstance().reSetStreamDirectory(null);
    }

    private static File put(String relative, String text) throws Exception {
        File f = new File(AppConfig.QII_LOCAL_STREAM_PATH + relative);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void vhostUrlResolvesToNewestVersionByNumber() throws Exception {
        put("demo/1.9.0/index.html", "old");
        put("demo/1.10.0/index.html", "new");
        List<Object> got = GmuOfflinePackManager.getInstance().getMatchedUrlFromLocalFiles("demo.vhost.light.com/index.html?a=1");
        assertEquals("useLocal", got.get(0));
        assertEquals("file://" + AppConfig.QII_LOCAL_STREAM_PATH + "demo/1.10.0/index.html?a=1", got.get(1));
    }

    @Test
    public void presetHashListCatchesAChangedFile() throws Exception {
        File index = put("sealed/1.0.0/index.html", "<html>ok</html>");
        String hash = MD5Utils.getInstance().getProtectFileMD5String(index).substring(0, 7);
        put("sealed/1.0.0/gmu-hash-manifest.json", "{\"index.html\":\"" + hash + "\"}");
        GmuOfflinePackManager pm = GmuOfflinePackManager.getInstance();
        pm.storePresetStreamHashJSON(HybridCore.getInstance().getContext());

        String url = "file://" + index.getPath();
        assertTrue(pm.needOfflineCheckSafe(url));
        assertTrue(pm.checkLocalOfflineFileSafe(url));
        put("sealed/1.0.0/index.html", "<html>changed</html>");
        assertFalse(pm.checkLocalOfflineFileSafe(url));
    }
}
