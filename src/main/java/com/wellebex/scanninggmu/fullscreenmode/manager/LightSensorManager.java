/*
 * A process-wide singleton that registers itself with the default light sensor on start and
 * forwards each reading to the callback as checkDark or checkLight. The expected order is
 * setLightSensorCallback, then start, then stop. stop both unregisters and drops the callback, so
 * the callback has to be set again before readings are delivered after another start.
 */
package com.wellebex.scanninggmu.fullscreenmode.manager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.wellebex.scanninggmu.fullscreenmode.callback.LightSensorCallback;

/**
 * Watches the light sensor and tells the callback on each reading whether it is dark (below
 * DARK_LUX), e.g. to offer the torch.
 */
public class LightSensorManager implements SensorEventListener {

    /**
     * Readings below 20 lux count as dark; exactly 20 counts as light.
     */
    private static final float DARK_LUX = 20f;
    private static LightSensorManager instance;

    private LightSensorCallback lightSensorCallback;
    private SensorManager sensorManager;

    public static synchronized LightSensorManager getInstance() {
        if (instance == null) {
            instance = new LightSensorManager();
        }
        return instance;
    }

    public void setLightSensorCallback(LightSensorCallback callback) {
        lightSensorCallback = callback;
    }

    public void start(Context context) {
        // The application context is taken, so the singleton keeps no reference to an activity.
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (sensor != null) {
            // On a device without a light sensor nothing is registered and the callback is never
            // called.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
        lightSensorCallback = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings that arrive before a callback is set or after stop are dropped.
        if (lightSensorCallback == null) {
            return;
        }
        // For TYPE_LIGHT, values[0] is the ambient light in lux. A callback fires on every
        // reading, not only when the reading crosses the limit.
        if (event.values[0] < DARK_LUX) {
            lightSensorCallback.checkDark();
        } else {
            lightSensorCallback.checkLight();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
