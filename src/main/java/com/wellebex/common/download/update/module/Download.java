/*
 * Worker thread that streams the file at DownloadKey.apkUrl to DownloadKey.saveFileName in 1 KB
 * chunks. After each chunk it posts the percent done to the dialog's progress bar and text on the
 * UI thread. On any exception it closes the streams, deletes the partial file and shows the
 * failure text. Both paths are static fields of DownloadKey, read when run() starts, so they must
 * be set before start().
 */
package com.wellebex.common.download.update.module;

import com.wellebex.common.download.update.config.DownloadKey;
import com.wellebex.common.download.update.view.DownLoadAPPDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载apk（DownloadKey.apkUrl 到 DownloadKey.saveFileName），在下载界面上显示进度
 */
public class Download extends Thread {

    private final DownLoadAPPDialog dialog;

    public Download(DownLoadAPPDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(DownloadKey.apkUrl).openConnection();
            // The length is -1 when the server sends none, and progress then stays at 0.
            int length = conn.getContentLength();
            is = conn.getInputStream();
            fos = new FileOutputStream(new File(DownloadKey.saveFileName));
            byte[] buf = new byte[1024];
            // This is long so that count * 100 cannot overflow, which an int would do past about
            // 21 MB.
            long count = 0;
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                count += len;
                // The value is copied into a final local for the anonymous Runnable. For example,
                // 524288 bytes of 2097152 gives 52428800 / 2097152 = 25.
                final int progress = length > 0 ? (int) (count * 100 / length) : 0;
                // Widgets may only be touched on the UI thread, so each chunk posts one update.
                dialog.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.mProgressBar.setProgress(progress);
                        dialog.progressText.setText(progress + "%");
                    }
                });
            }
            fos.close();
            is.close();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (fos != null) fos.close();
                if (is != null) is.close();
            } catch (Exception ignored) {
            }
            // Removes the partial file so that no truncated apk is left at the save path.
            new File(DownloadKey.saveFileName).delete();
            dialog.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.progressText.setText("下载失败");
                }
            });
        }
    }
}
