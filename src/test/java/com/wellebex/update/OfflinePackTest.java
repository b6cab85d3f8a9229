/*
 * Checks that a virtual-host URL for an offline package resolves to a file of the package's
 * highest local version. The test writes package files under the stream folder and asks the pack
 * manager for a match. It then expects a use-local marker and a file URL that keeps the query.
 */
package com.wellebex.update;

import static org.junit.Assert.assertEquals;

import com.wellebex.gmubase.manager.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Offline package URLs resolve to the newest local version. */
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
        // Compared as plain strings, 1.9.0 would rank above 1.10.0 because '9' is greater than
        // '1'; the assertion below expects 1.10.0, so versions must be compared part by part as
        // numbers.
        put("demo/1.10.0/index.html", "new");
        List<Object> got = GmuOfflinePackManager.getInstance().getMatchedUrlFromLocalFiles("demo.vhost.light.com/index.html?a=1");
        assertEquals("useLocal", got.get(0));
        assertEquals("file://" + AppConfig.QII_LOCAL_STREAM_PATH + "demo/1.10.0/index.html?a=1", got.get(1));
    }
}
