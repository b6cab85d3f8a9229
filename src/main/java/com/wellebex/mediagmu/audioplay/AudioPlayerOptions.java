/*
 * Holds the settings and live state of one audio player, shared by the caller, the manager and a
 * LightAudioPlayer. The player reads src, autoplay, loop, volume, playbackRate and startTime, and
 * writes duration, buffered and currentTime back as playback goes on. The manager sets playerId
 * when it is empty. Times are in seconds, the Number values are read through floatValue, and the
 * defaults are volume 1, rate 1 and 0 for the rest.
 */
package com.wellebex.mediagmu.audioplay;

/**
 * ================================================
 * 播放器配置项
 * ================================================
 */
public class AudioPlayerOptions {
    /**
     * 音频播放地址
     */
    private String src;
    /**
     * 是否自动播放
     */
    private boolean autoplay;
    /**
     * 是否循环播放
     */
    private boolean loop;
    /**
     * 音量
     */
    private Number volume = 1f;
    /**
     * 播放速率
     */
    private Number playbackRate = 1f;
    /**
     * 开始播放的位置（单位：s）
     */
    private Number startTime = 0;
    /**
     * 音频的时长（单位：s）
     */
    private Number duration = 0;
    /**
     * 音频缓冲的时间点
     */
    private Number buffered = 0;
    /**
     * 当前音频的播放位置
     */
    private Number currentTime = 0;
    /**
     * 当前audio的id
     */
    private String playerId;

    /**
     * 获取音频播放地址
     *
     * @return
     */
    public String getSrc() {
        // A value starting with "LightResource" is resolved to a local file path; any other value
        // is parsed as a URI, and an empty one makes the player request its own release.
        return src;
    }

    /**
     * 是否自动播放
     */
    public boolean isAutoplay() {
        return autoplay;
    }

    /**
     * 是否循环播放
     */
    public boolean isLoop() {
        return loop;
    }


    /**
     * 获取音量
     */
    public Number getVolume() {
        return volume;
    }

    /**
     * 播放速率
     */
    public Number getPlaybackRate() {
        return playbackRate;
    }

    /**
     * 开始播放的位置（单位：s）
     */
    public Number getStartTime() {
        // The player multiplies this by 1000 for its millisecond seeks and resets it to 0 when it
        // exceeds the duration.
        return startTime;
    }

    /**
     * 获取音频的时长
     *
     * @return
     */
    public Number getDuration() {
        return duration;
    }

    /**
     * 音频缓冲的时间点
     */
    public Number getBuffered() {
        return buffered;
    }

    /**
     * 当前音频的播放位置
     *
     * @return
     */
    public Number getCurrentTime() {
        return currentTime;
    }

    /**
     * 设置音频播放地址
     *
     * @param src
     */
    public void setSrc(String src) {
        this.src = src;
    }

    /**
     * 设置是否自动播放
     *
     * @param autoplay
     */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    /**
     * 设置是否循环播放
     *
     * @param loop
     */
    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * 设置音量
     *
     * @param volume
     */
    public void setVolume(Number volume) {
        // Applied to both the left and the right channel.
        this.volume = volume;
    }

    /**
     * 设置播放速率
     *
     * @param playbackRate
     */
    public void setPlaybackRate(Number playbackRate) {
        // Applied as the playback speed only on API 23 and later.
        this.playbackRate = playbackRate;
    }

    /**
     * 设置开始播放的位置（单位：s）
     *
     * @param startTime
     */
    public void setStartTime(Number startTime) {
        this.startTime = startTime;
    }

    /**
     * 设置音频的时长
     *
     * @param duration
     */
    public void setDuration(Number duration) {

        // Written when preparation finishes, as milliseconds times 0.001; for example 215000 ms
        // becomes 215.0.
        this.duration = duration;
    }

    /**
     * 设置音频缓冲的时间点
     *
     * @param buffered
     */
    public void setBuffered(Number buffered) {
        // The player stores the buffering percent here as a float, from 0 to 100.
        this.buffered = buffered;
    }

    /**
     * 设置当前音频的播放位置
     *
     * @param currentTime
     */
    public void setCurrentTime(Number currentTime) {
        // Updated on every position tick and after each completed seek; stop sets it to 0.
        this.currentTime = currentTime;
    }

    public String getPlayerId() {
        // When empty or null at load, the manager replaces it with a generated "PID" id.
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }
}
