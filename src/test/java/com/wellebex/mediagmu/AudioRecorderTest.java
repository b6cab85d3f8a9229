/*
 * Robolectric tests of the audioRecorder JS-APIs through BridgePage, with permissions granted and
 * ShadowAudioRecord fed by a synthetic source that counts every byte it delivers in heard. The
 * recorder reads on its own thread while the test drives the main looper and the shadow clock.
 * until polls in real time, moving the clock, draining answers into the shared list and sleeping;
 * await and hear build on it to wait for an event or for an amount of audio. types then gives the
 * ordered event names with frame answers left out, and file checks each stop's file against its
 * reported size.
 */
package com.wellebex.mediagmu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.wellebex.gmubase.utils.GmuUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/** A page records the microphone with audioRecorder.start/pause/resume/stop and gets the events and the file. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    private BridgePage page;
    /** The answers the page got, in order. */
    private final List<BridgePage.Answer> answers = new ArrayList<BridgePage.Answer>();
    /** Bytes the microphone has delivered. */
    private final AtomicLong heard = new AtomicLong();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        page = new BridgePage();
        // the microphone: a tone, one block every 10 ms or more, as a device delivers it
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    // A sine of amplitude 8000 in every block, so the recording is not silence.
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(i * 0.3));
                }
                wait10ms();
                // Counted in bytes, two per short, so heard compares directly with file lengths.
                heard.addAndGet(sizeInShorts * 2);
                return sizeInShorts;
            }

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    // Even bytes are zero and odd bytes a small sine, which read as little-endian
                    // 16-bit pairs gives a tone of up to 60 × 256.
                    audioData[offsetInBytes + i] = (byte) (i % 2 == 0 ? 0 : 60 * Math.sin(i * 0.15));
                }
                wait10ms();
                heard.addAndGet(sizeInBytes);
                return sizeInBytes;
            }
        });
    }

    /** A block takes its time; an interrupt of the reading thread does not cut it short. */
    private static void wait10ms() {
        // Ten 1 ms sleeps: an InterruptedException clears the interrupt flag, so the remaining
        // sleeps still wait and the block takes about 10 ms.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @After
    public void tearDown() {
        // Clearing the source keeps it from feeding a later test's recorder.
        ShadowAudioRecord.clearSource();
    }

    /** Collects the page's answers until done holds, the main clock moving on by step each round (at most 20 s). */
    private void until(Callable<Boolean> done, Duration step) throws Exception {
        // The deadline is in real time, independent of the shadow clock advanced below.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            // On timeout the message lists the event types seen so far.
            assertTrue("timed out; answers: " + types(), System.currentTimeMillis() < end);
            // A zero step leaves the clock still; a positive step lets timers of the recorder,
            // such as the end of a duration, fall due.
            ShadowSystemClock.advanceBy(step);
            // answers(0) runs what is queued on the main looper without waiting and returns what
            // came since the last look.
            answers.addAll(page.answers(0));
            // Gives the recorder's thread real time to read and post.
            Thread.sleep(10);
        }
    }

    /** The answer to id with the event type, once it has come. */
    private BridgePage.Answer await(final String id, final String type, Duration step) throws Exception {
        final BridgePage.Answer[] found = new BridgePage.Answer[1];
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (BridgePage.Answer answer : answers) {
                    JSONObject data = answer.result.optJSONObject("data");
                    if (answer.id.equals(id) && data != null && type.equals(data.optString("type"))) {
                        // Every match overwrites found, so the latest answer of that type is
                        // returned.
                        found[0] = answer;
                    }
                }
                return found[0] != null;
            }
        }, step);
        return found[0];
    }

    /** The event types (or error codes) of the page's answers, frames with data left out. */
    private List<String> types() throws Exception {
        List<String> out = new ArrayList<String>();
        for (BridgePage.Answer answer : answers) {
            JSONObject data = answer.result.optJSONObject("data");
            // Frame answers are left out; an answer without data is listed by its error code and
            // full result.
            if (data == null || !data.has("frameBuffer")) {
                out.add(data == null ? answer.errorCode() + " " + answer.result : data.optString("type"));
            }
        }
        return out;
    }

    private void hear(final long bytes) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // bytes is an absolute total, so callers add to the current count, for example
                // heard.get() + 20000.
                return heard.get() >= bytes;
            }
        }, Duration.ZERO);
    }

    private static byte[] file(JSONObject stop) throws Exception {
        // tempFilePath is turned into a file path by GmuUtils before the bytes are read.
        byte[] bytes = Files.readAllBytes(new File(GmuUtils.getLightResourceFilePath(stop.getString("tempFilePath"))).toPath());
        // fileSize must equal the number of bytes on disk.
        assertEquals(bytes.length, stop.getLong("fileSize"));
        return bytes;
    }

    @Test
    public void anMp3RecordingPausesResumesAndComesBackAsAFileAndAsFrames() throws Exception {
        // frameSize 1 asks for frame answers, which carry frameBuffer and are gathered below.
        page.call("audioRecorder.start", "rec", "{\"format\":\"mp3\",\"sampleRate\":8000,\"encodeBitRate\":16000,\"frameSize\":1}");
        await("rec", "onStart", Duration.ZERO);
        // Waits until the microphone has delivered 20000 bytes before pausing.
        hear(20000);
        page.call("audioRecorder.pause", "p", "{}");
        await("rec", "onPause", Duration.ZERO);
        page.call("audioRecorder.resume", "r", "{}");
        // Another 20000 bytes after resuming, counted from the current total.
        hear(heard.get() + 20000);
        page.call("audioRecorder.stop", "s", "{}");
        JSONObject stop = await("rec", "onStop", Duration.ZERO).data();

        // The one onFrameRecorded listed is an answer of that type without frameBuffer; those with
        // it are left out by types.
        assertEquals("[onStart, onPause, onResume, onFrameRecorded, onStop]", types().toString());
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (BridgePage.Answer answer : answers) {
            if (answer.data().has("frameBuffer")) {
                // Frames are decoded from base64 and appended in arrival order, and together they
                // must equal the file.
                frames.write(Base64.decode(answer.data().getString("frameBuffer"), Base64.DEFAULT));
            }
        }
        byte[] mp3 = file(stop);
        assertTrue(mp3.length > 100);
        // an MPEG audio frame header starts the file
        assertEquals(0xff, mp3[0] & 0xff);
        assertEquals(0xe0, mp3[1] & 0xe0);
        assertArrayEquals(mp3, frames.toByteArray());

        // with nothing recording, each of these calls gets its error itself
        for (String call : new String[]{"pause", "resume", "stop"}) {
            page.call("audioRecorder." + call, call, "{}");
            // answer reads the next batch, so each error must arrive right after its own call.
            assertEquals("10004", page.answer(call).errorCode());
        }
    }

    /**
     * A pause (the page's, then a phone call's) and a resume within one tick of the clock: one clock
     * counts on, a tick at most a resume ahead.
     */
    @Test
    public void aQuickPauseAndResumeKeepsOneClock() throws Exception {
        // Reads the shadow uptime clock, which moves only when the test advances it.
        long start = SystemClock.uptimeMillis();
        page.call("audioRecorder.start", "rec", "{\"format\":\"pcm\",\"duration\":1000}");
        await("rec", "onStart", Duration.ZERO);
        // 50 ms pass on the clock before the pause and resume, and no looper runs between those
        // two calls.
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        page.call("audioRecorder.pause", "p", "{}");
        page.call("audioRecorder.resume", "r1", "{}");
        await("rec", "onResume", Duration.ZERO);
        // A ringing call interrupts the recording, giving onInterruptionBegin and a second
        // onPause.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        page.call("audioRecorder.resume", "r2", "{}");
        // 10 ms steps move the clock on until the 1000 ms duration ends the recording.
        JSONObject stop = await("rec", "onStop", Duration.ofMillis(10)).data();
        assertEquals(1000, stop.getInt("duration"));
        // At least 1000 − 2 × 100 = 800 ms must have passed on the clock since the start.
        assertTrue(SystemClock.uptimeMillis() - start >= 1000 - 2 * 100);
        assertEquals("[onStart, onPause, onResume, onInterruptionBegin, onPause, onResume, onStop]", types().toString());
    }

    /**
     * pcm, wav and aac recordings end with their file, whether the duration or the page ends them; a new
     * recording starts at once after one ended by its duration and runs its whole duration after one the
     * page stopped.
     */
    @Test
    public void eachFormatReportsTheWholeRecording() throws Exception {
        page.call("audioRecorder.start", "pcm", "{\"format\":\"pcm\",\"duration\":300}");
        await("pcm", "onStart", Duration.ZERO);
        // Waits for the first audio before the clock is moved.
        hear(1);
        // 100 ms steps let the 300 ms duration pass, and the answer reports the configured 300.
        JSONObject pcm = await("pcm", "onStop", Duration.ofMillis(100)).data();
        assertEquals(300, pcm.getInt("duration"));
        // The pcm file is raw, so its length equals every byte heard.
        assertEquals(heard.get(), file(pcm).length);

        // Reset so the wav check counts only its own recording.
        heard.set(0);
        page.call("audioRecorder.start", "wav", "{\"format\":\"wav\"}");
        await("wav", "onStart", Duration.ZERO);
        hear(20000);
        page.call("audioRecorder.stop", "s1", "{}");
        byte[] wav = file(await("wav", "onStop", Duration.ZERO).data());
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The wav file is the bytes heard plus a 44-byte header.
        assertEquals(heard.get(), wav.length - 44);

        // The aac recording starts right after the wav that the page stopped, and must still run
        // its whole duration on the clock.
        long start = SystemClock.uptimeMillis();
        page.call("audioRecorder.start", "aac", "{\"format\":\"aac\",\"duration\":1000}");
        await("aac", "onStart", Duration.ZERO);
        hear(heard.get() + 1);
        JSONObject aac = await("aac", "onStop", Duration.ofMillis(100)).data();
        assertTrue(SystemClock.uptimeMillis() - start >= 1000);
        assertEquals(1000, aac.getInt("duration"));
        assertTrue(file(aac).length > 0);

        // A start and a stop per recording and no other events.
        assertEquals("[onStart, onStop, onStart, onStop, onStart, onStop]", types().toString());
    }

    /** A stop while the page waits for the microphone permission: once granted, nothing records; a new start records. */
    @Test
    public void aStopBeforeThePermissionIsGrantedLeavesTheMicrophoneOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Denied first, so start has to request the permission and wait.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        page.call("audioRecorder.start", "rec", "{\"format\":\"wav\"}");
        // The stop arrives while the permission request is still pending.
        page.call("audioRecorder.stop", "s1", "{}");
        answers.addAll(page.answers(0));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The pending request's helper fragment gets the result directly; new int[1] holds 0,
        // which is PackageManager.PERMISSION_GRANTED.
        page.page.get().getFragmentManager().findFragmentByTag("PermissionsHelper")
                .onRequestPermissionsResult(0x5e1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[1]);
        answers.addAll(page.answers(0));
        // No answers at all: the stop sent before the grant left nothing to start.
        assertEquals("[]", types().toString());

        page.call("audioRecorder.start", "again", "{\"format\":\"wav\"}");
        await("again", "onStart", Duration.ZERO);
        hear(1);
        page.call("audioRecorder.stop", "s2", "{}");
        // More than 44 bytes: the wav header plus at least some audio.
        assertTrue(file(await("again", "onStop", Duration.ZERO).data()).length > 44);
        assertEquals("[onStart, onStop]", types().toString());
    }
}
