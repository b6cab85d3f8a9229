/*
 * Shared test fixture for the update jobs. The constructor creates a temp data folder with a files
 * subfolder, points the stubs server at it, resets the process-wide update state, and then sends
 * the sticky connectivity broadcast. Instance methods write the served content: version.json
 * through release(), APKs built by aapt, and raw files, with zip() building their bytes. Static
 * helpers make a service bindable the way the system would, pump the main looper, and read or
 * write private fields by reflection. Tests that need a fresh process mid-test call relaunch()
 * again, then register their local broadcast receivers afterwards.
 */
package com.wellebex.common.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.wellebex.webgmu.JsPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import backend.StubsServer;

/** Test data of the update jobs: a stubs-server data folder with version.json and the files it serves. */
final class DownloadFixture {

    /**
     * Root of the server's data: version.json and one manifest folder per package built by apk().
     */
    final File data;
    /**
     * Files the server hands out; a name written here is fetched at base plus that name.
     */
    final File files;
    /**
     * The port comes from the stubs.port system property, default 18080, and must match the port
     * the stubs server listens on.
     */
    final String base = "http://127.0.0.1:" + System.getProperty("stubs.port", "18080") + "/";

    DownloadFixture() throws Exception {
        data = Files.createTempDirectory("download-data").toFile();
        files = new File(data, "files");
        files.mkdirs();
        // Each fixture repoints the running server at its own folder, so files from an earlier
        // test are never served.
        StubsServer.start().useData(data);
        relaunch();
        // the system's sticky connectivity broadcast, given to each receiver as it registers
        app().sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** A new app process: the update singletons and the dialogs' last network state start empty. */
    static void relaunch() throws Exception {
        // Clears each update singleton's sInst so init() builds a new one rather than reusing a
        // previous test's instance.
        for (Class<?> c : new Class<?>[]{UpdateAPP.class, UpdateH5.class, UpdateH5Silence.class, UpdateMiniSilence.class}) {
            set(c, "sInst", null);
        }
        set(com.wellebex.common.download.view.DownLoadAPPDialog.class, "lastType", -1);
        set(com.wellebex.common.download.update.DownLoadH5Dialog.class, "lastType", -1);
        set(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
    }

    /** Collects the local broadcasts of the given actions. */
    static java.util.List<String> localBroadcasts(String... actions) {
        // Actions are appended in delivery order on the main looper, so tests compare the whole
        // list to check both the order and that nothing extra came.
        final java.util.List<String> got = new java.util.ArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String a : actions) {
            filter.addAction(a);
        }
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app()).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context c, Intent i) {
                        got.add(i.getAction());
                    }
                }, filter);
        return got;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The release record the version check answers for this app (fields as the server sends them). */
    void release(String... keyValues) throws Exception {
        // Fixed identity fields come first. Each key/value pair is added on top, and a repeated
        // key replaces the earlier value. An odd number of arguments throws on the missing value.
        JSONObject r = new JSONObject().put("appno", "1001").put("merId", "800001").put("mode", "prod").put("channel", "official");
        for (int i = 0; i < keyValues.length; i += 2) {
            r.put(keyValues[i], keyValues[i + 1]);
        }
        // Overwrites version.json on every call, so it always holds exactly one release: the
        // latest one.
        Files.write(new File(data, "version.json").toPath(), new JSONObject().put("releases", new JSONArray().put(r)).toString().getBytes("UTF-8"));
    }

    /** An APK of the given package, built by aapt (the build's own tool) into the served files. */
    File apk(String name, String pkg) throws Exception {
        // Each package gets its own manifest folder under data, so building APKs for two packages
        // in one test doesn't overwrite a manifest.
        File manifest = new File(new File(data, pkg), "AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"2\" android:versionName=\"2.0\"><application/></manifest>").getBytes("UTF-8"));
        File apk = new File(files, name);
        // Needs aapt on the PATH and the framework resources at this fixed path. inheritIO shows
        // the tool's output in the test log, and a nonzero exit throws.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        return apk;
    }

    /** A zip of name/content pairs; a big last entry so a cut-off download can't unpack. */
    static byte[] zip(String... nameContent) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < nameContent.length; i += 2) {
                zip.putNextEntry(new ZipEntry(nameContent[i]));
                zip.write(nameContent[i + 1].getBytes("UTF-8"));
                zip.closeEntry();
            }
            // The 40000 random bytes barely compress, so the archive stays well over the 5000-byte
            // prefix that ResumeTest keeps. Seed 7 makes the bytes, and so the archive, the same
            // on every run.
            zip.putNextEntry(new ZipEntry("static/data.bin"));
            byte[] big = new byte[40000];
            new java.util.Random(7).nextBytes(big);
            zip.write(big);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    File file(String name, byte[] content) throws Exception {
        File f = new File(files, name);
        Files.write(f.toPath(), content);
        return f;
    }

    /** Lets the system bind the app's service as Android would: its real binder goes to the bound activity. */
    static <T extends Service> T bindable(Class<T> cls) {
        // The service is only created, not started; its onBind result is registered for an intent
        // naming this class, so bindService with that component gets this instance's binder.
        T service = Robolectric.buildService(cls).create().get();
        Intent intent = new Intent(app(), cls);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), cls), service.onBind(intent));
        return service;
    }

    /** Runs the main looper until the condition holds (download threads post to it), at most 20 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Once the condition holds, idle() runs whatever the main looper still has queued, so
        // callbacks posted with the final state have run before the test asserts.
        JsPage.until(condition);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds only fields declared on the object's own runtime class; a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Works only on static fields, because the target passed to set is null.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
