/*
 * Keeps mini app icons as files under one storage directory and loads them as drawables, going to
 * the network only on a cache miss. downloadImage hashes the URL with MD5 to get the file name and
 * asks showCacheBitmap for a non-empty, decodable file. On a hit it reports the cached drawable to
 * the listener at once; on a miss it hands the URL and listener to
 * LMAUpdateManager.downloadMiniIcon. Every static file helper builds its path as
 * getStorageDirectory() plus a separator plus the name, so all of them agree on where a given name
 * lives.
 */
package com.wellebex.miniapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.wellebex.gmubase.Interface.IDownloadInterface;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.MD5Utils;
import com.wellebex.miniapp.network.LMAUpdateManager;

import java.io.File;
import java.io.IOException;

public class ImageDownloader {

    public ImageDownloader(Context context) {
    }

    /**
     * 从sd卡读取文件 转成bitmap
     *
     * @param fileName
     * @return Bitmap
     */
    public static Bitmap getBitmap(String fileName) {
        // BitmapFactory returns null when the file is missing or cannot be decoded, and callers
        // treat that as a cache miss.
        return BitmapFactory.decodeFile(getStorageDirectory() + File.separator
                + fileName);
    }

    /**
     * 获取手机存储图片文件夹的路径
     *
     * @return String
     */
    public static String getStorageDirectory() {
        // Built by plain concatenation, so "miniapp/icon" lands inside the configured base path
        // only if that path ends with a separator.
        return AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/icon";
    }

    /**
     * 删除其中的某一个文件
     *
     * @param fileName
     */
    public static void deleteFile(String fileName) {
        // A directory is emptied of its direct entries first because File.delete fails on a
        // non-empty directory; a plain file is deleted directly.
        File filem = new File(getStorageDirectory() + File.separator + fileName);
        if (!filem.exists()) {
            return;
        }
        if (filem.isDirectory()) {
            String[] filelist = filem.list();
            for (int i = 0; i < filelist.length; i++) {
                File delfile = new File(filem, filelist[i]);
                delfile.delete();
            }
        }
        filem.delete();

    }

    /**
     * 判断文件是否存在
     *
     * @param fileName
     * @return boolean
     */
    public static boolean isFileExists(String fileName) {
        File file = new File(getStorageDirectory() + File.separator + fileName);
        return file.exists();
    }

    /**
     * 获取文件的大小
     *
     * @param fileName
     * @return long
     */
    public static long getFileSize(String fileName) {
        File file = new File(getStorageDirectory() + File.separator + fileName);
        // File.length returns 0 both for a missing file and for an empty one.
        return file.length();
    }


    /**
     * Listener passed in by the bridge layer. onImageLoader receives the drawable, or null,
     * together with the requested URL, so one listener can tell several requests apart.
     */
    public interface onImageLoaderListener extends IDownloadInterface {
        /**
         * 桥接层图片下载接口
         *
         * @param loadedImage BitmapDrawable
         */
        @Override
        void onImageLoader(Drawable loadedImage, String url);
    }


    /**
     * 异步图片下载的入口
     *
     * @param url
     * @param isRefresh
     * @param listener
     * @return
     */
    public static Drawable downloadImage(final String appID, String url, boolean isRefresh, final onImageLoaderListener listener) {
        //过滤url为空
        if (TextUtils.isEmpty(url)) {
            // An empty URL is reported to the listener as a null drawable right away.
            if (listener != null) {
                listener.onImageLoader(null, url);
            }
            return null;
        }

        // The cache name is the MD5 of the full URL, the same name getRealFileName gives an
        // http(s) address. If hashing fails, the name stays empty and the next check reports null.
        String finalFileName = "";
        try {
            finalFileName = MD5Utils.getInstance().getStringMD5(url);
        } catch (IOException e) {
            LogUtils.e("ImageDownloader", "downloadImage getStringMD5 failed");
        }

        //过滤finalFileName为空
        if (TextUtils.isEmpty(finalFileName)) {
            if (listener != null) {
                listener.onImageLoader(null, url);
            }
            return null;
        }


        // A hit both returns the drawable and calls the listener synchronously.
        Bitmap cacheBitmap = showCacheBitmap(finalFileName);
        //如果本地存在 直接回调出去
        if (cacheBitmap != null) {
            BitmapDrawable drawable = new BitmapDrawable(cacheBitmap);
            if (listener != null) {
                listener.onImageLoader(drawable, url);
            }
            return drawable;
        }

        //本地不存在 执行异步线程下载
        LMAUpdateManager.getInstance().downloadMiniIcon(appID, url, listener);

        // Null here means the image was not in the cache; the listener has been handed to
        // downloadMiniIcon.
        return null;

    }

    /**
     * 不支持reload的刷新
     *
     * @param url
     * @param listener
     */
    public static Drawable downloadImage(String appID, final String url, final onImageLoaderListener listener) {
        // Convenience overload that passes isRefresh as false.
        return downloadImage(appID, url, false, listener);
    }


    /**
     * 根据src域名，转化为本地图片路径
     *
     * @param srcUrl
     * @return
     */
    public static String getRealURL(String srcUrl, String baseURL) {
        // An http(s) source is returned as is; any other source is prefixed with baseURL by
        // concatenation.
        boolean isHttpProtocol = !TextUtils.isEmpty(srcUrl) && (srcUrl.startsWith("http://") || srcUrl.startsWith("https://"));
        if (isHttpProtocol) {
            return srcUrl;
        } else {
            return baseURL + srcUrl;
        }
    }

    /**
     * 根据图片路径，获制相应的文件名
     *
     * @param srcUrl
     * @return
     */
    public static String getRealFileName(String srcUrl) {
        //网络图片需要处理成MD5文件名
        boolean isHttpProtocol = !TextUtils.isEmpty(srcUrl) && (srcUrl.startsWith("http://") || srcUrl.startsWith("https://"));
        if (isHttpProtocol) {
            try {
                return MD5Utils.getInstance().getStringMD5(srcUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //小程序自身的图片，不需要处理
        int start = srcUrl.lastIndexOf("/");
        if (start > 0) {
            srcUrl = srcUrl.substring(start + 1);
        }
        return srcUrl;
    }

    /**
     * 查看SD卡缓存图片
     *
     * @param fileName
     * @return
     */
    public static Bitmap showCacheBitmap(String fileName) {
        // A zero-length file counts as absent, so it falls through to a download instead of being
        // decoded.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        if (isFileExists(fileName) && getFileSize(fileName) != 0) {
            return getBitmap(fileName);
        }

        return null;
    }


}
