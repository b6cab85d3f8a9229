/*
 * Callbacks a recorder invokes for start, pause, resume and stop, for errors, for phone-call
 * interruptions and for each frame as it streams; onStop carries the summary JSON.
 */
package com.wellebex.mediagmu.audiorecord;

import org.json.JSONObject;

/**
 * Events of a recording made by AudioRecordManager.
 */
public interface IAudioCallback {

    void onStart();

    void onPause();

    void onResume();

    /** result: {duration (ms), tempFilePath "LightResource://&lt;name&gt;", fileSize (bytes)}. */
    void onStop(JSONObject result);

    void onError(String code, String msg);

    /** One frame of the recording (mp3 or pcm bytes); isLast marks the end of the stream. */
    void onFrameRecorded(byte[] frame, boolean isLast);

    /** A phone call paused the recording. */
    void onInterruptionBegin();

    void onInterruptionEnd();
}
