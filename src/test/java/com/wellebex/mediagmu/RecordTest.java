package com.wellebex.mediagmu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.util.Base64;

import com.wellebex.gmubase.utils.GmuUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Voice clips a page records with audioRecord.startRecord/stopRecord and media_audio.start/stop. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /**
     * Bytes the tests write as the recorded clip, then compare byte for byte or through their
     * Base64 form.
     */
    private static final byte[] CLIP = {(byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x80, 1, 2, 3};

    private BridgePage page;

    @Before
    public void setUp() {
        // Granted before the page is made, so the recording calls run with the permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page = new BridgePage();
    }

    /** What the microphone would have written to the recorder's output file. */
    private static void speak(String name) throws Exception {
        // The name must be the recorder's output file for each API (.aac for audioRecord, .audio
        // for media_audio), because the stop call reads that file from the sandbox data folder.
        FileOutputStream out = new FileOutputStream(GmuUtils.getSandBoxPathNoSlash() + "/data/" + name);
        out.write(CLIP);
        out.close();
    }

    @Test
    public void aClipComesBackAsBase64ToTheCallThatStartedIt() throws Exception {
        page.call("audioRecord.startRecord", "start", "{\"duration\":5}");
        BridgePage.Answer ack = page.answer("start");
        // keepAlive leaves the start call's callback open, which is why the clip later arrives
        // under the id start rather than stop.
        assertTrue(ack.keepAlive);
        assertEquals("start Record", ack.data().getString("result"));

        speak("mediaAudioRecordFile.aac");
        page.call("audioRecord.stopRecord", "stop", "{}");
        BridgePage.Answer clip = page.answer("start");
        // Base64.DEFAULT wraps and ends with a line break, so the expected string is encoded with
        // the same flag instead of written out.
        assertEquals(Base64.encodeToString(CLIP, Base64.DEFAULT), clip.data().getString("result"));
    }

    @Test
    public void aDurationThatIsMissingOrNotAWholeNumberIsRefused() throws Exception {
        page.call("audioRecord.startRecord", "a", "{}");
        // A missing duration gets 10001, while a duration that is a string or zero gets 10002.
        assertEquals("10001", page.answer("a").errorCode());
        page.call("audioRecord.startRecord", "b", "{\"duration\":\"5\"}");
        assertEquals("10002", page.answer("b").errorCode());
        page.call("audioRecord.startRecord", "c", "{\"duration\":0}");
        assertEquals("10002", page.answer("c").errorCode());
    }

    @Test
    public void aClipIsSavedAsAResourceOfTheCommonFileStore() throws Exception {
        page.call("media_audio.start", "start", "{}");
        // While recording runs, media_audio answers with the fixed text startRecord in
        // resourcePath.
        assertEquals("startRecord", page.answer("start").data().getString("resourcePath"));

        speak("mediaAudioRecordFile.audio");
        page.call("media_audio.stop", "stop", "{}");
        String path = page.answer("start").data().getString("resourcePath");
        assertTrue(path, path.startsWith("LightResource://"));
        assertArrayEquals(CLIP, Files.readAllBytes(new File(GmuUtils.getLightResourceFilePath(path)).toPath()));
    }
}
