/*
 * Records microphone audio for JavaScript callers through two separate flows that share no
 * recorder. startRecord checks the RECORD_AUDIO permission, then startRecode validates a positive
 * integer "duration" and records AAC to a fixed sandbox file; the file is read back as Base64 by
 * sendData when stopRecord is called or the duration runs out. start and stop do the same with a
 * fixed 60 second cap, except that sendLightFile hands the file to GmuUtils and returns the
 * resulting path. Recorders and finishing callbacks are static, so every instance shares them, and
 * the latest start replaces the previous recording.
 */
package com.wellebex.mediagmu;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaJSAPI {
    /**
     * Static, so a stopRecord on any instance finishes the recording begun by another; null means
     * no recording is active.
     */
    private static MediaRecorder mRecorder;
    private static MediaRecorder mAudioRecorder;
    /**
     * Captured only after a start succeeds, so the final result goes to the callback of the caller
     * that started the recording, not to the one that stops it.
     */
    private static IPluginCallback mNotfyFinished;
    private static IPluginCallback mAudioNotfyFinished;
    /**
     * Must be set through setPluginCallback before any public method runs, since every immediate
     * success or failure is sent through it.
     */
    private IPluginCallback mPluginCallback = null;
    private String mOutputFilePath;
    private String mOutputLightFilePath;


    /**
     * Always the same path, so each recording overwrites the last one, and sendData can rebuild
     * the path instead of reading mOutputFilePath.
     */
    private String buildFilePath() {
        return GmuUtils.getSandBoxPathNoSlash() + "/data/mediaAudioRecordFile.aac";
    }

    private String buildLightFilePath() {
        return GmuUtils.getSandBoxPathNoSlash() + "/data/mediaAudioRecordFile.audio";
    }

    public void setPluginCallback(IPluginCallback callback) {
        this.mPluginCallback = callback;
    }

    /**
     * The activity from the page manager is needed both for the permission check and for showing
     * the runtime permission request.
     */
    public void startRecord(final JSONObject params) {
        FragmentActivity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();

        // Below API 23 permissions are granted at install time, so recording starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // The grant arrives asynchronously, and startRecode runs from the success
                // callback.
                PermissionsHelper.checkPermission(activity, new String[]{
                                Manifest.permission.RECORD_AUDIO},
                        new PermissionCallBack() {
                            @Override
                            public void onSucessed(Bundle bundle) {
                                startRecode(params);

                            }

                            @Override
                            public void onFailed(Bundle bundle) {
                                JSONObject result = new JSONObject();
                                try {
                                    result.put("result", "lack audio record permission");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // A denial is reported with code 10004 and a result object, and no
                                // recorder is created.
                                mPluginCallback.sendFailInfoJavascript(result, "10004",
                                        "API\u5185\u90e8\u9519\u8bef:lack audio record permission");
                            }
                        });


                // Return so recording does not start twice once the asynchronous grant calls
                // startRecode.
                return;
            }

        }

        startRecode(params);

    }

    /**
     * Checks run in order and stop at the first failure: a missing or null key gives 10001, while
     * a blank value, a non-Integer value or a value of zero or less gives 10002.
     */
    private void startRecode(final JSONObject params) {
        try {
            if (null == params || !params.has("duration") || params.isNull("duration")) {
                mPluginCallback.sendFailInfoJavascript(null, "10001",
                        "\u7f3a\u5c11\u5fc5\u8981\u7684\u53c2\u6570:[duration]");
                return;
            }
            //单位s
            String duration =  params.getString("duration");

            if(TextUtils.isEmpty(duration.trim())){
                mPluginCallback.sendFailInfoJavascript(null, "10002",
                        "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:duration\u5fc5\u987b\u4e3a\u6570\u5b57");
                return;
            }
            // Checks the raw JSON type, so a string "10" or a double 10.0 is rejected even though
            // getString and getInt could read them.
            if(!(params.get("duration") instanceof Integer)){
                mPluginCallback.sendFailInfoJavascript(null, "10002",
                        "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:duration\u5fc5\u987b\u4e3a\u6570\u5b57");
                return;
            }
            int durationint = params.getInt("duration");
            if(durationint<=0){
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:");
                return;
            }
            JSONObject data = new JSONObject();
            data.put("result", "start Record");
            // Success is sent before the recorder is built, so the caller gets a "start Record"
            // reply first and later a second reply holding the audio data or an error.
            mPluginCallback.sendSuccessInfoJavascript(data, true);
            //每个API实例都会有一次次的调用，需要在每次调用都重新reset
            if (null != mRecorder) {
                // Clears any recorder still held from an earlier call before the shared static
                // field takes a new one.
                mRecorder.reset();
                mRecorder = null;
            }
            mRecorder = new MediaRecorder();
            // Mono, 8000 Hz AAC at 9600 bit/s in an ADTS stream comes to about 1200 bytes a
            // second, so a 60 second clip is roughly 72 KB before Base64.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            //通道数
            mRecorder.setAudioChannels(1);
            //采样率
            mRecorder.setAudioSamplingRate(8000);
            //码率
            mRecorder.setAudioEncodingBitRate(9600);

            // Seconds become milliseconds: a duration of 10 gives a limit of 10000 ms.
            mRecorder.setMaxDuration(durationint * 1000);
            // When the limit is hit, the recording finishes through sendData just as with
            // stopRecord, and mRecorder is nulled so a later stopRecord does nothing.
            mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder recorder, int what, int extra) {
                    switch (what) {
                        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                            //录音时长到了
                            sendData();
                            break;
                    }
                }
            });
            mOutputFilePath = buildFilePath();
            File file = new File(mOutputFilePath);
            // Removes the previous clip so no old data is read back if this recording produces
            // nothing.
            if (file.exists()) {
                file.delete();
            }
            mRecorder.setOutputFile(mOutputFilePath);

            // Times prepare and start on both the monotonic clock and the wall clock.
            long sTime = SystemClock.elapsedRealtime();
            long sTime2 = new Date().getTime();
            long sTime3 = System.currentTimeMillis();
            long sTime4 = Calendar.getInstance().getTimeInMillis();
            mRecorder.prepare();
            mRecorder.start();

            long endTime = SystemClock.elapsedRealtime();
            long endTime2 = new Date().getTime();
            long endTime3 = System.currentTimeMillis();
            long endTime4 = Calendar.getInstance().getTimeInMillis();
            // If starting took more than 800 ms on either clock, the recorder is stopped and
            // released and the caller gets 10004 "need check permission", with no finishing
            // callback stored.
            if (endTime2 - sTime2 > 800 || endTime - sTime > 800) {
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
                JSONObject resultData = new JSONObject();
                resultData.put("result", "need check permission");

                mPluginCallback.sendFailInfoJavascript(resultData, "10004",
                        "API\u5185\u90e8\u9519\u8bef:need check permission");
                return;
            }

            // Set last, so a failed start leaves the earlier finishing callback in place.
            mNotfyFinished = mPluginCallback;

        } catch (Exception e) {
            e.printStackTrace();

            // Any exception from validation, JSON or recorder setup ends up here as 10004 with the
            // exception message added.
            mPluginCallback.sendFailInfoJavascript(null, "10004", "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
        }


    }

    /**
     * Does nothing if no recording is active; errors thrown while stopping go to this instance's
     * callback, not the stored one.
     */
    public void stopRecord(final JSONObject params) {
        try {
            if (null != mRecorder) {
                sendData();
            }

        } catch (Exception e) {
            e.printStackTrace();

            mPluginCallback.sendFailInfoJavascript(null, "10004", "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
        }
    }

    /**
     * Ends the flow begun by start; it does nothing when mAudioRecorder is null.
     */
    public void stop(final JSONObject params) {
        try {
            if (null != mAudioRecorder) {
                sendLightFile();
            }

        } catch (Exception e) {
            e.printStackTrace();

            mPluginCallback.sendFailInfoJavascript(null, "10004", "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
        }
    }

    /**
     * Stops and releases the recorder first so the file is complete before it is read; only file
     * reading and sending are inside the try.
     */
    private void sendData() {
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        try {
            FileInputStream is = new FileInputStream(buildFilePath());
            ByteArrayOutputStream ops = new ByteArrayOutputStream();
            // Copies the whole file into memory in 100-byte reads until read returns -1.
            byte[] b = new byte[100];
            int n;
            while ((n = is.read(b)) != -1) {
                ops.write(b, 0, n);
            }

            // Base64.DEFAULT adds line breaks every 76 characters, and the text is about a third
            // larger than the raw bytes: about 72 KB becomes about 96 KB.
            String aacBase64 = new String(Base64.encode(ops.toByteArray(), Base64.DEFAULT));

            JSONObject result = new JSONObject();
            result.put("result", aacBase64);
            mNotfyFinished.sendSuccessInfoJavascript(result);

        } catch (Exception e) {
            e.printStackTrace();

            mNotfyFinished.sendFailInfoJavascript(null, "10004", "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
        }
    }


    /**
     * Hands the recorded file to GmuUtils.saveToCommonFileData with the tag "audio" and returns
     * the path it gives back as "resourcePath".
     */
    private void sendLightFile() {
        mAudioRecorder.stop();
        mAudioRecorder.release();
        mAudioRecorder = null;
        try {
            String lightPath = GmuUtils.saveToCommonFileData(buildLightFilePath(),"audio");
            JSONObject result = new JSONObject();
            result.put("resourcePath", lightPath);
            mAudioNotfyFinished.sendSuccessInfoJavascript(result);

        } catch (Exception e) {
            e.printStackTrace();

            mAudioNotfyFinished.sendFailInfoJavascript(null, "10004", "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
        }
    }

    /**
     * Same permission flow as startRecord, but on success it calls startRecordAudio.
     */
    public void start(final JSONObject params) {
        FragmentActivity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                PermissionsHelper.checkPermission(activity, new String[]{
                                Manifest.permission.RECORD_AUDIO},
                        new PermissionCallBack() {
                            @Override
                            public void onSucessed(Bundle bundle) {
                                startRecordAudio(params);

                            }

                            @Override
                            public void onFailed(Bundle bundle) {
                                JSONObject result = new JSONObject();
                                try {
                                    result.put("result", "lack audio record permission");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mPluginCallback.sendFailInfoJavascript(result, "10004",
                                        "API\u5185\u90e8\u9519\u8bef:lack audio record permission");
                            }
                        });


                return;
            }

        }

        startRecordAudio(params);

    }

    /**
     * Only a null params object is rejected, with 10001; no field of params is read.
     */
    private void startRecordAudio(final JSONObject params) {
        try {
            if (null == params ) {
                mPluginCallback.sendFailInfoJavascript(null, "10001", "\u7f3a\u5c11\u5fc5\u8981\u7684\u53c2\u6570:[{}]");
                return;
            }
            JSONObject data = new JSONObject();
            // The immediate reply uses the "resourcePath" key with the placeholder text
            // "startRecord", matching the key of the final result.
            data.put("resourcePath", "startRecord");
            mPluginCallback.sendSuccessInfoJavascript(data, true);
            //每个API实例都会有一次次的调用，需要在每次调用都重新reset
            if (null != mAudioRecorder) {
                mAudioRecorder.reset();
                mAudioRecorder = null;
            }
            mAudioRecorder = new MediaRecorder();
            mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            //通道数
            mAudioRecorder.setAudioChannels(1);
            //采样率
            mAudioRecorder.setAudioSamplingRate(8000);
            //码率
            mAudioRecorder.setAudioEncodingBitRate(9600);

            // The limit is fixed at 60 * 1000 = 60000 ms, and sendLightFile runs automatically
            // when it is reached.
            mAudioRecorder.setMaxDuration(60 * 1000);
            mAudioRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder recorder, int what, int extra) {
                    switch (what) {
                        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                            //录音时长到了
                            sendLightFile();
                            break;
                    }
                }
            });
            mOutputLightFilePath = buildLightFilePath();
            File file = new File(mOutputLightFilePath);
            if (file.exists()) {
                file.delete();
            }
            mAudioRecorder.setOutputFile(mOutputLightFilePath);

            long sTime = SystemClock.elapsedRealtime();
            long sTime2 = new Date().getTime();
            mAudioRecorder.prepare();
            mAudioRecorder.start();

            long endTime = SystemClock.elapsedRealtime();
            long endTime2 = new Date().getTime();
            // Uses the same 800 ms rule as startRecode, but reports the failure under the
            // "resourcePath" key.
            if (endTime2 - sTime2 > 800 || endTime - sTime > 800) {
                mAudioRecorder.stop();
                mAudioRecorder.release();
                mAudioRecorder = null;
                JSONObject resultData = new JSONObject();
                resultData.put("resourcePath", "need check permission");

                mPluginCallback.sendFailInfoJavascript(resultData, "10004",
                        "API\u5185\u90e8\u9519\u8bef:need check permission");
                return;
            }

            // Reached only after a timely start, so stop reports to the caller that started this
            // recording.
            mAudioNotfyFinished = mPluginCallback;

        } catch (Exception e) {
            e.printStackTrace();

            mPluginCallback.sendFailInfoJavascript(null, "10004", "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
        }

    }
}
