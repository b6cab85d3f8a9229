/*
 * Shares content to a WeChat chat session through the WeChat OpenSDK, building a different media
 * message for each share type: image, file, text, mini program, or a web page for any other type.
 * share() runs the guard checks (API object created, client installed, bitmap present for images)
 * and normalizes the description before shareToWeiXin picks the message shape. Each send goes
 * through sendToWeiXin(Activity, WXMediaMessage), which posts the request. Remote files are first
 * downloaded on a pool thread, and fileDownloadHandler finishes the send using the message,
 * activity and file name stored in fields. The result arrives later through the static
 * callBackFromWXEntry, which reports to the single static callback and then drops it.
 */
package com.wellebex.sharegmu.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.wellebex.gmubase.manager.HSThreadPool;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.share.utils.BitmapUtils;
import com.wellebex.share.utils.DownFileUtil;
import com.wellebex.share.utils.MessageUtils;
import com.wellebex.share.widget.AbstractShareWidget;
import com.wellebex.share.widget.IShareCallBack;
import com.wellebex.share.widget.IShareWidget;
import com.wellebex.socialwechatgmu.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信WeiXinWidget
 *
 */
public class WeiXinShareWidget extends AbstractShareWidget implements IShareWidget {
    private static final String TAG = WeiXinShareWidget.class.getSimpleName();
    /**
     * Static so that callBackFromWXEntry, which has no instance, can reach it; it holds only the
     * most recently set callback across all instances, and each reporting path sets it back to
     * null, so a callback fires at most once per set.
     */
    private static IShareCallBack iShareCallBack;

    private static final String APP_ID_KEY = "wechat_appKey";
    /**
     * Size bound passed to BitmapUtils.getZoomImage for the thumbnails of image and web page
     * shares.
     */
    private static final int WX_BYTE_ARR_MAX_SIZE = 31;
    /**
     * Larger bound used only for the mini program thumbnail.
     */
    private static final int WX_MINIAPP_IMAGE_MAX_SIZE = 127;
    /**
     * Written by the download path and read back in fileDownloadHandler; a second remote file
     * share started before the first download finishes overwrites these fields.
     */
    private Activity mActivity;
    private WXMediaMessage mMediaMessage;
    private String finalFileName;

    public WeiXinShareWidget(String widgetName) {
        this.mWidgetName = widgetName;
        mWidgetIcon = R.drawable.qii_weixin_iocn;
    }

    /**
     * @param resId      图片资源
     */
    public WeiXinShareWidget(String widgetName, int resId) {
        this.mWidgetName = widgetName;
        mWidgetIcon = resId;
    }

    @Override
    public void init(Context context, JSONObject parm) {
        try {
            mAppKey = parm.getString(APP_ID_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void share() {
        // The checks run in this order so the install check, which calls getWXShareApi again, only
        // runs once an API object exists; each failure shows a toast, reports shareFailed and
        // clears the callback.
        if (getWXShareApi((Activity) mContext) == null) {
            MessageUtils.showToast(mContext, "分享异常");
            if (null != iShareCallBack) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }
        if (!isWXInstalled((Activity) mContext)) {
            MessageUtils.showToast(mContext, "请确认您手机上已安装微信");
            if (null != iShareCallBack) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }

        // Only the image type stops here; every other type carries on without a usable bitmap.
        if (mBitmap == null || mBitmap.isRecycled()) {//bitmap为空时判断一下share对象的类型，因为有些类型不用bitmap
            if (mType.equals("image")) {
                MessageUtils.showToast(mContext, "获取分享截图失败");
                if (null != iShareCallBack) {
                    iShareCallBack.shareFailed();
                    iShareCallBack = null;
                }
                return;
            }
        }

        String title = TextUtils.isEmpty(mTitle) ? "" : mTitle;
        String desc = TextUtils.isEmpty(mDesc) ? "" : mDesc;
        // Text keeps its whitespace; for every other type each run of whitespace becomes one
        // newline, so "a  b\tc" turns into "a\nb\nc".
        if ("text".equals(mType)) {
            // 文本类型直接使用
        } else {
            Pattern pattern = Pattern.compile("\\s+");
            Matcher matcher = pattern.matcher(desc);
            String res = matcher.replaceAll(" ");
            StringBuilder sb = new StringBuilder(res);
            desc = sb.toString().replace(" ", "\n");
        }

        shareToWeiXin((Activity) mContext, title, desc, mUrl, mBitmap, mType);
    }

    @Override
    public void setShareCallBack(IShareCallBack callBack) {
        // Replaces any callback still pending from an earlier share, because the field is static.
        iShareCallBack = callBack;
    }

    /**
     * 调用微信分享
     *
     * @param title   分享标题
     * @param content 分享内容
     * @param url     分享连接
     * @param icon    分享图片
     */
    private void shareToWeiXin(Activity mActivity, String title, String content, String url, Bitmap icon, String shareType) {
        try {

            // Branches on the mType field; any type that is not image, file, text or wxminiprogram
            // is shared as a web page.
            if ("image".equals(mType)) {
                // The full bitmap becomes the shared image, while a scaled copy bounded by
                // WX_BYTE_ARR_MAX_SIZE becomes the thumbnail bytes.
                WXImageObject imgObj = new WXImageObject(icon);
                final WXMediaMessage wxMediaMessage = new WXMediaMessage();
                wxMediaMessage.mediaObject = imgObj;
                Bitmap bmp = BitmapUtils.getZoomImage(icon, WX_BYTE_ARR_MAX_SIZE);
                wxMediaMessage.thumbData = BitmapUtils.bitmapToByteArray(bmp, false);
                sendToWeiXin(mActivity, wxMediaMessage);
            } else if ("file".equals(mType)) {
                // With an empty url this branch sends nothing.
                if (!TextUtils.isEmpty(url)) {
                    final WXMediaMessage wxMediaMessage = new WXMediaMessage();

                    // A url not starting with http is treated as a local path; when both the
                    // client's API level and Android N or later allow it, the file is passed as a
                    // FileProvider content uri, otherwise as the raw path.
                    if (!url.startsWith("http")) {
                        if (checkVersionValid() && checkAndroidNotBelowN()) {
                            File fileLink = new File(url);
                            String fileUri = getFileUri(HybridCore.getInstance().getCurrentActivity(), fileLink);
                            WXFileObject wxFileObject = new WXFileObject(fileUri);
                            wxMediaMessage.mediaObject = wxFileObject;
                            // The title is the last path segment, then URL-decoded so a name such
                            // as a%20b.pdf shows as "a b.pdf"; if decoding throws, the raw segment
                            // set just before stays.
                            wxMediaMessage.title = url.substring(url.lastIndexOf("/") + 1);
                            try {
                                //解决中文文件名乱码问题
                                wxMediaMessage.title = URLDecoder.decode(url.substring(url.lastIndexOf("/") + 1), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            sendToWeiXin(mActivity, wxMediaMessage);
                        } else {
                            // 文件
                            WXFileObject wxFileObject = new WXFileObject(url);
                            wxMediaMessage.mediaObject = wxFileObject;
                            wxMediaMessage.title = url.substring(url.lastIndexOf("/") + 1);
                            try {
                                //解决中文文件名乱码问题
                                wxMediaMessage.title = URLDecoder.decode(url.substring(url.lastIndexOf("/") + 1), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            sendToWeiXin(mActivity, wxMediaMessage);
                        }
                    } else {
                        if (url.startsWith("http")) {
                            // Starts at granted so that below Android M, where runtime permission
                            // checks are skipped, the download is queued at once.
                            int isWriteOrReadPermissionAllowed = 0;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                isWriteOrReadPermissionAllowed = HybridCore.getInstance().getCurrentActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }
                            if (isWriteOrReadPermissionAllowed != PackageManager.PERMISSION_GRANTED) {
                                // Asks for read and write storage access; only on success is the
                                // download queued.
                                PermissionsHelper.checkPermission(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        new PermissionCallBack() {
                                            @Override
                                            public void onSucessed(Bundle bundle) {
                                                // The download runs on a pool thread, not the UI
                                                // thread; the send is completed in
                                                // fileDownloadHandler.
                                                HSThreadPool.getInstance().execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        sendToWeiXin(url, wxMediaMessage, mActivity);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailed(Bundle bundle) {
                                                Toast toast = Toast.makeText(HybridCore.getInstance().getCurrentActivity(), "未获取读写权限！", Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                            }
                                        });
                            } else {

                                HSThreadPool.getInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendToWeiXin(url, wxMediaMessage, mActivity);
                                    }
                                });
                            }
                        }
                    }
                }

            } else if ("text".equals(mType)) {
                // 文本
                WXTextObject textObj = new WXTextObject();
                if (content.length() >= 10 * 1023) {
                    content = content.substring(0, 1023);
                }
                textObj.text = content;
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = textObj;
                // The same text is set both as the text object's content and as the message
                // description.
                msg.description = content;
                sendToWeiXin(mActivity, msg);
            } else if ("wxminiprogram".equals(mType)) {
                // 小程序
                WXMiniProgramObject mini = new WXMiniProgramObject();
                mini.webpageUrl = url;
                // Case-insensitive mapping: test gives 1, preview gives 2, and anything else,
                // including a null mpType, gives 0.
                if ("test".equalsIgnoreCase(mpType)) {
                    mini.miniprogramType = 1;
                } else if ("preview".equalsIgnoreCase(mpType)) {
                    mini.miniprogramType = 2;
                } else {
                    mini.miniprogramType = 0;
                }
                mini.userName = mpId;     // 小程序id
                mini.path = mpPath;
                mini.withShareTicket = mpShareTicket;
                WXMediaMessage msg = new WXMediaMessage(mini);
                // The title is capped at 511 characters and the description at 1023, so a
                // 600-character title keeps its first 511.
                msg.title = title.length() >= 511 ? title.substring(0, 511) : title;
                msg.description = content.length() >= 1023 ? content.substring(0, 1023) : content;
                // The thumbnail uses the larger WX_MINIAPP_IMAGE_MAX_SIZE bound instead of
                // WX_BYTE_ARR_MAX_SIZE.
                Bitmap bmp = BitmapUtils.getZoomImage(icon, WX_MINIAPP_IMAGE_MAX_SIZE);
                byte[] thumbData = BitmapUtils.bitmapToByteArray(bmp, false);
                msg.thumbData = thumbData;
                sendToWeiXin(mActivity, msg);
            } else {
                // Every unmatched type, including a null mType, is shared as a link to url, with
                // the same title and description caps as the mini program.
                WXWebpageObject webPage = new WXWebpageObject();
                webPage.webpageUrl = url;

                WXMediaMessage msg = new WXMediaMessage(webPage);
                msg.title = title.length() >= 511 ? title.substring(0, 511) : title;
                msg.description = content.length() >= 1023 ? content.substring(0, 1023) : content;
                Bitmap bmp = BitmapUtils.getZoomImage(icon, WX_BYTE_ARR_MAX_SIZE);
                byte[] thumbData = BitmapUtils.bitmapToByteArray(bmp, false);
                msg.thumbData = thumbData;
                sendToWeiXin(mActivity, msg);
            }
        } catch (Exception e) {
            // Any exception thrown while building or sending the message shows a toast and ends
            // this share.
            MessageUtils.showToast(mActivity, "分享异常!");
            e.printStackTrace();
        }
    }

    /**
     * 判断微信客户端是否安装
     *
     * @param context 上下文
     * @return 是否安装 true 已安装  false:未安装
     */
    private boolean isWXInstalled(Activity context) {
        // Builds a fresh API object and asks it whether the client is installed.
        return getWXShareApi(context).isWXAppInstalled();
    }


    private void sendToWeiXin(final String finalUrl, final WXMediaMessage wxMediaMessage,final Activity mActivity) {
        // Derives the file name from the url, URL-decodes it, and stores it with the message and
        // activity in fields for fileDownloadHandler to read.
        String finalFileName = DownFileUtil.getReallyFileName(finalUrl);
        //解决中文文件名乱码问题
        try {
            finalFileName = URLDecoder.decode(finalFileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //文件名赋值给全局变量，在handler回调函数中显示
        this.mMediaMessage = wxMediaMessage;
        this.mActivity = mActivity;

        this.finalFileName = finalFileName;
        // getName keeps only the last path component, so a name like a/b.pdf is saved as b.pdf; an
        // empty result or a dot entry fails the share instead of writing into or above the files
        // directory.
        String localFileName = new File(finalFileName).getName();
        if (localFileName.isEmpty() || ".".equals(localFileName) || "..".equals(localFileName)) {
            if (null != iShareCallBack) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
            return;
        }
        // Saves into the current activity's app-specific external files directory and hands
        // fileDownloadHandler to the downloader for the completion message.
        DownFileUtil.downloadFileFromServer(finalUrl, HybridCore.getInstance().getCurrentActivity().getExternalFilesDir(null) + "/" + localFileName, fileDownloadHandler);

    }

    /**
     * Bound to the Looper of the thread that constructs this widget; it expects msg.obj to be the
     * saved file path and rebuilds the file object from it with the same version checks used for
     * local files.
     */
    Handler fileDownloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String filePath = (String) msg.obj;

            // The title comes from finalFileName, the decoded name, rather than from the saved
            // file's name.
            if (checkVersionValid() && checkAndroidNotBelowN()) {
                File fileLink = new File(filePath);
                String fileUri = getFileUri(HybridCore.getInstance().getCurrentActivity(), fileLink);
                WXFileObject wxFileObject = new WXFileObject(fileUri);
                mMediaMessage.mediaObject = wxFileObject;
                mMediaMessage.title = finalFileName;
                sendToWeiXin(mActivity, mMediaMessage);
            } else {
                // 文件
                WXFileObject wxFileObject = new WXFileObject(filePath);
                mMediaMessage.mediaObject = wxFileObject;
                mMediaMessage.title = finalFileName;
                sendToWeiXin(mActivity, mMediaMessage);
            }
        }
    };

    /**
     * 调用微信app分享
     */
    private void sendToWeiXin(Activity mActivity, WXMediaMessage wxMediaMessage) {
        // The transaction id is the current time in milliseconds as a string, and every request
        // targets a chat session.
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = wxMediaMessage;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        getWXShareApi(mActivity).sendReq(req);
    }

    /**
     * 获取微信分享API
     *
     * @return IWXAPI
     */
    private IWXAPI getWXShareApi(Activity context) {
        // Creates a new IWXAPI on each call with the current mAppKey; nothing is cached, so a
        // changed mAppKey takes effect on the next call.
        return WXAPIFactory.createWXAPI(context, mAppKey);
    }

    /**
     * 微信回调
     */
    public static void callBackFromWXEntry(int errCode) {
        // Only errCode 0 counts as success, and every other code reports shareFailed; either way
        // the callback is cleared, so a repeated call does nothing until setShareCallBack runs
        // again.
        if (errCode == 0) {
            // 成功
            if (null != iShareCallBack) {
                iShareCallBack.shareSuccess();
                iShareCallBack = null;
            }
        } else {
            if (null != iShareCallBack) {
                iShareCallBack.shareFailed();
                iShareCallBack = null;
            }
        }
    }
    /**************************7.0FileProvider start*****************************/


    /**
     * 检查版本是否支持分享文件
     */
    public boolean checkVersionValid() {
        // Compares the installed client's supported API level with a fixed threshold; at or above
        // it, files are shared through content uris.
        int wxSdkVersion = getWXShareApi(HybridCore.getInstance().getCurrentActivity()).getWXAppSupportAPI();
        if (wxSdkVersion >= 0x27000D00) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否在安卓N以下
     */
    public boolean checkAndroidNotBelowN() {

        // True on Android N (API 24) or later, the second condition for the content uri path.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * 获取文件的Uri
     */
    public String getFileUri(final Context context, final File file) {
        // Returns null when the file is null or missing; otherwise it builds the uri with the
        // package name plus .provider as authority, which must match a FileProvider declared for
        // the app, and grants the WeChat package read access before returning the uri string.
        if (file != null && file.exists()) {
            Uri fileUri = FileProvider.getUriForFile(
                    context,
                    HybridCore.getInstance().getCurrentActivity().getApplicationContext().getPackageName() + ".provider",
                    file);
            context.grantUriPermission("com.tencent.mm",fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加微信到臨時訪問權限集合中
            return fileUri.toString();
        }
        return null;
    }
    /**************************7.0FileProvider end*****************************/

}
