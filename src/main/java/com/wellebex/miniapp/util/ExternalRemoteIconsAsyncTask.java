/*
 * Resolves icon sources to URLs and to local cache file names for the RemoteIconsAsyncTask base,
 * handling absolute http(s) addresses and paths relative to a base URL.
 */
package com.wellebex.miniapp.util;

import android.text.TextUtils;

import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.miniapp.LMAJSCoreManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class ExternalRemoteIconsAsyncTask extends RemoteIconsAsyncTask {

    public ExternalRemoteIconsAsyncTask(LMAJSCoreManager.WebDataCallback webDataCallback) {
        super(webDataCallback);
    }

    @Override
    protected java.net.URL getRealURL(String srcURL, String baseURL) throws MalformedURLException {
        boolean isHttpProtocol = !TextUtils.isEmpty(srcURL) && (srcURL.startsWith("http://") || srcURL.startsWith("https://"));
        if (isHttpProtocol) {
            return new URL(srcURL);
        } else {
            return new URL(baseURL + srcURL);
        }
    }

    /**
     * Network URLs become their MD5 digest. If hashing throws, or the URL is not http(s), the name
     * is the text after the last slash, e.g. "img/a.png" gives "a.png".
     */
    @Override
    protected String getRealFileName(String realUrl) {
        //网络图片需要处理成MD5文件名
        boolean isHttpProtocol = !TextUtils.isEmpty(realUrl) && (realUrl.startsWith("http://") || realUrl.startsWith("https://"));
        if (isHttpProtocol) {
            try {
                return MD5Utils.getInstance().getStringMD5(realUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //小程序自身的图片，不需要处理
        int start = realUrl.lastIndexOf("/");
        if (start > 0) {
            realUrl = realUrl.substring(start + 1);
        }
        return realUrl;
    }
}
