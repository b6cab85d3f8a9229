/*
 * Robolectric tests of the audioplay JS-APIs through BridgePage. createAudioContext answers under
 * the callback id "ctx" with kept-alive events that carry a playerId, and later calls address that
 * player by passing the id in their arguments. The platform player is ShadowMediaPlayer, given one
 * media info for every source and reset after each test so the provider does not carry over.
 * Answers are collected in batches by count, and event picks one answer of a batch by its type.
 */
package com.wellebex.mediagmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellebex.gmubase.utils.GmuUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** A page plays audio with audioplay.createAudioContext and drives the player by its playerId. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayTest {

    private BridgePage page;

    @Before
    public void setUp() {
        // the platform player: every source is a 3 s clip, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // A duration of 3000 ms and no preparation delay, which onCreated reports as a
                // duration of 3.0.
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        page = new BridgePage();
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.resetStaticState();
    }

    private static JSONObject event(List<BridgePage.Answer> answers, String type) throws Exception {
        for (BridgePage.Answer answer : answers) {
            // Only answers to "ctx" count, so answers to other calls in the same batch are
            // skipped, and the first match wins.
            if (answer.id.equals("ctx") && type.equals(answer.data().optString("type"))) {
                // Player events keep arriving under one callback, so each of them must be kept
                // alive.
                assertTrue(answer.keepAlive);
                return answer.data();
            }
        }
        throw new AssertionError("no event " + type);
    }

    /** A player of src; the answers up to its onCreated (and onPlay) event. */
    private List<BridgePage.Answer> create(String src, boolean autoplay) throws Exception {
        page.call("audioplay.createAudioContext", "ctx", new JSONObject().put("src", src)
                .put("autoplay", autoplay).put("loop", true).put("volume", 0.5).toString());
        // With autoplay, onPlay follows onCreated and onPreparing, so three answers are waited for
        // instead of two.
        return page.answers(autoplay ? 3 : 2);
    }

    private static String savedClip() throws Exception {
        File clip = File.createTempFile("clip", ".aac");
        // An empty file is enough because the shadow player gives the same media info for any
        // source.
        new FileOutputStream(clip).close();
        // The clip is stored through GmuUtils, and the returned string is what the page passes as
        // src.
        return GmuUtils.saveToCommonFileData(clip.getPath(), "aac");
    }

    @Test
    public void aSavedClipPlaysPausesAndIsDestroyed() throws Exception {
        String src = savedClip();
        List<BridgePage.Answer> answers = create(src, true);
        String playerId = event(answers, "onCreated").getString("playerId");
        // 3000 ms from the media info becomes 3.0 in the answer.
        assertEquals(3.0, event(answers, "onCreated").getDouble("duration"), 0.001);
        assertEquals(playerId, event(answers, "onPreparing").getString("playerId"));
        assertEquals(playerId, event(answers, "onPlay").getString("playerId"));

        String player = new JSONObject().put("playerId", playerId).toString();
        page.call("audioplay.getAudioOption", "get", player);
        JSONObject options = page.answer("get").data();
        assertEquals(src, options.getString("src"));
        assertTrue(options.getBoolean("loop"));
        assertEquals(0.5, options.getDouble("volume"), 0.001);
        assertFalse(options.getBoolean("paused"));

        page.call("audioplay.pause", "pause", player);
        // The batch holds at least two answers, among them the onPause event on "ctx".
        answers = page.answers(2);
        assertEquals(playerId, event(answers, "onPause").getString("playerId"));

        page.call("audioplay.destory", "destroy", player);
        assertEquals(playerId, page.answer("destroy").data().getString("playerId"));
        page.call("audioplay.play", "play", player);
        // Once the player is destroyed, its id is refused with 10003.
        assertEquals("10003", page.answer("play").errorCode());
    }

    @Test
    public void aMissingSourceOrASeekPastTheEndIsRefused() throws Exception {
        page.call("audioplay.createAudioContext", "a", "{}");
        // With no src, creation fails with 10001 before any player exists.
        assertEquals("10001", page.answer("a").errorCode());

        String playerId = event(create(savedClip(), false), "onCreated").getString("playerId");
        // Position 5 lies beyond the clip's duration of 3.0, so the seek is refused.
        page.call("audioplay.seek", "b", new JSONObject().put("playerId", playerId).put("position", 5).toString());
        assertEquals("10003", page.answer("b").errorCode());
        page.call("audioplay.destory", "c", new JSONObject().put("playerId", playerId).toString());
        // Destroying the player and draining its answer leaves nothing queued.
        page.answers(1);
    }
}
