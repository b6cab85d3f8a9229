/*
 * Gives the feedback for a successful read: each call makes a new player that is released when its
 * sound ends, and it vibrates every time.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

/**
 * Beeps (unless the phone is silent) and vibrates when a card was read.
 */
public class BeepManager {

    /**
     * Vibration length in milliseconds.
     */
    private static final long VIBRATE_DURATION = 200L;

    private final Context context;

    public BeepManager(Context context) {
        // The application context keeps this helper from holding an activity.
        this.context = context.getApplicationContext();
    }

    public void playBeepSoundAndVibrate() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate ringer modes skip the sound, but not the vibration below.
        if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            MediaPlayer player = MediaPlayer.create(context, R.raw.beep);
            // create returns null when the sound cannot be prepared, and the beep is then skipped.
            if (player != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            }
        }
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION);
    }
}
