/*
 * Connects a mini-program's audio calls to the shared AudioPlayerManager. Each public method takes
 * the JSON arguments sent from JavaScript, checks them, calls the manager, and answers through the
 * plugin callback with either a success JSON or a fail call that carries a code and a message.
 * createAudioContext must run first: it builds an AudioPlayerOptions with a generated playerId and
 * gives the manager a listener whose events carry that id to JavaScript. The other player methods
 * need that id to find the player. Invalid optional settings fall back to defaults without a fail
 * reply, while missing or malformed required ones end the call with a fail code.
 */
package com.wellebex.mediagmu.audioplay.JSAPI;

import android.net.Uri;
import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.mediagmu.audioplay.AudioPlayerManager;
import com.wellebex.mediagmu.audioplay.AudioPlayerOptions;
import com.wellebex.mediagmu.audioplay.PlaybackInfoListener;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小程序版音频播放API实现类
 */

public class LightJSAPI {

    /**
     * Every reply goes through this callback, and it stays null until setPluginCallback is called.
     * Each send is guarded by a null check, so without a callback the manager calls still happen
     * but JavaScript hears nothing.
     */
    private IPluginCallback mPluginCallback = null;

    /**
     * The callback can be replaced at any time. The listeners built below read this field when an
     * event fires, not when they were made, so events from players created earlier go to whichever
     * callback was set last.
     */
    public void setPluginCallback(IPluginCallback pluginCallback) {
        mPluginCallback = pluginCallback;
    }

    /**
     * Percent-encodes characters that java.net.URI does not accept, keeping URI delimiters and
     * existing escapes as they are.
     */
    private static String encodeUriChars(String value) {
        // Every character in the second argument is left as is, so '/' and '?' keep their URI
        // roles and the '%' of an existing escape is not encoded again. For example, 'my song.mp3'
        // becomes 'my%20song.mp3', which URI.create accepts, whereas a raw space would make it
        // throw.
        return Uri.encode(value, ":/?#[]@!$&'()*+,;=%");
    }

    /**
     * 创建音频播放器
     */
    public void createAudioContext(JSONObject jsonObject) {
        // All the public player methods check in the same order and stop at the first failure: a
        // null argument gives 10004, an absent key gives 10001, and a wrong type or blank value
        // gives 10002. Methods that take a playerId then give 10003 when the manager has no such
        // player.
        if (jsonObject == null) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API\u5185\u90e8\u9519\u8bef:param is null");
            return;
        }

        // 参数校验，不为空,必须传入
        if (jsonObject.has("src") == false) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "\u7f3a\u5c11\u5fc5\u8981\u7684\u53c2\u6570:[src]");
            return;
        }
        // has() is also true for an explicit JSON null, which opt() returns as JSONObject.NULL
        // rather than null. That value fails the String check and is reported as 10002, just as a
        // number or boolean would be.
        Object srcObject = jsonObject.opt("src");
        if (srcObject == null || !(srcObject instanceof String)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[src]");
            return;
        }

        // The value is trimmed first, so '   ' counts as blank and fails with 10002. The trimmed
        // value is what gets resolved and stored.
        String src = jsonObject.optString("src").trim();
        if (TextUtils.isEmpty(src)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[src]");
            return;
        }

        // 相对路径基于bundleUrl解析
        if (!src.startsWith("http://") && !src.startsWith("https://") && !src.startsWith("file://")) {
            if (mPluginCallback != null && !TextUtils.isEmpty(mPluginCallback.getBundleUrl())) {
                String bundleUrl = mPluginCallback.getBundleUrl();
                try {
                    Uri baseUri = Uri.parse(bundleUrl);
                    if (baseUri != null && baseUri.getScheme() == null) {
                        baseUri = baseUri.buildUpon().scheme("file").build();
                        if (baseUri.getAuthority() == null) {
                            baseUri = baseUri.buildUpon().authority("").build();
                        }
                    }
                    // Both the base and src are escaped before java.net.URI sees them, because it
                    // rejects characters, such as spaces, that a bundle path or file name may
                    // contain.
                    URI base = URI.create(encodeUriChars(baseUri.toString()));
                    if (src.startsWith("/")) {
                        src = src.substring(1);
                    }
                    src = base.resolve(encodeUriChars(src)).toString();
                } catch (Exception ex) {
                    // If anything here throws, the trace is printed and src keeps whatever value
                    // it had at that point. If resolve was the step that threw, that value has
                    // already lost its leading slash. Creation still goes ahead with that
                    // unresolved value.
                    ex.printStackTrace();
                }
            }
        }

        Object autoplayObject = jsonObject.opt("autoplay");
        // Any null result from BaseTool.toBoolean falls back to false. The loop value below
        // follows the same rule.
        boolean autoplay = BaseTool.toBoolean(autoplayObject) != null ? BaseTool.toBoolean(autoplayObject) : false;

        Object loopObject = jsonObject.opt("loop");
        boolean loop = BaseTool.toBoolean(loopObject) != null ? BaseTool.toBoolean(loopObject) : false;

        Object volumeObject = jsonObject.opt("volume");
        // Only a JSON number from 0.0 to 1.0 inclusive is kept. Anything else, such as 1.5, -0.1
        // or the string '0.5', quietly becomes 1.0 with no fail reply.
        Number volume = 1.0f;
        if (volumeObject != null && volumeObject instanceof Number
                && ((Number) volumeObject).doubleValue() >= 0.0 && ((Number) volumeObject).doubleValue() <= 1.0) {
            volume = (Number) volumeObject;
        }

        Object playbackRateObject = jsonObject.opt("playbackRate");
        // The rate must be a number from 0.5 to 2.0 inclusive; for example, 3 or 0.25 falls back
        // to 1.0. A kept value retains its parsed Number type, while the fallback is a Float.
        Number playbackRate = 1.0f;
        if (playbackRateObject != null && playbackRateObject instanceof Number && ((Number) playbackRateObject).doubleValue() >= 0.5
                && ((Number) playbackRateObject).doubleValue() <= 2.0) {
            playbackRate = (Number) playbackRateObject;
        }

        Object startTimeObject = jsonObject.opt("startTime");
        // Negative or non-numeric start times become 0. Unlike resetAudioOption, there is no upper
        // bound here, since no player options exist yet to supply a duration.
        Number startTime = 0;
        if (startTimeObject != null && startTimeObject instanceof Number && ((Number) startTimeObject).doubleValue() >= 0.0) {
            startTime = (Number) startTimeObject;
        }

        // 配置播放参数
        final AudioPlayerOptions options = new AudioPlayerOptions();
        // The id is made here and captured by the listener below, so every event names its player.
        // createAudioContext itself sends no direct reply, so JavaScript learns the id from the
        // first event it receives.
        final String playerId = "PID" + ResUtil.generateId();
        options.setPlayerId(playerId);
        // src holds the resolved URL when resolution ran and succeeded, otherwise the trimmed
        // input.
        options.setSrc(src);
        options.setAutoplay(autoplay);
        options.setLoop(loop);
        options.setVolume(volume);
        options.setPlaybackRate(playbackRate);
        options.setStartTime(startTime);

        /**
         * 设置播放器及回调监听
         */
        AudioPlayerManager.getInstance().loadMedia(options, new PlaybackInfoListener() {

            // Each event is pushed as a JSON object with playerId and a type name, passing true as
            // the second send argument. The one-shot replies in the other methods use the
            // single-argument send instead.
            @Override
            public void onTimeUpdated(float duration, float currentTime, float startTime) {
                // Forwards duration, currentTime and startTime exactly as the manager reports
                // them, under type onTimeUpdate.
                JSONObject json = new JSONObject();
                try {
                    json.put("playerId", playerId);
                    json.put("type", "onTimeUpdate");
                    json.put("duration", duration);
                    json.put("startTime", startTime);
                    json.put("currentTime", currentTime);
                    if (mPluginCallback != null)
                        mPluginCallback.sendSuccessInfoJavascript(json, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mPluginCallback.sendFailInfoJavascript(null, "10004",
                            "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
                }
            }

            @Override
            public void onSeeked(float duration, float currentTime) {
                // Reports the outcome of a seek with duration and currentTime, whereas seek itself
                // only replies that the request was accepted.
                JSONObject json = new JSONObject();
                try {
                    json.put("playerId", playerId);
                    json.put("type", "onSeeked");
                    json.put("duration", duration);
                    json.put("currentTime", currentTime);
                    if (mPluginCallback != null)
                        mPluginCallback.sendSuccessInfoJavascript(json, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mPluginCallback.sendFailInfoJavascript(null, "10004",
                            "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // Player errors reach JavaScript as a success send with type onError, carrying the
                // manager's errCode and errMsg. The fail path in this handler is only for errors
                // while building the JSON.
                JSONObject json = new JSONObject();
                try {
                    json.put("playerId", playerId);
                    json.put("type", "onError");
                    json.put("errCode", errCode);
                    json.put("errMsg", errMsg);
                    if (mPluginCallback != null)
                        mPluginCallback.sendSuccessInfoJavascript(json, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mPluginCallback.sendFailInfoJavascript(null, "10004",
                            "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
                }
            }

            @Override
            public void onCreated(float duration) {
                JSONObject json = new JSONObject();
                try {
                    json.put("playerId", playerId);
                    json.put("type", "onCreated");
                    json.put("duration", duration);
                    // buffered is read from the options object passed to loadMedia rather than
                    // from a listener argument, so it holds whatever that object stores when the
                    // event fires.
                    json.put("buffered", options.getBuffered().floatValue());
                    if (mPluginCallback != null)
                        mPluginCallback.sendSuccessInfoJavascript(json, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mPluginCallback.sendFailInfoJavascript(null, "10004",
                            "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
                }
            }

            @Override
            public void onBuffered(float buffered) {
                // Buffer progress carries only the buffered value the manager reports, with no
                // duration or position.
                JSONObject json = new JSONObject();
                try {
                    json.put("playerId", playerId);
                    json.put("type", "onBuffered");
                    json.put("buffered", buffered);
                    if (mPluginCallback != null)
                        mPluginCallback.sendSuccessInfoJavascript(json, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mPluginCallback.sendFailInfoJavascript(null, "10004",
                            "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
                }
            }

            // Left empty, so this listener sends nothing for option resets. resetAudioOption and
            // getAudioOption reply through listeners of their own.
            @Override
            public void onOptionsReset(int status, AudioPlayerOptions info) {

            }

            @Override
            public void onStateChanged(int status, AudioPlayerOptions info) {
                JSONObject json = new JSONObject();
                try {
                    json.put("playerId", playerId);
                    // duration, startTime and currentTime come from the options snapshot the
                    // manager passes in, not from the captured options object.
                    json.put("duration", info.getDuration());
                    json.put("startTime", info.getStartTime());
                    json.put("currentTime", info.getCurrentTime());
                    // The type is chosen by status: 0 gives onPlay, 1 onPause, 2 onStop, 3 onEnd
                    // and 5 onPreparing. Any other status leaves the type as the empty string, and
                    // the event is still sent.
                    String statusJS = "";
                    // 0:播放 1:暂停 2:停止 3:结束 5:准备中
                    switch (status) {
                        case 0:
                            statusJS = "onPlay";
                            break;
                        case 1:
                            statusJS = "onPause";
                            break;
                        case 3:
                            statusJS = "onEnd";
                            // End and stop events drop startTime and currentTime, so JavaScript
                            // gets only playerId, duration and type. For example, status 3 sends
                            // type onEnd without those two keys.
                            json.remove("startTime");
                            json.remove("currentTime");
                            break;
                        case 2:
                            statusJS = "onStop";
                            json.remove("startTime");
                            json.remove("currentTime");
                            break;
                        case 5:
                            statusJS = "onPreparing";
                            break;
                    }
                    json.put("type", statusJS);
                    if (mPluginCallback != null)
                        mPluginCallback.sendSuccessInfoJavascript(json, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mPluginCallback.sendFailInfoJavascript(null, "10004",
                            "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
                }
            }
        });
    }


    /**
     * 重置播放参数
     */
    public void resetAudioOption(JSONObject jsonObject) {
        // The checks are the same as for play, and the player must already exist, so a reset never
        // creates one.
        if (jsonObject == null) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API\u5185\u90e8\u9519\u8bef:param is null");
            return;
        }
        // playerId参数校验，不为空,必须传入
        if (jsonObject.has("playerId") == false) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "\u7f3a\u5c11\u5fc5\u8981\u7684\u53c2\u6570:[playerId]");
            return;
        }
        Object playerIdObject = jsonObject.opt("playerId");
        if (playerIdObject == null || !(playerIdObject instanceof String)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[playerId]");
            return;
        }
        // The id is trimmed before lookup, so ' PID12 ' finds the player 'PID12'.
        String playerId = jsonObject.optString("playerId").trim();
        if (TextUtils.isEmpty(playerId)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[playerId]");
            return;
        }
        // The lookup happens before any option parsing, so an unknown id fails with 10003 and
        // nothing is sent to the manager.
        if (AudioPlayerManager.getInstance().getPlayer(playerId) == null) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10003", "\u6ca1\u6709\u627e\u5230\u6307\u5b9aplayerId\u7684\u64ad\u653e\u5668");
            return;
        }

        // Each option is parsed with the same ranges as in createAudioContext. A key left out gets
        // its default, not the player's current value: {playerId, volume: 0.3} sends autoplay
        // false, loop false and playbackRate 1.0 along with volume 0.3.
        Object autoplayObject = jsonObject.opt("autoplay");
        boolean autoplay = BaseTool.toBoolean(autoplayObject) != null ? BaseTool.toBoolean(autoplayObject) : false;

        Object loopObject = jsonObject.opt("loop");
        boolean loop = BaseTool.toBoolean(loopObject) != null ? BaseTool.toBoolean(loopObject) : false;

        Object volumeObject = jsonObject.opt("volume");
        Number volume = 1.0f;
        if (volumeObject != null && volumeObject instanceof Number
                && ((Number) volumeObject).doubleValue() >= 0.0 && ((Number) volumeObject).doubleValue() <= 1.0) {
            volume = (Number) volumeObject;
        }

        Object playbackRateObject = jsonObject.opt("playbackRate");
        Number playbackRate = 1.0f;
        if (playbackRateObject != null && playbackRateObject instanceof Number && ((Number) playbackRateObject).doubleValue() >= 0.5
                && ((Number) playbackRateObject).doubleValue() <= 2.0) {
            playbackRate = (Number) playbackRateObject;
        }

        Object startTimeObject = jsonObject.opt("startTime");
        Number startTime = 0;
        // The current options supply the duration that caps startTime. For example, with duration
        // 120 a startTime of 150 falls back to 0, and any startTime does so when the manager
        // returns no options.
        AudioPlayerOptions defaultOptions = AudioPlayerManager.getInstance().getPlayerOptions(playerId);
        if (startTimeObject != null && startTimeObject instanceof Number && ((Number) startTimeObject).doubleValue() >= 0.0
                && defaultOptions != null && ((Number) startTimeObject).doubleValue() <= defaultOptions.getDuration().floatValue()) {
            startTime = (Number) startTimeObject;
        }

        // 配置播放参数
        final AudioPlayerOptions options = new AudioPlayerOptions();
        // This options object carries no playerId or src. The id goes to resetOptions as a
        // separate argument, and src cannot be changed through this method.
        options.setAutoplay(autoplay);
        options.setLoop(loop);
        options.setVolume(volume);
        options.setPlaybackRate(playbackRate);
        options.setStartTime(startTime);

        /**
         * 设置更新播放参数
         */
        AudioPlayerManager.getInstance().resetOptions(playerId, options, new PlaybackInfoListener() {

            // Only onOptionsReset sends anything from this listener; every other callback here is
            // empty.
            @Override
            public void onTimeUpdated(float duration, float currentTime, float startTime) {
            }

            @Override
            public void onSeeked(float duration, float currentTime) {
            }

            @Override
            public void onError(int errCode, String errMsg) {
            }

            @Override
            public void onCreated(float duration) {
            }

            @Override
            public void onBuffered(float buffered) {
            }

            @Override
            public void onOptionsReset(int status, AudioPlayerOptions infoRet) {
                // The reply is a snapshot: playerId, duration, buffered and currentTime come from
                // the options the manager passes back. paused is true only for status 1 and ended
                // only for status 3, so both are false for any other status, such as 0.
                JSONObject json = new JSONObject();
                try {
                    json.put("playerId", infoRet.getPlayerId());
                    json.put("duration", infoRet.getDuration());
                    json.put("buffered", infoRet.getBuffered().floatValue());
                    json.put("currentTime", infoRet.getCurrentTime());
                    boolean paused = false;
                    boolean ended = false;
                    // 1:暂停 3:结束
                    switch (status) {
                        case 1:
                            paused = true;
                            break;
                        case 3:
                            ended = true;
                            break;
                    }
                    json.put("paused", paused);
                    json.put("ended", ended);
                    // Sent with the single-argument form, as a one-time answer to this call rather
                    // than an event.
                    if (mPluginCallback != null)
                        mPluginCallback.sendSuccessInfoJavascript(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mPluginCallback.sendFailInfoJavascript(null, "10004",
                            "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
                }
            }

            @Override
            public void onStateChanged(int status, AudioPlayerOptions info) {
            }
        });
    }

    /**
     * 播放音频
     */
    public void play(JSONObject jsonObject) {
        // After the shared checks, this method asks the manager to play the player and then
        // replies.
        if (jsonObject == null) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API\u5185\u90e8\u9519\u8bef:param is null");
            return;
        }
        // playerId参数校验，不为空,必须传入
        if (jsonObject.has("playerId") == false) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "\u7f3a\u5c11\u5fc5\u8981\u7684\u53c2\u6570:[playerId]");
            return;
        }
        Object playerIdObject = jsonObject.opt("playerId");
        if (playerIdObject == null || !(playerIdObject instanceof String)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[playerId]");
            return;
        }
        String playerId = jsonObject.optString("playerId").trim();
        if (TextUtils.isEmpty(playerId)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[playerId]");
            return;
        }
        if (AudioPlayerManager.getInstance().getPlayer(playerId) == null) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10003", "\u6ca1\u6709\u627e\u5230\u6307\u5b9aplayerId\u7684\u64ad\u653e\u5668");
            return;
        }
        // The reply is sent once the manager call returns and echoes only the playerId, so it
        // confirms the request, not a change of state.
        AudioPlayerManager.getInstance().play(playerId);
        JSONObject json = new JSONObject();
        try {
            json.put("playerId", playerId);
            if (mPluginCallback != null)
                mPluginCallback.sendSuccessInfoJavascript(json);
        } catch (JSONException e) {
            e.printStackTrace();
            mPluginCallback.sendFailInfoJavascript(null, "10004",
                    "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
        }
    }

    /**
     * 暂停音频
     */
    public void pause(JSONObject jsonObject) {
        // Same checks and reply shape as play, with the manager's pause in place of play.
        if (jsonObject == null) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API\u5185\u90e8\u9519\u8bef:param is null");
            return;
        }
        // playerId参数校验，不为空,必须传入
        if (jsonObject.has("playerId") == false) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "\u7f3a\u5c11\u5fc5\u8981\u7684\u53c2\u6570:[playerId]");
            return;
        }
        Object playerIdObject = jsonObject.opt("playerId");
        if (playerIdObject == null || !(playerIdObject instanceof String)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[playerId]");
            return;
        }
        String playerId = jsonObject.optString("playerId").trim();
        if (TextUtils.isEmpty(playerId)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[playerId]");
            return;
        }
        if (AudioPlayerManager.getInstance().getPlayer(playerId) == null) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10003", "\u6ca1\u6709\u627e\u5230\u6307\u5b9aplayerId\u7684\u64ad\u653e\u5668");
            return;
        }
        AudioPlayerManager.getInstance().pause(playerId);
        JSONObject json = new JSONObject();
        try {
            json.put("playerId", playerId);
            if (mPluginCallback != null)
                mPluginCallback.sendSuccessInfoJavascript(json);
        } catch (JSONException e) {
            e.printStackTrace();
            mPluginCallback.sendFailInfoJavascript(null, "10004",
                    "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
        }
    }

    /**
     * 停止播放
     */
    public void stop(JSONObject jsonObject) {
        // Same checks and reply shape as play. Stopping is done through the manager's reset for
        // this player.
        if (jsonObject == null) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API\u5185\u90e8\u9519\u8bef:param is null");
            return;
        }
        // playerId参数校验，不为空,必须传入
        if (jsonObject.has("playerId") == false) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "\u7f3a\u5c11\u5fc5\u8981\u7684\u53c2\u6570:[playerId]");
            return;
        }
        Object playerIdObject = jsonObject.opt("playerId");
        if (playerIdObject == null || !(playerIdObject instanceof String)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[playerId]");
            return;
        }
        String playerId = jsonObject.optString("playerId").trim();
        if (TextUtils.isEmpty(playerId)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[playerId]");
            return;
        }
        if (AudioPlayerManager.getInstance().getPlayer(playerId) == null) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10003", "\u6ca1\u6709\u627e\u5230\u6307\u5b9aplayerId\u7684\u64ad\u653e\u5668");
            return;
        }
        AudioPlayerManager.getInstance().reset(playerId);
        JSONObject json = new JSONObject();
        try {
            json.put("playerId", playerId);
            if (mPluginCallback != null)
                mPluginCallback.sendSuccessInfoJavascript(json);
        } catch (JSONException e) {
            e.printStackTrace();
            mPluginCallback.sendFailInfoJavascript(null, "10004",
                    "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
        }
    }

    /**
     * 跳转到音频位置
     */
    public void seek(JSONObject jsonObject) {
        // Requires a playerId and a position in seconds. The player is looked up before the
        // position is checked, so an unknown player gives 10003 even when the position is also
        // bad.
        if (jsonObject == null) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API\u5185\u90e8\u9519\u8bef:param is null");
            return;
        }
        // playerId参数校验，不为空,必须传入
        if (jsonObject.has("playerId") == false) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "\u7f3a\u5c11\u5fc5\u8981\u7684\u53c2\u6570:[playerId]");
            return;
        }
        Object playerIdObject = jsonObject.opt("playerId");
        if (playerIdObject == null || !(playerIdObject instanceof String)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[playerId]");
            return;
        }
        String playerId = jsonObject.optString("playerId").trim();
        if (TextUtils.isEmpty(playerId)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[playerId]");
            return;
        }
        if (AudioPlayerManager.getInstance().getPlayer(playerId) == null) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10003", "\u6ca1\u6709\u627e\u5230\u6307\u5b9aplayerId\u7684\u64ad\u653e\u5668");
            return;
        }

        if (jsonObject.has("position") == false) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "\u7f3a\u5c11\u5fc5\u8981\u7684\u53c2\u6570:[position]");
            return;
        }
        Object positionObject = jsonObject.opt("position");
        if (positionObject == null || !(positionObject instanceof Number)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[position]");
            return;
        }
        // position is already known to be a number here, so the -1 default never applies. Negative
        // values are refused with 10003, the same code used for an unknown player.
        double position = jsonObject.optDouble("position", -1);
        if (position < 0) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10003", "[position]\u8303\u56f4\u9519\u8bef");
            return;
        }
        AudioPlayerOptions defaultOptions = AudioPlayerManager.getInstance().getPlayerOptions(playerId);
        // The upper bound is the player's current duration, and when the manager returns no
        // options every position is refused. For example, duration 60 accepts 60 and refuses 60.5.
        // The int cast then truncates the milliseconds, so 12.3456 seconds seeks to 12345.
        if (defaultOptions == null || position > defaultOptions.getDuration().floatValue()) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10003", "[position]\u8303\u56f4\u9519\u8bef");
            return;
        }

        // 秒转换为毫秒
        AudioPlayerManager.getInstance().seekTo(playerId, (int) (position * 1000));
        JSONObject json = new JSONObject();
        try {
            json.put("playerId", playerId);
            if (mPluginCallback != null)
                mPluginCallback.sendSuccessInfoJavascript(json);
        } catch (JSONException e) {
            e.printStackTrace();
            mPluginCallback.sendFailInfoJavascript(null, "10004",
                    "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
        }
    }

    /**
     * 销毁音频播放器实例
     */
    public void destory(JSONObject jsonObject) {
        // Same checks and reply shape as play. The player is released through the manager, and the
        // reply echoes the playerId.
        if (jsonObject == null) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API\u5185\u90e8\u9519\u8bef:param is null");
            return;
        }
        // playerId参数校验，不为空,必须传入
        if (jsonObject.has("playerId") == false) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "\u7f3a\u5c11\u5fc5\u8981\u7684\u53c2\u6570:[playerId]");
            return;
        }
        Object playerIdObject = jsonObject.opt("playerId");
        if (playerIdObject == null || !(playerIdObject instanceof String)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[playerId]");
            return;
        }
        String playerId = jsonObject.optString("playerId").trim();
        if (TextUtils.isEmpty(playerId)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[playerId]");
            return;
        }
        if (AudioPlayerManager.getInstance().getPlayer(playerId) == null) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10003", "\u6ca1\u6709\u627e\u5230\u6307\u5b9aplayerId\u7684\u64ad\u653e\u5668");
            return;
        }

        AudioPlayerManager.getInstance().release(playerId);
        JSONObject json = new JSONObject();
        try {
            json.put("playerId", playerId);
            if (mPluginCallback != null)
                mPluginCallback.sendSuccessInfoJavascript(json);
        } catch (JSONException e) {
            e.printStackTrace();
            mPluginCallback.sendFailInfoJavascript(null, "10004",
                    "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
        }
    }

    /**
     * 获取音频播放参数
     */
    public void getAudioOption(JSONObject jsonObject) {
        // Reads the options through a manager callback, unlike the direct getPlayerOptions lookup
        // used by seek and resetAudioOption, and replies from onOptionsReset.
        if (jsonObject == null) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10004", "API\u5185\u90e8\u9519\u8bef:param is null");
            return;
        }
        // playerId参数校验，不为空,必须传入
        if (jsonObject.has("playerId") == false) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10001", "\u7f3a\u5c11\u5fc5\u8981\u7684\u53c2\u6570:[playerId]");
            return;
        }
        Object playerIdObject = jsonObject.opt("playerId");
        if (playerIdObject == null || !(playerIdObject instanceof String)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[playerId]");
            return;
        }
        String playerId = jsonObject.optString("playerId").trim();
        if (TextUtils.isEmpty(playerId)) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10002", "\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e:[playerId]");
            return;
        }
        if (AudioPlayerManager.getInstance().getPlayer(playerId) == null) {
            if (mPluginCallback != null)
                mPluginCallback.sendFailInfoJavascript(null, "10003", "\u6ca1\u6709\u627e\u5230\u6307\u5b9aplayerId\u7684\u64ad\u653e\u5668");
            return;
        }
        /**
         * 获取播放选项参数回调
         */
        AudioPlayerManager.getInstance().getPlayerOptions(playerId, new PlaybackInfoListener() {

            @Override
            public void onTimeUpdated(float duration, float currentTime, float startTime) {
            }

            @Override
            public void onSeeked(float duration, float currentTime) {
            }

            @Override
            public void onError(int errCode, String errMsg) {
            }

            @Override
            public void onCreated(float duration) {
            }

            @Override
            public void onBuffered(float buffered) {
            }

            @Override
            public void onOptionsReset(int status, AudioPlayerOptions infoRet) {
                // Unlike the resetAudioOption reply, this one also carries src, autoplay, loop,
                // volume, playbackRate and startTime, giving the full settings plus the same
                // paused and ended flags derived from status 1 and 3.
                JSONObject json = new JSONObject();
                try {
                    json.put("playerId", infoRet.getPlayerId());
                    json.put("src", infoRet.getSrc());
                    json.put("autoplay", infoRet.isAutoplay());
                    json.put("loop", infoRet.isLoop());
                    json.put("volume", infoRet.getVolume());
                    json.put("playbackRate", infoRet.getPlaybackRate());
                    json.put("startTime", infoRet.getStartTime());
                    json.put("duration", infoRet.getDuration());
                    json.put("buffered", infoRet.getBuffered().floatValue());
                    json.put("currentTime", infoRet.getCurrentTime());
                    boolean paused = false;
                    boolean ended = false;
                    // 1:暂停 3:结束
                    switch (status) {
                        case 1:
                            paused = true;
                            break;
                        case 3:
                            ended = true;
                            break;
                    }
                    json.put("paused", paused);
                    json.put("ended", ended);
                    if (mPluginCallback != null)
                        mPluginCallback.sendSuccessInfoJavascript(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mPluginCallback.sendFailInfoJavascript(null, "10004",
                            "API\u5185\u90e8\u9519\u8bef:" + e.getMessage());
                }
            }

            @Override
            public void onStateChanged(int status, AudioPlayerOptions info) {

            }
        });
    }
}
