/*
 * Mutable bean describing one mini app package, filled field by field through setters. toJSON
 * builds a fresh JSONObject on each call under the service's own key names. Strings that were
 * never set are left out of that object, while fileSize and authStatus are always written, as 0
 * when never set.
 */
package com.wellebex.miniapp.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mini app package as the mini app service describes it (getAppAmpVersionByEnkey,
 * getVersionDetailByEnKey): key, name, icon, version, download url and size, the diff to it,
 * digests, sub-packages and the app's server white list.
 */
public class LMAPackBean {

    private String mpKey;
    private String showName;
    private String icon;
    private String introduction;
    private String version;
    private String url;
    private int fileSize;
    private int authStatus;
    private JSONArray serverList;
    private JSONObject subpackagesInfo;
    private String downLoadFlag;
    private String diffUrl;
    private String diffContentCrc32;
    private String diffDigest;
    private String sourceDigest;

    public String getMpKey() {
        return mpKey;
    }

    public void setMpKey(String mpKey) {
        this.mpKey = mpKey;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setAuthStatus(int authStatus) {
        this.authStatus = authStatus;
    }

    public void setServerList(JSONArray serverList) {
        this.serverList = serverList;
    }

    public JSONObject getSubpackagesInfo() {
        return subpackagesInfo;
    }

    public void setSubpackagesInfo(JSONObject subpackagesInfo) {
        this.subpackagesInfo = subpackagesInfo;
    }

    public String getDownLoadFlag() {
        return downLoadFlag;
    }

    public void setDownLoadFlag(String downLoadFlag) {
        this.downLoadFlag = downLoadFlag;
    }

    public String getDiffUrl() {
        return diffUrl;
    }

    public void setDiffUrl(String diffUrl) {
        this.diffUrl = diffUrl;
    }

    public String getDiffContentCrc32() {
        return diffContentCrc32;
    }

    public void setDiffContentCrc32(String diffContentCrc32) {
        this.diffContentCrc32 = diffContentCrc32;
    }

    public String getDiffDigest() {
        return diffDigest;
    }

    public void setDiffDigest(String diffDigest) {
        this.diffDigest = diffDigest;
    }

    public String getSourceDigest() {
        return sourceDigest;
    }

    public void setSourceDigest(String sourceDigest) {
        this.sourceDigest = sourceDigest;
    }

    /** The package info under the service's names (what LMAPackManager keeps per key). */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // In org.json, put with a null value leaves the key out, just as putOpt does, so unset
            // strings are absent from the result rather than present as JSON null.
            json.put("mpKey", mpKey);
            json.put("showName", showName);
            json.put("icon", icon);
            json.put("introduction", introduction);
            json.put("version", version);
            json.put("url", url);
            // Ints are always written, so a package whose size or status was never set shows 0.
            json.put("fileSize", fileSize);
            json.put("authStatus", authStatus);
            // The array and object are stored by reference, so later changes to them show in the
            // returned JSON.
            json.putOpt("serverList", serverList);
            json.putOpt("subpackagesInfo", subpackagesInfo);
            // Written as "downloadFlag", with a lower-case l, although the field is downLoadFlag;
            // readers of this JSON must use that key.
            json.putOpt("downloadFlag", downLoadFlag);
            json.putOpt("diffUrl", diffUrl);
            json.putOpt("diffContentCrc32", diffContentCrc32);
            json.putOpt("diffDigest", diffDigest);
            json.putOpt("sourceDigest", sourceDigest);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
