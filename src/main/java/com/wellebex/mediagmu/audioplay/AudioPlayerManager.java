/*
 * Keeps a registry of LightAudioPlayer instances keyed by player id and forwards each per-id
 * command to the matching player. Commands for an id with no entry do nothing, and the lookups
 * return null or false. loadMedia creates and registers a new player for each call. A player whose
 * load fails posts a RELEASE_RESOURCE message carrying its id to the shared handler, which calls
 * release(pid) to free it and drop it from the map. play is dispatched to a background executor
 * through AudioPlayerThread, while every other command runs on the caller's thread.
 */
package com.wellebex.mediagmu.audioplay;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.wellebex.gmubase.utils.ResUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * ================================================
 * AudioPlayerManager
 * ================================================
 */

public class AudioPlayerManager {

    /**
     * Entries are added only in loadMedia and removed only in release; the key is the options'
     * player id, which is also what players send back in release messages.
     */
    private ConcurrentHashMap<String, LightAudioPlayer> audioPlayerMap = new ConcurrentHashMap<String, LightAudioPlayer>();
    private MediaPlayer audioPlayer;

    public ConcurrentHashMap<String, LightAudioPlayer> getAudioPlayerMap() {
        return audioPlayerMap;
    }

    /**
     * Handles the release requests that players post from notifyManager4release, with the player
     * id in msg.obj; messages without an obj and any other message kinds are ignored.
     */
    private Handler audioManagerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case AudioPlayerConstants.RELEASE_RESOURCE:
                    if (msg.obj != null) {
                        String pid = msg.obj.toString();
                        AudioPlayerManager.this.release(pid);
                    }
                    break;
            }
        }
    };

    /**
     * Created lazily on the first getInstance call and then reused for every later call.
     */
    private static AudioPlayerManager audioPlayerManager;

    public static AudioPlayerManager getInstance() {
        if (audioPlayerManager == null) {
            audioPlayerManager = new AudioPlayerManager();
        }
        return audioPlayerManager;
    }

    /**
     * Returns null when no player is registered under the id.
     */
    public LightAudioPlayer getPlayer(String pid) {
        LightAudioPlayer audioPlayer;
        if (AudioPlayerManager.getInstance().getAudioPlayerMap() != null) {
            audioPlayer = audioPlayerMap.get(pid);
            if (audioPlayer != null) {
                return audioPlayer;
            }
        }
        return null;
    }

    /**
     * Returns the player's own options object, the same instance that was passed to loadMedia, so
     * callers see the duration, buffered and currentTime values the player writes into it.
     */
    public AudioPlayerOptions getPlayerOptions(String pid) {
        LightAudioPlayer audioPlayer;
        if (AudioPlayerManager.getInstance().getAudioPlayerMap() != null) {
            audioPlayer = audioPlayerMap.get(pid);
            if (audioPlayer != null) {
                return audioPlayer.getOptions();
            }
        }
        return null;
    }

    /**
     * An empty or null player id gets a generated "PID" id, written back to options so the player
     * (and a release after a failed load) finds its entry.
     */
    public void loadMedia(AudioPlayerOptions options, final PlaybackInfoListener playbackInfoListener) {
        String pid;
        if (TextUtils.isEmpty(options.getPlayerId())) {
            pid = "PID" + ResUtil.generateId();
            options.setPlayerId(pid);
        } else {
            pid = options.getPlayerId();
        }
        // Each load gets a fresh player; the manager's handler is passed in so the player can
        // later ask the manager to release it.
        LightAudioPlayer audioPlayer = new LightAudioPlayer(audioManagerHandler);
        // Registered under the id that the player will put in its release message, so a release
        // request finds this entry; any player already stored under the same id is replaced in the
        // map.
        audioPlayerMap.put(pid, audioPlayer);
        audioPlayer.loadMedia(options, playbackInfoListener);
    }

    /**
     * Does nothing.
     */
    public void medisaPreparedCompled(String pid) {

    }

    /**
     * Releases the player's MediaPlayer, then removes the entry; the removal runs even when no
     * player was found for the id.
     */
    public void release(String pid) {
        LightAudioPlayer audioPlayer;
        if (AudioPlayerManager.getInstance().getAudioPlayerMap() != null) {
            audioPlayer = audioPlayerMap.get(pid);
            if (audioPlayer != null) {
                audioPlayer.release();
            }
            audioPlayerMap.remove(pid);
        }
    }

    /**
     * Returns false for an unknown id.
     */
    public boolean isPlaying(String pid) {
        LightAudioPlayer audioPlayer;
        if (AudioPlayerManager.getInstance().getAudioPlayerMap() != null) {
            audioPlayer = audioPlayerMap.get(pid);
            if (audioPlayer != null) {
                return audioPlayer.isPlaying();
            }
        }
        return false;
    }

    public void play(String pid) {
        LightAudioPlayer audioPlayer;
        if (AudioPlayerManager.getInstance().getAudioPlayerMap() != null) {
            audioPlayer = audioPlayerMap.get(pid);
            if (audioPlayer != null) {
                // play runs on the AsyncTask thread pool, so its work, including a synchronous
                // prepare after a stop, happens off the calling thread; the call returns before
                // playback starts.
                new AudioPlayerThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audioPlayer);
            }
        }
    }

    public void reset(String pid) {
        LightAudioPlayer audioPlayer;
        if (AudioPlayerManager.getInstance().getAudioPlayerMap() != null) {
            audioPlayer = audioPlayerMap.get(pid);
            if (audioPlayer != null) {
                audioPlayer.reset();
            }
        }
    }

    /**
     * The listener is called only when a player exists for the id; otherwise it never hears back.
     */
    public void getPlayerOptions(String pid, PlaybackInfoListener playbackInfoListener) {
        LightAudioPlayer audioPlayer;
        if (AudioPlayerManager.getInstance().getAudioPlayerMap() != null) {
            audioPlayer = audioPlayerMap.get(pid);
            if (audioPlayer != null) {
                audioPlayer.getPlayerOptions(playbackInfoListener);
            }
        }
    }

    /**
     * Merges the given settings into the player's existing options and replies through
     * onOptionsReset.
     */
    public void resetOptions(String pid, AudioPlayerOptions options, PlaybackInfoListener playbackInfoListener) {
        LightAudioPlayer audioPlayer;
        if (AudioPlayerManager.getInstance().getAudioPlayerMap() != null) {
            audioPlayer = audioPlayerMap.get(pid);
            if (audioPlayer != null) {
                audioPlayer.resetPlayerOptions(options, playbackInfoListener);
            }
        }
    }

    public void pause(String pid) {
        LightAudioPlayer audioPlayer;
        if (AudioPlayerManager.getInstance().getAudioPlayerMap() != null) {
            audioPlayer = audioPlayerMap.get(pid);
            if (audioPlayer != null) {
                audioPlayer.pause();
            }
        }
    }

    public void stop(String pid) {
        LightAudioPlayer audioPlayer;
        if (AudioPlayerManager.getInstance().getAudioPlayerMap() != null) {
            audioPlayer = audioPlayerMap.get(pid);
            if (audioPlayer != null) {
                audioPlayer.stop();
            }
        }
    }

    /**
     * position is in milliseconds, unlike the seconds used in AudioPlayerOptions.
     */
    public void seekTo(String pid, int position) {
        LightAudioPlayer audioPlayer;
        if (AudioPlayerManager.getInstance().getAudioPlayerMap() != null) {
            audioPlayer = audioPlayerMap.get(pid);
            if (audioPlayer != null) {
                audioPlayer.seekTo(position);
            }

        }
    }
}
