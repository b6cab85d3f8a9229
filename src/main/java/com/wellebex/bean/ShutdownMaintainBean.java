/*
 * Holds the outage-notice response: the enable and shutdown flags, the notice title and content,
 * and two nested on/off switches. Unset booleans read as false.
 */
package com.wellebex.bean;

/**
 * 停机维护接口 outage/notice/query.json 的返回
 */
public class ShutdownMaintainBean {

    private boolean enable;
    private String title;
    private String content;
    private boolean shutdown;
    /**
     * Null when absent, so callers check before calling isEnabled.
     */
    private Switch lament;
    private Switch domesticCipher;

    public boolean isEnable() {
        return enable;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * 哀悼模式（灰色界面）
     */
    public Switch getLament() {
        return lament;
    }

    /**
     * 国密
     */
    public Switch getDomesticCipher() {
        return domesticCipher;
    }

    /**
     * Wraps one enabled flag, which is false by default.
     */
    public static class Switch {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }
    }
}
