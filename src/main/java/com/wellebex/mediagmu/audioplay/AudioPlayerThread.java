/*
 * Runs LightAudioPlayer.play on a background executor thread for the first player passed in, and
 * returns nothing.
 */
package com.wellebex.mediagmu.audioplay;

import android.os.AsyncTask;

/**
 * ================================================
 * 音频播放线程
 * ================================================
 */
public class AudioPlayerThread extends AsyncTask<LightAudioPlayer, Void, Void> {
    @Override
    protected Void doInBackground(LightAudioPlayer... params) {
        LightAudioPlayer lightAudioPlayer = params[0];
        lightAudioPlayer.play();
        return null;
    }
}
