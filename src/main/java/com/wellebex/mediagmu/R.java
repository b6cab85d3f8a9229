package com.wellebex.mediagmu;

/**
 * 资源工具类
 */
public final class R {
    private R() {

    }

    public static final class string {
        private string() {

        }

        public static final int jsapi_audioRecord = 2131558513;
        public static final int jsapi_audioRecorder = 2131558514;
        public static final int jsapi_audioplay  = 2131558515;
        public static final int jsapi_media_audio = 2131558534;
    }
}
