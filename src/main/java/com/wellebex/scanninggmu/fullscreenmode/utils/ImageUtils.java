/*
 * Turns a picked picture's Uri into a file path by looking up the media store's _data column. It
 * handles file uris, documents of the media and downloads providers, and plain content uris.
 */
package com.wellebex.scanninggmu.fullscreenmode.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Picture helpers of the full-screen scanner.
 */
public class ImageUtils {

    /**
     * The file path of a picked picture: a file: uri, a media content: uri, or a document of the
     * media or downloads provider; null when it has no file path.
     */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file uri carries the path directly.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // The document id is split at colons; for a media document the part after the colon is
            // used as the _ID of a row in the external images table.
            String[] id = DocumentsContract.getDocumentId(uri).split(":");
            // Ids that do not split into exactly two parts fall through to null.
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && id.length == 2) {
                return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[]{id[1]});
            }
            if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                try {
                    // The last colon-separated part of the id is read as the number of a
                    // public_downloads row.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id[id.length - 1]));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    return docId.startsWith("raw:") ? docId.substring(4) : null;
                }
            }
            // Documents from any other provider give null.
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    /**
     * Returns the _data column of the first row. No row, a null cursor or any exception during the
     * query gives null, and a cursor that was opened is closed in every case.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
