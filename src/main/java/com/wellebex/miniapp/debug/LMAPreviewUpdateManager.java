/*
 * requestMiniResource asks reqeustMiniInfo for the preview's version details. On success it hands
 * the details to MiniUpdateManager, which installs the package. On failure it reports the failure
 * the way a failed update would: a broadcast, then message 222. Both callbacks run on the main
 * thread, because reqeustMiniInfo posts its answer there.
 */
package com.wellebex.miniapp.debug;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellebex.gmubase.Interface.IPreviewUpdateManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.miniapp.network.LMAServiceHelper;
import com.wellebex.miniapp.network.MiniUpdateManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The preview of a mini app (input params isMiniPreview, id = its key, previewId): the mini app
 * service describes the version the preview id names (getVersionDetailByEnKey, versionType
 * "preview"); its package is installed as the package of the key (MiniUpdateManager.fetchMiniZip:
 * AppConfig.QII_LOCAL_STREAM_PATH/&lt;id&gt;/&lt;version&gt;/, broadcast LMA_PACK_UPDATE, message 111 on
 * success and 222 on failure to the handler). Found by GmuManager.getPreviewUpdateManager.
 */
public class LMAPreviewUpdateManager implements IPreviewUpdateManager {

    @Override
    public void reqeustMiniInfo(JSONObject inputParams, final Callback callback) {
        JSONObject params = new JSONObject();
        try {
            // optString gives "" for a missing id or previewId, so the request is still sent, with
            // empty values.
            params.put("mpKey", inputParams.optString("id"));
            params.put("versionType", "preview");
            params.put("versionNum", inputParams.optString("previewId"));
        } catch (JSONException ignored) {
        }
        LMAServiceHelper.getInstance().requestApi(false, HybridCore.getInstance().getContext(),
                "/miniprogram/getVersionDetailByEnKey", params, new IGMUServiceCallback() {
                    @Override
                    public void onResult(final JSONObject result) {
                        // answered on the main thread, after the page that asked has set itself up
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Three outcomes are possible. An object under "data" is success.
                                // A "data" key that holds no object, such as {"data":null}, gives
                                // "noData". No result, or no "data" key at all, passes on the
                                // service's err_info, or "" when there is no result.
                                JSONObject data = result == null ? null : result.optJSONObject("data");
                                if (data != null) {
                                    callback.onSuccess(data);
                                } else if (result != null && result.has("data")) {
                                    // the service knows no such preview
                                    callback.onError("noData");
                                } else {
                                    callback.onError(result == null ? "" : result.optString("err_info"));
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public void requestMiniResource(JSONObject inputParams, final Handler handler) {
        final String id = inputParams.optString("id");
        reqeustMiniInfo(inputParams, new Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                // The key comes from the input params, not from the returned details, so the
                // package is installed under the key the caller asked for.
                MiniUpdateManager.getInstance().fetchMiniZip(data, id, handler);
            }

            @Override
            public void onError(String error) {
                // as an update that found no info (-3) or failed (-1)
                Intent intent = new Intent("LMA_PACK_UPDATE");
                // The broadcast extra is named by the mini app key; "noData" maps to -3 and any
                // other error to -1.
                intent.putExtra(id, "noData".equals(error) ? -3 : -1);
                LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(intent);
                // Sent after the broadcast, so the handler learns of the failure only once
                // listeners have been told.
                handler.sendEmptyMessage(222);
            }
        });
    }
}
