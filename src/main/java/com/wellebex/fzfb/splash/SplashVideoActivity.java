/*
 * Plays a splash video and hides a white cover view 400 ms after the video is prepared. When
 * playback completes it opens the guard screen or the main gmu page and then closes. The static
 * isForeground flag tracks whether this activity is currently resumed.
 */
package com.wellebex.fzfb.splash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.VideoView;

import cn.com.jrj.easyrich.R;

import com.wellebex.base.BaseActivity;
import com.wellebex.common.util.GeneralUtil;
import com.wellebex.fzfb.GuardActivity;
import com.wellebex.gmubase.manager.GmuManager;

/**
 * 闪屏
 */

public class SplashVideoActivity extends BaseActivity {

    private VideoView vv_splash;
    private SharedPreferences sp;
    public static boolean isForeground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_video);
        findView();
        initData();
    }

    public void findView() {
        vv_splash = (VideoView) findViewById(R.id.vv_splash);
    }

    public void initData() {
        sp = getSharedPreferences("config", MODE_PRIVATE);
        String uri = "android.resource://" + getPackageName() + "/";
        vv_splash.setVideoURI(Uri.parse(uri));
        vv_splash.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                toMain();
            }
        });
        vv_splash.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Any message hides the cover, so the value 1 only serves as a message id.
                handler.sendEmptyMessageDelayed(1, 400);
            }
        });

        vv_splash.start();
    }


    /**
     * Created on the UI thread, so handleMessage can touch views directly.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            findViewById(R.id.v_white).setVisibility(View.GONE);

        }
    };

    public void toMain() {
        boolean isFirst = sp.getBoolean("isFirst", true);
        String old_version = sp.getString("version", "0");
        String sysVersion = GeneralUtil.getSysVersion(SplashVideoActivity.this);
        // Example: with isFirst false and a stored version of "1.0", a current version of "1.1"
        // still opens the guard screen; a missing version is read as "0", which differs from any
        // real version.
        if (isFirst || !old_version.equals(sysVersion)) {
            startActivity(new Intent(this, GuardActivity.class));
        } else {
            GmuManager.getInstance().openGmu(this, "gmu://main", null, null);
        }
        // Finishing here removes the splash from the back stack, so Back from the next screen does
        // not return to it.
        finish();
    }

    protected void onResume() {
        // Static flag, readable from other classes, that is true only between onResume and
        // onPause.
        isForeground = true;
        super.onResume();
    }

    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

}
