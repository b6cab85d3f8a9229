package com.wellebex.mediagmu.audioplay;

/**
 * ================================================
 * 音频播放回调
 * ================================================
 */

public interface PlaybackInfoListener {
    /**
     * 音频onCreated，可进行相关操作
     */
    void onCreated(float duration);

    /**
     * 播放进度变化
     */
    void onTimeUpdated(float duration, float currentTime, float startTime);

    /**
     * 播放器状态改变,播放、暂停、停止，加载等状态
     */
    void onStateChanged(int state, AudioPlayerOptions options);

    /**
     * 播放出错回调
     */
    void onError(int code, String message);


    /**
     * 播放器配置重置回调
     */
    void onOptionsReset(int state, AudioPlayerOptions options);

    /**
     * 缓冲事件回调
     */
    void onBuffered(float buffered);

    /**
     * 跳转事件回调
     */
    void onSeeked(float duration, float currentTime);
}
