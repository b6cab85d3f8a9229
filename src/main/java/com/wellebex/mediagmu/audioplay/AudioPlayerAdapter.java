package com.wellebex.mediagmu.audioplay;

/**
 * ================================================
 * 音频播放适配接口
 * ================================================
 */
public interface AudioPlayerAdapter {
    /**
     * 加载音频
     */
    void loadMedia(AudioPlayerOptions options, PlaybackInfoListener listener);

    /**
     * 播放资源
     */
    void play();

    /**
     * 暂停资源
     */
    void pause();

    /**
     * 重置资源
     */
    void reset();

    /**
     * 停止资源
     */
    void stop();

    /**
     * 释放资源
     */
    void release();

    /**
     * 是否播放中
     */
    boolean isPlaying();

    /**
     * 获取播放器配置信息
     */
    void getPlayerOptions(PlaybackInfoListener listener);

    /**
     * 跳转到指定位置（单位：毫秒）
     */
    void seekTo(int position);

    /**
     * 设置播放器配置项
     */
    void resetPlayerOptions(AudioPlayerOptions options, PlaybackInfoListener listener);

    /**
     * 播放速度
     */
    boolean speed(float playbackSpeed);

    /**
     * software-内部逻辑，音频player已经准备好
     */
    void medisaPreparedCompled();

    /**
     * software-内部逻辑，异步加载
     */
    void prepareAsync();

    /**
     * software-内部逻辑，同步加载
     */
    void prepare();
}
