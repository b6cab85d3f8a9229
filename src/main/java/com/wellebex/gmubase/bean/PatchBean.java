/*
 * A plain mutable holder with getters and setters and no checks. Until set, the array and the path
 * are null and the counts are 0.
 */
package com.wellebex.gmubase.bean;

import org.json.JSONArray;

/**
 * A mini-app diff package as unpacked: the files the new version drops (patchMetadata.json
 * "delFiles"), the count and size of its new files and the path of its diff.zip.
 */
public class PatchBean {

    /**
     * The setter keeps the caller's JSONArray itself, so later changes to that array show here.
     */
    private JSONArray delFilesLsit;
    private int newFileCount;
    /**
     * A long, so totals above Integer.MAX_VALUE bytes (about 2 GB) still fit.
     */
    private long newFileSize;
    private String localDiffZipPath;

    public JSONArray getDelFilesLsit() {
        return delFilesLsit;
    }

    public void setDelFilesLsit(JSONArray delFilesLsit) {
        this.delFilesLsit = delFilesLsit;
    }

    public int getNewFileCount() {
        return newFileCount;
    }

    public void setNewFileCount(int newFileCount) {
        this.newFileCount = newFileCount;
    }

    public long getNewFileSize() {
        return newFileSize;
    }

    public void setNewFileSize(long newFileSize) {
        this.newFileSize = newFileSize;
    }

    public String getLocalDiffZipPath() {
        return localDiffZipPath;
    }

    public void setLocalDiffZipPath(String localDiffZipPath) {
        this.localDiffZipPath = localDiffZipPath;
    }
}
