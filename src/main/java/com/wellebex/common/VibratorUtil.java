/*
 * Plays a short vibration pattern and the default notification ringtone, throttled so calls within
 * 4000 ms of the last accepted call are ignored, and skipped in silent ringer mode. The throttle
 * timestamp is static and shared by every caller in the process.
 */
package com.wellebex.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

public class VibratorUtil {
	private static final int MIN_TIME_OUT = 4000;
    private static long lastNotificationTime = 0;
    /**
     * @param context
     * @param playSound
     *            true:play notification ringtone
     * @param hint
     *            content of ticker text
     * @param vibrate
     *            true:vibrate
     * @param filterAppFrontgun
     *            String
     */
    public static void vibrateAndPlayTone(final Context context, boolean playSound,
                                          String hint, boolean vibrate, String filterAppFrontgun) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Vibrator myVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (System.currentTimeMillis() - lastNotificationTime < MIN_TIME_OUT) {
            return;
        }
        try {
        	// Recorded before the silent-mode check, so a call made while silent still starts a
        	// new 4000 ms window.
        	lastNotificationTime = System.currentTimeMillis();
        	if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            	return;
            }
            if (vibrate == true) {
                // Per Vibrator.vibrate(long[], int): wait 0 ms, vibrate 180, pause 80, vibrate
                // 120; repeat index -1 plays it once.
                long[] pattern = {0, 180, 80, 120};
                myVibrator.vibrate(pattern, -1);
            }
            if (playSound == true) {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                final Ringtone ringtone = RingtoneManager.getRingtone(context,
                        uri);
                // With no ringtone available it returns; vibration has already happened by then.
                if (ringtone == null) {
                	
                	return;
                }
                // An already-playing ringtone is left alone rather than restarted.
                if(!ringtone.isPlaying()){
                ringtone.play();
                String manufacturer = android.os.Build.MANUFACTURER;
                // 三星机型上 3 秒后主动停止铃声
                if(manufacturer!=null&&manufacturer.toLowerCase().contains("samsung")){
                	   // A plain background thread does the delayed stop so the caller isn't
                	   // blocked; any exception, including interruption, is swallowed and the
                	   // ringtone then keeps playing.
                	   new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(3000);
                                    if (ringtone.isPlaying()) {
                                        ringtone.stop();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }.start();
                }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
