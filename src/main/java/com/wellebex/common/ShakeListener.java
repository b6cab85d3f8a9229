/*
 * Detects shakes from three-axis sensor events by sampling at most every 100 ms and comparing each
 * sample with the previous one. When the scaled change exceeds shakeThreshold it optionally
 * vibrates for 300 ms, then calls the registered callback. A null callback simply skips
 * notification.
 */
package com.wellebex.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Vibrator;

public class ShakeListener implements SensorEventListener {
	// 速度阈值
	public int shakeThreshold = 4000;

	// 上次检测时间
	long mLastUpdateTime;
	// 两次检测的时间间隔 100ms
	static final int UPDATE_INTERVAL = 100;

	float mLastX;
	float mLastY;
	float mLastZ;

	private Context mContext;
	private boolean isVibrator = true;
	private Vibrator vibrator;
	private ShakeCallBack mCallBack;

	public interface ShakeCallBack {

		public abstract void shakeCallBack();

	}

	public ShakeListener(Context context) {
		mContext = context;
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);

	}

	public ShakeListener(Context context, boolean isVibrator) {
		mContext = context;
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		this.isVibrator = isVibrator;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentTime = System.currentTimeMillis();
		// The first event compares against time 0 and stored axes of 0, so its huge deltaTime
		// makes delta near zero and it only seeds the last values.
		long deltaTime = currentTime - mLastUpdateTime;
		if (deltaTime < UPDATE_INTERVAL)
			return;
		mLastUpdateTime = currentTime;
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		float deltaX = x - mLastX;
		float deltaY = y - mLastY;
		float deltaZ = z - mLastZ;

		mLastX = x;
		mLastY = y;
		mLastZ = z;

		// Distance moved per millisecond, times 10000: a change of (3,4,0) over 100 ms gives
		// 5/100*10000 = 500, well under 4000, so a trigger needs about 40 units of change within
		// 100 ms.
		float delta = (float) (Math.sqrt(deltaX * deltaX + deltaY * deltaY
				+ deltaZ * deltaZ)
				/ deltaTime * 10000);
		if (delta > shakeThreshold) {
			// 震动
			if (isVibrator) {
				vibrator.vibrate(300);
			}
             if(null!=mCallBack){
            	 mCallBack.shakeCallBack();
            	
             }
		}

	}
	public void setmCallBack(ShakeCallBack mCallBack) {
		this.mCallBack = mCallBack;
	}
}
