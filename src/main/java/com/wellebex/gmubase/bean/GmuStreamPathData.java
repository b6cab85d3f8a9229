/*
 * Splits offline-package file paths into package id, version and in-package path, with separate
 * static parsers for local, fallback and sub-package paths. Every field starts as "", so a path
 * that doesn't match leaves empty strings rather than nulls. Each parser ends in fill, which
 * assigns the id, version and remainder from up to three parts.
 */
package com.wellebex.gmubase.bean;

/**
 * The parts of the path of an offline-package file: package (stream) id, package version and the
 * file's path inside the package.
 */
public class GmuStreamPathData {

    private String streamId = "";
    private String streamVersion = "";
    private String streamRelativeFilePath = "";

    /**
     * Parts of a local path ".../stream/&lt;id&gt;/&lt;version&gt;/&lt;file path&gt;"; all empty when the
     * path holds no "stream/" folder.
     */
    public static GmuStreamPathData generateStreamPathData(String path) {
        GmuStreamPathData data = new GmuStreamPathData();
        // Uses the first "stream/" found. For example, "/files/stream/abc/1.0.2/pages/index.html"
        // splits into "abc", "1.0.2" and "pages/index.html"; the limit of 3 keeps deeper slashes
        // in the last part. A null path returns the all-empty object.
        int index = path == null ? -1 : path.indexOf("stream/");
        if (index != -1) {
            data.fill(path.substring(index + "stream/".length()).split("/", 3));
        }
        return data;
    }

    /**
     * Parts of the path of a fallback (remote recovery) address: "[/]fallback/&lt;x&gt;/&lt;id&gt;/&lt;version&gt;/&lt;file
     * path&gt;", or "/&lt;x&gt;/&lt;id&gt;/&lt;version&gt;/&lt;file path&gt;" on a recovery host; the version is the third
     * folder, as the mini-app side reads it.
     */
    public static GmuStreamPathData generateStreamFallbackPathData(String path) {
        GmuStreamPathData data = new GmuStreamPathData();
        if (path == null) {
            return data;
        }
        // Example: "/fallback/h5/abc/1.0.2/index.html" loses its leading slash and "fallback/",
        // leaving "h5/abc/1.0.2/index.html". The first folder "h5" is dropped, and the rest gives
        // id "abc", version "1.0.2" and path "index.html". With no slash after the first folder,
        // all fields stay empty.
        String rest = path.startsWith("/") ? path.substring(1) : path;
        int index = rest.indexOf("fallback/");
        if (index != -1) {
            rest = rest.substring(index + "fallback/".length());
        }
        String[] parts = rest.split("/", 2);
        if (parts.length == 2) {
            data.fill(parts[1].split("/", 3));
        }
        return data;
    }

    /**
     * Filled only by generateStreamSubPackPathData; the other parsers leave both fields empty.
     */
    private String streamSubPackId = "";
    private String streamSubRelativeFilePath = "";

    /**
     * Parts of the path of a file of a mini app sub-package,
     * ".../stream/&lt;id&gt;/&lt;version&gt;/&lt;sub-package root&gt;/&lt;file path&gt;" (LMASubPackManager).
     */
    public static GmuStreamPathData generateStreamSubPackPathData(String path) {
        GmuStreamPathData data = generateStreamPathData(path);
        // The first folder of the in-package path is the sub-package: "sub1/pages/a.html" gives
        // "sub1" and "pages/a.html". With no "stream/" in the path, both come out "", because
        // "".split returns [""].
        String[] parts = data.streamRelativeFilePath.split("/", 2);
        data.streamSubPackId = parts[0];
        data.streamSubRelativeFilePath = parts.length > 1 ? parts[1] : "";
        return data;
    }

    public String getStreamSubPackId() {
        return streamSubPackId;
    }

    /** The file's path inside its sub-package. */
    public String getSteamSubRelativeFilePath() {
        return streamSubRelativeFilePath;
    }

    /**
     * split always returns at least one element, so parts[0] exists; any missing later parts
     * become "".
     */
    private void fill(String[] parts) {
        streamId = parts[0];
        streamVersion = parts.length > 1 ? parts[1] : "";
        streamRelativeFilePath = parts.length > 2 ? parts[2] : "";
    }

    public String getStreamId() {
        return streamId;
    }

    public String getStreamVersion() {
        return streamVersion;
    }

    public String getStreamRelativeFilePath() {
        return streamRelativeFilePath;
    }
}
