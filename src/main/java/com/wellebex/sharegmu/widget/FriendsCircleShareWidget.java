/*
 * Shares text, an image or a web page to the WeChat timeline through the open SDK. init() takes
 * the app key from the widget configuration. share() checks in turn the content type, that an SDK
 * handle can be made, that WeChat is installed and, for images, that a live bitmap exists. It then
 * joins title and description and passes them to shareToWeiXin, which builds a media message for
 * the type and sends it. Every failure path reports shareFailed and clears the static callback. A
 * sent request is answered later through the static callBackFromCircle, so each callback is told
 * at most once, and all instances share it.
 */
package com.wellebex.sharegmu.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.wellebex.share.utils.BitmapUtils;
import com.wellebex.share.utils.MessageUtils;
import com.wellebex.share.widget.AbstractShareWidget;
import com.wellebex.share.widget.IShareCallBack;
import com.wellebex.share.widget.IShareWidget;
import com.wellebex.socialwechatgmu.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信朋友圈分享，可分享文本、图片、链接
 */
public class FriendsCircleShareWidget extends AbstractShareWidget implements IShareWidget {

    private static final String TAG = FriendsCircleShareWidget.class.getSimpleName();
    /**缩略图的最大大小（KB）*/
    private static final int WX_CIRCLE_BYTE_ARR_MAX_SIZE = 31;
    /**配置中微信AppID的键名*/
    private static final String APP_ID_KEY = "wechat_appKey";

    /**
     * Static so callBackFromCircle can reach it without an instance; cleared after every report,
     * so a second result for the same share finds nothing to call.
     */
    private static IShareCallBack iShareCallBack;

    /**
     * Uses the widget's own timeline icon; the other constructor lets the caller supply one.
     */
    public FriendsCircleShareWidget(String mWidgetName) {
        this.mWidgetName = mWidgetName;
        this.mWidgetIcon = R.drawable.qii_weixin_friends_icon;
    }

    public FriendsCircleShareWidget(String mWidgetName, int mWidgetIcon) {
        this.mWidgetName = mWidgetName;
        this.mWidgetIcon = mWidgetIcon;
    }

    // 分享对应的配置信息
    @Override
    public void init(Context context, JSONObject shareWidgetConfig) {
        // A missing key leaves mAppKey unchanged and only prints the exception.
        try {
            mAppKey  = shareWidgetConfig.getString(APP_ID_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void share() {
        // File sharing is refused up front with a dialog, before any SDK handle is made.
        if("file".equals(mType)){
            MessageUtils.showDialog(mContext, "不支持分享文件", null, "分享失败", "确定");

            if(iShareCallBack != null){
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }

            return;
        }
        // getWXShareApi makes a fresh handle on each call, here and again for the install check
        // and the send.
        if(getWXShareApi((Activity)mContext)==null){
            MessageUtils.showToast(mContext, "分享异常");
            if(iShareCallBack != null){
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }
        if(!isWXInstalled((Activity)mContext)){
            MessageUtils.showToast(mContext, "请确认您手机上已安装微信");
            if(iShareCallBack != null){
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }
        // Only image shares need the bitmap; web page shares go on without one.
        if ((mBitmap == null || mBitmap.isRecycled()) && mType.equals("image")) {
            MessageUtils.showToast(mContext, "获取分享截图失败");
            if(iShareCallBack != null){
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }
        String title = TextUtils.isEmpty(mTitle) ? "" : mTitle;
        String desc = TextUtils.isEmpty(mDesc) ? "" : mDesc;
        // Example: title "A" and description "B" give "A\nB"; with an empty description the text
        // is just "A". The description argument below is passed empty, so a web page share carries
        // only this text, as its title.
        String text = TextUtils.isEmpty(desc) ? title : title + "\n" + desc;
        shareToWeiXin((Activity) mContext, text, "", mUrl, mBitmap);
    }

    @Override
    public void setShareCallBack(IShareCallBack iShareCallBack) {
        FriendsCircleShareWidget.iShareCallBack = iShareCallBack;
    }


    /**
     * 微信分享
     *
     * @param text      分享文字内容，网页分享时作为标题
     * @param shareDesc 网页分享的描述
     * @param mShareUrl 网页地址或文件路径
     * @param img       分享图片
     */
    private void shareToWeiXin(Activity activity, String text, String shareDesc, String mShareUrl, Bitmap img) {
        try {
            WXMediaMessage mediaMessage = null;
            if ("image".equals(mType)) {
                WXImageObject imageObject = new WXImageObject(img);
                mediaMessage = new WXMediaMessage();
                mediaMessage.mediaObject = imageObject;
                //设置缩略图
                Bitmap thumbBmp = BitmapUtils.getZoomImage(img, WX_CIRCLE_BYTE_ARR_MAX_SIZE);
                byte[] thumb = BitmapUtils.bitmapToByteArray(thumbBmp, false);
                mediaMessage.thumbData = thumb;
            } else if ("file".equals(mType)) {
                if (!TextUtils.isEmpty(mShareUrl)) {
                    mediaMessage = new WXMediaMessage();
                    if (!mShareUrl.startsWith("http")) {
                        WXFileObject fileObject = new WXFileObject(mShareUrl);
                        mediaMessage.mediaObject = fileObject;
                        mediaMessage.title = mShareUrl.substring(mShareUrl.lastIndexOf("/") + 1);
                    }
                }
            } else if ("text".equals(mType)) {
                WXTextObject textObject = new WXTextObject();
                // Text shares use the description alone, not the joined title text.
                String shareText = mDesc;
                if (shareText.length() >= 10230) {
                    shareText = shareText.substring(0, 1023);
                }
                textObject.text = shareText;
                mediaMessage = new WXMediaMessage();
                mediaMessage.mediaObject = textObject;
                mediaMessage.description = shareText;
            } else {
                WXWebpageObject webPage = new WXWebpageObject();
                webPage.webpageUrl = mShareUrl;
                mediaMessage = new WXMediaMessage(webPage);

                // 保证分享文字长度不超过对应最大长度
                String shareText = text;
                // At most 511 characters survive: a longer title keeps its first 511, and one of
                // exactly 511 is unchanged.
                if (shareText.length() >= 511) {
                    shareText = shareText.substring(0, 511);
                }
                mediaMessage.title = shareText;

                shareText = shareDesc;
                // Same cut for the description at 1023 characters.
                if (shareText.length() >= 1023) {
                    shareText = shareText.substring(0, 1023);
                }
                mediaMessage.description = shareText;

                //设置缩略图
                Bitmap thumbimage = BitmapUtils.getZoomImage(img, WX_CIRCLE_BYTE_ARR_MAX_SIZE);
                byte[] thumb = BitmapUtils.bitmapToByteArray(thumbimage, false);
                mediaMessage.thumbData = thumb;
            }

            // 构造分享请求
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the transaction id of this request.
            req.transaction = String.valueOf(System.currentTimeMillis());
            // 选择该分享的媒体类型
            req.message = mediaMessage;
            // 分享到朋友圈
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            // True only means the SDK accepted the request; the real outcome comes through
            // callBackFromCircle. A fresh handle is made here as well.
            boolean isSend = getWXShareApi(activity).sendReq(req);
            if(!isSend){
                MessageUtils.showToast(activity, "分享失败");
                if(iShareCallBack != null){
                    iShareCallBack.shareFailed();
                    iShareCallBack = null;
                }
            }
        }catch(Exception e){
            // Any exception while building or sending is reported as a failure here, so it never
            // leaves this method.
            MessageUtils.showToast(activity, "分享异常!");
            if(iShareCallBack != null){
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            e.printStackTrace();
        }

    }


    private boolean isWXInstalled(Activity activity) {
        return getWXShareApi(activity).isWXAppInstalled();
    }

    private IWXAPI getWXShareApi(Activity activity) {
        // No registerApp call and no caching; each call makes a new handle for mAppKey.
        return WXAPIFactory.createWXAPI(activity, mAppKey);
    }

    /**
     * 回调分享结果，0 为成功，其他为失败
     *
     */
    public static void callBackFromCircle(int wxCallbackResult) {
        // Only 0 counts as success; every other code reports failure, and either way the callback
        // is cleared.
        switch (wxCallbackResult) {
            case 0:
                if (iShareCallBack != null) {
                    iShareCallBack.shareSuccess();
                    iShareCallBack = null;
                }
                break;

            default:
                if (iShareCallBack != null) {
                    iShareCallBack.shareFailed();
                    iShareCallBack = null;
                }
                break;
        }
    }
}
