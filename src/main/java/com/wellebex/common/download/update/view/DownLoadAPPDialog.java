/*
 * Full-screen activity that shows a progress bar with a percentage label, then creates a Download
 * module with itself and starts it at once; the two views are public fields, so the Download
 * instance that receives this activity can reach them.
 */
package com.wellebex.common.download.update.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.jrj.easyrich.R;

import com.wellebex.common.download.update.config.DownloadKey;
import com.wellebex.common.download.update.module.Download;

/**
 * APP下载完成后安装，全屏 视图 and 提示
 */
public class DownLoadAPPDialog extends Activity {

    /**
     * Taken from the static DownloadKey.FROMACTIVITY when the instance is built, not from this
     * activity.
     */
    private Context mContext = DownloadKey.FROMACTIVITY;


    //进度条
    public ProgressBar mProgressBar;
    //进度条右侧的进度值
    public TextView progressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.download_h5dialog);

        //点击屏幕Activty不消失
        setFinishOnTouchOutside(false);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        //进度条右侧进度值文字
        progressText = (TextView) findViewById(R.id.progressText);

        // Runs after both views are looked up, so they are already set when Download receives this
        // activity.
        new Download(this).start();

    }

    /**
     * Left empty so the back key never closes this screen.
     */
    @Override
    public void onBackPressed() {
        //禁止掉返回
    }
}
