/*
 * One method that takes the code as a plain String.
 */
package com.wellebex.scanninggmu;

/**
 * Receives the text of a scanned code from the scanner pages.
 */
public interface IScanningGMUCallback {

    void scanResultCallback(String result);
}
