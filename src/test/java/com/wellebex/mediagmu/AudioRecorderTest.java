package com.wellebex.mediagmu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.mediagmu.audiorecord.AudioRecordManager;
import com.wellebex.mediagmu.audiorecord.IAudioCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioRecordManager records the microphone to MP3, frame by frame, and stops at the duration. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    /** The events of the recording, in order. */
    private final List<String> events = new ArrayList<String>();
    private final ByteArrayOutputStream frames = new ByteArrayOutputStream();
    private JSONObject result;

    private final IAudioCallback callback = new IAudioCallback() {
        public void onStart() { events.add("start"); }
        public void onPause() { events.add("pause"); }
        public void onResume() { events.add("resume"); }
        public void onStop(JSONObject json) { events.add("stop"); result = json; }
        public void onError(String code, String msg) { events.add(code + " " + msg); }
        public void onFrameRecorded(byte[] frame, boolean isLast) {
            if (isLast) {
                events.add("last frame");
            } else {
                frames.write(frame, 0, frame.length);
            }
        }
        public void onInterruptionBegin() { events.add("interruption"); }
        public void onInterruptionEnd() { events.add("interruption end"); }
    };

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aOneSecondMp3RecordingComesBackAsAFileAndAsFrames() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        new BridgePage();
        // the microphone: a tone, one block every 10 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(i * 0.3));
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                return sizeInShorts;
            }
        });

        AudioRecordManager.getInstance().startAudio(1000, 8000, 1, 16000, "mp3", 1, "mic", callback);
        Thread.sleep(300);
        AudioRecordManager.getInstance().startAudio(1000, 8000, 1, 16000, "mp3", 1, "mic", callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        assertEquals("[start, 10004 audio is recording, don't start record again, last frame, stop]", events.toString());
        assertEquals(1000, result.getInt("duration"));
        byte[] mp3 = Files.readAllBytes(new File(GmuUtils.getLightResourceFilePath(result.getString("tempFilePath"))).toPath());
        assertEquals(mp3.length, result.getLong("fileSize"));
        assertTrue(mp3.length > 100);
        // an MPEG audio frame header starts the file
        assertEquals(0xff, mp3[0] & 0xff);
        assertEquals(0xe0, mp3[1] & 0xe0);
        assertArrayEquals(mp3, frames.toByteArray());

        AudioRecordManager.getInstance().stopAudio();
        assertEquals("10004 audio is stop, don't stop record again", events.get(events.size() - 1));
    }
}
