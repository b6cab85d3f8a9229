/*
 * Shows one image inside a cover view, loaded from an http/https address or from a local path, and
 * reports each load as a "load" or "error" event through sendNativePluginEvent. The constructor
 * builds a stretched ImageView, and create adds it sized to the given width and height; setParam
 * depends on that, because its resize step reads the image view's layout params. setParam loads
 * only when src differs from the last value seen, and a network result is dropped if src has
 * changed since the request. Network images are decoded in the HTTP callback and applied through
 * post, while local images are decoded and applied during the setParam call itself.
 */
package com.wellebex.miniapp.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.wellebex.gmubase.network.GMUDefaultHttpAdapter;
import com.wellebex.gmubase.network.GMUHTTPRequest;
import com.wellebex.gmubase.network.GMUHTTPResponse;
import com.wellebex.gmubase.network.IGMUHttpAdapter;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ImageTool;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 原生 cover 组件 image
 */
public class LMACoverImage extends LMACoverBaseView {
    /**
     * Keys and values read by setParam; only "origin" and "no-referrer" are kept as a referrer
     * policy.
     */
    private static final String KEY_REFERENCE_POLICY = "referrer-policy";
    private static final String KEY_SRC = "src";
    private static final String VALUE_NO_REFERRER = "no-referrer";
    private static final String VALUE_ORIGIN = "origin";

    private static final String SCHEME_FILE = "file://";
    private static final String SCHEME_HTTP = "http://";
    private static final String SCHEME_HTTPS = "https://";
    private static final String SCHEME_LIGHT_RESOURCE = "LightResource://";

    /**
     * Set only when the context is an Activity; local images are loaded only when this is
     * non-null.
     */
    private WeakReference<Activity> mContext = null;
    private String mReferrerPolicy = null;
    private ImageView mImageView = null;
    /**
     * Last src that was handled. It starts empty, so a missing src (optString returns "") matches
     * it on the first call and nothing loads.
     */
    private String mImageSrc = "";

    public LMACoverImage(Context context) {
        this(context, null);
    }

    public LMACoverImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(context instanceof Activity){
            mContext = new WeakReference<Activity>((Activity)context);
        }
        mImageView = new ImageView(context);
        // FIT_XY stretches the image to the view's bounds and ignores its aspect ratio.
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    @Override
    public void create(String identifier, int x, int y, int width, int height, ViewGroup parent) {
        super.create(identifier, x, y, width, height, parent);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        addView(mImageView, params);
    }

    @Override
    public void setParam(JSONObject jsonObject){
        super.setParam(jsonObject);

        // The policy changes only when the key is present. An unknown value such as "unsafe-url"
        // clears it, so no parameter map is attached to later requests.
        if(jsonObject.has(KEY_REFERENCE_POLICY)){
            String referencePolicy = jsonObject.optString(KEY_REFERENCE_POLICY);
            if(VALUE_ORIGIN.equals(referencePolicy)){
                mReferrerPolicy = VALUE_ORIGIN;
            }else if(VALUE_NO_REFERRER.equals(referencePolicy)){
                mReferrerPolicy = VALUE_NO_REFERRER;
            }else{
                mReferrerPolicy = null;
            }
        }

        String imgUrl = jsonObject.optString(KEY_SRC);
        // An unchanged src skips all loading, so repeated setParam calls with the same address
        // don't download or decode again.
        if(!imgUrl.equals(mImageSrc)){
            mImageSrc = imgUrl;
            if (!TextUtils.isEmpty(mImageSrc) && (mImageSrc.startsWith(SCHEME_HTTP) || mImageSrc.startsWith(SCHEME_HTTPS))) {
                // Http 加载 图片
                GMUHTTPRequest request = new GMUHTTPRequest();
                request.url = mImageSrc;
                // The policy is sent as a request parameter under the key "referrer-policy".
                if (!TextUtils.isEmpty(mReferrerPolicy)) {
                    Map<String, String> param = new HashMap<>();
                    param.put(KEY_REFERENCE_POLICY, mReferrerPolicy);
                    request.paramMap = param;
                }

                GMUDefaultHttpAdapter.getInstance().get(request, new IGMUHttpAdapter.OnHttpListener() {
                    // Captures src at request time. If src changes from A to B before A's response
                    // arrives, A's result fails this comparison and is discarded.
                    String requestUrl = mImageSrc;
                    // Held as a field rather than a local so the posted Runnable below can read
                    // it.
                    Drawable drawable;
                    @Override
                    public void onHttpStart() {

                    }

                    @Override
                    public void onHttpFinish(GMUHTTPResponse response) {
                        // 地址已变更，丢弃旧请求的结果
                        if (!requestUrl.equals(mImageSrc)) {
                            return;
                        }

                        // 加载图片
                        if (response == null || response.originalData == null) {
                            sendNativePluginEvent("error", null);
                            return;
                        }

                        // From API 28, ImageDecoder is used, and it can return an animated
                        // drawable for animated formats. Older versions decode a single still
                        // Bitmap with BitmapFactory.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            ByteBuffer byteBuffer = ByteBuffer.wrap(response.originalData, 0, response.originalData.length);
                            if (byteBuffer == null) {
                                sendNativePluginEvent("error", null);
                                return;
                            }

                            ImageDecoder.Source source = ImageDecoder.createSource(byteBuffer);
                            if (source == null) {
                                sendNativePluginEvent("error", null);
                                return;
                            }

                            // A decode failure is only logged; drawable stays null and the check
                            // below reports "error".
                            try {
                                drawable = ImageDecoder.decodeDrawable(source);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(response.originalData, 0, response.originalData.length);
                            if (bitmap == null) {
                                sendNativePluginEvent("error", null);
                                return;
                            }

                            drawable = new BitmapDrawable(bitmap);
                        }

                        if (drawable == null) {
                            sendNativePluginEvent("error", null);
                            return;
                        }
                        // The view update and the "load" event are posted to this view's message
                        // queue rather than run on the HTTP callback thread.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                mImageView.setImageDrawable(drawable);

                                // Animated drawables don't play until started, so this runs after
                                // the drawable is attached to the view.
                                if (drawable instanceof Animatable) {
                                    Animatable animatable = (Animatable) mImageView.getDrawable();
                                    animatable.start();
                                }
                                sendNativePluginEvent("load", null);
                            }
                        });

                    }

                    @Override
                    public void onHttpResponseProgress(int progress) {

                    }

                    @Override
                    public void onHttpUploadProgress(long currentNumber, long totalNumber) {

                    }

                    @Override
                    public void onHeadersReceived(int statusCode, Map<String, List<String>> headers) {

                    }
                });

            } else if (!TextUtils.isEmpty(mImageSrc) && mContext != null) {
                // @ file or 本地图片
                String tmpImg = mImageSrc;
                // An unresolvable LightResource address returns quietly, without sending an
                // "error" event.
                if(mImageSrc.startsWith(SCHEME_LIGHT_RESOURCE)){
                    tmpImg = GmuUtils.getLightResourceFilePath(mImageSrc);
                    if(TextUtils.isEmpty(tmpImg)){ //当传入的地址错误时，直接返回
                        return;
                    }
                }
                if(tmpImg.startsWith(SCHEME_FILE)){
                    tmpImg = tmpImg.substring(SCHEME_FILE.length());
                }
                File file = new File(tmpImg);
                // A missing file reports "error" before any decoding is tried.
                if(!file.exists()){
                    sendNativePluginEvent("error", null);
                    return;
                }

                Drawable drawable = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ImageDecoder.Source source = ImageDecoder.createSource(file);
                    if (source == null) {
                        sendNativePluginEvent("error", null);
                        return;
                    }

                    try {
                        drawable = ImageDecoder.decodeDrawable(source);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Below API 28, local files are read through ImageTool, using the held
                    // Activity.
                    Bitmap bitmap = ImageTool.getImageFromDir(mContext.get(), tmpImg); //本地图片
                    if (bitmap == null) {
                        sendNativePluginEvent("error", null);
                        return;
                    }

                    drawable = new BitmapDrawable(bitmap);
                }
                if (drawable == null) {
                    sendNativePluginEvent("error", null);
                    return;
                }

                // Applied directly, without post, unlike the network path.
                mImageView.setImageDrawable(drawable);
                if (drawable instanceof Animatable) {
                    Animatable animatable = (Animatable) mImageView.getDrawable();
                    animatable.start();
                }
                sendNativePluginEvent("load", null);

            }

        }

        // When the base class flags a re-measure, the image view is resized to the base's current
        // mWidth and mHeight.
        if(mNeedReMeasure){
            ViewGroup.LayoutParams layoutParams = mImageView.getLayoutParams();
            layoutParams.width = mWidth;
            layoutParams.height = mHeight;
            mImageView.setLayoutParams(layoutParams);
        }
    }


}
