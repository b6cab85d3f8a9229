package com.wellebex.mediagmu.audiorecord.JSAPI;

import android.util.Base64;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.mediagmu.audiorecord.AudioRecordManager;
import com.wellebex.mediagmu.audiorecord.IAudioCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录音API实现类 (module audioRecorder): start, pause, resume and stop drive AudioRecordManager.
 * The recording's events go to the call that started it, each with its "type": onStart, onPause,
 * onResume, onFrameRecorded, onInterruptionBegin, onInterruptionEnd (kept alive) and last onStop
 * with the file; errors come as failures on the same call, those of pause, resume and stop on the
 * call that asked.
 */
public class LightJSAPI implements IAudioCallback {

    private static final String[] FORMATS = {"pcm", "wav", "mp3", "aac"};

    private IPluginCallback mPluginCallback = null;
    /** The pause, resume or stop call the manager is running; its error answers that call. */
    private static IPluginCallback sAsking = null;

    public void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    /**
     * 开始录音
     * {duration: ms (60000), sampleRate (8000), numberOfChannels 1/2 (1), encodeBitRate (48000),
     * format pcm/wav/mp3/aac ("aac"), frameSize: KB, frames for pcm/mp3 only (0),
     * audioSource mic/camcorder/voice_communication/voice_recognition ("mic")}
     */
    public void start(JSONObject jsonObject) {
        if (jsonObject == null) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API\u5185\u90e8\u9519\u8bef:param is null");
            return;
        }
        String[] names = {"duration", "sampleRate", "numberOfChannels", "encodeBitRate", "frameSize"};
        int[] values = {60000, 8000, 1, 48000, 0};
        for (int i = 0; i < names.length; i++) {
            Object value = jsonObject.opt(names[i]);
            if (value != null && !(value instanceof Integer)) {
                if (mPluginCallback != null)
                    mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[" + names[i] + "]");
                return;
            }
            if (value != null) {
                values[i] = (Integer) value;
            }
        }
        if (values[0] <= 0 || (values[2] != 1 && values[2] != 2)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:["
                        + (values[0] <= 0 ? "duration" : "numberOfChannels") + "]");
            return;
        }
        String format = jsonObject.optString("format", "aac");
        boolean known = false;
        for (String f : FORMATS) {
            known = known || f.equals(format);
        }
        if (!known) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[format]");
            return;
        }
        AudioRecordManager.getInstance().startAudio(values[0], values[1], values[2], values[3], format, values[4],
                jsonObject.optString("audioSource", "mic"), this);
    }

    /**
     * 暂停录音; onPause goes to the call that started the recording, an error to this call.
     */
    public void pause(JSONObject jsonObject) {
        sAsking = mPluginCallback;
        AudioRecordManager.getInstance().pauseAudio(true);
        sAsking = null;
    }

    /**
     * 继续录音; onResume goes to the call that started the recording, an error to this call.
     */
    public void resume(JSONObject jsonObject) {
        sAsking = mPluginCallback;
        AudioRecordManager.getInstance().resumeAudio();
        sAsking = null;
    }

    /**
     * 停止录音; onStop with the file goes to the call that started the recording, an error to this call.
     */
    public void stop(JSONObject jsonObject) {
        sAsking = mPluginCallback;
        AudioRecordManager.getInstance().stopAudio();
        sAsking = null;
    }

    @Override
    public void onStart() {
        sendEvent("onStart", new JSONObject(), true);
    }

    @Override
    public void onPause() {
        sendEvent("onPause", new JSONObject(), true);
    }

    @Override
    public void onResume() {
        sendEvent("onResume", new JSONObject(), true);
    }

    /**
     * {type "onStop", duration (ms), tempFilePath "LightResource://&lt;name&gt;", fileSize}; the last
     * answer of the recording.
     */
    @Override
    public void onStop(JSONObject result) {
        sendEvent("onStop", result, false);
    }

    @Override
    public void onError(String code, String msg) {
        IPluginCallback to = sAsking != null ? sAsking : mPluginCallback;
        if (to != null)
            to.sendFailInfoJavascript(null, code, "API\u5185\u90e8\u9519\u8bef:" + msg, true);
    }

    /**
     * {type "onFrameRecorded", frameBuffer (Base64 of the frame), isLastFrame}; the last one carries
     * no frameBuffer.
     */
    @Override
    public void onFrameRecorded(byte[] frame, boolean isLast) {
        JSONObject json = new JSONObject();
        try {
            if (!isLast) {
                json.put("frameBuffer", Base64.encodeToString(frame, Base64.NO_WRAP));
            }
            json.put("isLastFrame", isLast);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendEvent("onFrameRecorded", json, true);
    }

    @Override
    public void onInterruptionBegin() {
        sendEvent("onInterruptionBegin", new JSONObject(), true);
    }

    @Override
    public void onInterruptionEnd() {
        sendEvent("onInterruptionEnd", new JSONObject(), true);
    }

    private void sendEvent(String type, JSONObject json, boolean keepAlive) {
        try {
            json.put("type", type);
            if (mPluginCallback != null)
                mPluginCallback.sendSuccessInfoJavascript(json, keepAlive);
        } catch (JSONException e) {
            e.printStackTrace();
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
        }
    }
}
