/*
 * Downloads a list of remote icon files on a background thread into one local folder, then reports
 * that folder path to a WebDataCallback. doInBackground takes the name list and a base URL and
 * derives the target folder with getFolderPath. For each name it builds the address with
 * getRealURL, checks the first three bytes with validType, and writes the file under the last path
 * segment from getRealFileName. onPostExecute turns the returned folder path, or null on failure,
 * into status 1 or 0 for the callback.
 */
package com.wellebex.miniapp.util;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.DataConver;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.miniapp.LMAJSCoreManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class RemoteIconsAsyncTask extends AsyncTask<Object, Void, String> {
    /**
     * Receives the outcome on the main thread; when null, the result is dropped.
     */
    private LMAJSCoreManager.WebDataCallback callback;

    public RemoteIconsAsyncTask(LMAJSCoreManager.WebDataCallback callback) {
        this.callback = callback;
    }

    protected URL getRealURL(String realFileName, String baseUrl) throws MalformedURLException {
        return new URL(baseUrl + realFileName);
    }

    protected String getRealFileName(String fileName) {
        // Keeps only the part after the last '/': "img/a.png" gives "a.png". An index of 0 is
        // treated like no slash, so "/a.png" stays "/a.png".
        int index = fileName.lastIndexOf("/");
        return fileName.substring(index > 0 ? index + 1 : 0);
    }

    protected String getFolderPath(String baseUrl) {
        // A remote base maps to a fixed local icon folder, any other non-empty base is used as the
        // folder path itself, and an empty base gives null.
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        String basePath = baseUrl;
        if (baseUrl.startsWith("http://") || baseUrl.startsWith("https://")) {
            basePath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp" + "/";
            basePath += "icon" + "/";
        }
        return basePath;
    }

    @Override
    protected String doInBackground(Object... params) {
        // params[0] holds the names relative to the base and params[1] the base URL; a null or
        // empty list ends with null, so the callback sees failure.
        ArrayList<String> fileNames = (ArrayList<String>) params[0];
        if (fileNames == null || fileNames.size() < 1) {
            return null;
        }
        String baseUrl = (String) params[1];
        String basePath = getFolderPath(baseUrl);
        File folder = new File(basePath);
        // Creates the folder and any parents before any file is written into it.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        URL realUrl = null;
        try {
            int totalFileCount = fileNames.size();
            for (int i = 0; i < totalFileCount; i++) {
                String fileName = fileNames.get(i);
                realUrl = getRealURL(fileName, baseUrl);
                HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(10 * 1000);
                conn.setRequestMethod("GET");
                // When several names are requested, a non-200 response is skipped and the loop
                // moves on; only a single-name request fails on it.
                if (conn.getResponseCode() == 200) {
                    InputStream is = conn.getInputStream();
                    // These three header bytes are consumed from the stream by the type check, so
                    // they are written to the file first, ahead of the buffered copy.
                    byte[] bytes = new byte[3];
                    is.read(bytes, 0, bytes.length);
                    String fileHead = DataConver.byte2HexFormatted(bytes);
                    if (validType(fileHead)) {
                        File file = new File(basePath + getRealFileName(fileName));
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(bytes, 0, bytes.length);
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                        is.close();
                        fos.close();
                        conn.disconnect();
                    } else {
                        LogUtils.e("LMA", "RemoteIconsAsyncTask download url is not valid type image url:" + realUrl);
                        is.close();
                        conn.disconnect();
                        // a single requested icon that fails fails the whole task
                        if (totalFileCount == 1) {
                            return null;
                        }
                    }
                } else if (totalFileCount == 1) {
                    return null;
                }
            }
            // Returned even when some names in a multi-name list were skipped, so the caller
            // learns only the folder, not which files arrived.
            return basePath;
        } catch (MalformedURLException e) {
            LogUtils.e("LMA", "RemoteIconsAsyncTask url error, url:" + realUrl);
        } catch (IOException e) {
            LogUtils.e("LMA", "RemoteIconsAsyncTask download io error, url:" + realUrl);
        } catch (Exception e) {
            LogUtils.e("LMA", "RemoteIconsAsyncTask download failed,  url:" + realUrl);
        }
        // Reached only after an exception, because the loop's own failure cases return earlier.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (callback != null) {
            if (s != null) {
                // Status 1 comes with the folder path, and status 0 comes with an empty string.
                callback.onResult(1, s);
            } else {
                callback.onResult(0, "");
            }
        }
    }

    protected boolean validType(String fileHead) {
        // Accepts only the two listed three-byte signatures, compared against the formatted hex
        // text of the header.
        if ("89:50:4E".equals(fileHead) || "FF:D8:FF".equals(fileHead)) {
            return true;
        }
        return false;
    }

}
