package com.wellebex.mediagmu.audioplay;

/**
 * ================================================
 * audio播放器 常量
 * ================================================
 */
public class AudioPlayerConstants {
    //播放中-0
    public final static int STATUS_PLAYING = 0;

    //暂停-1
    public final static int STATUS_PAUSED = 1;

    //停止-2
    public final static int STATUS_STOPED = 2;

    //播放完毕-3
    public final static int STATUS_ENDED = 3;

    //Prepared 准备-4
    public final static int STATUS_PREPAREDED = 4;

    //正在准备
    public final static int STATUS_PREPARING = 5;
    //释放资源
    public final static int RELEASE_RESOURCE = 6;

    //当出现错误时-1
    public final static int STATUS_ERROR = -1;

    /**
     * Period in milliseconds for calls to [callback.onTimeUpdated].
     * 刷新频率(单位：毫秒)
     */
    public static final int PLAYBACK_POSITION_REFRESH_INTERVAL_MS = 500;
}
