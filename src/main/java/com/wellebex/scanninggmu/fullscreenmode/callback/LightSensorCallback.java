/*
 * Callback that LightSensorManager calls on every light reading, whether dark or light.
 */
package com.wellebex.scanninggmu.fullscreenmode.callback;

/**
 * Told when the light sensor finds the surroundings light or dark.
 */
public interface LightSensorCallback {

    void checkLight();

    void checkDark();
}
