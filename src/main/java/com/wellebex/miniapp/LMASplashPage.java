/*
 * Shows a transparent, centered loading view while it fetches the miniapp's info, then opens the
 * miniapp through GmuManager and finishes. onCreate picks one of two fetches from the intent's
 * "extraParams" JSON. When "isMiniPreview" is true it asks the preview update manager; otherwise
 * it calls LMAUpdateManager.getMiniAppInfo with a user object built from "userId" and "userName".
 * Every outcome saves package info with LMAPackManager, using an empty object on failure, and
 * posts message 10000 to the main-thread handler; on success this happens only after the icon
 * download reports back. The handler merges the outcome into the extra params and opens the
 * miniapp with the intent's "pageId" and "arguments" bundle.
 */
package com.wellebex.miniapp;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.wellebex.gmubase.Interface.IPreviewUpdateManager;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.network.IGMUServiceCallback;
import com.wellebex.miniapp.network.LMAUpdateManager;
import com.wellebex.miniapp.util.ImageDownloader;
import com.wellebex.update.LMAPackManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LMA影藏启动页面，首先加载基座数据，加载状态为闪屏页面，数据加载完毕后把数据传给双引擎实例GMUManager
 */

public class LMASplashPage extends AppCompatActivity
{
    /**
     * Bound to the main looper, so whichever thread a fetch or download callback posts from,
     * openGmu and finish() run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg == null) return;
            // 10000 is the only code posted by this class; any other message is ignored.
            if (msg.what == 10000 )
            {
                // obj is a JSONObject on success, a String from the preview onError, or null when
                // the normal fetch returned no "data"; only a JSONObject becomes "lma_info".
                JSONObject lmaJSON = msg.obj instanceof JSONObject ? (JSONObject)msg.obj : null;
                Bundle bundle = getIntent().getBundleExtra("arguments");
                String extraParams = getIntent().getStringExtra("extraParams");
                JSONObject extraParamsJsonObj = null;
                try
                {
                    // The intent's "extraParams" is parsed again here, so the handler builds its
                    // own object rather than sharing the one from onCreate.
                    extraParamsJsonObj = new JSONObject(extraParams);
                    if (lmaJSON != null) {
                        extraParamsJsonObj.put("lma_info", lmaJSON);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only the preview error path posts a String, which is passed on as "errorInfo".
                if (msg.obj instanceof String) {
                    try {
                        extraParamsJsonObj.put("errorInfo", msg.obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String pageId = getIntent().getStringExtra("pageId");

                GmuManager.getInstance().setMiniappEnable(true);//设置是否开启轻App功能
                // Hands off to the "miniapp" engine with the merged params.
                GmuManager.getInstance().openGmu(LMASplashPage.this,"miniapp", pageId, extraParamsJsonObj, bundle);
                // Finishing here keeps the splash off the back stack once the miniapp is opening.
                finish();//闭启动页面
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Zero animation resources suppress the enter transition, so the splash appears without
        // animating in.
        overridePendingTransition(0, 0);
        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        container.setLayoutParams(layoutParams);
        container.setBackgroundColor(Color.TRANSPARENT);
        // Inflated with no parent, so its size comes only from the params passed to addView below.
        LinearLayout root = (LinearLayout) View.inflate(this, R.layout.hlma_splash_loading, null);
        // Converts 140 dp to pixels; for example, a density of 3.0 gives a 420 px square.
        int width = (int) (140 * getResources().getDisplayMetrics().density);
        container.addView(root, new LinearLayout.LayoutParams(width, width));
        setContentView(container);

        String extraParams = getIntent().getStringExtra("extraParams");
        JSONObject extraParamsJsonObj = null;
        try
        {
            extraParamsJsonObj = new JSONObject(extraParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When "extraParams" is absent, no fetch starts and no message is ever posted, so the
        // splash stays open.
        if (extraParams != null)
        {
            // optBoolean returns false when the key is missing, which selects the normal fetch.
            boolean isPreview = extraParamsJsonObj.optBoolean("isMiniPreview");
            if(isPreview)
            {
                final String miniappId = extraParamsJsonObj.optString("id");

                GmuManager.getInstance().getPreviewUpdateManager().reqeustMiniInfo(extraParamsJsonObj, new IPreviewUpdateManager.Callback()
                {
                    @Override
                    public void onSuccess(final JSONObject result)
                    {
                        String imagesUrl = result.optString("icon"); //拿到logo URl
                        // The package info is saved before the icon download starts, so it is
                        // already stored when the handler opens the miniapp.
                        LMAPackManager.getInstance().saveLMAPackageInfo(miniappId, result);

                        // The message is sent only from the image listener, so opening the miniapp
                        // waits for the download callback.
                        ImageDownloader.downloadImage(LMAJSCoreManager.getInstance().getRealMpKey(miniappId), imagesUrl, true, new ImageDownloader.onImageLoaderListener() {
                            @Override
                            public void onImageLoader(Drawable drawable, String url) {
                                Message message = Message.obtain();
                                message.what = 10000;
                                message.obj = result;  //拿到请求数据dataObj, 显示基座数据
                                mHandler.sendMessage(message);
                            }
                        });
                    }

                    @Override
                    public void onError(String error)
                    {
                        // On error an empty JSONObject is saved under the id in place of real
                        // info.
                        LMAPackManager.getInstance().saveLMAPackageInfo(miniappId, new JSONObject());
                        Message message = Message.obtain();
                        message.what = 10000;
                        message.obj = error;  //拿不到请求数据dataObj, 显示基座数据
                        mHandler.sendMessage(message);
                    }
                });
            }
            else
          {
            final String miniappkey = getIntent().getStringExtra("miniappkey");
            String userId = getIntent().getStringExtra("userId");
            String userName = getIntent().getStringExtra("userName");
            JSONObject user = new JSONObject();
            try
            {
                user.put("userId", userId);
                user.put("userName", userName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LMAUpdateManager.getInstance().getMiniAppInfo(this, miniappkey, user, new IGMUServiceCallback()
            {
                @Override
                public void onResult(final JSONObject result)
                {
                    // A null result, or one without "data", saves empty info and posts a null obj.
                    if(result != null && result.has("data"))
                    {
                        final JSONObject data = result.optJSONObject("data");
                        // Re-reads the same "miniappkey" extra; it serves as the storage key and
                        // the source of the real key for the download.
                        final String lmaKey = getIntent().getStringExtra("miniappkey");
                        if (data != null) {
                            String imagesUrl = data.optString("icon"); //拿到logo URl
                            LMAPackManager.getInstance().saveLMAPackageInfo(lmaKey, data);
                            ImageDownloader.downloadImage(LMAJSCoreManager.getInstance().getRealMpKey(lmaKey), imagesUrl, new ImageDownloader.onImageLoaderListener() {
                                @Override
                                public void onImageLoader(Drawable drawable, String url) {
                                    Message message = Message.obtain();
                                    message.what = 10000;
                                    message.obj = data;  //拿到请求数据dataObj, 显示基座数据
                                    mHandler.sendMessage(message);
                                }
                            });
                        } else {
                            // A "data" value that is not a JSON object arrives as null, so the
                            // message carries null and no "lma_info" is added.
                            LMAPackManager.getInstance().saveLMAPackageInfo(lmaKey, new JSONObject());
                            Message message = Message.obtain();
                            message.what = 10000;
                            message.obj = data;  //拿不到请求数据dataObj, 显示基座数据
                            mHandler.sendMessage(message);
                        }
                    }else{
                        LMAPackManager.getInstance().saveLMAPackageInfo(miniappkey, new JSONObject());
                        Message message = Message.obtain();
                        message.what = 10000;
                        message.obj = null;  //拿不到请求数据dataObj, 显示基座数据
                        mHandler.sendMessage(message);
                    }
                }
            });
          }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also suppresses the exit transition when the splash stops.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true without calling super consumes every touch, so the loading view ignores
        // all input.
        return true;
    }

}
