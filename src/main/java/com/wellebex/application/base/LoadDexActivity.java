/*
 * Hands the wait to a background thread: installFinish runs there, and the page closes itself when
 * installFinish returns.
 */
package com.wellebex.application.base;

import android.app.Activity;
import android.os.Bundle;

/**
 * 等待第二个dex优化时显示的页面：记录classes2.dex的SHA1后关闭，启动进程的轮询随之结束
 */
public class LoadDexActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The main thread stays free to draw this page while installFinish runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ((SingletonManagerMultiDexApplication) getApplication()).installFinish(getApplication());
                finish();
            }
        }).start();
    }

    /**
     * Back is swallowed, so the page cannot be left before installFinish is done.
     */
    @Override
    public void onBackPressed() {
    }
}
