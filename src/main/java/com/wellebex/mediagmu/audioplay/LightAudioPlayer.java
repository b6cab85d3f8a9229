/*
 * Drives one MediaPlayer through a status field holding AudioPlayerConstants values, and each
 * command checks that field before it acts. loadMedia sets the data source and starts an
 * asynchronous prepare. When preparation finishes, the prepared callback records the duration,
 * seeks to the start time, reports onCreated and starts playback if autoplay is on. While playing,
 * a single-thread scheduled executor reports the position every 500 ms, and pause, stop, reset,
 * completion and release shut it down. The player writes live values into the shared options
 * object that callbacks receive. Load failures send the player id to the manager's handler so the
 * manager can release this player.
 */
package com.wellebex.mediagmu.audioplay;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;

import java.io.FileInputStream;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * ================================================
 * Light AudioPlayer
 * ================================================
 */
public class LightAudioPlayer implements AudioPlayerAdapter {
    private String TAG = LightAudioPlayer.class.getSimpleName();
    private MediaPlayer audioPlayer;

    /**
     * Part of the PlaybackInfo we send back to [callback].
     */
    private PlaybackInfoListener playbackInfoListener;

    /**
     * Part of the PlaybackInfo we send back to [callback] based upon the [currentPosition] of the audio.
     */
    private AudioPlayerOptions options;

    /**
     * Starts as STATUS_ERROR, so play, stop and reset do nothing until preparation completes;
     * release sets it back to this value.
     */
    private int currtentStatus = AudioPlayerConstants.STATUS_ERROR;

    /**
     * Set only when onDeactivated pauses a player that was playing, so onActivated resumes only
     * playback that it paused itself.
     */
    private boolean activatedNeedPlay = false;

    /**
     * Set after MediaPlayer.stop, so the next play prepares the player again before starting.
     */
    private boolean stoppedNeedPrepare = false;

    /**
     * Time of the last buffering callback, used to throttle [onBuffered].
     */
    private long preBufferTime = 0;

    /**
     * Schedules the playback position updates.
     */
    private ScheduledExecutorService mExecutor;

    /**
     * Task which runs every [PLAYBACK_POSITION_REFRESH_INTERVAL_MS] to report the current position.
     */
    private Runnable mSeekbarPositionUpdateTask;

    private Handler audioManagerHandler;

    /**
     * The handler is used only to send release requests carrying the player id.
     */
    public LightAudioPlayer(Handler audioManagerHandler) {
        this.audioManagerHandler = audioManagerHandler;
    }

    /**
     * Does nothing.
     */
    @Override
    public void medisaPreparedCompled() {
    }

    /**
     * Initialize the media player for the given options, set its data source and prepare it asynchronously.
     *
     * @param options              the player options
     * @param playbackInfoListener the playback callback
     */
    @Override
    public void loadMedia(AudioPlayerOptions options, PlaybackInfoListener playbackInfoListener) {
        // Both fields are stored before the empty-source check because notifyManager4release reads
        // the player id from options.
        this.playbackInfoListener = playbackInfoListener;
        this.options = options;
        // An empty source creates no MediaPlayer and sends no onError; it only asks the manager to
        // release this player.
        if (TextUtils.isEmpty(options.getSrc())) {
            Log.i(TAG, "音频地址为空");
            notifyManager4release();
            return;
        }
        initializeMediaPlayer();
        try {
            // setDataSource(FileDescriptor) lets the caller close the descriptor once the call
            // returns, which is why the stream is closed right after it.
            if(options.getSrc().startsWith("LightResource")) {
                String resPath = GmuUtils.getLightResourceFilePath(options.getSrc());
                FileInputStream fd = new FileInputStream(resPath);
                audioPlayer.setDataSource(fd.getFD());
                fd.close();
            } else {
                // Any other source, such as an http or content URI, is opened through the
                // application context.
                Uri soundUri = Uri.parse(options.getSrc());
                audioPlayer.setDataSource(HybridCore.getInstance().getContext(), soundUri);
            }
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            currtentStatus = AudioPlayerConstants.STATUS_ERROR;
            if (playbackInfoListener != null) {
                playbackInfoListener.onError(10001, "系统错误");
            }
            notifyManager4release();
        }
    }

    /**
     * Does nothing; preparation goes through prepareAsync.
     */
    @Override
    public void prepare() {
    }

    @Override
    public void prepareAsync() {
        // Does nothing when there is no player or when it is already playing.
        if (audioPlayer != null && !audioPlayer.isPlaying()) {
            try {
                // The listener is attached before prepareAsync so it is already in place when
                // preparation finishes.
                audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The status is set before the seek below, because seekTo ignores requests
                        // while the status is PREPARING.
                        currtentStatus = AudioPlayerConstants.STATUS_PREPAREDED;
                        options.setDuration(mp.getDuration() * 0.001f); // 毫秒->秒
                        // A start time past the end falls back to 0; for example a start of 300 s
                        // with a duration of 215 s gives a seek to 0.
                        if (options.getDuration().floatValue() < options.getStartTime().floatValue()) {
                            options.setStartTime(0);
                        }
                        seekTo((int) (options.getStartTime().floatValue() * 1000)); // 秒-->毫秒
                        if (playbackInfoListener != null) {
                            playbackInfoListener.onCreated(mp.getDuration() * 0.001f); //毫秒-->秒
                        }
                        // With autoplay on, play is called from the prepared callback, and the
                        // PREPAREDED status set above lets it proceed.
                        if (options.isAutoplay()) {
                            play();
                        }
                    }
                });
                audioPlayer.prepareAsync();
                currtentStatus = AudioPlayerConstants.STATUS_PREPARING;
                if (playbackInfoListener != null) {
                    playbackInfoListener.onStateChanged(AudioPlayerConstants.STATUS_PREPARING, options);
                }
            } catch (Exception e) {
                e.printStackTrace();
                notifyManager4release();
            }
        }
    }

    /**
     * Create the media player if needed, register its listeners and the app state callback.
     */
    private void initializeMediaPlayer() {
        // The completion, buffering and error listeners are attached only when the MediaPlayer is
        // created, but the seek listener and the app-state callback sit outside this check and are
        // registered on every call.
        if (audioPlayer == null) {
            audioPlayer = new MediaPlayer();
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Passing true sends a final onTimeUpdated with the last stored position.
                    stopUpdatingCallbackWithPosition(true);
                    currtentStatus = AudioPlayerConstants.STATUS_ENDED;
                    if (options.getDuration().floatValue() < options.getStartTime().floatValue()) {
                        options.setStartTime(0);
                    }
                    // Seeking back to the start time means the next play, which ENDED allows,
                    // begins there.
                    seekTo((int) (options.getStartTime().floatValue() * 1000)); // 秒-->毫秒
                    if (playbackInfoListener != null) {
                        playbackInfoListener.onStateChanged(AudioPlayerConstants.STATUS_ENDED, options);
                    }
                }
            });

            audioPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {

                    // buffered is stored on every callback, but onBuffered fires on the first
                    // callback and then only when more than 500 ms have passed; for example
                    // callbacks at 0, 200 and 600 ms notify at 0 and 600. Values above 100 are
                    // never reported.
                    options.setBuffered(percent * 1.0f);
                    long nowBufferTime = new Date().getTime();
                    if ((preBufferTime == 0 || (nowBufferTime - preBufferTime) > 500)
                            && percent < 101 && playbackInfoListener != null) {
                        playbackInfoListener.onBuffered(percent * 1.0f);
                        preBufferTime = nowBufferTime;
                    }
                }
            });

            audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "OnError - Error code: " + what + " Extra code: " + extra);
                    String message;
                    int code;
                    // Timeouts map to 10002, malformed files to 10003 and unsupported formats to
                    // 10004; any other what value maps to 1.
                    switch (what) {
                        case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                            code = 10002;
                            message = "网络错误";
                            Log.d(TAG, message);
                            break;
                        case MediaPlayer.MEDIA_ERROR_MALFORMED:
                            code = 10003;
                            message = "文件错误";
                            Log.d(TAG, message);
                            break;
                        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                            code = 10004;
                            message = "格式错误";
                            Log.d(TAG, message);
                            break;
                        default:
                            code = 1;
                            message = "未知错误";
                            break;
                    }
                    // MEDIA_ERROR_SYSTEM
                    if (extra == Integer.MIN_VALUE) {
                        code = 10001;
                        message = "系统错误";
                        Log.d(TAG, message);
                    }
                    currtentStatus = AudioPlayerConstants.STATUS_ERROR;
                    if (playbackInfoListener != null) {
                        playbackInfoListener.onError(code, message);
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    return true;
                }
            });
        }
        audioPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Takes the position the player actually reached, which can differ from the
                // requested one, and converts it from milliseconds to seconds.
                float currentPosition = mp.getCurrentPosition() * 0.001f; //毫秒-->秒
                options.setCurrentTime(currentPosition);
                if (playbackInfoListener != null) {
                    playbackInfoListener.onSeeked(options.getDuration().floatValue(), currentPosition);
                }
            }
        });
        // Lets the app's foreground and background changes pause and resume this player through
        // appStateCallback.
        HybridCore.getInstance().registerAppStateCallbacks(appStateCallback);
    }

    /**
     * Release all of the media player resources and stop the position updates.
     */
    @Override
    public void release() {
        // After release the field is null and the status is ERROR, so every later command is
        // ignored and isPlaying returns false; position updates stop without a final report.
        if (audioPlayer != null) {
            currtentStatus = AudioPlayerConstants.STATUS_ERROR;
            stopUpdatingCallbackWithPosition(false);
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    public boolean isPlaying() {
        if (audioPlayer != null) {
            return audioPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Apply loop, volume and speed from the options and start playback if the player is ready.
     */
    @Override
    public void play() {
        if (audioPlayer != null) {
            // play works from the prepared, ended, paused and stopped states; while preparing,
            // playing or after an error or release, it is ignored.
            if (currtentStatus == AudioPlayerConstants.STATUS_PREPAREDED
                    || currtentStatus == AudioPlayerConstants.STATUS_ENDED
                    || currtentStatus == AudioPlayerConstants.STATUS_PAUSED
                    || currtentStatus == AudioPlayerConstants.STATUS_STOPED) {

                // The flag is set only by stop(). After a MediaPlayer stop, the player must be
                // prepared again before start; reset only pauses, so it does not need this.
                if (stoppedNeedPrepare && currtentStatus == AudioPlayerConstants.STATUS_STOPED) {
                    try {
                        audioPlayer.prepare();
                        stoppedNeedPrepare = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        currtentStatus = AudioPlayerConstants.STATUS_ERROR;
                        if (playbackInfoListener != null) {
                            playbackInfoListener.onError(10001, "系统错误");
                        }
                        return;
                    }
                }
                // Loop, volume and speed are reapplied from the options on every play, so settings
                // changed while playback was idle take effect here.
                audioPlayer.setLooping(options.isLoop());
                audioPlayer.setVolume(options.getVolume().floatValue(), options.getVolume().floatValue());
                boolean bSpeed = speed(options.getPlaybackRate().floatValue());
                // 华为有时设置无效问题
                if (bSpeed && (Build.BRAND.equals("HUAWEI") || Build.MANUFACTURER.equals("HUAWEI"))) {
                    audioPlayer.pause();
                }
                audioPlayer.start();
                // The status becomes PLAYING before the position updates start.
                currtentStatus = AudioPlayerConstants.STATUS_PLAYING;
                if (playbackInfoListener != null) {
                    playbackInfoListener.onStateChanged(AudioPlayerConstants.STATUS_PLAYING, options);
                }
                startUpdatingCallbackWithPosition();
            }
        }
    }

    /**
     * Once playing, periodically notify the callback with position updates on a background thread.
     */
    private void startUpdatingCallbackWithPosition() {
        // The executor is created lazily and set to null when updates stop, so each new playback
        // gets a fresh executor.
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        if (mSeekbarPositionUpdateTask == null) {
            mSeekbarPositionUpdateTask = new Runnable() {
                @Override
                public void run() {
                    updateProgressCallbackTask();
                }
            };
        }
        // The first report runs immediately, then one follows every 500 ms.
        mExecutor.scheduleAtFixedRate(
                mSeekbarPositionUpdateTask,
                0,
                AudioPlayerConstants.PLAYBACK_POSITION_REFRESH_INTERVAL_MS,
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * Report the current playback position to the callback while playing.
     */
    private void updateProgressCallbackTask() {
        // Runs on the executor thread and reports only while the MediaPlayer is playing.
        // Exceptions are caught because a scheduled task that throws gets no further runs.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            try {
                float currentPosition = audioPlayer.getCurrentPosition() * 0.001f; //毫秒-->秒
                options.setCurrentTime(currentPosition);
                if (playbackInfoListener != null) {
                    playbackInfoListener.onTimeUpdated(options.getDuration().floatValue(), currentPosition, options.getStartTime().floatValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pause a playing or paused player and seek back to the start time; the status becomes stopped.
     * Playback can still be resumed by playing again.
     */
    @Override
    public void reset() {
        // Acts only from PLAYING or PAUSED; the MediaPlayer stays prepared, so a later play can
        // start it directly.
        if (audioPlayer != null
                && (currtentStatus == AudioPlayerConstants.STATUS_PLAYING || currtentStatus == AudioPlayerConstants.STATUS_PAUSED)) {
            if (isPlaying()) {
                audioPlayer.pause();
            }
            if (options.getDuration().floatValue() < options.getStartTime().floatValue()) {
                options.setStartTime(0);
            }
            // Seconds are turned into milliseconds; for example a start time of 12.5 s becomes
            // 12500.
            seekTo((int) (options.getStartTime().floatValue() * 1000)); // 秒-->毫秒
            currtentStatus = AudioPlayerConstants.STATUS_STOPED;
            if (playbackInfoListener != null) {
                playbackInfoListener.onStateChanged(AudioPlayerConstants.STATUS_STOPED, options);
            }
            // Passing true sends a final onTimeUpdated with the stored values.
            stopUpdatingCallbackWithPosition(true);
        }
    }

    @Override
    public void resetPlayerOptions(AudioPlayerOptions options, PlaybackInfoListener playbackInfoListener) {
        // Copies only five settings into the existing options, so src, playerId and the live
        // values stay as they are. This needs a prior loadMedia, because this.options is set
        // there. The listener argument is used only for the reply below and is not stored.
        this.options.setAutoplay(options.isAutoplay());
        this.options.setLoop(options.isLoop());
        this.options.setVolume(options.getVolume());
        this.options.setPlaybackRate(options.getPlaybackRate());
        this.options.setStartTime(options.getStartTime());
        if (audioPlayer != null) {
            // While playing, the changes apply at once. In the prepared, ended or stopped states
            // only the new start time is applied, by seeking to it. In the paused state the values
            // are only stored, and play applies them later.
            if (isPlaying()) {
                audioPlayer.setLooping(this.options.isLoop());
                audioPlayer.setVolume(this.options.getVolume().floatValue(), this.options.getVolume().floatValue());
                boolean bSpeed = speed(this.options.getPlaybackRate().floatValue());
                // 华为有时设置无效问题
                if (bSpeed && (Build.BRAND.equals("HUAWEI") || Build.MANUFACTURER.equals("HUAWEI"))) {
                    audioPlayer.pause();
                    audioPlayer.start();
                }
            } else if (currtentStatus == AudioPlayerConstants.STATUS_PREPAREDED
                    || currtentStatus == AudioPlayerConstants.STATUS_ENDED
                    || currtentStatus == AudioPlayerConstants.STATUS_STOPED) {
                seekTo((int) (this.options.getStartTime().floatValue() * 1000)); // 秒-->毫秒
            }
        }
        // Replies with the current status and the merged options.
        if (playbackInfoListener != null) {
            playbackInfoListener.onOptionsReset(currtentStatus, this.options);
        }

    }

    @Override
    public void getPlayerOptions(PlaybackInfoListener playbackInfoListener) {
        if (playbackInfoListener != null) {
            // Reuses onOptionsReset to report the current status and options without changing
            // anything.
            playbackInfoListener.onOptionsReset(currtentStatus, getOptions());
        }
    }


    @Override
    public void pause() {
        // Does nothing unless the player is actually playing; position updates stop without a
        // final report.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            currtentStatus = AudioPlayerConstants.STATUS_PAUSED;
            if (playbackInfoListener != null) {
                playbackInfoListener.onStateChanged(AudioPlayerConstants.STATUS_PAUSED, options);
            }
            stopUpdatingCallbackWithPosition(false);
        }
    }

    @Override
    public void stop() {
        // Ignored while preparing and after an error or release.
        if (audioPlayer != null && currtentStatus != AudioPlayerConstants.STATUS_PREPARING && currtentStatus != AudioPlayerConstants.STATUS_ERROR) {
            audioPlayer.stop();
            stoppedNeedPrepare = true;
            currtentStatus = AudioPlayerConstants.STATUS_STOPED;
            if (playbackInfoListener != null) {
                playbackInfoListener.onStateChanged(AudioPlayerConstants.STATUS_STOPED, options);
            }
            // Zeroed after onStateChanged but before the final update, so the state callback still
            // sees the old position while the time update reports 0.
            options.setCurrentTime(0);
            stopUpdatingCallbackWithPosition(true);
        }
    }

    /**
     * Seek to a location specified in milliseconds from the start of the song.
     *
     * @param position location in milliseconds from the start of the song
     */
    @Override
    public void seekTo(int position) {
        // Requests made while preparing are dropped, which is why onPrepared sets the status
        // before it seeks.
        if (audioPlayer != null && currtentStatus != AudioPlayerConstants.STATUS_PREPARING) {
            audioPlayer.seekTo(position);
        }
    }


    @Override
    public boolean speed(float playbackSpeed) {
        // Returns true only on API 23 or later with a player present and a successful
        // setPlaybackParams; otherwise it returns false and changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && audioPlayer != null) {
            try {
                PlaybackParams params = audioPlayer.getPlaybackParams();
                params.setSpeed(playbackSpeed);
                audioPlayer.setPlaybackParams(params);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "setPlaySpeed: ", e);
            }
        }
        return false;
    }

    /**
     * notify audioManagerHandler to release
     */
    private void notifyManager4release() {
        // The manager's handler calls release with this id, which frees this player and removes it
        // from the map; options must already be set, since the id comes from them.
        Message msg = audioManagerHandler.obtainMessage();
        msg.what = AudioPlayerConstants.RELEASE_RESOURCE;
        msg.obj = options.getPlayerId();
        audioManagerHandler.sendMessage(msg);
    }

    /**
     * Stops the repeating thread that calls the callback with changes in the audio's position.
     */
    private void stopUpdatingCallbackWithPosition(boolean resetUIPlaybackPosition) {
        // Does nothing if updates were never started. shutdownNow cancels the repeating task, and
        // the fields are cleared so the next play schedules a new one; the final report is sent
        // only when the flag is true.
        try {
            if (mExecutor != null) {
                mExecutor.shutdownNow();
                mExecutor = null;
                mSeekbarPositionUpdateTask = null;
                if (resetUIPlaybackPosition && playbackInfoListener != null) {
                    playbackInfoListener.onTimeUpdated(options.getDuration().floatValue(), options.getCurrentTime().floatValue(), options.getStartTime().floatValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On deactivation, a playing player is paused and flagged. On activation, it plays again from
     * PAUSED, which play allows, and the flag is cleared.
     */
    HybridCore.IAppStateCallback appStateCallback = new HybridCore.IAppStateCallback() {
        @Override
        public void onActivated() {
            if (activatedNeedPlay) {
                play();//重新播放
                activatedNeedPlay = false;
            }
        }

        @Override
        public void onDeactivated() {
            if (isPlaying()) {
                pause();
                activatedNeedPlay = true;
            }
        }
    };

    /**
     * Returns the shared options instance, not a copy.
     */
    public AudioPlayerOptions getOptions() {
        return options;
    }
}
