/*
 * Mutable holder of a mini app's runtime description, filled through its setters and read by its
 * getters. Every field stays null or false until it is set. Only dynamicConfig carries behaviour:
 * it exists from construction, changes key by key, and is handed out as the same object each time,
 * so changes made through either the setter or the getter show in both.
 */
package com.wellebex.miniapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A running mini app as its JS bridge knows it: key (id), package root, versions, bundle JS/CSS
 * paths, the env config script and a bag of runtime settings (dynamic config, e.g. lmainmain,
 * nav_control_rect, lmascreenon).
 */
public class LMAInfo {

    private String id;
    private String rootPath;
    private String version;
    private String baseVersion;
    private String bundlejsPath;
    private String maincssPath;
    private String templateVersion;
    private String envConfig;
    private boolean previewStatus;
    /**
     * Created once and never replaced, so it is never null and setDynamicConfig only adds or
     * replaces keys in it.
     */
    private final JSONObject dynamicConfig = new JSONObject();

    /** One page of a mini app: its page id and its path in the package. */
    public static class PageDetail {
        private String id;
        private String path;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBaseVersion() {
        return baseVersion;
    }

    public void setBaseVersion(String baseVersion) {
        this.baseVersion = baseVersion;
    }

    public String getBundlejsPath() {
        return bundlejsPath;
    }

    public void setBundlejsPath(String bundlejsPath) {
        this.bundlejsPath = bundlejsPath;
    }

    public void setMaincssPath(String maincssPath) {
        this.maincssPath = maincssPath;
    }

    public String getTemplateVersion() {
        return templateVersion;
    }

    public void setTemplateVersion(String templateVersion) {
        this.templateVersion = templateVersion;
    }

    public String getEnvConfig() {
        return envConfig;
    }

    public void setEnvConfig(String envConfig) {
        this.envConfig = envConfig;
    }

    public boolean isPreviewStatus() {
        return previewStatus;
    }

    public void setPreviewStatus(boolean previewStatus) {
        this.previewStatus = previewStatus;
    }

    /** The runtime settings (the live object). */
    public JSONObject getDynamicConfig() {
        return dynamicConfig;
    }

    public void setDynamicConfig(String key, Object value) {
        try {
            // JSONObject.put replaces an earlier value for the key, and a null value removes the
            // key. A key or value that put rejects (a null key or a non-finite number) is silently
            // not stored.
            dynamicConfig.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
