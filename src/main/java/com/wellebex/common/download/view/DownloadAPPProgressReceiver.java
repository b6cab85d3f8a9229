/*
 * Forwards each progress broadcast to the screen's handler as an empty message whose what field is
 * the progress.
 */
package com.wellebex.common.download.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * 接收下载进度广播（REFRESH_PROGRESS），把进度交给界面的handler；-1表示网络异常
 */
public class DownloadAPPProgressReceiver extends BroadcastReceiver {

    private Handler handler;

    public DownloadAPPProgressReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra arrives as 0, so the handler cannot tell it apart from real zero
        // progress.
        handler.sendEmptyMessage(intent.getIntExtra("progress", 0));
    }
}
