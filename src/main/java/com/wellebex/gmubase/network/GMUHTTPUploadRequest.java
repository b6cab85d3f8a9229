/*
 * Adds the fields upload reads; the inherited body and mediaType are not sent with the file.
 */
package com.wellebex.gmubase.network;

/**
 * A multipart upload: the file at filePath goes as form field formName, parts split by boundary.
 */
public class GMUHTTPUploadRequest extends GMUHTTPRequest {
    public String boundary;
    public String filePath;
    public String formName;
}
