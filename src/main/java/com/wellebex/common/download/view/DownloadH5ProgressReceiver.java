/*
 * Adds nothing of its own: every broadcast goes through the parent's onReceive to the given
 * handler.
 */
package com.wellebex.common.download.view;

import android.os.Handler;

/**
 * H5下载界面的进度广播接收器，与DownloadAPPProgressReceiver相同
 */
public class DownloadH5ProgressReceiver extends DownloadAPPProgressReceiver {

    public DownloadH5ProgressReceiver(Handler handler) {
        super(handler);
    }
}
